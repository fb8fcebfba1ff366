/*
 * Tests the feast-day notice and Holiday.isTodayHoliday with dates pinned by FixedClock, which
 * replaces Calendar.getInstance() on the test thread. One test starts the home screen on the day
 * before a feast day and then on the feast day, and counts feast-day alert dialogs each time. The
 * other checks a table of fixed and Easter-based feast days against ordinary days.
 */
package com.dalrator.trafikterkep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.dalrator.trafikterkep.activity.TobaMapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feast-day notice on the home screen, and the feast days it knows. */
public class HolidayTest extends AppTestBase {

    /**
     * Counts the AlertDialogs titled with the feast-day string that one home start shows;
     * resetting ShadowDialog first keeps dialogs from earlier starts out of the count.
     */
    private int feastNoticesAfterHomeStart() {
        ShadowDialog.reset();
        start(TobaMapActivity.class, new Intent(Intent.ACTION_MAIN));
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && app.getString(R.string.pop_tit_feast_day).equals(shadowOf((AlertDialog) d).getTitle().toString())) n++;
        return n;
    }

    @Test
    public void homeScreenShowsFeastDayNoticeOnceOnFeastDayOnly() throws Exception {
        try (FixedClock clock = new FixedClock()) {
            // Calendar.getInstance() returns a clone of whatever time FixedClock holds at that
            // call, so each date is set before the home start that reads it.
            clock.at(2026, 8, 19, 10, 0);
            assertEquals(0, feastNoticesAfterHomeStart());
            clock.at(2026, 8, 20, 10, 0);
            assertEquals(1, feastNoticesAfterHomeStart());
            // a second home start in the same run doesn't show it again
            assertEquals(0, feastNoticesAfterHomeStart());
        }
    }

    @Test
    public void feastDaysFixedAndMovable() {
        // Mixes fixed dates with movable ones such as Good Friday, Easter Monday and Whit Monday
        // across several years; months are 1-12, as FixedClock.at expects.
        int[][] feasts = {{2026, 1, 1}, {2026, 3, 15}, {2026, 5, 1}, {2026, 10, 23}, {2026, 11, 1},
                {2026, 12, 24}, {2026, 12, 26}, {2026, 4, 3}, {2026, 4, 5}, {2026, 4, 6}, {2024, 3, 29},
                {2024, 4, 1}, {2027, 3, 29}, {2026, 5, 24}, {2026, 5, 25}, {2025, 6, 9}, {2032, 5, 17}};
        int[][] workdays = {{2026, 12, 23}, {2026, 12, 27}, {2026, 1, 2}, {2026, 4, 4}, {2026, 4, 7},
                {2025, 4, 6}, {2026, 2, 1}, {2026, 6, 9}, {2033, 4, 18}};
        try (FixedClock clock = new FixedClock()) {
            for (int[] d : feasts)
                assertTrue(d[0] + "-" + d[1] + "-" + d[2], clock.at(d[0], d[1], d[2], 12, 0) != null && Holiday.isTodayHoliday());
            for (int[] d : workdays)
                assertFalse(d[0] + "-" + d[1] + "-" + d[2], clock.at(d[0], d[1], d[2], 12, 0) != null && Holiday.isTodayHoliday());
        }
    }
}
