/*
 * A ScrollView that passes each change of scroll position on to one optional listener.
 */
package com.dalrator.trafikterkep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ExtendedScrollView extends ScrollView {
 
    /**
     * Holds only one listener; each call to setScrollViewListener replaces it, and null turns the
     * callbacks off.
     */
    private ScrollViewListener scrollViewListener = null;
 
    public ExtendedScrollView(final Context context) {
        super(context);
    }
 
    public ExtendedScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
 
    public ExtendedScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
 
    public void setScrollViewListener(final ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
 
    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // The listener is called after ScrollView has handled the change.
        if( scrollViewListener != null) {
            scrollViewListener.onScrollChanged( this, left, top, oldLeft, oldTop );
        }
    }
 
    /**
     * Receives the view together with the new and old horizontal and vertical scroll offsets.
     */
    public static interface ScrollViewListener {
        void onScrollChanged( ExtendedScrollView scrollView, int left, int top, int oldLeft, int oldTop );
    }
}
