/*
 * Manual Robolectric check that fetches the URL given by the url system property twice, once
 * synchronously with execute and once asynchronously with enqueue. Each time it prints the status
 * and either the body or the error. Text converts a response by reading its whole body into a
 * String.
 */
package org.jalvovia;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;
import org.jalvovia.converter.ResponseConverter;
import org.jalvovia.request.RequestSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fetches -Durl=... with execute() and enqueue() and prints what comes back (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static class Text extends ResponseConverter<String> {
        @Override
        public Result<String> convert(Response response) throws IOException {
            // string() reads the entire body as text and closes it.
            return new Result<String>(response.body().string());
        }
    }

    /**
     * A new client is built for each call. Without -Durl, getProperty returns null and building
     * the RequestSpec fails.
     */
    HttpClient<String> client() {
        return new HttpClient<String>(RuntimeEnvironment.getApplication(),
                new RequestSpec(System.getProperty("url")), new Text());
    }

    @Test
    public void run() throws InterruptedException {
        Result<String> result = client().execute();
        // The Result carries an error on failure, so this prints the error when one is set and the
        // value otherwise.
        System.out.println("execute: " + result.httpStatus + " " + (result.error != null ? result.error : result.value));

        // The latch keeps the test method running until one callback fires; without it the test
        // could end before the asynchronous call completes.
        final CountDownLatch done = new CountDownLatch(1);
        client().enqueue(new Callback<String>() {
            public void onError(Exception exception) {
                System.out.println("enqueue: error " + exception);
                done.countDown();
            }

            public void onResult(Result<String> result) {
                System.out.println("enqueue: " + result.httpStatus + " " + result.value);
                done.countDown();
            }
        });
        // The wait has no timeout, so the test blocks here until one of the callbacks fires.
        done.await();
    }
}
