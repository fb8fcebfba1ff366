/*
 * Tests the preference screens, the about screen and the recommend, rate and donate actions.
 * Preferences are tapped through the rows of the PreferenceActivity list, and dialogs are driven
 * through their buttons and items. idle then lets the main looper run what each tap posted.
 * Settings from these screens are saved at once, while restarting with a new language and
 * switching location providers happen only when the screen is left. Started activities are checked
 * through the intents the shadows record.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.AboutActivity;
import com.dalrator.trafikterkep.activity.AdvancedSettingsActivity;
import com.dalrator.trafikterkep.activity.SelectShareModeActivity;
import com.dalrator.trafikterkep.activity.SettingsActivity;
import com.dalrator.trafikterkep.activity.TobaMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, advanced settings, about, recommend, rate the app and donate. */
public class SettingsTest extends AppTestBase {
    /**
     * The Play Store app URI that rating and donating open first.
     */
    private static final String STORE = "market://details?id=com.dalrator.trafikterkep";
    /**
     * The web URL that rating falls back to when no store app can handle the market URI.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.dalrator.trafikterkep";

    @Test
    public void languageChosenInSettingsRestartsHomeInThatLanguage() throws Exception {
        // A settings screen that is left without any change stays open; it is not finishing after
        // pause and stop.
        ActivityController<SettingsActivity> unchanged = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        unchanged.pause().stop();
        assertFalse(unchanged.get().isFinishing());

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        clickPreference(c.get(), "language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Magyar
        // Lets the list dialog dismiss itself and the chosen value be saved.
        idle();
        assertEquals("hu", prefs().getString("language", null));

        c.pause().stop();
        // Leaving after a language change finishes settings and starts the home map.
        assertTrue(c.get().isFinishing());
        Activity home = follow(c.get());
        assertTrue(home instanceof TobaMapActivity);
        // "Keresés" is the Hungarian search label, which shows that the new activity uses
        // Hungarian resources.
        assertEquals("Keresés", home.getString(R.string.menu_search));
    }

    @Test
    public void advancedSettingsCheckNumbersAndApplyOnLeaving() throws Exception {
        ActivityController<AdvancedSettingsActivity> c = Robolectric.buildActivity(AdvancedSettingsActivity.class, new Intent()).setup();
        AdvancedSettingsActivity a = c.get();
        Preference accuracy = a.findPreference("accuracy_min"), markers = a.findPreference("marker_max_count");
        // The summary shows the current value with its unit, here the default of 800.
        assertEquals("800 meters", accuracy.getSummary().toString());

        // sign and decimals are filtered, what's left must be a whole number
        assertEquals("800", enter(a, "accuracy_min", "-12.5"));
        // The entry is refused with a toast.
        assertEquals(app.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        // An empty entry removes the key instead of storing 0, so the default applies again.
        enter(a, "accuracy_min", "");
        assertFalse(prefs().contains("accuracy_min"));
        enter(a, "accuracy_min", "50");
        // The value is stored as an int, not as the string typed.
        assertEquals(50, prefs().getInt("accuracy_min", 0));
        assertEquals("50 meters", accuracy.getSummary().toString());

        // merged markers lock the marker count
        clickPreference(a, "merge_markers");
        assertTrue(prefs().getBoolean("merge_markers", false));
        assertFalse(markers.isEnabled());
        // A disabled preference opens no dialog, so the latest dialog must be the same object as
        // before.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickPreference(a, "marker_max_count");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        clickPreference(a, "merge_markers");
        // After merging is turned off again, the dialog offers the current count, 150, before 30
        // replaces it.
        assertEquals("150", enter(a, "marker_max_count", "30"));
        assertEquals(30, prefs().getInt("marker_max_count", 0));
        assertEquals("30", markers.getSummary().toString());

        // GPS only: on leaving, positioning listens to GPS alone
        clickPreference(a, "gps_source");
        // Item 1 of the source list, the GPS-only choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network listener is still registered: the new source is not applied until the screen
        // is left.
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        c.pause().stop();
        idle();
        // After pause and stop only GPS updates are requested.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void recommendByEmailOrShare() throws Exception {
        TobaMapActivity map = home();
        viewWithText(map, R.string.menu_recommend).performClick();
        SelectShareModeActivity share = (SelectShareModeActivity) follow(map);
        viewWithText(share, R.string.tv_email).performClick();
        // Email is a direct ACTION_SENDTO to "mailto:" with the recommendation text.
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.app_recommendation), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The share chooser finishes once it has launched the mail intent.
        assertTrue(share.isFinishing());

        share = start(SelectShareModeActivity.class, new Intent());
        viewWithText(share, R.string.tv_facebook).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND inside a chooser intent, so the inner intent is read from
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.app_recommendation), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutRateAndDonate() throws Exception {
        TobaMapActivity map = home();
        viewWithText(map, R.string.menu_about).performClick();
        AboutActivity about = (AboutActivity) follow(map);
        // The title is the app name followed by the version "1.0".
        assertEquals(app.getString(R.string.app_name) + " 1.0", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());

        viewWithText(map, R.string.menu_rate).performClick();
        // With no activity checks, the first rating attempt goes to the market URI.
        assertEquals(STORE, shadowOf(map).getNextStartedActivity().getDataString());
        // without a store app the web page opens
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Only the web URL gets a resolving activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        // With checks on, starting an unresolvable intent throws, so the market intent fails and
        // the test expects the web page instead.
        shadowOf(app).checkActivities(true);
        viewWithText(map, R.string.menu_rate).performClick();
        assertEquals(WEB, shadowOf(map).getNextStartedActivity().getDataString());
        // Turned off again so later starts in this test are not checked.
        shadowOf(app).checkActivities(false);

        viewWithText(map, R.string.menu_donate).performClick();
        AlertDialog donate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.donate), shadowOf(donate).getTitle().toString());
        donate.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the donate dialog starts nothing.
        assertNull(shadowOf(map).getNextStartedActivity());
        viewWithText(map, R.string.menu_donate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE, shadowOf(map).getNextStartedActivity().getDataString());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Lets the main looper run what a tap posts (dialog attach, buttons, a list choice's dismissal). */
    private static void idle() {
        // Advances the paused main looper by 100 ms, which also runs any delayed posts due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The map home screen with its drawer menu open. */
    private TobaMapActivity home() throws InterruptedException {
        TobaMapActivity map = start(TobaMapActivity.class, new Intent().putExtra("saved", true));
        // The menu button is found by id name through the base class helper.
        view(map, "btn_menu").performClick();
        // Waits up to 5 s for the about item to appear in the drawer. The result is not asserted,
        // and later taps look up their items by text.
        settle(() -> findText(map.getWindow().getDecorView(), map.getString(R.string.menu_about)) != null, 5000);
        return map;
    }

    /** Taps the row of a preference. */
    static void clickPreference(PreferenceActivity a, String key) {
        // Lets the preference list populate its adapter before it is searched.
        idle();
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicks by position with a null view; the list's item handler uses the position
                // and id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails when the key is absent from the visible list.
        throw new AssertionError("no preference " + key);
    }

    /** Types a value into a number dialog and confirms it; returns the value the dialog offered. */
    private static String enter(PreferenceActivity a, String key, String value) {
        clickPreference(a, key);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the number field itself.
        EditText input = (EditText) shadowOf(d).getView();
        // Read before overwriting, so the caller sees the value the dialog prefilled.
        String offered = input.getText().toString();
        input.setText(value);
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        return offered;
    }
}
