/*
 * Static helpers for a container layout that holds a CheckBox tagged "customCheckBox": each looks
 * the container up by id in the activity, finds the tagged box inside it, and reads, sets or
 * listens to its state. The id must be in the current layout and contain the tagged box, otherwise
 * a lookup returns null and the call throws.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CustomCheckbox {

    public static void setCheckedChangeListener(Activity activity, int checkBoxLayoutId, CompoundButton.OnCheckedChangeListener listener) {
        View cb = activity.findViewById(checkBoxLayoutId);
        CheckBox checkBox = (CheckBox)cb.findViewWithTag("customCheckBox");
        checkBox.setOnCheckedChangeListener(listener);
        // Clicking anywhere on the container toggles the box, which in turn fires the listener set
        // just above.
        cb.setOnClickListener(new OnCbClickListener(checkBox));
    }

    public static void setChecked(Activity activity, int checkBoxLayoutId, boolean checked) {
        View cb = activity.findViewById(checkBoxLayoutId);
        CheckBox checkBox = (CheckBox)cb.findViewWithTag("customCheckBox");
        checkBox.setChecked(checked);
    }


    public static boolean isChecked(Activity activity, int checkBoxLayoutId) {
        View cb = activity.findViewById(checkBoxLayoutId);
        CheckBox checkBox = (CheckBox)cb.findViewWithTag("customCheckBox");
        return checkBox.isChecked();
    }

    private static class OnCbClickListener implements View.OnClickListener {
        private CheckBox checkBox;

        public OnCbClickListener(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

}
