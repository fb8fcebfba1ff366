/*
 * Tests the shop details screen under Robolectric. open starts it with a "trafik_id" extra and
 * waits until the first child of the ratings container is visible; the other tests rely on that
 * wait. The tests then read texts, progress bars, the map camera and started intents. One test
 * posts extra ratings through HttpServices before opening a shop, and another points the app at an
 * unreachable service to check that counts stored in the database are shown instead.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.entity.Rating;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shop's details screen; rules: its compass and rating statistics. */
public class ShopDetailsTest extends AppTestBase {

    /** Opens the details of a shop and waits until its rating statistics have loaded. */
    static TobaDetailsActivity open(int shopId) throws Exception {
        TobaDetailsActivity a = start(TobaDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TobaDetailsActivity.class).putExtra("trafik_id", shopId));
        ViewGroup ratings = a.findViewById(R.id.ll_ratings_container);
        // Waits up to 15 s, because ratings load in the background and the statistics view is the
        // container's first child.
        assertTrue(settle(() -> ratings.getChildCount() > 0 && ratings.getChildAt(0).getVisibility() == View.VISIBLE, 15000));
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static int bar(Activity a, int id) {
        return ((ProgressBar) a.findViewById(id)).getProgress();
    }

    @Test
    public void detailsShowShopHoursRatingsDistanceAndLeadToNavigationAndMap() throws Exception {
        syncedDatabase();
        simulateLocation(47.4979, 19.0402);
        // Registers an orientation sensor, which the compass needs;
        // compassHiddenWithoutOrientationSensor leaves it out.
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        TobaDetailsActivity a = open(2);
        assertEquals("Oktogon Non-stop Trafik", text(a, R.id.tv_nev));
        assertEquals("1066 Budapest, Teréz körút 20.", text(a, R.id.tv_cim));
        assertEquals("Éjjel-nappal nyitva.", text(a, R.id.tv_desc));
        assertEquals("Open non-stop", text(a, R.id.tv_nyitva));
        assertTrue(text(a, R.id.tv_last_updated).startsWith("Last updated: 2023. november 1"));
        // The distance from the simulated fix to shop 2, rounded to one decimal in km.
        assertEquals("1.9 km", text(a, R.id.tv_dist));
        assertEquals(View.VISIBLE, a.findViewById(R.id.compass).getVisibility());
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        assertTrue(settle(() -> map.get() != null, 5000));
        // The map camera is centred on the shop, at the same latitude as the navigation target
        // below.
        assertEquals(47.5053, map.get().getCameraPosition().target.latitude, 1e-9);

        a.findViewById(R.id.btn_times_expander).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.open_hours_container).getVisibility());
        // The hours are hidden until the expander is clicked, which makes the container visible.
        assertEquals("0:00 - 24:00", text(a, R.id.tv_nyitva_hetfo));

        assertEquals("3.5", text(a, R.id.tv_rating_average));
        assertEquals("2 ratings", text(a, R.id.tv_rating_count));
        // The bar shows whole stars: an average of 3.5 shows 4 here, and 4.3 also shows 4 in the
        // statistics test.
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0);
        ViewGroup list = a.findViewById(R.id.ll_ratings_container);
        assertEquals(3, list.getChildCount()); // statistics, then the comments, newest first
        assertEquals("Drága volt az öngyújtó.", text(list.getChildAt(1), R.id.tv_comment));
        assertEquals("Hajnalban is nyitva, nagyon hasznos.", text(list.getChildAt(2), R.id.tv_comment));

        a.findViewById(R.id.im_navigate).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // Navigation uses the shop's coordinates as a google.navigation query.
        assertEquals("google.navigation:q=47.5053,19.0633", nav.getDataString());
        a.findViewById(R.id.im_show_on_map).performClick();
        // Show-on-map returns result code 2, finishes, and leaves shop 2 in app.showOnMap.
        assertEquals(2, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(2, app.showOnMap.id);
    }

    @Test
    public void compassHiddenWithoutOrientationSensor() throws Exception {
        syncedDatabase();
        simulateLocation(47.4979, 19.0402);
        TobaDetailsActivity a = open(3);
        // no orientation sensor: the distance shows, the compass doesn't
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_dist).getVisibility());
        // Without the sensor the compass is INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.compass).getVisibility());
    }

    @Test
    public void ratingStatisticsAverageBarsAndFallbackToStoredCounts() throws Exception {
        Database db = syncedDatabase();
        // after the sync shop 3 gets a 4-star and a 5-star rating besides its 4-star one
        for (int stars = 4; stars <= 5; stars++) {
            Rating r = new Rating();
            r.toba_id = 3;
            r.rating = (short) stars;
            r.device_id = "other-device-" + stars;
            // Each rating comes from a different device id.
            new HttpServices(app).rate(r);
        }
        TobaDetailsActivity a = open(3);
        // (4 + 4 + 5) / 3 = 4.33, shown with one decimal as "4.3".
        assertEquals("4.3", text(a, R.id.tv_rating_average));
        assertEquals("3 ratings", text(a, R.id.tv_rating_count));
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0);
        // bars are scaled to the largest count
        assertEquals(100, bar(a, R.id.rating_4));
        assertEquals(50, bar(a, R.id.rating_5));
        assertEquals(0, bar(a, R.id.rating_1));
        // the fresh counts are stored with the shop
        assertEquals(1, db.tobaById(3).rating5);

        TobaDetailsActivity none = open(6);
        // With no ratings the average is hidden and every bar is 0.
        assertEquals(View.GONE, none.findViewById(R.id.tv_rating_average).getVisibility());
        assertEquals("0 ratings", text(none, R.id.tv_rating_count));
        assertEquals(0, bar(none, R.id.rating_5));

        // service unreachable: the counts stored by the sync are shown
        app.setServiceUrl("http://localhost:1");
        TobaDetailsActivity offline = open(1);
        // These values come from the counts stored on shop 1.
        assertEquals("4.0", text(offline, R.id.tv_rating_average));
        assertEquals("3 ratings", text(offline, R.id.tv_rating_count));
    }
}
