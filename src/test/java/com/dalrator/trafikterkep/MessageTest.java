/*
 * Drives the message screen in the running test app and checks what reaches the stub service under
 * /api/message.php. Each test starts with an empty record of received requests. It types text into
 * the message field, presses send, then reads the latest toast and the JSON body the service
 * recorded. The last test reaches the same screen from the shop details feedback dialog, so the
 * shop id and the message text come from that path instead of from typed text.
 */
package com.dalrator.trafikterkep;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalrator.trafikterkep.activity.SendMessageActivity;
import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dalrator.trafikterkep.CorrectionWizardTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A message to the developers and the "shop ceased" report from a shop's details. */
public class MessageTest extends AppTestBase {
    @Before
    public void clearReceived() throws Exception {
        // Tests read the first recorded message with get(0), so a request left over from an
        // earlier test would take that place.
        service.received.clear();
    }

    /**
     * Opens a new message screen for shop id 0 on each call, fills the text and clicks send; the
     * caller decides what outcome to wait for.
     */
    private SendMessageActivity write(String text) {
        SendMessageActivity message = start(SendMessageActivity.class, new Intent().putExtra("toba_id", 0));
        ((EditText) message.findViewById(R.id.edit_message)).setText(text);
        viewWithText(message, R.string.send_message).performClick();
        return message;
    }

    @Test
    public void sendsMessageToDevelopers() throws Exception {
        SendMessageActivity message = write("The map is very useful");
        // The screen finishing is the sign that the send completed; the 10 s wait covers the
        // request made in the background.
        assertTrue(settle(message::isFinishing, 10000));
        assertEquals(message.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        JsonObject m = service.received.get("/api/message.php").get(0);
        assertEquals("The map is very useful", m.get("message").getAsString());
        // The id 0 that write puts in the intent is sent along as toba_id.
        assertEquals(0, m.get("toba_id").getAsInt());
    }

    @Test
    public void tooShortOfflineAndFailedMessagesAreNotSent() throws Exception {
        // The text is six characters with its spaces but only two without, and it is refused, so
        // the length check goes by the trimmed text.
        SendMessageActivity message = write("  hi  ");
        assertEquals(message.getString(R.string.message_too_short), ShadowToast.getTextOfLatestToast());
        online(false);
        write("Long enough message");
        assertEquals(message.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        online(true);
        // The network still counts as up but requests under this url fail, so the failure toast is
        // expected rather than the offline one.
        app.setServiceUrl(service.getBaseUrl() + "/down");
        SendMessageActivity failing = write("Long enough message");
        assertTrue(settle(() -> failing.getString(R.string.message_send_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After a failed send the message field is still shown, so the text can be sent again.
        assertEquals(View.VISIBLE, failing.findViewById(R.id.edit_message).getVisibility());
        // None of the three attempts reached the service, so there is no entry at all for the
        // message path.
        assertNull(service.received.get("/api/message.php"));
    }

    @Test
    public void shopCeasedIsReportedFromDetails() throws Exception {
        syncedDatabase();
        TobaDetailsActivity details = start(TobaDetailsActivity.class, new Intent().putExtra("trafik_id", 7));
        viewWithText(details, R.string.send_feedback).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the feedback type list is the shop-ceased choice; clicking it asks for
        // confirmation before the message screen opens.
        assertEquals(details.getString(R.string.shop_ceased), types.getListView().getAdapter().getItem(1));
        shadowOf(types).clickOnItem(1);
        assertTrue(dialogTitled(R.string.confirmation));
        press(BUTTON_POSITIVE);
        SendMessageActivity message = (SendMessageActivity) follow(details);
        assertTrue(settle(message::isFinishing, 10000));
        JsonObject m = service.received.get("/api/message.php").get(0);
        assertEquals(7, m.get("toba_id").getAsInt());
        // Nothing was typed on this path: the sent message is this fixed text, and toba_id is the
        // shop's own id 7.
        assertEquals("Megszűnt a trafik", m.get("message").getAsString());
    }
}
