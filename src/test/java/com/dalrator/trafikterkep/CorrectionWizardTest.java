/*
 * Drives the correction wizard through Robolectric: the location step, the opening hours step with
 * its time picker, and the send step, with the app pointed at the web service replacement set up
 * by AppTestBase. The helpers follow each started activity by hand, hand results back to the
 * parent, and read the correction JSON from intents, from the database or as the service received
 * it. Shop data comes from syncedDatabase where a test needs an existing shop. Connectivity is
 * switched through the shadow ConnectivityManager to reach the offline and failed-send paths.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.dalrator.trafikterkep.activity.*;
import com.dalrator.trafikterkep.entity.Correction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The correction wizard (position / address, opening hours, send or save for later). */
public class CorrectionWizardTest extends AppTestBase {
    /**
     * The service is static and lives for the whole class, so requests from earlier tests are
     * cleared and get(0) below sees this test's correction.
     */
    @Before
    public void clearReceived() throws Exception {
        service.received.clear();
    }

    @Test
    public void correctsShopPositionHoursAndSendsIt() throws Exception {
        syncedDatabase();
        EditTobaLocationActivity loc = start(EditTobaLocationActivity.class, new Intent().putExtra("toba_id", 1));
        EditText address = loc.findViewById(R.id.edit_address);
        assertEquals("1052 Budapest, Váci utca 12.", address.getText().toString());
        address.setText("1052 Budapest, Váci utca 14.");
        View map = loc.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map has a width only after layout; this waits up to 2 s for it.
        settle(() -> map.getWidth() > 0, 2000);
        long t = SystemClock.uptimeMillis(); // a tap north-west of the shop moves the marker there
        // DOWN and UP at the same point 50 ms apart form a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 80, 40, 0));
        view(loc, "btn_next").performClick();

        // follow starts the step that the previous one launched last.
        EditTobaOpenTimesActivity hours = (EditTobaOpenTimesActivity) follow(loc);
        // Child 0 of the first day's interval list is its first interval.
        TextView mondayFrom = day(hours, 0).getChildAt(0).findViewById(R.id.tv_from);
        assertEquals("6:00", mondayFrom.getText().toString());
        pickTime(hours, mondayFrom, android.R.string.ok);
        assertEquals("7:30", mondayFrom.getText().toString());
        view(hours, "btn_next").performClick();

        SendCorrectionActivity send = (SendCorrectionActivity) follow(hours);
        ((EditText) send.findViewById(R.id.edit_message)).setText("Moved next door");
        viewWithText(send, R.string.send_feedback).performClick();
        // Sending runs in the background, so the success dialog is awaited for up to 10 s.
        assertTrue(settle(() -> dialogTitled(R.string.sent_successfully), 10000));
        JsonObject c = service.received.get("/api/correction.php").get(0);
        assertEquals(1, c.get("toba_id").getAsInt());
        assertEquals("1052 Budapest, Váci utca 14.", c.get("address").getAsString());
        assertEquals("Moved next door", c.get("comment").getAsString());
        // The new position is checked only for lying north (lat above 47.4936) and west (lng below
        // 19.053), as the tap was.
        assertTrue(c.get("lat").getAsDouble() > 47.4936 && c.get("lng").getAsDouble() < 19.053);
        // Times are minutes since midnight: 450 is the picked 7:30 (7·60+30), and 1260 is the
        // unchanged end, 21:00.
        assertEquals("450-1260", intervals(new Gson().fromJson(c, Correction.class), 0));
        press(BUTTON_POSITIVE);
        // Dismissing the dialog finishes the send step; its result then closes the hours step.
        returnResult(hours, send, send.getIntent());
        assertTrue(hours.isFinishing());
    }

    @Test
    public void markerButtonsBeforeTheMapIsReadyDoNothing() throws Exception {
        syncedDatabase();
        // Only create runs, so the map callback has not come yet when the buttons are tapped.
        EditTobaLocationActivity loc = Robolectric.buildActivity(EditTobaLocationActivity.class, new Intent().putExtra("toba_id", 1)).create().get();
        view(loc, "btn_set_marker").performClick();
        view(loc, "btn_reset").performClick();
        assertFalse(loc.isFinishing());
    }

