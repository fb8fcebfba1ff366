package com.dalrator.trafikterkep;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.BindException;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The service URL is refreshed at start from the link config, at most every 12 hours. */
public class ServiceUrlTest extends AppTestBase {
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void serviceUrlComesFromLinkConfigAtMostTwiceADay() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the refresh is done when onCreate returns
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        WebService link = null;
        try {
            try {
                link = WebService.start(8090); // where R.string.service_link_url points
            } catch (BindException e) {
                // the service replacement already runs there (README) and answers the same
            }
            prefs.edit().putLong("last_service_url_update_ts", System.currentTimeMillis() - 13 * HOUR).commit();
            app.onCreate();
            assertEquals("http://localhost:8090", app.getServiceUrl());
            assertEquals("http://localhost:8090", prefs.getString("service_url", null));

            app.setServiceUrl(service.getBaseUrl());
            prefs.edit().putLong("last_service_url_update_ts", System.currentTimeMillis() - 11 * HOUR).commit();
            app.onCreate();
            assertEquals(service.getBaseUrl(), app.getServiceUrl());
        } finally {
            if (link != null) link.stop();
        }

        // no answer (no network): URL and time are left, so the next start tries again
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs.edit().remove("last_service_url_update_ts").commit();
        app.onCreate();
        assertEquals(service.getBaseUrl(), prefs.getString("service_url", null));
        assertFalse(prefs.contains("last_service_url_update_ts"));
    }
}
