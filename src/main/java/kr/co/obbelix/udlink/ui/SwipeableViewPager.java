/*
 * Makes a ViewPager take over a gesture once the touch drifts more than 30 pixels sideways from
 * its down point. Smaller drifts reach the base interception logic with X reset to the down point.
 */
package kr.co.obbelix.udlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeableViewPager extends ViewPager {
    /**
     * Down X of the current gesture. Moves never update it, so a down at 100 pins any move from 70
     * to 130 and intercepts beyond that.
     */
    private float lastTouchX;

    public SwipeableViewPager(Context context) {
        super(context);
    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = ev.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                float y = ev.getY();

                // Small horizontal moves are pinned to the down position; larger ones are intercepted.
                if ((lastTouchX - 30 <= x) && (x <= lastTouchX + 30)) {
                    ev.setLocation(lastTouchX, y);
                } else {
                    // Claiming the gesture sends the child ACTION_CANCEL and routes the rest of
                    // the stream to the pager.
                    return true;
                }

                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
