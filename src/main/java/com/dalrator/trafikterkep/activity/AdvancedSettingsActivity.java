/*
 * Shows the advanced settings screen and lets the user edit two integer preferences, accuracy_min
 * and marker_max_count, each through a text-input dialog. Both click listeners follow the same
 * path. Each reads the stored value, or its default, into a digit-filtered EditText. On Ok it
 * parses the text, saves it with apply and refreshes the preference summary, or shows an
 * invalid-value toast. The marker count entry is enabled only while merge_markers is off. Every
 * time the screen stops, it broadcasts two settings-changed intents limited to this app's package.
 */
package com.dalrator.trafikterkep.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrator.trafikterkep.R;

public class AdvancedSettingsActivity extends BasePreferenceActivity
{
	/**
	 * Action names sent from onStop; they are public so receivers can build matching intent
	 * filters.
	 */
	public static final String BROADCAST_GPS_SETTINGS_CHANGED = "com.dalrator.trafikterkep.BROADCAST_GPS_SETTINGS_CHANGED";
	public static final String BROADCAST_MAPS_SETTINGS_CHANGED = "com.dalrator.trafikterkep.BROADCAST_MAPS_SETTINGS_CHANGED";

	/**
	 * Fallbacks used when a key has not been stored yet; the same value feeds both the dialog's
	 * starting text and the summary.
	 */
	public static final int MIN_ACCURACY_DEFAULT = 800;
	public static final int MAX_MARKERS_DEFAULT = 150;
	public static final boolean SMALL_MARKERS_DEFAULT = true;

	/**
	 * Kept as fields so the dialog Ok handlers can update these summaries after onCreate has
	 * looked them up.
	 */
	private Preference minAccuracy;
	private Preference maxMarkers;

	private Preference.OnPreferenceClickListener minAccuracyClick = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AdvancedSettingsActivity.this);
			dlgAlert.setTitle(R.string.minimal_accuracy);
			dlgAlert.setMessage(R.string.enter_minimal_accuracy);

			// Set an EditText view to get user input 
			SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
			final EditText input = new EditText(AdvancedSettingsActivity.this);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			input.setText(Integer.toString(preferences.getInt("accuracy_min", MIN_ACCURACY_DEFAULT)));
			// The length filter caps input at 5 characters, so the largest value is 99999 and
			// parseInt cannot overflow. The digits filter allows no sign, but it does allow a
			// decimal point, so text like 12.5 can be typed and later fails parsing.
			InputFilter[] filterArray = new InputFilter[2];
			filterArray[0] = new InputFilter.LengthFilter(5);
			filterArray[1] = DigitsKeyListener.getInstance(false, true);
			input.setFilters(filterArray);
			input.setKeyListener(DigitsKeyListener.getInstance());
			dlgAlert.setView(input);

			dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String strValue = input.getText().toString();
					SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
					try
					{
						// Empty text or a decimal makes parseInt throw. That case and the negative
						// check both end in the catch, which keeps the old stored value and shows
						// a toast. Example: entering 500 stores 500 under accuracy_min and sets
						// the summary to 500, a space and the meters string.
						int intValue = Integer.parseInt(strValue);
						if (intValue < 0)
							throw new Exception();
						else
						{
							// apply updates the in-memory preferences at once and writes to disk
							// in the background.
							preferences.edit().putInt("accuracy_min", intValue).apply();
							minAccuracy.setSummary(strValue + " " + getString(R.string.meters));
						}
					}
					catch (Exception e)
					{
						Toast.makeText(AdvancedSettingsActivity.this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
					}
				}
			});

			dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Canceled.
				}
			});

			// No dialog is shown once the activity is finishing. Any exception from show is
			// ignored, and the click still reports as handled.
			if (!isFinishing())
				try
				{
					dlgAlert.show();
				}
				catch (Exception e)
				{}
			return true;
		}
	};
	/**
	 * Same flow as minAccuracyClick, but for marker_max_count; the summary shows the bare number
	 * with no unit.
	 */
	private Preference.OnPreferenceClickListener maxMarkersClick = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AdvancedSettingsActivity.this);
			dlgAlert.setTitle(R.string.marker_max_count_title);
			dlgAlert.setMessage(R.string.marker_max_count_summary);

			// Set an EditText view to get user input 
			SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
			final EditText input = new EditText(AdvancedSettingsActivity.this);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			input.setText(Integer.toString(preferences.getInt("marker_max_count", MAX_MARKERS_DEFAULT)));
			InputFilter[] filterArray = new InputFilter[2];
			filterArray[0] = new InputFilter.LengthFilter(5);
			filterArray[1] = DigitsKeyListener.getInstance(false, true);
			input.setFilters(filterArray);
			input.setKeyListener(DigitsKeyListener.getInstance());
			dlgAlert.setView(input);

			dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String strValue = input.getText().toString();
					SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
					try
					{
						int intValue = Integer.parseInt(strValue);
						if (intValue < 0)
							throw new Exception();
						else
						{
							preferences.edit().putInt("marker_max_count", intValue).apply();
							maxMarkers.setSummary(strValue);
						}
					}
					catch (Exception e)
					{
						Toast.makeText(AdvancedSettingsActivity.this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
					}
				}
			});

			dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Canceled.
				}
			});

			if (!isFinishing())
				try
				{
					dlgAlert.show();
				}
				catch (Exception e)
				{}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preferences must be inflated from XML before any findPreference call below can find
		// them.
		addPreferencesFromResource(R.xml.advanced_settings);
		minAccuracy = findPreference("accuracy_min");
		minAccuracy.setOnPreferenceClickListener(minAccuracyClick);
		maxMarkers = findPreference("marker_max_count");
		maxMarkers.setOnPreferenceClickListener(maxMarkersClick);
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// Summaries start from the stored values so they match what the dialogs will show.
		minAccuracy.setSummary(Integer.toString(preferences.getInt("accuracy_min", MIN_ACCURACY_DEFAULT))
				+ " "
				+ getString(R.string.meters));
		maxMarkers.setSummary(Integer.toString(preferences.getInt("marker_max_count", MAX_MARKERS_DEFAULT)));
		// The starting enabled state mirrors the stored merge_markers flag. The change listener
		// below keeps it in sync and returns true so the new value is saved.
		findPreference("marker_max_count").setEnabled(!preferences.getBoolean("merge_markers", false));
		findPreference("merge_markers").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean value = (Boolean) newValue;
				findPreference("marker_max_count").setEnabled(!value);
				return true;
			}
		});
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Sent on every stop, whether or not a value changed; setPackage keeps the broadcast
		// inside this app.
		Intent i = new Intent(BROADCAST_GPS_SETTINGS_CHANGED);
		i.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(i);
		i = new Intent(BROADCAST_MAPS_SETTINGS_CHANGED);
		i.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(i);
	}
}
