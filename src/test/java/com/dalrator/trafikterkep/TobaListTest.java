/*
 * Checks the list home against the synced test shops: rows are sorted by distance from a simulated
 * location, show distance and rating, and open details or the map; the search radius grows when
 * the loading row is reached; a small move re-sorts the rows; and the open filter keeps only open
 * shops, plus those with unknown hours when opened_filter_list_unknown is on. The rows and row
 * helpers read the shown rows through their TextViews.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.TobaListActivity;
import com.dalrator.trafikterkep.activity.TobaMapActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list home, shops near the user within a growing radius. */
public class TobaListTest extends AppTestBase {
    private static final String ASTORIA = "Astoria Dohánybolt", KALVIN = "Kálvin téri Dohánybolt",
            VACI = "Nemzeti Dohánybolt Váci utca", OKTOGON = "Oktogon Non-stop Trafik", SZELL = "Széll Kálmán téri Trafik";

    /** The text of the given view in each shown shop row (the loading row has none). */
    static List<String> rows(ListView list, int id) {
        List<String> result = new ArrayList<>();
        // Only the rows the ListView has laid out are read, so shops scrolled out of view are
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(id);
            if (tv != null) result.add(tv.getText().toString());
        }
        return result;
    }

    /** The shop row showing the given name. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_nev);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        // Throwing here makes the test fail with the missing name instead of a null view.
        throw new AssertionError(name + " not shown");
    }

    private ListView startList(double lat, double lng) {
        // The homepage and location are set before the activity starts, so its first query already
        // uses this point.
        app.setHomepage(App.HOMEPAGE_LIST);
        simulateLocation(lat, lng);
        return start(TobaListActivity.class, new Intent()).findViewById(R.id.listView);
    }

    @Test
    public void nearbyShopsByDistanceWithRatingsOpenDetailsAndMap() throws Exception {
        syncedDatabase();
        ListView lv = startList(47.4940, 19.0600); // 63 m from Astoria
        // Waiting for a row showing a 1.0 rating lets the rows fill in before names, distances and
        // ratings are checked.
        assertTrue(settle(() -> rows(lv, R.id.tv_rating).contains("1.0"), 15000));
        assertEquals(Arrays.asList(ASTORIA, KALVIN, VACI), rows(lv, R.id.tv_nev).subList(0, 3));
        // Astoria lies at 47.4935, 19.0596: 0.0005° of latitude is about 56 m and 0.0004° of
        // longitude at this latitude about 30 m, so the distance rounds to 63 m.
        assertEquals("63 m", rows(lv, R.id.tv_dist).get(0));
        assertEquals("4.0", ((TextView) row(lv, VACI).findViewById(R.id.tv_rating)).getText().toString());

        Activity list = (Activity) lv.getContext();
        lv.performItemClick(row(lv, KALVIN), 1, 1);
        Activity details = follow(list);
        assertEquals(KALVIN, ((TextView) details.findViewById(R.id.tv_nev)).getText().toString());

        row(lv, ASTORIA).findViewById(R.id.btn_show_on_map).performClick();
        TobaMapActivity map = (TobaMapActivity) follow(list);
        // The map is a private field read by reflection; the loop waits until it exists and its
        // camera sits exactly on Astoria.
        Field f = TobaMapActivity.class.getDeclaredField("map");
        f.setAccessible(true);
        assertTrue(settle(() -> {
            try {
                GoogleMap m = (GoogleMap) f.get(map);
                return m != null && m.getCameraPosition().target.latitude == 47.4935 && m.getCameraPosition().target.longitude == 19.0596;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    @Test
    public void radiusGrowsWhenScrolledAndOnlyShopsWithinItAreListed() throws Exception {
        syncedDatabase();
        // all shops lie in the 40 km query box around this point, but 44-52 km away
        ListView far = startList(47.20, 18.62);
        View noResult = ((Activity) far.getContext()).findViewById(R.id.tv_no_result);
        assertTrue(settle(() -> noResult.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, far.getVisibility());

        ListView lv = startList(47.4940, 19.0600);
        assertTrue(settle(() -> lv.getAdapter().getCount() == 8, 15000)); // 7 shops within 2 km and the loading row
        app.sendBroadcast(new Intent("com.dalrator.trafikterkep.SYNC_FINISHED")); // reloads the same radius
        // A condition that is never true just lets a second pass, so the reload has time to run
        // before the count is checked again.
        settle(() -> false, 1000);
        // Still 8: the reload after the broadcast neither duplicates rows nor widens the radius.
        assertEquals(8, lv.getAdapter().getCount());
        lv.setSelection(7); // scrolled to the loading row: the next radius, 5 km, adds three shops (Móricz at 2.1 km)
        assertTrue(settle(() -> lv.getAdapter().getCount() == 11 && rows(lv, R.id.tv_nev).contains("Móricz Trafik"), 15000));

        // a move under 50 m re-sorts the rows by the new distances
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the 2 s update interval
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(47.4940);
        // 0.0006° west is about 45 m at this latitude, under 50 m, and brings Váci closer than
        // Kálvin.
        moved.setLongitude(19.0594);
        moved.setAccuracy(10);
        moved.setTime(System.currentTimeMillis());
        moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        assertTrue(settle(() -> rows(lv, R.id.tv_nev).subList(0, 3).equals(Arrays.asList(ASTORIA, VACI, KALVIN)), 15000));
    }

    @Test
    public void openFilterShowsOpenShopsAndUnknownOnesPerSetting() throws Exception {
        syncedDatabase().getDatabase().execSQL("UPDATE Toba SET open_mon='1-1', open_tue='1-1', open_wed='1-1', open_thu='1-1',"
                + " open_fri='1-1', open_sat='1-1', open_sun='1-1' WHERE id NOT IN (2, 4)"); // closed all week except 2 (non-stop) and 4 (unknown)
        ListView lv = startList(47.5053, 19.0633); // at Oktogon
        Activity list = (Activity) lv.getContext();
        View filter = list.findViewById(R.id.btn_open_filter);
        // At least three rows must be shown first, so the filter's effect is seen as a change.
        assertTrue(settle(() -> rows(lv, R.id.tv_nev).size() >= 3, 15000));

        filter.performClick();
        // One adapter item means no loading row is left, so every radius was searched and only the
        // non-stop Oktogon is open.
        assertTrue(settle(() -> rows(lv, R.id.tv_nev).equals(Arrays.asList(OKTOGON))
                && lv.getAdapter().getCount() == 1, 20000)); // all radii tried
        assertEquals(list.getString(R.string.opened_non_stop), rows(lv, R.id.tv_nyitva).get(0));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("opened_filter_list_unknown", true).commit();
        // The filter is on from the last click, so this click turns it off and the next turns it
        // on again with the new preference.
        filter.performClick();
        assertTrue(settle(() -> rows(lv, R.id.tv_nev).size() >= 3, 15000)); // filter off: closed shops too
        filter.performClick();
        // Széll appears only now, so it is the shop with unknown hours, kept because the
        // preference is on.
        assertTrue(settle(() -> rows(lv, R.id.tv_nev).equals(Arrays.asList(OKTOGON, SZELL)), 20000));
    }
}
