package com.dalrator.trafikterkep;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows every touch to its touch listener before the children get it; the listener's return value
 * is ignored, so the children still get every touch.
 */
public class TouchableWrapper extends FrameLayout {
    private OnTouchListener touchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null)
            touchListener.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }
}
