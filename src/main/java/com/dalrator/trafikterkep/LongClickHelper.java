/*
 * Shows a short toast with a help text when a registered view is long-pressed. Each view keeps its
 * text in its tag, and one shared listener reads it back.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public class LongClickHelper {
    private Activity activity;

    public LongClickHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A view not found in the activity is skipped silently. Any tag already set on the view is
     * overwritten.
     */
    public void addHelpString(int viewId, String helpString) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setTag(helpString);
            view.setOnLongClickListener(longClickListener);
        }
    }

    public void addHelpString(int viewId, int stringId) {
        this.addHelpString(viewId, activity.getString(stringId));
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String helpString = (String) v.getTag();
            // The tag is cast to String. A missing tag returns false, which leaves the long press
            // unhandled.
            if (helpString == null) return false;
            Toast.makeText(activity, helpString, Toast.LENGTH_SHORT).show();
            return true;
        }
    };

}
