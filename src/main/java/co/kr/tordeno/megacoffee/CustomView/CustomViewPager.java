/*
 * Wraps ViewPager so that swiping between pages can be switched off. While pagingEnabled is false,
 * both touch hooks return false: the pager neither takes gestures from its children nor scrolls
 * itself.
 */
package co.kr.tordeno.megacoffee.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager  extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // true = 스와이프 가능
    public boolean pagingEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false from the intercept hook leaves the gesture with the child views while
        // paging is off.
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
