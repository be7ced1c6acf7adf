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
            // Setting "dropbox_host" (host:port of this machine): Dropbox's hosts are reached there, trusted as the device
            // trusts. Any other host, or a value without a port, is ignored, so the token goes nowhere else.
            final String host = android.preference.PreferenceManager.getDefaultSharedPreferences(kr.co.obbelix.udlink.HLDS.getAppContext()).getString("dropbox_host", null);
            final okhttp3.HttpUrl local = host != null && host.contains(":") ? okhttp3.HttpUrl.parse("https://" + host) : null;
            if (local != null && (local.host().equals("127.0.0.1") || local.host().equals("localhost")))
                builder.withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(new okhttp3.OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                        .newBuilder().url(chain.request().url().newBuilder().host(local.host()).port(local.port()).build()).build())).build()));
            client = builder.build();
        }
        return client;
    }
}
