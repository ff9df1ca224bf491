/*
 * Process-wide holder that creates an OkHttpClient when none is held yet and returns the held one
 * afterwards.
 */
package imaging;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    public static final HttpClientHolder instance = new HttpClientHolder();

    private OkHttpClient client;

    private HttpClientHolder() {
    }


    public OkHttpClient getClient() {
        if (this.client == null) {
            this.client = new OkHttpClient();
        }
        return this.client;
    }
}
