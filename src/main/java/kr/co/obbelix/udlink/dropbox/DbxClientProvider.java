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
            // Setting "dropbox_host" (host:port): Dropbox's hosts are reached there, trusted as the device trusts
            final String host = android.preference.PreferenceManager.getDefaultSharedPreferences(kr.co.obbelix.udlink.HLDS.getAppContext()).getString("dropbox_host", null);
            if (host != null)
                builder.withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(new okhttp3.OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                        .newBuilder().url(chain.request().url().newBuilder().host(host.split(":")[0]).port(Integer.parseInt(host.split(":")[1])).build()).build())).build()));
            client = builder.build();
        }
        return client;
    }
}
