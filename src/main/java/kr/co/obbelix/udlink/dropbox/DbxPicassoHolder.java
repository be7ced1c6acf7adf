package kr.co.obbelix.udlink.dropbox;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.s;

public class DbxPicassoHolder {

    private static Picasso picasso;

    /**
     * Null until init has run during session restore.
     */
    public static Picasso getPicasso() {
        return picasso;
    }

    public static void init(Context context, e.b.a.g0.a client) {
        Picasso.Builder builder = new Picasso.Builder(context);
        s downloader = new s(context);
        builder.a(downloader);
        builder.addRequestHandler(new DbxPicassoRequestHandler(client));
        picasso = builder.build();
    }
}
