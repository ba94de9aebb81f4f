/*
 * Mutable long bit set: add ORs a mask in and returns the same instance, and has needs every mask
 * bit, so bits 6 has 4 but not 5.
 */
package org.jalvovia;

public class BitFlags {
    public static final BitFlags NONE = defaults();

    public BitFlags(long flags) {
        bits = flags;
    }

    public static BitFlags defaults() {
        return none();
    }

    public static BitFlags none() {
        return new BitFlags(0);
    }

    public BitFlags add(int bit) {
        bits |= bit;
        return this;
    }

    public boolean has(int bit) {
        return (bits & bit) == bit;
    }

    public long bits;
}
