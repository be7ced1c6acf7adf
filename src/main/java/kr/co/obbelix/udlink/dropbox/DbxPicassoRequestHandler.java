package kr.co.obbelix.udlink.dropbox;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.DbxException;

import okio.Okio;

import java.io.IOException;

public class DbxPicassoRequestHandler extends RequestHandler {

    private final com.dropbox.core.v2.DbxClientV2 client;

    public DbxPicassoRequestHandler(com.dropbox.core.v2.DbxClientV2 client) {
        this.client = client;
    }

    public static Uri uriFor(FileMetadata entry) {
        return new Uri.Builder().scheme("dropbox").authority("dropbox").path(entry.getPathLower()).build();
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
            GetThumbnailBuilder uBuilder = client.files().getThumbnailBuilder(path);
            uBuilder.withFormat(ThumbnailFormat.JPEG);
            uBuilder.withSize(ThumbnailSize.W128H128);

            com.dropbox.core.DbxDownloader<FileMetadata> result = uBuilder.start();

            // Reported as a network load; the thumbnail bytes are read from the open download
            // stream.
            return new Result(Okio.source(result.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Dropbox errors are wrapped so that Picasso sees them as a failed load.
            throw new IOException(e);
        }
    }
}
