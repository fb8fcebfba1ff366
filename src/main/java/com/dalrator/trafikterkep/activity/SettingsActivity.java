/*
 * Builds the settings screen from a preference XML and links its entries to other screens, to a
 * database sync and to language handling. The sync entry follows SyncService: updateSyncStat
 * disables it while a sync runs and otherwise shows the last sync time. The entry is refreshed on
 * create, on start, and on each SYNC_STARTED or SYNC_FINISHED broadcast while the screen is
 * visible. The language read in onCreate is compared in onStop to detect a change.
 */
package com.dalrator.trafikterkep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.BackgroundService;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.SyncService;
import com.dalrator.trafikterkep.util.DateUtil;
import com.dalrator.trafikterkep.util.Device;

import java.util.Date;

public class SettingsActivity extends BasePreferenceActivity {
	private Preference syncPreference;
	/**
	 * Language as it was when the screen opened, or "default" when it is unset.
	 */
	private String language;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		findPreference("send_message").setOnPreferenceClickListener(sendMessageClick);
		findPreference("about").setOnPreferenceClickListener(aboutClick);
		findPreference("saved_corrections").setOnPreferenceClickListener(savedCorrectionsClick);
		findPreference("report_missing_shop").setOnPreferenceClickListener(reportMissingShopClick);
		findPreference("advanced").setOnPreferenceClickListener(advancedSettingsClickListener);

		syncPreference = findPreference("sync");
		syncPreference.setOnPreferenceClickListener(syncClickListener);

		language = getPreferenceManager().getSharedPreferences().getString("language", "default");
		
		updateSyncStat();
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalrator.trafikterkep.SYNC_FINISHED");
		filter.addAction("com.dalrator.trafikterkep.SYNC_STARTED");
		// The receiver is registered here and removed in onStop, so broadcasts are handled only
		// while the screen is visible; NOT_EXPORTED keeps other apps from delivering to it.
		ContextCompat.registerReceiver(this, syncEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// A sync that started or finished while the screen was hidden is shown on return.
		updateSyncStat();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored here.
		try{unregisterReceiver(syncEventReceiver);}catch(Exception ex){}
		
		String newLanguage = getPreferenceManager().getSharedPreferences().getString("language", "default");
		// After a language change, the home screen is restarted with CLEAR_TOP, so screens built
		// in the old language above it are dropped. HOMEPAGE_MAP picks the map; any other
		// value picks the list.
		if(!newLanguage.equals(language)){
			Intent intent = null;
			if(((App)getApplication()).getHomepage() == App.HOMEPAGE_MAP) intent = new Intent(this, TobaMapActivity.class);
			else intent = new Intent(this, TobaListActivity.class);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("saved", true);
			startActivity(intent);
			// Settings closes as well, since it was built in the old language.
			finish();
		}
	}

	private Preference.OnPreferenceClickListener syncClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The entry itself is updated from the sync broadcasts handled below, not here.
			BackgroundService.startService(SettingsActivity.this, SyncService.class);
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener sendMessageClick = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference){
			// The network is checked before the message screen opens, and that screen checks again
			// when sending.
			if(Device.isNetworkAvailable(SettingsActivity.this)){
				Intent intent = new Intent(SettingsActivity.this, SendMessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 0 matches the default the message screen uses, so the message is tied to no
				// place.
				intent.putExtra("toba_id", 0);
				startActivity(intent);
			}
			else Toast.makeText(SettingsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener savedCorrectionsClick = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference){
			Intent intent = new Intent(SettingsActivity.this, SavedCorrectionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener aboutClick = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference){
			Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
			startActivity(intent);
			
			return true;
		}
	};

	private Preference.OnPreferenceClickListener reportMissingShopClick = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference){
			Intent intent = new Intent(SettingsActivity.this, EditTobaLocationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			return true;
		}
	};

	private Preference.OnPreferenceClickListener advancedSettingsClickListener = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference){
			Intent intent = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			return true;
		}
	};
	
	private void updateSyncStat(){
		// While a sync runs, the entry is disabled so a second sync cannot be started from it.
		if(SyncService.isSyncingInProgress()){
			syncPreference.setEnabled(false);
			syncPreference.setTitle(R.string.updating);
			syncPreference.setSummary(R.string.db_update_in_progress);
		}else{
			syncPreference.setEnabled(true);
			syncPreference.setTitle(R.string.update_db);
			// The trailing newline and spaces place the last-sync text, indented, on its own line
			// under the summary.
			String summary = this.getString(R.string.db_update_summary)+"\n   ";
			
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			// 0 is the default and means no sync was ever recorded; any other value is taken as
			// epoch milliseconds and formatted as a date.
			long last = prefs.getLong("last_synced", 0);
			if(last == 0)summary += this.getString(R.string.not_updated);
			else summary += DateUtil.formatDate(new Date(last), true, true, true);
			
			syncPreference.setSummary(summary);
		}
	}
	
	private BroadcastReceiver syncEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.dalrator.trafikterkep.SYNC_FINISHED")){
				// A missing extra counts as success, so only an explicit false shows the failure
				// toast.
				boolean success = intent.getBooleanExtra("success", true);
				if(!success) Toast.makeText(SettingsActivity.this, R.string.db_udpate_failed, Toast.LENGTH_LONG).show();
			}
			
			// Both actions refresh the entry: STARTED disables it, and FINISHED re-enables it with
			// the new time.
			updateSyncStat();
		}
	};
}
