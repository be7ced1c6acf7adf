/*
 * Bar heights are held in levels, each a fraction of the padded height, and one looping
 * ValueAnimator per bar, built in init, drives them. startBarAnimation starts all animators once,
 * guarded by the animating flag. stopBarAnimation cancels them and resets every bar to the rest
 * level, and detaching cancels them too. Each update writes one bar's level and invalidates, and
 * onDraw stands the bars side by side on the bottom edge.
 */
package kr.co.obbelix.udlink.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * "Now playing" marker of the track lists: a few vertical level bars that rise and fall while
 * the animation runs, and rest at a low level when it is stopped.
 */
public class EqualizerView extends View {
    private static final int BAR_COUNT = 3;
    private static final float REST_LEVEL = 0.2f;
    /**
     * This is the base duration per bar in ms. Each animator runs four times it, e.g. 420 gives
     * 1680 ms per pass, so the bars move at different speeds.
     */
    private static final long[] DURATIONS = {420L, 300L, 360L};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BAR_COUNT];
    private final ValueAnimator[] animators = new ValueAnimator[BAR_COUNT];
    private boolean animating = false;

    public EqualizerView(Context context) {
        super(context);
        init();
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BAR_COUNT; i++) {
            levels[i] = REST_LEVEL;
            final int bar = i;
            // The keyframes go rest, full, low, high, rest. With REVERSE repeat, every other pass
            // plays backwards, so the level never jumps where passes meet.
            ValueAnimator animator = ValueAnimator.ofFloat(REST_LEVEL, 1.0f, 0.4f, 0.85f, REST_LEVEL);
            animator.setDuration(DURATIONS[i] * 4);
            // The start delays are staggered at 0, 80 and 160 ms.
            animator.setStartDelay(i * 80L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // bar is a final copy of i, so each listener writes only its own slot.
                    levels[bar] = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animators[i] = animator;
        }
    }

    public void startBarAnimation() {
        // The flag keeps repeated calls from calling start again on animators that are already
        // running.
        if (animating) {
            return;
        }
        animating = true;
        for (ValueAnimator animator : animators) {
            animator.start();
        }
    }

    public void stopBarAnimation() {
        animating = false;
        for (int i = 0; i < BAR_COUNT; i++) {
            animators[i].cancel();
            // cancel leaves each bar at its last animated value, so the level is set back to rest
            // here.
            levels[i] = REST_LEVEL;
        }
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        // Clearing the flag lets a later startBarAnimation start the animators again. The levels
        // stay wherever they stopped.
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: three bars with two gaps of half a bar each.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        float gap = barWidth * 0.5f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // For example, with width 40 the bar width is 40 / 4 = 10 and the gap 5. Bars then
            // start at 0, 15 and 30, and the last ends at 40.
            float x = left + i * (barWidth + gap);
            // Bars grow up from the bottom edge; a level of 0.2 fills a fifth of the height.
            float barHeight = height * levels[i];
            canvas.drawRect(x, top + height - barHeight, x + barWidth, top + height, paint);
        }
    }
}
