package kr.co.obbelix.udlink.dropbox;

import e.b.a.m;

public class DbxClientProvider {

    private static m client;

    /**
     * Built on the first call. Later calls return the same instance.
     */
    public static m getClient() {
        if (client == null) {
            m.b builder = m.a("dropbox/UDLink");
            builder.a(new e.b.a.b0.b(e.b.a.b0.b.a()));
            client = builder.a();
        }
        return client;
    }
}
