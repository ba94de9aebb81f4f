/*
 * IOException signalling that a request was canceled before it finished.
 */
package org.jalvovia;

import java.io.IOException;

public class CanceledException extends IOException {
}
