/*
 * Preference-screen base that shares location handling with the other base activities but applies
 * no language override. It gets the LocationHelper in onCreate. Between onStart and onStop it
 * holds a helper reference and a non-exported receiver, and it passes each location to
 * onLocationUpdated for subclasses to override.
 */
package com.dalrator.trafikterkep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.LocationHelper;

public class BasePreferenceActivity extends PreferenceActivity
{
	protected LocationHelper locationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		locationHelper = ((App)getApplication()).getLocationHelper();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Relies on onCreate having set locationHelper; released again in onStop.
		locationHelper.getReference();
		ContextCompat.registerReceiver(this, locationUpdateListener, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_LOCATION_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		Location cachedLocation = locationHelper.getLastKnownLocation();
		// The cached location goes out right away so subclasses see a value without waiting for a
		// broadcast.
		if (cachedLocation != null)
			onLocationUpdated(cachedLocation);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		locationHelper.releaseReference();
		try
		{
			// An exception from unregistering is ignored.
			unregisterReceiver(locationUpdateListener);
		}
		catch (Exception e)
		{}
	}

	public void onSettingsClick(View view)
	{
		Intent i = new Intent(this, SettingsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private BroadcastReceiver locationUpdateListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The location comes from the helper, not from the broadcast intent.
			onLocationUpdated(locationHelper.getLastKnownLocation());
		}
	};

	/**
	 * Empty hook; subclasses override it to react to locations.
	 */
	protected void onLocationUpdated(Location value)

	{}
}
