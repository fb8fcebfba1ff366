/*
 * Dialog-style time picker that reads a duration from the seconds extra and shows it as hours and
 * minutes in 24-hour mode. It returns the chosen value, in seconds, in the seconds result extra.
 * Cancel returns RESULT_CANCELED, and a separate button returns a full 24 hours.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TimePicker;

import com.dalrator.trafikterkep.R;

public class EditTimeActivity extends BaseActivity
{
	private TimePicker timePicker;
	private int seconds = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_time);
		// Set first so that leaving by back or cancel reports a cancelled result.
		setResult(RESULT_CANCELED);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		if (getIntent().hasExtra("seconds"))
			seconds = getIntent().getIntExtra("seconds", 0);
		timePicker = (TimePicker)findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		// Example: 5400 gives 90 minutes, so h is 1 and m is 30. 86400 gives h 24, which is
		// clamped to 23:59. -60 gives min -1 and h 0, since division truncates toward zero; m is
		// then -1 and is clamped to 0.
		int min = seconds / 60;
		int h = min / 60;
		int m = min % 60;
		if (h < 0)
		{
			h = 0;
			m = 0;
		}
		else if (h > 23)
		{
			h = 23;
			m = 59;
		}
		if (m < 0)
			m = 0;
		else if (m > 59)
			m = 59;
		timePicker.setCurrentHour(h);
		timePicker.setCurrentMinute(m);
	}

	public void onCancelClick(View view)
	{
		finish();
	}

	public void on24Click(View view)
	{
		Intent i = new Intent();
		// 24*3600 is 86400, a value the picker itself cannot show.
		i.putExtra("seconds", 24*3600);
		setResult(RESULT_OK, i);
		finish();
	}

	public void onOkClick(View view)
	{
		// Clearing focus commits any number still being typed into the picker before it is read.
		timePicker.clearFocus();
		int h = timePicker.getCurrentHour();
		int m = timePicker.getCurrentMinute();
		Intent i = new Intent();
		// Example: 7:45 gives 7*3600 + 45*60 = 27900.
		i.putExtra("seconds", h*3600 + m*60);
		setResult(RESULT_OK, i);
		finish();
	}
}
