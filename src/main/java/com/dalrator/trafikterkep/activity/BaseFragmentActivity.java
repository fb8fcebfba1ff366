/*
 * FragmentActivity counterpart of BaseActivity. It has the same language handling and
 * LocationHelper lookup in onCreate. It pairs getReference and receiver registration in onStart
 * with releaseReference and unregistration in onStop. Subclasses get locations by overriding
 * onLocationUpdated and must call super in lifecycle overrides to keep that pairing. It offers the
 * settings and donate handlers but no checkbox handlers.
 */
package com.dalrator.trafikterkep.activity;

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
import androidx.fragment.app.FragmentActivity;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.LocationHelper;

import java.util.Locale;

public class BaseFragmentActivity extends FragmentActivity
{
	protected LocationHelper locationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String language = prefs.getString("language", "default");
		if (!language.equals("default"))
		{
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// The stored code is lowercased into a locale and pushed into the resources before any
			// subclass loads layouts or strings.
			conf.locale = new Locale(language.toLowerCase());
			res.updateConfiguration(conf, metrics);
		}
		else
		{
			// Restores the device default only when the language differs, which undoes an override
			// left from an earlier setting.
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
		locationHelper = ((App) getApplication()).getLocationHelper();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Must follow onCreate, which sets locationHelper; onStop releases it again.
		locationHelper.getReference();
		ContextCompat.registerReceiver(this, locationUpdateListener, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_LOCATION_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		Location cachedLocation = locationHelper.getLastKnownLocation();
		// Delivers the cached fix at once instead of waiting for the next broadcast.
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
			// Any exception from unregistering, for example when the receiver is not registered,
			// is ignored.
			unregisterReceiver(locationUpdateListener);
		}
		catch (Exception e)
		{
		}
	}

	public void onSettingsClick(View view)
	{
		Intent i = new Intent(this, SettingsActivity.class);
		// Finishes activities above an existing SettingsActivity instead of stacking another copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onDonateClick(View view)
	{
		App.showDonateDialog(this);
	}

	private BroadcastReceiver locationUpdateListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each broadcast makes the receiver re-read the helper's last known location; the
			// intent itself is not inspected.
			onLocationUpdated(locationHelper.getLastKnownLocation());
		}
	};

	protected void onLocationUpdated(Location value)
	{
	}
}
