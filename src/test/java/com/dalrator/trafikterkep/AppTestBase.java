package com.dalrator.trafikterkep;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import webservice.WebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the web service replacement on a free loopback port:
 * the app's service URL points there, English is chosen, and the app's static singletons are
 * reset between tests (Robolectric keeps static state across tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static WebService service;
    protected App app;

    @BeforeClass
    public static void startService() throws Exception {
        service = WebService.start(0);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The start's service URL refresh (App.ServiceUrlUpdater, a serial AsyncTask) ends first:
        // with a service on port 8090 it would point the app there after this line.
        CountDownLatch refreshed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        refreshed.await(40, TimeUnit.SECONDS);
        app.setServiceUrl(service.getBaseUrl());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("language", "en")
                .putLong("last_service_url_update_ts", System.currentTimeMillis()).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void resetStatics() throws Exception {
        Map<?, ?> running = (Map<?, ?>) get(BackgroundService.class, "runningServices");
        settle(running::isEmpty, 10000);
        Database db = (Database) get(Database.class, "singleton");
        if (db != null && db.getDatabase() != null) db.getDatabase().close();
        set(Database.class, "singleton", null);
        set(LocationHelper.class, "singleton", null);
        set(LocationHelper.class, "mockLocation", null);
        set(GpsListenerService.class, "serviceRunning", false);
    }

    /** Fills the app's database from the service, as the sync at start does. */
    protected Database syncedDatabase() {
        Database db = Database.getDatabase(app);
        if (!db.sync(app)) throw new AssertionError("sync failed");
        return db;
    }

    /** Sets a simulated GPS and network fix. */
    protected void simulateLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds (false on timeout). */
    protected static boolean settle(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts an activity by intent as the app does, through create, start, resume and the first layout. */
    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that the given one started last, if any. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A view by its id name, for views with ids that the hand-kept R class doesn't list. */
    protected static android.view.View view(Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** The view that shows exactly this text: buttons without ids, menu and preference entries. */
    protected static View viewWithText(Activity activity, int text) {
        View v = findText(activity.getWindow().getDecorView(), activity.getString(text));
        if (v == null) throw new AssertionError("no view shows " + activity.getString(text));
        return v;
    }

    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static Object get(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
