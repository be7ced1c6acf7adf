package kr.co.obbelix.udlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Full-page image that zooms with two fingers (1x to 4x) and pans with one finger while zoomed.
 * The whole view is scaled and moved, so the drawable keeps the layout's scaleType. While zoomed
 * the parent pager is asked not to take the gesture, so panning does not flip the page. A single
 * tap is a click.
 */
public class PinchZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    // The user's zoom, 1 when not zoomed.
    private float zoom = 1f;
    // Scale that keeps a quarter-turned image inside the view, 1 when not turned that way.
    private float fitScale = 1f;
    private float lastX;
    private float lastY;
    // Set when a finger of a pinch lifts: the next move only records where the other one is.
    private boolean panRestart;

    public PinchZoomImageView(Context context) {
        this(context, null);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                if (zoom == 1f) {
                    setTranslationX(0f);
                    setTranslationY(0f);
                } else {
                    clampTranslation();
                }
                applyScale();
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Turns the image by degrees once the view has its size, shrinking it for 90 and 270 so the
     * whole image stays on the page, and then shows the view. The view stays hidden until then.
     */
    public void rotateAfterLayout(final float degrees) {
        if (getWidth() > 0 && getHeight() > 0) {
            applyRotation(degrees);
            return;
        }
        setVisibility(INVISIBLE);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyRotation(degrees);
            }
        });
    }

    private void applyRotation(float degrees) {
        setRotation(degrees);
        boolean quarterTurn = Math.round(degrees / 90f) % 2 != 0;
        float width = getWidth();
        float height = getHeight();
        fitScale = quarterTurn ? Math.min(width / height, height / width) : 1f;
        zoom = 1f;
        setTranslationX(0f);
        setTranslationY(0f);
        applyScale();
        setVisibility(VISIBLE);
    }

    private void applyScale() {
        setScaleX(fitScale * zoom);
        setScaleY(fitScale * zoom);
    }

    // Keeps the zoomed view covering the page: it may move at most by its overhang on each side.
    private void clampTranslation() {
        boolean quarterTurn = Math.round(getRotation() / 90f) % 2 != 0;
        float scale = fitScale * zoom;
        float maxX = Math.max(0f, ((quarterTurn ? getHeight() : getWidth()) * scale - getWidth()) / 2f);
        float maxY = Math.max(0f, ((quarterTurn ? getWidth() : getHeight()) * scale - getHeight()) / 2f);
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX())));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Raw coordinates, because the view's own scale and offset change its local ones.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panRestart = false;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                panRestart = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panRestart) {
                    panRestart = false;
                } else if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    setTranslationX(getTranslationX() + event.getRawX() - lastX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastY);
                    clampTranslation();
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            default:
                break;
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
