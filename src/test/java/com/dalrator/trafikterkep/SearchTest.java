/*
 * Tests the search screen under Robolectric. A shadowed geocoder returns the addresses that
 * geocoderFinds queues and records the query it was given. Each test types a keyword into the edit
 * box, clicks search, and compares text read from the list rows. The geocoder shadow's static
 * fields are shared by every test and app thread, so clearGeocoder resets them before each test.
 * One test calls Database.searchShop directly to check how address text is matched.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.SearchActivity;
import com.dalrator.trafikterkep.entity.Toba;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.dalrator.trafikterkep.TobaListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search shops by address text and addresses by the geocoder. */
@Config(shadows = SearchTest.GeocoderShadow.class)
public class SearchTest extends AppTestBase {

    /** The geocoder's bounded name search (the app calls it on its own thread and Geocoder instance). */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Volatile so that a value written on the app's thread is visible to the test thread when
         * it reads it after settle.
         */
        static volatile String query;
        /**
         * Static, so every Geocoder the app creates sees the same list. Because of that it must be
         * emptied before each test.
         */
        static final List<android.location.Address> results = new ArrayList<>();

        /**
         * Only this bounding-box overload is replaced. The max count and bounds are ignored, and
         * the name is recorded as it arrives.
         */
        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max, double lat1, double lng1, double lat2, double lng2) {
            query = name;
            // Returns a copy, so a later clear or add by the test does not change a list the app
            // already holds.
            return new ArrayList<>(results);
        }
    }

    private static void geocoderFinds(double lat, double lng, String... lines) {
        android.location.Address a = new android.location.Address(new Locale("hu"));
        a.setLatitude(lat);
        a.setLongitude(lng);
        for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
        GeocoderShadow.results.add(a);
    }

    /**
     * JUnit builds a new test instance per test, but static shadow state survives it, so it is
     * reset here.
     */
    @Before
    public void clearGeocoder() {
        GeocoderShadow.results.clear();
        GeocoderShadow.query = null;
    }

    /**
     * Sets the text and then clicks the button; the search starts only on the click.
     */
    private static void search(Activity search, String keyword) {
        ((EditText) search.findViewById(R.id.edit_keyword)).setText(keyword);
        search.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void searchListsShopsAndAddressesOpensDetailsOrMapAndIsRestored() throws Exception {
        syncedDatabase();
        simulateLocation(47.4940, 19.0600);
        geocoderFinds(47.4950, 19.0570, "Váci utca", "Budapest", "Hungary");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
        SearchActivity search = controller.get();
        ListView lv = search.findViewById(R.id.listView);

        // A keyword of two letters is refused with a toast and gives no results.
        search(search, "vá");
        assertEquals(search.getString(R.string.search_key_short), ShadowToast.getTextOfLatestToast());

        search(search, "váci");
        // settle polls for up to 15 s. A "4.0" rating appears only once the shop rows have loaded.
        assertTrue(settle(() -> rows(lv, R.id.tv_rating).contains("4.0"), 15000));
        // The geocoder gets the keyword exactly as typed, after the "Magyarország, " prefix.
        assertEquals("Magyarország, váci", GeocoderShadow.query);
        // the address (252 m), Váci utca 12 (528 m), Váci út 80 (3.9 km)
        List<String> shown = Arrays.asList("Váci utca, Budapest", "1052 Budapest, Váci utca 12.", "1134 Budapest, Váci út 80.");
        // Geocoded addresses and shops are merged into one list ordered by distance from the
        // simulated fix, so the 252 m address comes first.
        assertEquals(shown, rows(lv, R.id.tv_cim));
        // An address row shows the show-on-map hint where a shop row shows its hours.
        assertEquals(search.getString(R.string.show_address_on_map), rows(lv, R.id.tv_nyitva).get(0));

        // Row 1 is the first shop; follow returns the activity that the click started.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals("Nemzeti Dohánybolt Váci utca", ((TextView) follow(search).findViewById(R.id.tv_nev)).getText().toString());

        lv.getChildAt(0).findViewById(R.id.btn_show_on_map).performClick(); // the map is the home page: it shows the address
        // Choosing an address ends the search and leaves the address in app.showAddress for the
        // map.
        assertTrue(search.isFinishing());
        assertEquals("Váci utca, Budapest", app.showAddress.address);

        controller.pause().stop().destroy();
        // The new instance shows the old keyword and rows immediately, without a settle.
        SearchActivity again = start(SearchActivity.class, new Intent());
        ListView lv2 = again.findViewById(R.id.listView);
        assertEquals("váci", ((EditText) again.findViewById(R.id.edit_keyword)).getText().toString());
        assertEquals(shown, rows(lv2, R.id.tv_cim));
    }

    @Test
    public void addressesAreListedWhenTheShopSearchFails() throws Exception {
        syncedDatabase().getDatabase().execSQL("UPDATE Toba SET address = NULL WHERE id = 3"); // the shop search stops at it
        geocoderFinds(47.4950, 19.0570, "Váci utca", "Budapest", "Hungary");
        SearchActivity search = start(SearchActivity.class, new Intent());
        ListView lv = search.findViewById(R.id.listView);
        search(search, "váci");
        // Only the geocoder row is listed, and the rows from the failed shop search are absent.
        assertTrue(settle(() -> rows(lv, R.id.tv_cim).equals(Arrays.asList("Váci utca, Budapest")), 15000));
    }

    private static List<Integer> ids(List<Toba> shops) {
        List<Integer> ids = new ArrayList<>();
        for (Toba t : shops) ids.add(t.id);
        return ids;
    }

    @Test
    public void addressTextIsNormalisedOnBothSides() {
        Database db = syncedDatabase();
        // Case, accents and repeated spaces are ignored; "u." matches "utca", and "street" is
        // accepted for the Hungarian word.
        assertEquals(Arrays.asList(1), ids(db.searchShop("VÁCI  UTCA", null))); // not Váci út
        assertEquals(Arrays.asList(1), ids(db.searchShop(" vaci u. 12", null)));
        assertEquals(Arrays.asList(9), ids(db.searchShop("Kossuth Lajos street 1", null)));
        assertEquals(Arrays.asList(7), ids(db.searchShop("Budapest,,  Kálvin tér 5..", null)));
        assertEquals(Arrays.asList(10), ids(db.searchShop("móricz zsigmond kortér", null)));
        // The stored address is normalised as well: "Fő u.  5." is found by "fo utca 5".
        db.getDatabase().execSQL("UPDATE Toba SET address = ? WHERE id = 12", new Object[]{"1011 Budapest, Fő u.  5."});
        assertEquals(Arrays.asList(12), ids(db.searchShop("fo utca 5", null)));
    }

    @Test
    public void withoutLocationResultsAreSortedByAddressScrollIsRestoredAndNothingFoundIsSaid() throws Exception {
        syncedDatabase();
        geocoderFinds(47.50, 19.04, "1011 Budapest, Fő utca", "Magyarország");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
        ListView lv = controller.get().findViewById(R.id.listView);
        search(controller.get(), "budapest");
        assertTrue(settle(() -> lv.getChildCount() > 1, 15000));
        // Without a location fix, rows are sorted by address text, so "1011…" comes before "1024…"
        // and "1052…".
        assertEquals(Arrays.asList("1011 Budapest, Fő utca", "1024 Budapest, Széll Kálmán tér 3.", "1052 Budapest, Váci utca 12."),
                rows(lv, R.id.tv_cim));
        // With no fix, the distance column stays empty.
        assertEquals(Arrays.asList("", "", ""), rows(lv, R.id.tv_dist));

        // Position 6 must survive recreation; the restored first row is Teréz körút.
        lv.setSelection(6);
        assertTrue(settle(() -> lv.getFirstVisiblePosition() == 6, 5000));
        controller.pause().stop().destroy();
        SearchActivity search = start(SearchActivity.class, new Intent());
        ListView lv2 = search.findViewById(R.id.listView);
        assertEquals(6, lv2.getFirstVisiblePosition());
        assertEquals("1066 Budapest, Teréz körút 20.", rows(lv2, R.id.tv_cim).get(0));

        // The geocoder now finds nothing, so the keyword matches neither source.
        GeocoderShadow.results.clear();
        search(search, "Nincs ilyen utca");
        View noResult = search.findViewById(R.id.tv_no_result);
        assertTrue(settle(() -> noResult.getVisibility() == View.VISIBLE, 15000));
        // The empty-result text replaces the list, which is hidden with GONE.
        assertEquals(View.GONE, lv2.getVisibility());
    }
}
