/*
 * Checks the opening-hours logic in two ways: on the details screen for synced shops, and directly
 * through Toba.getOpened on shops built in memory. A FixedClock pins the current time for each
 * case, so every expected state depends only on the set day and minute. Hours are stored per
 * weekday as comma-separated ranges of minutes since midnight; for example 420-545 is 7:00 to
 * 9:05.
 */
package com.dalrator.trafikterkep;

import android.content.Intent;
import android.view.View;

import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.entity.Toba;

import org.junit.Test;

import static com.dalrator.trafikterkep.ShopDetailsTest.text;
import static org.junit.Assert.assertEquals;

/** Opening hours: parsing and the open state shown for a shop at a given day and time. */
public class OpeningHoursTest extends AppTestBase {
    // 14 December 2026 is a Monday, 20 December a Sunday.
    private static final int MON = 14, TUE = 15, SUN = 20;

    private static TobaDetailsActivity details(int shopId) {
        return start(TobaDetailsActivity.class, new Intent().putExtra("trafik_id", shopId));
    }

    /**
     * Opens a new details screen on each call, so the state is read under the clock's current
     * time.
     */
    private static String stateLine(int shopId) {
        return text(details(shopId), R.id.tv_nyitva);
    }

    @Test
    public void detailsShowOpenStateAndWeekOfSyncedShops() throws Exception {
        syncedDatabase();
        try (FixedClock clock = new FixedClock()) {
            clock.at(2026, 12, MON, 12, 30);
            TobaDetailsActivity split = details(3);
            // Shop 3 has a split day, and 12:30 falls in its midday gap.
            assertEquals("Closed now", text(split, R.id.tv_nyitva));
            split.findViewById(R.id.btn_times_expander).performClick();
            assertEquals("7:00 - 12:00\n13:00 - 18:00", text(split, R.id.tv_nyitva_hetfo));
            assertEquals("8:00 - 13:00", text(split, R.id.tv_nyitva_szombat));
            assertEquals("Closed", text(split, R.id.tv_nyitva_vasarnap));

            clock.at(2026, 12, MON, 13, 0);
            // 13:00 is the first minute of the afternoon range, so a range start is included.
            assertEquals("Open until 18:00", stateLine(3));
            assertEquals("Open non-stop", stateLine(2));
            TobaDetailsActivity unknown = details(4);
            assertEquals("Opening hours unknown", text(unknown, R.id.tv_nyitva));
            // With no hours there is nothing to expand, so the expander is hidden.
            assertEquals(View.INVISIBLE, unknown.findViewById(R.id.btn_times_expander).getVisibility());

            // open 22-24: the last minute of the day is still open, the night after is not
            clock.at(2026, 12, MON, 23, 59);
            assertEquals("Open until 24:00", stateLine(8));
            clock.at(2026, 12, TUE, 0, 30);
            assertEquals("Closed now", stateLine(8));
        }
    }

    /**
     * All five weekdays get the same hours string; Saturday and Sunday are set separately.
     */
    private static Toba shop(String weekdays, String sat, String sun) {
        Toba t = new Toba();
        t.open_mon = t.open_tue = t.open_wed = t.open_thu = t.open_fri = weekdays;
        t.open_sat = sat;
        t.open_sun = sun;
        return t;
    }

    /** "nonstop", "open until H:MM", "closed" or "unknown", as the screens tell them apart. */
    private static String state(Toba t) {
        Toba.OpenedState s = new Toba.OpenedState();
        // getOpened fills the passed state holder; non-stop is tested before the open or closed
        // state.
        t.getOpened(s);
        if (s.isNonstop) return "nonstop";
        return s.state == Toba.OpenedState.OPEN ? "open until " + s.closing
                : s.state == Toba.OpenedState.CLOSED ? "closed" : "unknown";
    }

    @Test
    public void openStateRules() {
        try (FixedClock clock = new FixedClock()) {
            // The weekday ranges 420-545 and 780-1080 are 7:00-9:05 and 13:00-18:00; Saturday is
            // empty; Sunday's 480-600 is 8:00-10:00.
            Toba split = shop("420-545, 780-1080", "", "480-600");
            int[][] times = {{MON, 6, 59}, {MON, 7, 0}, {MON, 9, 4}, {MON, 9, 5}, {MON, 12, 59}, {MON, 13, 0}, {MON, 17, 59}, {MON, 18, 0}, {SUN, 9, 0}, {SUN - 1, 9, 0}};
            // Each range includes its start minute and excludes its end: 9:04 is open until 9:05,
            // while 9:05 and 18:00 are closed. SUN - 1 is the empty Saturday, so it is closed.
            String[] expected = {"closed", "open until 9:05", "open until 9:05", "closed", "closed", "open until 18:00", "open until 18:00", "closed", "open until 10:00", "closed"};
            for (int i = 0; i < times.length; i++) {
                clock.at(2026, 12, times[i][0], times[i][1], times[i][2]);
                assertEquals(times[i][0] + " " + times[i][1] + ":" + times[i][2], expected[i], state(split));
            }

            clock.at(2026, 12, MON, 3, 0);
            // Every day covers the whole day: 0-1439 counts the same as 0-1440, and an extra 0-0
            // piece does not change that.
            assertEquals("nonstop", state(shop("0-1440", "0-1439", "0-1440, 0-0")));
            // one shorter day: no longer non-stop, open until midnight
            assertEquals("open until 24:00", state(shop("0-1440", "0-1440", "480-1200")));
            // An empty string, blank pieces and a zero-length range leave no hours at all, so the
            // state is unknown.
            assertEquals("unknown", state(shop("", " , ", "0-0")));
            // Monday is empty but Sunday has hours, so the hours are known and the shop is closed
            // today.
            assertEquals("closed", state(shop("", "", "480-1200")));
            // a malformed piece is dropped, the rest of the day is kept
            assertEquals("open until 4:00", state(shop("60-120-180, 120-240", "", "")));
        }
    }
}
