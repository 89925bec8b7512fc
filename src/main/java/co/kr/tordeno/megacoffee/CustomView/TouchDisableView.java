/*
 * A LinearLayout that always intercepts touch events, so none of them reach its children. Every
 * gesture goes to this layout's own onTouchEvent, which is left to LinearLayout.
 */
package co.kr.tordeno.megacoffee.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchDisableView extends LinearLayout {
    public TouchDisableView(Context context) { super(context); }
    public TouchDisableView(Context context, AttributeSet attrs) { super(context, attrs); }
    public TouchDisableView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
