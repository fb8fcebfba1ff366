/*
 * Exercises the map home against the test service's shops. openMap() starts TobaMapActivity,
 * captures the GoogleMap and the fragment's MapView, simulates a fix and waits for a known shop
 * marker. Later helpers read the map's private markers, circles and infoView fields, and tap by
 * dispatching touch events on the MapView at projected screen points. Shops added with addShop()
 * get ids above 100 and are removed after each test.
 */
package com.dalrator.trafikterkep;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.activity.TobaMapActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The map home (markers, own position, info windows, map buttons, address marker, exit) and its marker rules. */
public class MapHomeTest extends AppTestBase {
    /**
     * map is set by the getMapAsync callback in openMap; mapView is the fragment's original
     * content view, which taps and info-window reads go through.
     */
    private TobaMapActivity activity;
    private GoogleMap map;
    private MapView mapView;

    @Test
    public void firstFixCentresOnShopsWhoseInfoWindowShowsDistanceRatingAndOpensDetails() throws Exception {
        openMap();
        assertEquals(app.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(47.4940, 19.0540), map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals(new LatLng(47.4940, 19.0540), own().getPosition());
        assertEquals(10, ((List<Circle>) getField(map, "circles")).get(0).getRadius(), 0.01); // accuracy circle

        tap(marker(47.4936, 19.053));
        assertTrue(settle(() -> "4.0".equals(text("tv_rating")), 10000));
        assertEquals("1052 Budapest, Váci utca 12.", text("tv_address"));
        // The shop at 47.4936, 19.053 lies about 44 m south and 75 m west of the fix at 47.4940,
        // 19.0540, about 87 m in all, hence the 8\d m pattern.
        assertTrue(text("tv_distance").matches("8\\d m"));
        tapInfoWindow();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TobaDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("trafik_id", 0));
    }

    @Test
    public void buttonsAndDrawerAgreeMyLocationRecentresBackTwiceExits() throws Exception {
        openMap();
        // Button and drawer must agree: the satellite button switches to hybrid and checks
        // cb_satellite, then the drawer traffic item and btn_traffic turn traffic on and off with
        // cb_traffic following.
        view(activity, "btn_satellite").performClick();
        view(activity, "btn_menu").performClick();
        settle(() -> view(activity, "cb_satellite") != null, 2000);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(((CheckBox) view(activity, "cb_satellite")).isChecked());
        view(activity, "menu_traffic_view").performClick();
        assertTrue(map.isTrafficEnabled() && ((CheckBox) view(activity, "cb_traffic")).isChecked());
        view(activity, "btn_traffic").performClick();
        assertFalse(map.isTrafficEnabled() || ((CheckBox) view(activity, "cb_traffic")).isChecked());

        // Moving away to zoom 12 first shows that btn_show_my_pos both recentres on the fix and
        // restores zoom 16.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.5, 19.1), 12));
        view(activity, "btn_show_my_pos").performClick();
        assertEquals(new LatLng(47.4940, 19.0540), map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        boolean[] exited = {false};
        String toast;
        boolean finishedAtFirst;
        // A temporary security manager turns System.exit into a recorded SecurityException, so the
        // JVM keeps running; checkPermission allows everything else, including the reset to null
        // in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { exited[0] = true; throw new SecurityException(); }
        });
        try { // catches the exit the app asks for 1 s after the second press
            activity.dispatchKeyEvent(back);
            toast = ShadowToast.getTextOfLatestToast();
            finishedAtFirst = activity.isFinishing();
            activity.dispatchKeyEvent(back);
            settle(() -> exited[0], 5000);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(app.getString(R.string.press_again_to_exit), toast);
        assertFalse(finishedAtFirst);
        assertTrue(activity.isFinishing() && exited[0]);
    }