    @Test
    public void locationStepRefusesPositionOutsideHungaryAndMissingData() throws Exception {
        // a new shop, at a position given by the map (Prague)
        EditTobaLocationActivity loc = start(EditTobaLocationActivity.class, new Intent().putExtra("lat", 50.08).putExtra("lng", 14.43));
        // Lets the main looper run for 300 ms; the false result is ignored.
        settle(() -> false, 300);
        view(loc, "btn_next").performClick();
        assertEquals(loc.getString(R.string.invalid_location), ShadowToast.getTextOfLatestToast());
        // performClick toggles each checkbox; in this state the step reports missing data and
        // starts nothing.
        view(loc, "cb_edit_position").performClick();
        view(loc, "cb_edit_address").performClick();
        view(loc, "btn_next").performClick();
        assertEquals(loc.getString(R.string.edit_shop_location_data_missing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(loc).getNextStartedActivity());

        // Toggled back so the address is taken, with its spaces trimmed below.
        view(loc, "cb_edit_address").performClick();
        ((EditText) loc.findViewById(R.id.edit_address)).setText(" 1111 Budapest, Bartók Béla út 1. ");
        view(loc, "btn_next").performClick();
        Correction c = correctionOf(shadowOf(loc).getNextStartedActivity());
        assertEquals("1111 Budapest, Bartók Béla út 1.", c.address);
        // With the position left out, the new shop's correction carries id 0 and zero coordinates.
        assertEquals("0 0.0 0.0", c.toba_id + " " + c.lat + " " + c.lng);
    }

    @Test
    public void openTimesEditorIntervalsAllDaysClosedAndPicker() throws Exception {
        syncedDatabase(); // shop 3: 7:00-12:00 and 13:00-18:00 on weekdays, closed on Sunday
        EditTobaOpenTimesActivity hours = start(EditTobaOpenTimesActivity.class, new Intent().putExtra("correction", "{\"toba_id\":3}"));
        assertEquals(1, day(hours, 0).getChildCount()); // only the first interval is offered
        // Adds a second interval to the first day.
        dayButton(hours, 0, R.id.btn_add_interval).performClick();
        View second = day(hours, 0).getChildAt(1);
        pickTime(hours, second.findViewById(R.id.tv_from), android.R.string.ok);
        // The 24-hours button sets 24:00 whatever the picker shows; the Cancel pick after it
        // leaves 24:00 in place.
        pickTime(hours, second.findViewById(R.id.tv_to), R.string.hours_24);
        pickTime(hours, second.findViewById(R.id.tv_to), R.string.cancel);
        assertEquals("24:00", ((TextView) second.findViewById(R.id.tv_to)).getText().toString());
        // Copies the first day's intervals to every day, then the next day is set closed and the
        // third loses its second interval.
        dayButton(hours, 0, R.id.btn_all_days).performClick();
        dayButton(hours, 1, R.id.btn_closed).performClick();
        day(hours, 2).getChildAt(1).findViewById(R.id.btn_delete).performClick();
        hours.onKeyDown(KeyEvent.KEYCODE_BACK, null); // back to the location step keeps the edits
        // The intent back to the location step carries the edited correction.
        Intent back = shadowOf(hours).getNextStartedActivity();

        EditTobaLocationActivity loc = start(EditTobaLocationActivity.class, back);
        view(loc, "btn_next").performClick();
        EditTobaOpenTimesActivity again = (EditTobaOpenTimesActivity) follow(loc);
        view(again, "btn_next").performClick();
        Correction c = correctionOf(shadowOf(again).getNextStartedActivity());
        // 420-720 is the shop's 7:00–12:00 and 450-1440 the added 7:30–24:00.
        assertEquals("420-720 450-1440", intervals(c, 0));
        // A closed day is stored as one 0-0 interval.
        assertEquals("0-0", intervals(c, 1));
        assertEquals("420-720", intervals(c, 2));
        // The last day was closed in the shop data but now has the copied intervals.
        assertEquals("420-720 450-1440", intervals(c, 6));
        view(again, "cb_open_times").performClick(); // no opening hours correction
        view(again, "btn_next").performClick();
        // With opening hours turned off, the correction has no openTimes.
        assertNull(correctionOf(shadowOf(again).getNextStartedActivity()).openTimes);
    }

    @Test
    public void offlineSendIsSavedForLaterAndFailedSendOffersItToo() throws Exception {
        online(false);
        Intent intent = new Intent().putExtra("correction", "{\"address\":\"1111 Budapest, Bartók Béla út 1.\"}");
        SendCorrectionActivity send = start(SendCorrectionActivity.class, intent);
        ((EditText) send.findViewById(R.id.edit_message)).setText("New shop");
        viewWithText(send, R.string.send_feedback).performClick();
        // With no network the dialog shows at once, so no settle is needed.
        assertTrue(dialogTitled(R.string.no_connection));
        // Yes saves the correction locally instead of sending it.
        press(BUTTON_POSITIVE);
        Database db = Database.getDatabase(app);
        Correction saved = new Gson().fromJson(db.getCorrections().get(0).correction, Correction.class);
        assertEquals("New shop 1111 Budapest, Bartók Béla út 1.", saved.comment + " " + saved.address);

        online(true); // the service fails: saving is offered, and "no" leaves the editor for another try
        // Requests under this path fail, which leads to the send_failed dialog awaited below.
        app.setServiceUrl(service.getBaseUrl() + "/down");
        SendCorrectionActivity failing = start(SendCorrectionActivity.class, intent);
        viewWithText(failing, R.string.send_feedback).performClick();
        assertTrue(settle(() -> dialogTitled(R.string.send_failed), 10000));
        press(BUTTON_NEGATIVE);
        // No keeps the message editor open.
        assertEquals(View.VISIBLE, failing.findViewById(R.id.edit_message).getVisibility());
        // Still only the first saved correction: No saved nothing.
        assertEquals(1, db.getCorrectionCount());
    }

    static ViewGroup day(Activity hours, int day) {
        // The interval list inside that day's row.
        return (ViewGroup) dayButton(hours, day, R.id.ll_opening_hours_intervals);
    }

    static View dayButton(Activity hours, int day, int id) {
        // The day's row is child day of the scroll content, with Monday at index 0.
        return ((ViewGroup) hours.findViewById(R.id.scroll_content)).getChildAt(day).findViewById(id);
    }

    static String intervals(Correction c, int day) {
        StringBuilder s = new StringBuilder();
        for (Correction.DayOpenTimeInterval i : c.openTimes[day].intervals)
            s.append(s.length() > 0 ? " " : "").append(i.from).append('-').append(i.to);
        return s.toString();
    }

    static Correction correctionOf(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("correction"), Correction.class);
    }

    /** Taps a time field, sets 7:30 in the picker and leaves it by the given button. */
    static void pickTime(Activity hours, View field, int button) {
        field.performClick();
        // follow below takes the started intent off the queue, so the request is kept here for
        // returnResult.
        Intent request = shadowOf(hours).peekNextStartedActivity();
        EditTimeActivity picker = (EditTimeActivity) follow(hours);
        TimePicker tp = picker.findViewById(R.id.timePicker);
        tp.setHour(7);
        tp.setMinute(30);
        viewWithText(picker, button).performClick();
        // Passes the picker's result to the hours step as its activity result.
        returnResult(hours, picker, request);
    }

    static void returnResult(Activity parent, Activity child, Intent request) {
        // The pressed button must have closed the child.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Whether the latest dialog shows and has the given title. */
    static boolean dialogTitled(int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared as text, and a missing title gives "null", which matches no string
        // resource.
        return d != null && d.isShowing() && d.getContext().getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
    }

    /** Presses a button of the latest dialog and lets the main looper run its handler. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network means offline, and a connected Wi-Fi network means online.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
