/*
 * Provides one process-wide current location shared by reference-counted callers. The first
 * getReference starts network and/or GPS updates according to the gps_source preference. When the
 * count drops back to zero, updates stop after STOP_TIMEOUT seconds unless a new reference arrives
 * first. Accepted fixes are stored and announced with a broadcast limited to the app's package,
 * and while a mock location is set it replaces real fixes. Positioning restarts on a GPS-settings
 * broadcast if it is already running, and on a permission-granted broadcast.
 */
package com.dalrator.trafikterkep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.activity.AdvancedSettingsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class LocationHelper extends BroadcastReceiver {
    /**
     * Created by the first getSingleInstance call with that call's context, and the context passed
     * in later calls is ignored.
     */
    private static LocationHelper singleton = null;
    private Context context;
    private Location current = null;
    private LocationManager locationManager = null;
    /**
     * Largest accepted accuracy radius in metres. It is read once at construction, and fixes with
     * a larger radius are dropped.
     */
    private int minAccuracy;
    private int referenceCounter = 0;
    private Handler handler;
    private DisableLocationing disableLocationing = null;
    /**
     * Delay in seconds between releasing the last reference and stopping updates.
     */
    private static final int STOP_TIMEOUT = 5;
    public static final String BROADCAST_LOCATION_UPDATED = "com.dalrator.trafikterkep.BROADCAST_LOCATION_UPDATED";
    /**
     * While non-null, the listener ignores real fixes and current holds this location.
     */
    private static Location mockLocation = null;

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return;

            // A coarser non-GPS fix is ignored while the current fix came from GPS and the new one
            // is under 60 s newer. For example, a GPS fix at 5 m followed 20 s later by a network
            // fix at 40 m keeps the GPS fix, but after a minute the network fix can replace it.
            if (current != null && location.getAccuracy() > current.getAccuracy() && current.getProvider().equals(LocationManager.GPS_PROVIDER)  && !location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.getTime() - current.getTime() < 1000 * 60 ) return;


            if (location.getAccuracy() <= minAccuracy && mockLocation == null) {
                current = location;
                sendLocationUpdatedBroadcast();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }


        @Override
        public void onProviderEnabled(String provider) {
        }


        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    private LocationHelper(Context context) {
        this.context = context;
        // new Handler() binds to the constructing thread's looper, so construction needs a looper
        // thread, and delayed stops run on that thread.
        handler = new Handler();

        minAccuracy = PreferenceManager.getDefaultSharedPreferences(context).getInt("accuracy_min", AdvancedSettingsActivity.MIN_ACCURACY_DEFAULT);

        current = getFinestLocation(context);

        // Registered as not exported, so only broadcasts from within the app can trigger the
        // settings restart.
        ContextCompat.registerReceiver(context, gpsSettingsChanged, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_GPS_SETTINGS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static LocationHelper getSingleInstance(Context context) {
        if (singleton == null)
            singleton = new LocationHelper(context);

        return singleton;
    }

    /**
     * The first reference starts positioning. Any pending delayed stop is cancelled, so a release
     * quickly followed by a get keeps updates running without a restart.
     */
    public void getReference() {
        if (referenceCounter == 0)
            startPositioning();

        referenceCounter++;

        if (disableLocationing != null) {
            disableLocationing.cancel();
            disableLocationing = null;
        }
    }

    public void releaseReference() {
        // Extra releases are ignored, so the counter never goes below zero.
        if (referenceCounter <= 0) return;

        referenceCounter--;

        if (referenceCounter == 0) {

            if (disableLocationing != null) {
                disableLocationing.cancel();
                disableLocationing = null;
            }

            // A stale stop is suppressed through its cancelled flag, so each deferred stop is a
            // new object.
            disableLocationing = new DisableLocationing();
            handler.postDelayed(disableLocationing, 1000 * STOP_TIMEOUT);
        }
    }

    public void setMockLocation(Location location) {
        LocationHelper.mockLocation = location;
        if (mockLocation != null) {
            current = mockLocation;
            sendLocationUpdatedBroadcast();
        }
        else {
            // Clearing the mock falls back to the best last-known fix, and broadcasts only if one
            // exists.
            current = getFinestLocation(context);
            if (current != null) sendLocationUpdatedBroadcast();
        }
    }

    public boolean isMockLocationEnabled() {
        return mockLocation != null;
    }

    private void startPositioning() {
        // current is refreshed on every start, but the manager and listener are registered only
        // once. A non-null locationManager marks positioning as running.
        if (mockLocation == null)
            current = getFinestLocation(context); else
            current = mockLocation;

        if (locationManager != null) return;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        // The permission receiver is registered only while positioning runs, and stopPositioning
        // unregisters it.
        ContextCompat.registerReceiver(context, this, new IntentFilter("BROADCAST_PERMISSION_LOCATION_GRANTED"), ContextCompat.RECEIVER_EXPORTED);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String gpsSource = prefs.getString("gps_source", "gps_network");
        // An unknown preference value falls back to using both providers.
        if (!new TreeSet<String>(Arrays.asList("gps_network", "gps", "network")).contains(gpsSource) )
            gpsSource = "gps_network";

        if (gpsSource.equals("gps_network") || gpsSource.equals("network")) try {
            // Updates arrive at most every 2 s and only after 10 m of movement, and both providers
            // feed the same listener. A failure for one provider, such as missing permission, is
            // printed, and the other provider is still tried.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (gpsSource.equals("gps_network") || gpsSource.equals("gps")) try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopPositioning() {
        if (locationManager != null) {

            try {
                locationManager.removeUpdates(locationListener);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Unregistering throws if this receiver was never registered, and that exception
                // is swallowed.
                context.unregisterReceiver(this);
            } catch (Exception ex) {

            }

            // Clearing the manager lets the next startPositioning register again.
            locationManager = null;
        }
    }

    public Location getLastKnownLocation() {
        return current;
    }

    /**
     * Picks among all providers' last-known fixes within minAccuracy. Fixes under a minute apart
     * compete on accuracy; otherwise the newer one wins. For example, A at 0 s and 30 m loses to B
     * at 30 s and 10 m. C at 120 s and 50 m then beats B because they are 90 s apart.
     */
    private Location getFinestLocation(Context context) {
        Location finest = null;

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(false);

        for (String provider : providers) {
            if (provider == null) continue;

            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // Not yet allowed to read locations; positioning starts once permission is granted.
                continue;
            }

            if (location == null || location.getAccuracy() > minAccuracy) continue;

            if (finest != null) {

                long delta = finest.getTime() - location.getTime();
                if (delta < 0) delta *= -1;

                if (delta < 1000 * 60) {
                    if (finest.getAccuracy() > location.getAccuracy())
                        finest = location;
                }
                else
                if (location.getTime() > finest.getTime()) finest = location;
            }
            else finest = location;
        }

        return finest;
    }

    private void sendLocationUpdatedBroadcast() {
        Intent intent = new Intent(BROADCAST_LOCATION_UPDATED);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Delayed stop posted by releaseReference. Cancelling it only sets a flag, so it still runs
     * but does nothing.
     */
    private class DisableLocationing implements Runnable {
        private boolean cancelled = false;

        public DisableLocationing() {
        }

        @Override
        public void run() {
            if (!cancelled) stopPositioning();
        }

        public void cancel() {
            cancelled = true;
        }

    }

    private BroadcastReceiver gpsSettingsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts only if positioning is already running, so a changed gps_source takes
            // effect without starting updates that nobody holds.
            if (locationManager != null) {
                stopPositioning();
                startPositioning();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // A grant may arrive after both provider requests failed, so the restart re-registers them
        // now that the permission is available.
        if (intent.getAction().equals("BROADCAST_PERMISSION_LOCATION_GRANTED")) {
            stopPositioning();
            startPositioning();
        }
    }
}
