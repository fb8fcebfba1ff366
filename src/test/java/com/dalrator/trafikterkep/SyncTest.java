/*
 * Checks the sync preference in Settings: a click runs the sync, stores last_synced and shows its
 * time in the summary; a sync that ends while Settings is stopped shows once it returns; and an
 * unreachable service gives a failure toast and leaves the summary at not_updated.
 */
package com.dalrator.trafikterkep;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dalrator.trafikterkep.activity.SettingsActivity;
import com.dalrator.trafikterkep.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Shop data synced from Settings; a failure is reported. */
public class SyncTest extends AppTestBase {

    @Test
    public void settingsSyncStoresShopsAndShowsLastSyncTime() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        Preference sync = settings.findPreference("sync");
        assertTrue(sync.getSummary().toString().endsWith(app.getString(R.string.not_updated)));

        SettingsTest.clickPreference(settings, "sync");
        // A one-element array lets the lambda keep the last_synced value it read for the summary
        // check below.
        long[] last = new long[1];
        assertTrue(settle(() -> (last[0] = PreferenceManager.getDefaultSharedPreferences(app).getLong("last_synced", 0)) > 0
                && sync.isEnabled(), 10000));
        // The summary is db_update_summary, a newline, three spaces and the sync time formatted by
        // DateUtil with all three flags on.
        assertEquals(app.getString(R.string.db_update_summary) + "\n   " + DateUtil.formatDate(new Date(last[0]), true, true, true),
                sync.getSummary().toString());
        Database db = Database.getDatabase(app);
        assertEquals("Blaha Dohánybolt", db.tobaById(3).name);
        assertNull(db.tobaById(5)); // inactive at the service
    }

    @Test
    public void syncEndingWhileAnotherScreenIsOpenShowsOnReturn() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        // Settings is paused and stopped before the sync starts, so the sync ends with no resumed
        // screen and the summary must refresh on restart and resume.
        controller.pause().stop();
        BackgroundService.startService(app, SyncService.class);
        assertTrue(settle(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("last_synced", 0) > 0
                && !SyncService.isSyncingInProgress(), 10000));
        controller.restart().resume();
        assertFalse(controller.get().findPreference("sync").getSummary().toString().endsWith(app.getString(R.string.not_updated)));
    }

    @Test
    public void serviceDownReportsFailure() throws Exception {
        // Nothing listens on port 1 of localhost, so the sync's request fails.
        app.setServiceUrl("http://localhost:1");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        SettingsTest.clickPreference(settings, "sync");
        assertTrue(settle(() -> app.getString(R.string.db_udpate_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(settings.findPreference("sync").getSummary().toString().endsWith(app.getString(R.string.not_updated)));
    }
}
