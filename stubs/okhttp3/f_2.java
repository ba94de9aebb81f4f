// Stand-in for the shrunk name of Callback: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.IOException;

public interface f_2 extends Callback {
    void a(e_2 call, IOException e);

    void a(e_2 call, ac response) throws IOException;

    @Override
    default void onFailure(Call call, IOException e) {
        a(new e_2(call), e);
    }

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        a(new e_2(call), new ac(response));
    }
}
