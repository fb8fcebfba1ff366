package com.dalrator.trafikterkep.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.CustomCheckbox;
import com.dalrator.trafikterkep.R;

/**
 * Dialog-styled screen that asks the user to turn on location providers. showDialog opens it.
 */
public class GpsDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gps_dialog);
		// RESULT_CANCEL
		setResult(Activity.RESULT_CANCELED);
		// Set message from extra
		TextView textView=(TextView)findViewById(R.id.tv_message);
		textView.setText(getIntent().getStringExtra("message"));
		// Hide checkbox if hideDontAskCheckbox is set
		if(getIntent().getBooleanExtra("hideDontAskCheckbox",false)){
			View checkboxView=findViewById(R.id.cb_dont_ask_again);
			checkboxView.setVisibility(View.GONE);
		}
		// Show using full width
		WindowManager.LayoutParams params=getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
       	getWindow().setAttributes(params);
       	
       	// The listener is null because the checkbox state is only read in onStop.
       	CustomCheckbox.setCheckedChangeListener(this, R.id.cb_dont_ask_again, null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The preference is saved however the dialog is left, whether by cancel or by settings.
		if(CustomCheckbox.isChecked(this, R.id.cb_dont_ask_again)){
			// Save dont_ask_gps preference
			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			preferences.edit().putBoolean("dont_ask_gps", true).apply();
		}
	}
	
	/**
	 * Close without result
	 * @param v cancel Button
	 */
	public void onCancelClick(View v){
		finish();
	}
	
	/**
	 * Open location settings and close self
	 * @param v Settings button
	 */
	@Override
    public void onSettingsClick(View v) {
		openLocationSettings();
        // Close this
    	finish();
    }
    
    /**
     * Shows the dialog if location providers are disabled
     * @param act the calling activity
     */
	public static void showDialog(Activity act){
		// Any failure is printed, and no dialog is shown.
		try{
			// Verify if GPS & network are disabled
			LocationManager locManager=(LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
			App actApp=(App)act.getApplication();
			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(act);
			// After the first display the flag stays set on the App object, so the dialog is not
			// opened again while that object lives.
			if(!actApp.gpsAlertDialogShowed){
				// A message to be shown by the dialog
				boolean hideDontAskCheckbox=false;
				String message=null; 
				// Check if GPS is enabled
				boolean gpsEnabled=locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkEnabled=locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// If both are disabled
				if(!networkEnabled && !gpsEnabled){
					hideDontAskCheckbox=true;
					message=act.getString(R.string.location_disabled);
				}else
				if( ( !networkEnabled  && !preferences.getBoolean("dont_ask_gps", false) ) ){
					message=act.getString(R.string.location_network_disabled);
				}else
				if( ( !gpsEnabled  && !preferences.getBoolean("dont_ask_gps", false) ) ){
					message=act.getString(R.string.location_gps_disabled);
				}
				// If has to show dialog
				if(message!=null){
					// Mark as shown
					actApp.gpsAlertDialogShowed=true;
					// Open dialog
					Intent intent = new Intent(act, GpsDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Pass message to it
					intent.putExtra("message", message);
					// Hide the checkbox
					if(hideDontAskCheckbox)
						intent.putExtra("hideDontAskCheckbox", true);
					act.startActivity(intent);
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void openLocationSettings(){
		// Failure to open the settings screen is ignored.
		try {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
}