    @Test
    public void addressMarkerAtCentreBecomesOwnLocationAndIsRemovable() throws Exception {
        openMap();
        // The address marker is placed at the camera centre, so the camera is first moved to a
        // point apart from the fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.4980, 19.0500), 16));
        view(activity, "btn_set_marker").performClick();
        Marker address = marker(47.4980, 19.0500);
        assertEquals(app.getString(R.string.set_as_my_location), address.getTitle());

        // Confirming the address marker makes it the current location and hides the own-position
        // marker; confirming it again returns to the fix and removes it.
        confirmInfoWindow(address);
        assertEquals(47.4980, app.getLocationHelper().getLastKnownLocation().getLatitude(), 0);
        assertEquals(app.getString(R.string.current_location), address.getTitle());
        assertFalse(own().isVisible());

        confirmInfoWindow(address);
        assertEquals(47.4940, app.getLocationHelper().getLastKnownLocation().getLatitude(), 0);
        assertFalse(markers().contains(address));
        assertTrue(own().isVisible());
    }

    /** Rule: the icon follows the open state; small icons at zoom 13 or less while small_markers is on. */
    @Test
    public void markerIconsFollowOpenStateAndSmallMarkerSetting() throws Exception {
        Calendar now = Calendar.getInstance();
        // never is the minute of day twelve hours from now. For example, 14:30 gives (870 + 720) %
        // 1440 = 150, so hours 150-151 keep shop 102 open for one minute only, at 02:30, and
        // closed now.
        int never = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 720) % 1440;
        // Hours are in minutes of day: 0-1440 must read as open non-stop, and an empty string as
        // unknown hours with the default icon.
        addShop(101, 47.4950, 19.0550, "0-1440");
        addShop(102, 47.4930, 19.0560, never + "-" + (never + 1));
        addShop(103, 47.4950, 19.0520, "");
        openMap();
        assertEquals("marker_open", icon(marker(47.4950, 19.0550)));
        assertEquals("marker_closed", icon(marker(47.4930, 19.0560)));
        assertEquals("marker_default", icon(marker(47.4950, 19.0520)));
        tap(marker(47.4950, 19.0550)); // the info window tells the same state, non-stop first
        assertEquals(app.getString(R.string.opened_non_stop), text("tv_state"));
        tap(marker(47.4930, 19.0560));
        assertEquals(app.getString(R.string.tv_zarva), text("tv_state"));
        tap(marker(47.4950, 19.0520));
        assertEquals(app.getString(R.string.opening_hours_unknown), text("tv_state"));

