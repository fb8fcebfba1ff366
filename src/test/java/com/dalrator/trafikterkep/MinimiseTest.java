/*
 * Checks the two ways a shop's details screen hands off to GpsListenerService: minimising to a
 * foreground notification, and shrinking to a window drawn over other apps. Each test opens shop 1
 * with a simulated fix and presses the button. It then builds the service from the start intent
 * the app queued and inspects the service's notification or overlay views. Later fixes come
 * through moveTo, which runs the main looper past the update interval so the service sees the new
 * position. Expected distances are recomputed with Location.distanceBetween to the reference point
 * in distance().
 */
package com.dalrator.trafikterkep;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.TobaDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A shop minimised to a notification with live distance, and the floating info window. */
public class MinimiseTest extends AppTestBase {

    @Test
    public void minimisedShopNotificationFollowsDistanceUntilDetailsReopen() throws Exception {
        TobaDetailsActivity details = openShop1();
        view(details, "btn_minimize").performClick();
        // Minimising finishes the details screen and sends the user home, which shows as the HOME
        // category of the next started activity.
        assertTrue(details.isFinishing());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(details).getNextStartedActivity().getCategories().iterator().next());
        // Robolectric does not run the requested service by itself; startedService builds it from
        // the intent the app queued.
        ServiceController<GpsListenerService> service = startedService();

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The title is the distance followed by the fix's accuracy; the opening fix gives ± 10 m.
        assertEquals(distance(47.4940, 19.0540) + " (± 10 m)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1052 Budapest, Váci utca 12.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // moveTo sets accuracy 5, so the next title reads ± 5 m.
        moveTo(47.4937, 19.0533);
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(distance(47.4937, 19.0533) + " (± 5 m)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // opening the shop again ends the notification
        openShop1();
        // Gives the work queued by reopening the screen a chance to run before the service state
        // is checked.
        settle(() -> true, 100);
        // Both the foreground state and the service's static running flag must be cleared.
        assertTrue(shadowOf(service.get()).isForegroundStopped() && !GpsListenerService.isRunning());
    }

    @Test
    public void floatingWindowAsksOverlayPermissionThenShowsDistance() throws Exception {
        // Without overlay permission, the smaller-size button first asks in a dialog and then
        // opens the system settings page.
        ShadowSettings.setCanDrawOverlays(false);
        TobaDetailsActivity details = openShop1();
        view(details, "btn_smaller_size").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true, 100);
        Intent settings = shadowOf(details).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is CANCELED, yet the window still opens, so the permission check alone
        // decides and the result code does not.
        shadowOf(details).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(settle(details::isFinishing, 3000));
        ServiceController<GpsListenerService> service = startedService();
        View floating = windows(service).get(0);
        assertEquals(distance(47.4940, 19.0540), ((TextView) floating.findViewById(R.id.tv_dist)).getText().toString());
        // a drag on the window's background moves it: the press is taken, so the moves follow
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN must be consumed (true), or the MOVE events that follow would not be
        // delivered to this view.
        assertTrue(floating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 70, 0));
        // The pointer moved from y 10 to 70, a 60 px drag, and the window's layout y ends at 160.
        assertEquals(160, ((WindowManager.LayoutParams) floating.getLayoutParams()).y);
        // while the window floats the notification offers no "smaller size" action, only maximise
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);

        // The distance text keeps following new fixes while the window is shown.
        moveTo(47.4937, 19.0533);
        assertEquals(distance(47.4937, 19.0533), ((TextView) floating.findViewById(R.id.tv_dist)).getText().toString());

        // the window's minimise button hides it and gives the notification its "smaller size" action back, which shows it again
        floating.findViewById(R.id.btn_minimize).performClick();
        // No overlay view is left once the window's minimise button is pressed.
        assertTrue(windows(service).isEmpty());
        Notification.Action[] actions = shadowOf(service.get()).getLastForegroundNotification().actions;
        assertEquals(app.getString(R.string.btn_smaller_size), actions[0].title.toString());
        // Sending the action's pending intent, as a tap on it would, shows the window again.
        actions[0].actionIntent.send();
        settle(() -> true, 100);
        assertEquals(1, windows(service).size());
    }

    /** The windows shown over other apps. */
    private static List<View> windows(ServiceController<GpsListenerService> service) {
        // Robolectric's window manager shadow records every added view; only views of type
        // TYPE_APPLICATION_OVERLAY count as floating windows.
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews();
        return all.stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    private TobaDetailsActivity openShop1() {
        // The database is synced only when shop 1 is missing, so a second call in the same test
        // keeps the existing data.
        if (Database.getDatabase(app).tobaById(1) == null) syncedDatabase();
        // The starting fix is set before the screen opens, so the first distance can be worked
        // out.
        simulateLocation(47.4940, 19.0540);
        return start(TobaDetailsActivity.class, new Intent(app, TobaDetailsActivity.class).putExtra("trafik_id", 1));
    }

    private ServiceController<GpsListenerService> startedService() {
        // Takes the start intent the app queued, checks that it targets GpsListenerService, then
        // creates the service and delivers onStartCommand with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GpsListenerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(GpsListenerService.class, intent).create().startCommand(0, 1);
    }

    /** A new GPS fix, after the 2 s interval the app asks the location manager for. */
    private void moveTo(double lat, double lng) {
        // Moving the clock 3 s first puts the fix past that interval; the idle after it runs the
        // listeners the fix triggers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed realtime are stamped, so the fix counts as
        // current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String distance(double lat, double lng) {
        float[] d = new float[1];
        // Distance from the given point to the fixed reference point, cut to whole metres by the
        // int cast and written as "N m" like the screens.
        Location.distanceBetween(lat, lng, 47.4936, 19.053, d);
        return (int) d[0] + " m";
    }
}
