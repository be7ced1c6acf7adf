package kr.co.obbelix.udlink.dropbox;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.OkHttp3Downloader;

public class DbxPicassoHolder {

    private static Picasso picasso;

    /**
     * Null until init runs; each init call replaces the instance with one bound to the given
     * client.
     */
    public static Picasso getPicasso() {
        return picasso;
    }

    public static void init(Context context, com.dropbox.core.v2.DbxClientV2 client) {
        Picasso.Builder builder = new Picasso.Builder(context);
        OkHttp3Downloader downloader = new OkHttp3Downloader(context);
        builder.downloader(downloader);
        builder.addRequestHandler(new DbxPicassoRequestHandler(client));
        picasso = builder.build();
    }
}
