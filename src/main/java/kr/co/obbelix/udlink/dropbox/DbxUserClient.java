package kr.co.obbelix.udlink.dropbox;

/**
 * The user client
 */
public class DbxUserClient {
    private static e.b.a.g0.a client;

    /**
     * Throws until initClient has run, which happens in DbxAuth.restoreSession.
     */
    public static e.b.a.g0.a getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(e.b.a.d0.a credential, boolean force) {
        e.b.a.d0.a cred = new e.b.a.d0.a(credential.b(), -1L, credential.e(), credential.c());
        // An existing client is kept unless force is true, so a changed credential only takes
        // effect with force.
        if (client == null || force) {
            client = new e.b.a.g0.a(DbxClientProvider.getClient(), cred);
        }
    }
}
