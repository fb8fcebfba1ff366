/*
 * Runs the startup prompts for a homepage activity unless it was launched with the "saved" extra:
 * a GPS dialog, a holiday dialog, a welcome popup on the very first counted start of a pro build,
 * and a one-time notice when maps are unavailable. A launch counter is kept in default
 * preferences. App.isMapAvailable runs the maps initialisation, and its playServicesNotAvailable
 * flag picks between an install prompt for Google Play services and a generic
 * incompatible-hardware popup.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalrator.trafikterkep.activity.GpsDialogActivity;
import com.dalrator.trafikterkep.util.ActivityTools;

public class AppStartupListener {
    public void onHomepageCreate(final Activity activity) {
        /*
         * Skip when started with the "saved" extra
         */
        Intent i = activity.getIntent();
        // Launches carrying "saved" return here, so they show nothing and do not advance the start
        // counter.
        boolean saved = i.getBooleanExtra("saved",false);
        if (saved) return;

        App app = (App)activity.getApplication();

        /*
         * GPS dialog
         */
        GpsDialogActivity.showDialog(activity);

        /*
         * Holiday dialog
         */
        Holiday.showHolidayDialog(activity);

        /*
         * Show welcome pro dialog
         */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Incremented and stored on every counted call; the first one yields 1, which is the only
        // value that shows the pro welcome.
        int count = pref.getInt("startCount",0)+1;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("startCount",count).apply();

        if (count==1 && app.getResources().getBoolean(R.bool.pro_version)) {
            String msg = activity.getString(R.string.udvozlo1_pro);
            ActivityTools.showPopUp(activity.getString(R.string.welcome), msg, activity);
        }

        if (!app.isMapAvailable()) {
            // The flag is set before anything is shown, so the notice appears on the first start
            // without maps only; later starts return here, even if that first dialog never got
            // displayed.
            if (!pref.getBoolean("map_incompat_showed2", false))
                pref.edit().putBoolean("map_incompat_showed2", true).apply();
            else return;

            if (app.playServicesNotAvailable) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(R.string.pop_tit_play_services);
                b.setMessage(R.string.pop_msg_play_services);
                b.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app first and falls back to the web store page if
                            // that launch throws.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                        }
                        catch (Exception e) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                            } catch (Exception ex) {}
                        }
                    }
                });
                b.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Skips showing on a finishing activity, and any error from show is ignored so
                // startup continues.
                if (!activity.isFinishing())
                    try {
                        b.show();
                    } catch (Exception e) {

                    }
            }
            else
                ActivityTools.showPopUp(activity.getString(R.string.incompatible_hw), activity.getString(R.string.incompatible_hw_info), activity);
        }
    }
}
