/*
 * Carries one thumbnail request: source path, target views, result handler, and a request type
 * that load uses to pick how the bitmap is produced. ThumbnailLoader calls load on its worker
 * thread, then passes the task as the message object, so the handler reads the bitmap and views
 * through the ThumbnailItem getters.
 */
package kr.co.obbelix.udlink.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.media.FileEntry;

public class ThumbnailTask implements ThumbnailItem {
    private Context context;
    private FileEntry decoder;
    private FileExplorer sourceType;

    public String path;
    public Bitmap bitmap;
    public ImageView imageView;
    public ImageView thumbView;

    public Handler handler;
    public int width;
    public int requestType;
    public int sampleSize;

    public ThumbnailTask(Context context, String path, ImageView imageView,
                         ImageView thumbView, Handler handler, int width,
                         int requestType, FileExplorer sourceType, FileEntry decoder) {
        setup(context, path, imageView, thumbView, handler,
                width, requestType, sourceType, decoder);
        // This constructor defaults sampleSize to 96 for the loadThumbnail cases.
        sampleSize = 96;
    }

    public ThumbnailTask(Context context, String path, ImageView imageView,
                         ImageView thumbView, Handler handler, int width,
                         int requestType, FileExplorer sourceType,
                         FileEntry decoder, int sampleSize) {
        setup(context, path, imageView, thumbView, handler,
                width, requestType, sourceType, decoder);
        this.sampleSize = sampleSize;
    }

    private void setup(Context context, String path, ImageView imageView,
                      ImageView thumbView, Handler handler, int width,
                      int requestType, FileExplorer sourceType, FileEntry decoder) {
        this.context = context;
        this.path = path;
        this.imageView = imageView;
        this.thumbView = thumbView;
        this.handler = handler;
        this.width = width;
        this.requestType = requestType;
        this.sourceType = sourceType;
        this.decoder = decoder;
        // bitmap stays null until load runs, and stays null after it for request types that load
        // does not handle.
        bitmap = null;
    }

    // The width field holds the row position that callers pass, and thumbView is the overlay.
    @Override
    public ImageView getMovieOverride() {
        return thumbView;
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getPosition() {
        return width;
    }

    public Bitmap load() {
        // 501 and 506 build a thumbnail from path, 505 loads from path as given, and 502 and 105
        // load from path appended to the app's files directory.
        switch (requestType) {
            case 501:
                bitmap = Utils.createThumbnail(context, path);
                break;
            case 502:
                // No separator is added: a files directory of /data/x/files plus /t/a.jpg gives
                // /data/x/files/t/a.jpg, while t/a.jpg would give /data/x/filest/a.jpg.
                bitmap = Utils.loadThumbnail(context, context.getFilesDir() + path,
                        sourceType, decoder, sampleSize);
                break;
            case 505:
                bitmap = Utils.loadThumbnail(context, path,
                        sourceType, decoder, sampleSize);
                break;
            case 506:
                bitmap = Utils.createThumbnail(context, path);
                break;
            case 105:
                bitmap = Utils.loadThumbnail(context, context.getFilesDir() + path,
                        sourceType, decoder, sampleSize);
                break;
            // Other types leave bitmap unchanged, and the loader still posts the completion
            // message.
            default:
                break;
        }
        return bitmap;
    }
}
