package kr.co.obbelix.udlink.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A finished thumbnail request as the explorer's handler reads it: the row position, the loaded
 * bitmap, the target image view and the overlay (spinner / play icon) view.
 */
public interface ThumbnailItem {
    ImageView getMovieOverride();

    ImageView getImageView();

    Bitmap getBitmap();

    int getPosition();
}
