/*
 * Drives LocationHelper and TobaMapActivity through Robolectric's location manager shadow. Fixes
 * are built with fix() and pushed through deliver(), which advances the main looper so the shadow
 * does not throttle them. The chosen providers are read back as the number of registered listeners
 * per provider. The permission and GPS-off tests go through the dialogs the map home shows, taken
 * from the shadows.
 */
package com.dalrator.trafikterkep;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.GpsDialogActivity;
import com.dalrator.trafikterkep.activity.TobaMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Location providers, minimal accuracy, the permission request and the GPS-off dialog. */
public class LocationTest extends AppTestBase {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ShadowLocationManager lm() {
        return shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
    }

    @Test
    public void deniedPermissionShowsRetryDialogAndGrantStartsPositioning() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        simulateLocation(47.4940, 19.0540);
        TobaMapActivity map = start(TobaMapActivity.class, new Intent());
        ShadowActivity shadow = shadowOf(map);
        assertTrue(settle(() -> shadow.getLastRequestedPermission() != null, 5000));
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);

        // Keeps the first request object so the retry can be told apart by identity, since it asks
        // for the same permissions.
        Object first = shadow.getLastRequestedPermission();
        // Request code 1 with two denials stands for the user refusing the prompt; the map must
        // answer with the denied-permission dialog.
        map.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pop_msg_location_permission_denied), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(() -> first != shadow.getLastRequestedPermission(), 2000));
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);

        // a granted permission restarts positioning, which takes up the newest fix
        lm().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 47.5, 5, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse alone is granted here: one granted entry in the result is enough to restart
        // positioning, which then takes the 47.5 fix with 5 m accuracy.
        map.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(settle(() -> app.getLocationHelper().getLastKnownLocation().getLatitude() == 47.5, 2000));
    }

    @Test
    public void gpsOffDialogAsksUntilDontAskAgainButNotWhenAllIsOff() throws Exception {
        simulateLocation(47.4940, 19.0540);
        // Only GPS is off while the network provider stays on; that is the case where the
        // don't-ask-again box is offered.
        lm().setProviderEnabled(GPS_PROVIDER, false);
        // The map home starts GpsDialogActivity rather than showing a dialog itself, so its intent
        // is taken from the map's next started activity and built into a live activity.
        ActivityController<GpsDialogActivity> controller = Robolectric.buildActivity(GpsDialogActivity.class,
                shadowOf(start(TobaMapActivity.class, new Intent())).getNextStartedActivity()).setup();
        GpsDialogActivity dialog = controller.get();
        assertEquals(app.getString(R.string.location_gps_disabled), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.cb_dont_ask_again).performClick();
        viewWithText(dialog, R.string.not_now).performClick();
        assertTrue(dialog.isFinishing());
        controller.pause().stop();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dont_ask_gps", false));

        app.gpsAlertDialogShowed = false; // as on the next start of the app
        // With dont_ask_gps saved and only GPS off, the home start must start no dialog activity
        // at all.
        assertNull(follow(start(TobaMapActivity.class, new Intent())));

        app.gpsAlertDialogShowed = false;
        // With both providers off the dialog comes back despite dont_ask_gps, and without the
        // don't-ask-again box.
        lm().setProviderEnabled(NETWORK_PROVIDER, false);
        dialog = (GpsDialogActivity) follow(start(TobaMapActivity.class, new Intent()));
        assertEquals(app.getString(R.string.location_disabled), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_dont_ask_again).getVisibility());
        viewWithText(dialog, R.string.open_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
    }

    /** Rule: gps_source chooses the providers (an unknown value both), also after a settings change. */
    @Test
    public void gpsSourceChoosesProviders() throws Exception {
        LocationHelper helper = app.getLocationHelper();
        helper.getReference();
        for (String source : new String[]{"gps", "network", "gps_network", "bogus"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_source", source).commit();
            // The settings broadcast is limited to this package, and settle gives the receiver a
            // chance to swap listeners before they are counted.
            app.sendBroadcast(new Intent("com.dalrator.trafikterkep.BROADCAST_GPS_SETTINGS_CHANGED").setPackage(app.getPackageName()));
            settle(() -> true, 50);
            // Expected: gps gives only a GPS listener, network only a network listener, and
            // gps_network and the unknown bogus both, one each.
            assertEquals(source, !source.equals("network"), lm().getLocationUpdateListeners(GPS_PROVIDER).size() == 1);
            assertEquals(source, !source.equals("gps"), lm().getLocationUpdateListeners(NETWORK_PROVIDER).size() == 1);
        }
    }

    /** Rule: fixes less accurate than accuracy_min are dropped, a worse network fix doesn't replace a fresh GPS fix, of the last
     * known fixes the newer wins when they are over a minute apart. */
    @Test
    public void accuracyRulesFilterFixes() throws Exception {
        // accuracy_min is stored and the singleton cleared before getSingleInstance, so the helper
        // is built after the 50 m limit is in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("accuracy_min", 50).commit();
        set(LocationHelper.class, "singleton", null);
        LocationHelper helper = LocationHelper.getSingleInstance(app);
        // The GPS fix is two minutes old and the network fix is current, over a minute apart, so
        // the newer network fix at 47.7 wins despite worse accuracy.
        lm().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 47.6, 30, -120000));
        lm().setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 47.7, 45, 0));
        helper.getReference();
        assertEquals(47.7, helper.getLastKnownLocation().getLatitude(), 0);
        // 100 m is worse than the 50 m limit, so this fix is dropped and 47.7 stays.
        deliver(fix(NETWORK_PROVIDER, 47.1, 100, 0));
        assertEquals(47.7, helper.getLastKnownLocation().getLatitude(), 0);
        deliver(fix(GPS_PROVIDER, 47.2, 20, 0));
        // This network fix is within the limit at 30 m but less accurate than the fresh 20 m GPS
        // fix, so 47.2 is kept.
        deliver(fix(NETWORK_PROVIDER, 47.3, 30, 0));
        assertEquals(47.2, helper.getLastKnownLocation().getLatitude(), 0);
        // Stamped 61 s ahead, this network fix is over a minute newer than the GPS fix at 47.2, so
        // it replaces it.
        deliver(fix(NETWORK_PROVIDER, 47.4, 30, 61000));
        assertEquals(47.4, helper.getLastKnownLocation().getLatitude(), 0);
        deliver(fix(GPS_PROVIDER, 47.5, 50, 62000)); // exactly the limit
        assertEquals(47.5, helper.getLastKnownLocation().getLatitude(), 0);
    }

    /** Passes a fix to the listeners; the shadow drops fixes that come within the requested 2 s interval. */
    private void deliver(Location fix) {
        // Advancing the main looper by 3 s first lets the 2 s minimum interval pass since the
        // previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The elapsed-realtime stamp is taken at delivery, not when fix() built the location.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm().simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * later is a millisecond offset from now for the wall-clock time; a negative value such as
     * -120000 makes a fix two minutes old.
     */
    private static Location fix(String provider, double lat, float accuracy, long later) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(19.05);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() + later);
        return l;
    }
}