        // small_markers is not set before this point, yet small icons are expected at zoom 13, so
        // it must count as on when unset.
        map.moveCamera(CameraUpdateFactory.zoomTo(13));
        assertTrue(settle(() -> "marker_open_small".equals(icon(find(47.4950, 19.0550))), 5000));
        assertEquals("marker_closed_small", icon(marker(47.4930, 19.0560)));
        assertEquals("marker_default_small", icon(marker(47.4950, 19.0520)));
        assertEquals(0.5f, marker(47.4950, 19.0520).getAnchorV(), 0);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("small_markers", false).commit();
        app.sendBroadcast(new Intent("com.dalrator.trafikterkep.BROADCAST_MAPS_SETTINGS_CHANGED").setPackage(app.getPackageName()));
        map.moveCamera(CameraUpdateFactory.zoomTo(13));
        assertTrue(settle(() -> "marker_open".equals(icon(find(47.4950, 19.0550))), 5000));
    }

    /** Rule: with merge_markers, over 10 shops in one grid region (here the first and the last) become one marker at their mean. */
    @Test
    public void crowdedRegionsMergeIntoOneMarkerThatZoomsIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("merge_markers", true).commit();
        openMap();
        LatLng ne = map.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng sw = map.getProjection().getVisibleRegion().latLngBounds.southwest;
        // The visible region is cut into tenths of its height and twentieths of its width. Eleven
        // shops go one dLat in from the north-east corner and eleven from the south-west corner,
        // spread from 1 to 2 dLng.
        double dLat = (ne.latitude - sw.latitude) / 10, dLng = (ne.longitude - sw.longitude) / 20;
        for (int i = 0; i < 11; i++) {
            addShop(110 + i, ne.latitude - dLat, ne.longitude - dLng * (1 + i * 0.1), "");
            addShop(130 + i, sw.latitude + dLat, sw.longitude + dLng * (1 + i * 0.1), "");
        }
        syncedDatabase();
        map.moveCamera(CameraUpdateFactory.newLatLng(map.getCameraPosition().target));
        // The offsets 1.0, 1.1 … 2.0 average 1.5, so each merged marker must sit at dLng * 1.5
        // from its corner.
        Marker merged = marker(ne.latitude - dLat, ne.longitude - dLng * 1.5);
        assertEquals("merged_marker", icon(merged));
        assertEquals("merged_marker", icon(marker(sw.latitude + dLat, sw.longitude + dLng * 1.5)));
        assertEquals(4, markers().size()); // own position, shop 1 and the two merged markers
        assertNotNull(find(47.4936, 19.053));

        tap(merged);
        assertEquals(merged.getPosition(), map.getCameraPosition().target);
        assertEquals(17, map.getCameraPosition().zoom, 0);
    }

    @After
    public void removeAddedShops() {
        // Every id addShop gets here is above 100 (101-103, 110-120, 130-140), so this removes all
        // added shops before the next test.
        service.shops.keySet().removeIf(id -> id > 100);
    }

    /** Opens the map home, then a fix comes at Váci utca. */
    private void openMap() throws Exception {
        syncedDatabase();
        activity = start(TobaMapActivity.class, new Intent());
        CustomMapFragment f = (CustomMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        f.getMapAsync(m -> map = m);
        assertTrue(settle(() -> map != null, 5000));
        simulateLocation(47.4940, 19.0540);
        // Waits for the marker of the known shop at 47.4936, 19.053 before mapView is read and the
        // test goes on.
        assertTrue(settle(() -> find(47.4936, 19.053) != null, 10000));
        mapView = (MapView) f.mOriginalContentView;
    }

    private void addShop(int id, double lat, double lng, String hours) {
        // Locale.ROOT makes %f write a dot as decimal separator under any default locale, so the
        // JSON parser reads the coordinates as numbers; modified is the current time in seconds.
        JsonObject o = JsonParser.parseString(String.format(Locale.ROOT, "{id:%d,name:'Shop',active:true,created:1700000000,"
                + "modified:%d,lat:%f,lng:%f,address:'Address %d'}", id, System.currentTimeMillis() / 1000, lat, lng, id)).getAsJsonObject();
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) o.addProperty("open_" + day, hours);
        service.shops.put(id, o);
    }

    private String text(String id) {
        View v = view(activity, id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private String icon(Marker m) {
        // The icon descriptor's resId field is turned into its resource entry name, so tests
        // compare names such as marker_open; null when the marker or its icon is missing.
        return m == null || m.getIcon() == null ? null : app.getResources().getResourceEntryName((int) getField(m.getIcon(), "resId"));
    }

    private List<Marker> markers() {
        return getField(map, "markers");
    }

    private Marker own() {
        for (Marker m : markers())
            if (m.getIcon() != null && icon(m).matches("current|my_location_compass")) return m;
        return null;
    }

    /** The marker at a position, waiting for the map to load it. */
    private Marker marker(double lat, double lng) throws InterruptedException {
        settle(() -> find(lat, lng) != null, 5000);
        return find(lat, lng);
    }

    private Marker find(double lat, double lng) {
        for (Marker m : markers())
            if (Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5) return m;
        return null;
    }

    private void confirmInfoWindow(Marker marker) throws Exception {
        tap(marker);
        tapInfoWindow();
        // The info-window tap opens a confirmation dialog; its positive button applies the change,
        // and the short settle lets it take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true, 200);
    }

    private void tapInfoWindow() throws Exception {
        // The info window is tapped only once it has been laid out with a width, and it is tapped
        // at its centre.
        settle(() -> ((View) getField(mapView, "infoView")).getWidth() > 0, 2000);
        View w = getField(mapView, "infoView");
        tapAt(w.getLeft() + w.getWidth() / 2f, w.getTop() + w.getHeight() / 2f);
    }

    private void tap(Marker marker) throws Exception {
        // The map's private toScreen method projects the marker position to MapView pixels; the
        // tap lands 3 px above that point.
        PointF p = callInstanceMethod(map.getProjection(), "toScreen", from(LatLng.class, marker.getPosition()));
        tapAt(p.x, p.y - 3);
    }

    private void tapAt(float x, float y) throws Exception {
        // A down at 0 ms and an up at 50 ms make a short tap; the settle afterwards lets queued
        // handlers run.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> true, 100);
    }
}
