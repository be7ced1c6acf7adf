/*
 * Holds the process-wide Dropbox client; getClient throws until initClient has built one.
 */
package kr.co.obbelix.udlink.dropbox;

/**
 * The user client
 */
public class DbxUserClient {
    private static com.dropbox.core.v2.DbxClientV2 client;

    public static com.dropbox.core.v2.DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(com.dropbox.core.oauth.DbxCredential credential, boolean force) {
        // Rebuilds the credential from its access token, refresh token and app key, with an expiry
        // of -1.
        com.dropbox.core.oauth.DbxCredential cred = new com.dropbox.core.oauth.DbxCredential(credential.getAccessToken(), -1L, credential.getRefreshToken(), credential.getAppKey());
        // Without force, an existing client is kept and the new credential is ignored.
        if (client == null || force) {
            client = new com.dropbox.core.v2.DbxClientV2(DbxClientProvider.getClient(), cred);
        }
    }
}
