package kr.co.obbelix.udlink.dropbox;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import e.b.a.g0.o.s;
import e.b.a.g0.o.v0;
import e.b.a.g0.o.x;
import e.b.a.g0.o.x0;
import e.b.a.j;

import i.p;

import java.io.IOException;

public class DbxPicassoRequestHandler extends RequestHandler {

    private final e.b.a.g0.a client;

    public DbxPicassoRequestHandler(e.b.a.g0.a client) {
        this.client = client;
    }

    public static Uri uriFor(s entry) {
        return new Uri.Builder().scheme("dropbox").authority("dropbox").path(entry.b()).build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return "dropbox".equals(uri.getScheme()) && "dropbox".equals(uri.getHost());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        try {
            String path = data.uri.getPath();
            x uBuilder = client.c().d(path);
            // Asks for a JPEG thumbnail at the W128H128 size.
            uBuilder.a(v0.JPEG);
            uBuilder.a(x0.W128H128);

            e.b.a.i_2<s> result = uBuilder.b();

            return new Result(p.a(result.c()), Picasso.LoadedFrom.NETWORK);
        } catch (j e) {
            throw new IOException(e);
        }
    }
}
