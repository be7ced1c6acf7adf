package kr.co.obbelix.udlink.dropbox;

import com.dropbox.core.DbxRequestConfig;

public class DbxClientProvider {

    private static DbxRequestConfig client;

    /**
     * Built on the first call. Later calls return the same instance.
     */
    public static DbxRequestConfig getClient() {
        if (client == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("dropbox/UDLink");
            builder.withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient()));
            client = builder.build();
        }
        return client;
    }
}
