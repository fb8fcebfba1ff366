/*
 * Exercises ratings through the stub service. In the first test a device rates shop 9 from its
 * details screen and then sees its own rating. In the second, shop 12 gets thirteen ratings to
 * page through in the full list. The first test passes the rating screen's result back to the
 * details screen by hand, because Robolectric does not deliver activity results by itself. The
 * second sends ratings with HttpServices.rate directly and scrolls the list until paging stops.
 */
package com.dalrator.trafikterkep;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrator.trafikterkep.activity.RatingActivity;
import com.dalrator.trafikterkep.activity.RatingListActivity;
import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.entity.Rating;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.dalrator.trafikterkep.ShopDetailsTest.open;
import static com.dalrator.trafikterkep.ShopDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating a shop from its details screen; rule: the paged list of all its ratings. */
public class RatingTest extends AppTestBase {

    @Test
    public void ratingIsSentAndShownAsOwnRatingAndEmptyFormRefused() throws Exception {
        // A fixed device id lets the later reopening find this device's rating on the service.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        syncedDatabase();
        TobaDetailsActivity details = open(9);
        TextView own = details.findViewById(R.id.tv_comment_user);
        assertTrue(settle(() -> own.getVisibility() == View.VISIBLE, 10000)); // own rating looked up
        ((View) details.findViewById(R.id.rb_user).getParent()).performClick();
        // Clicking the parent of the user's rating bar opens the rating screen.
        RatingActivity rate = (RatingActivity) follow(details);

        // OK with no stars and no comment is refused, and the screen stays open.
        viewWithText(rate, android.R.string.ok).performClick();
        assertEquals(rate.getString(R.string.rating_form_incomplete), ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.edit_comment)).setText(" Friendly and quick. ");
        viewWithText(rate, android.R.string.ok).performClick();
        assertTrue(settle(rate::isFinishing, 10000));
        // Gives the details screen the rating screen's result code and intent, matched to the
        // request that started it.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(rate).getResultCode(), shadowOf(rate).getResultIntent());
        // The comment is shown without the spaces typed around it.
        assertEquals("Friendly and quick.", own.getText().toString());
        assertEquals(4f, ((RatingBar) details.findViewById(R.id.rb_user)).getRating(), 0);
        ViewGroup list = details.findViewById(R.id.ll_ratings_container);
        // The container holds three child views for the two ratings, and the new comment is in the
        // second child.
        assertTrue(settle(() -> "2 ratings".equals(text(details, R.id.tv_rating_count)) && list.getChildCount() == 3, 10000));
        assertEquals("Friendly and quick.", text(list.getChildAt(1), R.id.tv_comment));

        // opened again, the screen loads this device's rating from the service
        TextView ownAgain = open(9).findViewById(R.id.tv_comment_user);
        assertTrue(settle(() -> "Friendly and quick.".equals(ownAgain.getText().toString()), 10000));
    }

    @Test
    public void allRatingsListPagesThroughEveryComment() throws Exception {
        syncedDatabase();
        for (int i = 1; i <= 13; i++) {
            Rating r = new Rating();
            r.toba_id = 12;
            // Star values cycle 2, 3, 4, 5, 1 as i runs from 1 to 5, so every value stays in the
            // range 1-5.
            r.rating = (short) (i % 5 + 1);
            r.comment = i == 13 ? "" : "Comment " + i; // no comment: left out of the lists
            r.device_id = "device-" + i;
            // Each rating is sent with its own device id.
            new HttpServices(app).rate(r);
        }
        TobaDetailsActivity details = open(12);
        viewWithText(details, R.string.more_reviews).performClick();
        RatingListActivity all = (RatingListActivity) follow(details);
        ListView lv = all.findViewById(R.id.listView);
        // scrolling to the loading row fetches the next page, until a short page ends the list
        assertTrue(settle(() -> {
            lv.setSelection(lv.getCount() - 1);
            return lv.getCount() == 12;
        }, 15000));
        // Waits 500 ms more with a condition that never holds, so any further page load has time
        // to change the count.
        settle(() -> false, 500);
        assertEquals(12, lv.getCount());
        // Newest first: comment 12 is the top row and comment 1 the last, and rating 13 is not
        // listed.
        assertEquals("Comment 12", text(lv.getAdapter().getView(0, null, lv), R.id.tv_comment));
        assertEquals("Comment 1", text(lv.getAdapter().getView(11, null, lv), R.id.tv_comment));
    }
}
