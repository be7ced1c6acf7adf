/*
 * Keeps both gauge values as floats that change either at once or through a half-second animation,
 * and repaints through invalidate whenever they change. setProgress clamps its inputs to 0-100, so
 * negative values draw nothing. onDraw fits a square into the padded area and turns each
 * percentage into a sweep angle. Detaching the view cancels any running animation so its listener
 * stops writing the fields.
 */
package kr.co.obbelix.udlink.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import kr.co.obbelix.udlink.R;

/**
 * Capacity gauge of the backup screens. Two arcs start at 12 o'clock and run clockwise, both in
 * percent of the whole ring, like a ProgressBar's progress and secondary progress: used (what the
 * medium will hold after the backup) and, drawn over it, space (what it holds already). Values
 * past 100 fill the ring.
 */
public class CircularProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float usedProgress = 0;
    private float spaceProgress = 0;
    private ValueAnimator animator;

    public CircularProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The stroke is 8 dp in pixels, e.g. 16 px at density 2.0. All three paints share it, so
        // onDraw can inset every arc by half of trackPaint's width.
        float stroke = 8 * context.getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{trackPaint, spacePaint, usedPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        trackPaint.setColor(Color.LTGRAY);
        spacePaint.setColor(Color.GRAY);
        usedPaint.setColor(ContextCompat.getColor(context, R.color.backup_focused));
    }

    /**
     * used and space in percent of the medium. With animate the ring moves from the values shown
     * now to the new ones over half a second.
     */
    public void setProgress(int used, int space, boolean animate) {
        // Any running animation is cancelled first so two animators never write the fields at
        // once. The new one then starts from wherever the cancelled one left the ring.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        final float targetUsed = clamp(used);
        final float targetSpace = clamp(space);
        if (!animate) {
            usedProgress = targetUsed;
            spaceProgress = targetSpace;
            invalidate();
            return;
        }
        // The start values are taken at call time; e.g. going from 40 to 80, an update with f =
        // 0.25 gives 40 + 40 × 0.25 = 50.
        final float startUsed = usedProgress;
        final float startSpace = spaceProgress;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                usedProgress = startUsed + (targetUsed - startUsed) * f;
                spaceProgress = startSpace + (targetSpace - startSpace) * f;
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * For example, -5 gives 0, 130 gives 100 and 55 stays 55.
     */
    private static float clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke's outer edge inside the square rather than
        // clipped at the view's border.
        float half = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The square is centred along the longer side; e.g. a 200 × 120 view without padding gets
        // size 120 and left = 40.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcBounds.set(left + half, top + half, left + size - half, top + size - half);

        // The full grey track goes down first, then the arcs are painted over it.
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        if (usedProgress > 0) {
            // Angle -90 is 12 o'clock on the canvas, and 3.6 degrees per percent makes 100 a full
            // 360 sweep; e.g. 25 sweeps 90 degrees.
            canvas.drawArc(arcBounds, -90, usedProgress * 3.6f, false, usedPaint);
        }
        if (spaceProgress > 0) {
            // This arc is drawn after the used arc, so where they overlap the grey space arc
            // covers it. Only the part of used beyond space stays visible in the accent colour.
            canvas.drawArc(arcBounds, -90, spaceProgress * 3.6f, false, spacePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the update listener from changing fields and invalidating a view
        // that has left the window.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
