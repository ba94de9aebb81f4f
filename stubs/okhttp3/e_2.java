// Stand-in for the shrunk name of Call: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.IOException;

public class e_2 {
    final Call call;

    public e_2(Call call) {
        this.call = call;
    }

    public aa a() {
        return new aa(call.request());
    }

    public ac b() throws IOException {
        return new ac(call.execute());
    }

    public void a(f_2 callback) {
        call.enqueue(callback);
    }
}
