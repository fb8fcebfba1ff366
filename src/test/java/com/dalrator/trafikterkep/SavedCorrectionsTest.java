/*
 * Checks the saved-corrections list against the app's database and the stub service's record for
 * /api/correction.php. Corrections are stored with Database.insertCorrection, which keeps each as
 * a JSON string, and are found again by decoding that JSON and matching the comment. The tests
 * walk the list screen through sending all, editing one through the location, hours and send
 * screens, deleting one or all, and the automatic send after a connectivity broadcast. Setup waits
 * for the app's own start-up sending to finish, so that it cannot pick up the corrections a test
 * inserts.
 */
package com.dalrator.trafikterkep;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrator.trafikterkep.activity.*;
import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dalrator.trafikterkep.CorrectionWizardTest.*;
import static org.junit.Assert.*;

/** Saved corrections are listed, edited, deleted and sent, by hand or when the network returns. */
public class SavedCorrectionsTest extends AppTestBase {
    private Database db;

    @Before
    public void clearReceivedAndOpenDatabase() throws Exception {
        // Tests read entry 0 of the received corrections, so earlier requests are cleared.
        service.received.clear();
        db = Database.getDatabase(app);
        // the sending of saved corrections that the app started at its creation is over
        settle(((Map<?, ?>) get(BackgroundService.class, "runningServices"))::isEmpty, 10000);
    }

    /**
     * Saves a correction with only a shop id, a comment and an address built from the comment;
     * "old" gives "address old", which the edit test reads back.
     */
    private void save(int tobaId, String comment) {
        Correction c = new Correction();
        c.toba_id = tobaId;
        c.comment = comment;
        c.address = "address " + comment;
        db.insertCorrection(c);
    }

    /**
     * Finds a saved correction by decoding each stored JSON and matching its comment, so comments
     * must be unique within a test; returns null when none matches.
     */
    private SavedCorrection saved(String comment) {
        for (SavedCorrection c : db.getCorrections())
            if (new Gson().fromJson(c.correction, Correction.class).comment.equals(comment)) return c;
        return null;
    }

    /** The list row of the saved correction with the given comment. */
    private static View row(SavedCorrectionsActivity a, String comment) throws InterruptedException {
        // Waits until every adapter item has a row view, then matches rows by the SavedCorrection
        // kept as the tag of their modified-time view; returns null when the comment is not shown.
        ListView lv = a.findViewById(R.id.listView);
        settle(() -> lv.getChildCount() == lv.getAdapter().getCount(), 2000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            SavedCorrection c = (SavedCorrection) lv.getChildAt(i).findViewById(R.id.tv_modified).getTag();
            if (new Gson().fromJson(c.correction, Correction.class).comment.equals(comment)) return lv.getChildAt(i);
        }
        return null;
    }

    @Test
    public void sendsAllSavedCorrections() throws Exception {
        save(1, "first");
        save(0, "second");
        SavedCorrectionsActivity list = start(SavedCorrectionsActivity.class, new Intent());
        // Waiting for the row makes sure the list has loaded before sending.
        assertNotNull(row(list, "second"));
        view(list, "btn_send").performClick();
        press(BUTTON_POSITIVE);
        SendAllCorrectionsActivity sendAll = (SendAllCorrectionsActivity) follow(list);
        // The send-all screen shows a dialog titled "ready" once it is done.
        assertTrue(settle(() -> dialogTitled(R.string.ready), 10000));
        press(BUTTON_POSITIVE);
        // The send-all result is passed back to the list by hand, after which the list shows its
        // empty text.
        returnResult(list, sendAll, sendAll.getIntent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
        // Both saved corrections reached the service, including the one with shop id 0.
        assertEquals(2, service.received.get("/api/correction.php").size());
    }

    @Test
    public void editedInPlaceSentOnesRemovedDeletedOneAndAll() throws Exception {
        syncedDatabase();
        save(1, "old");
        save(2, "other");
        save(3, "third");
        // The controller is kept so the list can be paused and resumed later, as when going back
        // to it.
        ActivityController<SavedCorrectionsActivity> screen = Robolectric.buildActivity(SavedCorrectionsActivity.class, new Intent()).setup();
        SavedCorrectionsActivity list = screen.get();
        // opening one walks the wizard with its data; saved again offline, it replaces itself
        row(list, "old").findViewById(R.id.tv_modified).performClick();
        // Clicking the modified-time view opens the correction in the location step with its
        // stored values.
        EditTobaLocationActivity loc = (EditTobaLocationActivity) follow(list);
        assertEquals("address old", ((EditText) loc.findViewById(R.id.edit_address)).getText().toString());
        view(loc, "btn_next").performClick();
        EditTobaOpenTimesActivity hours = (EditTobaOpenTimesActivity) follow(loc);
        view(hours, "btn_next").performClick();
        SendCorrectionActivity send = (SendCorrectionActivity) follow(hours);
        ((EditText) send.findViewById(R.id.edit_message)).setText("new");
        // Offline, the send saves the correction instead, and confirming replaces the opened one,
        // so the count stays at three.
        online(false);
        viewWithText(send, R.string.send_feedback).performClick();
        press(BUTTON_POSITIVE);
        assertEquals(3, db.getCorrectionCount());
        // The replacement keeps shop id 1 from the original "old" correction.
        assertEquals(1, new Gson().fromJson(saved("new").correction, Correction.class).toba_id);
        online(true);

        // Started with the saved id and its JSON, as the list would start it; sending online
        // removes that saved entry.
        send = start(SendCorrectionActivity.class, new Intent().putExtra("saved_correction_id", saved("other").id)
                .putExtra("correction", saved("other").correction));
        viewWithText(send, R.string.send_feedback).performClick();
        assertTrue(settle(() -> db.getCorrectionCount() == 2, 10000));
        assertEquals("other", service.received.get("/api/correction.php").get(0).get("comment").getAsString());

        screen.pause().resume(); // back on the list
        row(list, "third").findViewById(R.id.btn_delete).performClick();
        press(BUTTON_POSITIVE);
        // After confirming, the third row is gone and the edited one remains.
        assertNull(row(list, "third"));
        assertNotNull(row(list, "new"));
        view(list, "btn_delete_all").performClick();
        press(BUTTON_POSITIVE);
        assertEquals(0, db.getCorrectionCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void sentWhenNetworkReturns() throws Exception {
        online(false);
        // Running onCreate again with the network off sets up the app in its offline state.
        app.onCreate(); // the app starts without network
        save(4, "later");
        online(true);
        // The connectivity broadcast is sent by hand; in response the app sends the saved
        // correction.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(settle(() -> db.getCorrectionCount() == 0, 10000));
        assertEquals("later", service.received.get("/api/correction.php").get(0).get("comment").getAsString());
    }
}
