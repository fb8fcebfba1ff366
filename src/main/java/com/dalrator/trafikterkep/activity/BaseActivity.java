/*
 * Base activity that applies the language preference to the resources and fetches the
 * LocationHelper from App. While the activity is started, it delivers location updates to
 * subclasses through onLocationUpdated. onStart pairs getReference with receiver registration, and
 * onStop undoes both, so subclasses that override these methods must call super. Settings and
 * donate button handlers are shared here, along with empty checkbox handlers for layouts that
 * reference them.
 */
package com.dalrator.trafikterkep.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.LocationHelper;

import java.util.Locale;

public class BaseActivity extends Activity
{
	protected LocationHelper locationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A stored code such as HU becomes the locale hu. Updating the configuration here, before
		// subclasses inflate their layouts, makes later resource lookups use that language.
		String language = prefs.getString("language", "default");
		if (!language.equals("default"))
		{
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(language.toLowerCase());
			res.updateConfiguration(conf, metrics);
		}
		else
		{
			// With no override set, the device default is restored if the resources still hold a
			// different language from an earlier override. Only the language part of the locale is
			// compared.
			Locale currentLocale = getResources().getConfiguration().locale;
			Locale defaultLocale = Locale.getDefault();
			if (!currentLocale.getLanguage().equals(defaultLocale.getLanguage()))
			{
				Resources res = getResources();
				DisplayMetrics metrics = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = defaultLocale;
				res.updateConfiguration(conf, metrics);
			}
		}
		locationHelper = ((App)getApplication()).getLocationHelper();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		locationHelper.getReference();
		// The receiver is not exported, so only broadcasts from this app reach it.
		ContextCompat.registerReceiver(this, locationUpdateListener, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_LOCATION_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// The cached location is handed over at once so a subclass need not wait for the next
		// broadcast.
		Location cachedLocation = locationHelper.getLastKnownLocation();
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
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// ignored here.
			unregisterReceiver(locationUpdateListener);
		}
		catch (Exception e)
		{}
	}

	public void onSettingsClick(View view)
	{
		Intent i = new Intent(this, SettingsActivity.class);
		// If SettingsActivity is already in the task, the activities above it are finished instead
		// of stacking a new copy on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onTrafficCheckboxClick(View view)
	{
		//implemented by subclass
	}

	public void onSatelliteCheckboxClick(View view)
	{
		//implemented by subclass
	}

	public void onDonateClick(View view)
	{
		App.showDonateDialog(this);
	}

	/**
	 * Reads the latest location from the helper rather than from the intent's extras.
	 */
	private BroadcastReceiver locationUpdateListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onLocationUpdated(locationHelper.getLastKnownLocation());
		}
	};

	/**
	 * Hook for subclasses; the base version does nothing.
	 */
	protected void onLocationUpdated(Location value)

	{}
}
