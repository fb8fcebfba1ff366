/*
 * Runs app startup behind a splash screen. onCreate points the resources at the saved or system
 * language, then starts a loader thread that prepares the database, directories, sync service,
 * preferences, error reporting, map and homepage choice off the UI thread. When that thread ends
 * without being interrupted, it either moves on to the homepage activity or reveals a language
 * picker. The picker appears only when no language is saved and the system language is not
 * Hungarian, and its buttons save the choice and move on. Pressing back interrupts the thread so
 * that its final step skips navigation.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.BackgroundService;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.ErrorReportService;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.SyncService;

import java.io.IOException;
import java.util.Locale;

public class SplashActivity extends BaseActivity {

	/**
	 * The loader runs every step in order even if back is pressed after the sleep, because the
	 * interrupt flag is checked only in finally, where it stops navigation. Any exception other
	 * than the interruption is printed, and finally still navigates.
	 */
	private Thread appLoaderThread = new Thread(){
		public void run() {
			try {
				Thread.sleep(100);
				Database database = Database.getDatabase(SplashActivity.this);
				// Index errors are printed and swallowed, so startup continues without the index.
				try{ database.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS location_index ON Toba(lng, lat)"); }catch(Exception e){ e.printStackTrace(); }
				App app = ((App) getApplication());
				app.initDirectories();
				
				BackgroundService.startService(SplashActivity.this, SyncService.class);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor prefs_edit = prefs.edit();
				// Dropping the saved search state means each launch starts with no restored
				// search.
				prefs_edit.remove("search_state_list");
				prefs_edit.remove("search_state_position");
				prefs_edit.commit();
				
				// A default is written only when the key is absent, so an existing choice
				// survives.
				if(!prefs.contains("scrollable_map"))
					prefs.edit().putBoolean("scrollable_map", false).commit();
				
				if(!SplashActivity.this.getResources().getBoolean(R.bool.dev_version)){
					try {
						// openFileInput throws when the file is absent, and that is caught below,
						// so the report service starts only when a crash file exists.
						SplashActivity.this.openFileInput("unhandled_exception.txt").close();
						BackgroundService.startService(SplashActivity.this, ErrorReportService.class);
					}catch (IOException e){}
				}else{
					SplashActivity.this.deleteFile("unhandled_exception.txt");
				}

				app.initMap();
				
				// A missing value counts as "map"; any other stored value selects the list.
				if(prefs.getString("homepage", "map").equals("map"))
					app.setHomepage(App.HOMEPAGE_MAP);
				else
					app.setHomepage(App.HOMEPAGE_LIST);
			}catch (InterruptedException e) {
				// The sleep cleared the flag that back set, so it is set again for the check below.
				this.interrupt();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(!this.isInterrupted()){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					if(!prefs.contains("language")){
						// A Hungarian system locale selects "hu" without asking and goes on to the
						// homepage. Other locales show the picker, and its views must be changed on
						// the UI thread.
						if(Locale.getDefault().getLanguage().equals("hu")){
							prefs.edit().putString("language", "hu").commit();
						}else{
							SplashActivity.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									SplashActivity.this.findViewById(R.id.tv_select_lang).setVisibility(View.VISIBLE);
									SplashActivity.this.findViewById(R.id.ll_select_lang).setVisibility(View.VISIBLE);
								}});
						}
					}
					if(prefs.contains("language")){
						SplashActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								navigateToHomepage();
							}});
					}
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String language = prefs.getString("language", "default");
		// The stored "default", also used when nothing is stored, means follow the system; a
		// stored "EN" becomes locale "en".
		if(!language.equals("default")){
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(language.toLowerCase());
			res.updateConfiguration(conf, dm);
		}else{
			Locale currentLocale = getResources().getConfiguration().locale;
			Locale defaultLocale = Locale.getDefault();
			// Resources are reset to the system language only when their language differs from it.
			if (!currentLocale.getLanguage().equals(defaultLocale.getLanguage())) {
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = defaultLocale;
				res.updateConfiguration(conf, dm);
			}
		}
		
		appLoaderThread.start();
	}
	
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Interrupting keeps the loader from navigating after this screen is gone; the key
            	// event still reaches super below.
            	this.appLoaderThread.interrupt();
            	this.finish();
            	App.delayedExit();
            	break;
            	
        }
        return super.onKeyDown(keyCode, event);
	}
    
    public void onMagyarClick(View v){
    	// This class applies the saved language to resources only in onCreate.
    	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("language", "hu").apply();
    	navigateToHomepage();
    }
    
    public void onEnglishClick(View v){
    	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("language", "en").apply();
    	navigateToHomepage();
    }
    
    /**
     * Picks map or list from the homepage the loader thread set; finish removes the splash, so
     * back from the homepage does not return here.
     */
    private void navigateToHomepage(){
    	Intent intent;
		if(((App) getApplication()).getHomepage() == App.HOMEPAGE_MAP)
			intent = new Intent(this, TobaMapActivity.class); 
		else
			intent = new Intent(this, TobaListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }

}
