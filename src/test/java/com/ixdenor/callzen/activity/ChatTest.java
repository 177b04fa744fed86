/*
 * Tests the chat screens (room creation, room list, room chat and the rating dialog) against the
 * chat host of the server TestSupport starts. setUp gives each test its own subscriber id through
 * the telephony shadow, and the app sends that id as the room owner's number. chatHost posts form
 * requests as the operator side or another screen would, and liveMessage delivers a pushed message
 * by broadcast. bubble reads one chat row, and closed finds the rating sent when a room was
 * closed.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdenor.callzen.TestSupport;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import standin.server.StandInServer;

/** The chat screens (createroom, roomlist, opchat, RatingDialog) against the stand-in chat host. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private StandInServer server;
    private Application app;
    /**
     * Set on the telephony shadow in setUp; rooms that newRoom creates are filed under it.
     */
    private String subscriber;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The remainder keeps at most ten digits of the clock: a nanoTime of 123456789012345 gives
        // "520016789012345". Rooms from other tests on the shared server then fall under other
        // numbers.
        subscriber = "52001" + System.nanoTime() % 10000000000L;
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(subscriber);
    }

    /** What the operator side or another screen sends to the chat host. */
    private String chatHost(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException;
        // only values are URL-encoded, and each pair ends with '&'.
        for (int i = 0; i < params.length; i += 2)
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        // chatHost() gives the host and port of the chat service; writing the body makes the
        // request a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.chatHost() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter reads the whole reply as one token; an empty reply gives "".
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    private String newRoom(String topic) throws Exception {
        // The reply body is the new room's id, which the other tests pass on as room_id.
        return chatHost("/chat_rest/index.php", "action", "CreateRoom", "number", subscriber, "username", "Ann", "topic", topic);
    }

    private void liveMessage(String room, String sender, String message) {
        // setPackage keeps the broadcast inside the app, where the chat screen's receiver takes
        // it.
        app.sendBroadcast(new Intent("enc.callzen.opchatReciever").setPackage(app.getPackageName())
                .putExtra("room_id", room).putExtra("sender", sender).putExtra("message", message));
        // Idling runs the receiver before the caller reads the bubbles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String bubble(LinearLayout chat, int i) {
        View row = chat.getChildAt(i);
        TextView right = row.findViewById(R.id.message_right_content);
        // The subscriber's own messages fill the right bubble and get a "> " prefix; other
        // senders' messages show in the left bubble as "sender: text".
        return right != null ? "> " + right.getText() : ((TextView) row.findViewById(R.id.message_left_content)).getText().toString();
    }

    @Test
    public void createRoomOpensItsChat() {
        createroom form = Robolectric.buildActivity(createroom.class).setup().get();
        assertEquals("Assign topic", form.getTitle().toString());
        ((EditText) form.findViewById(R.id.createroom_topic)).setText("Roaming bill");
        form.findViewById(R.id.createroom_b).performClick();
        // With no user name the form only shows a toast; the screen is still open for the second
        // try.
        assertEquals("Please fill data.", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.createroom_username)).setText("Ann");
        form.findViewById(R.id.createroom_b).performClick();
        // The form finishes only after the server answers CreateRoom, so the test idles the looper
        // until it does.
        TestSupport.waitFor(form::isFinishing);
        Intent chat = shadowOf(form).getNextStartedActivity();
        assertEquals(opchat.class.getName(), chat.getComponent().getClassName());
        List<Map<String, String>> created = server.received("CreateRoom");
        // The server keeps every request it has received, so the last CreateRoom is this test's.
        Map<String, String> sent = created.get(created.size() - 1);
        assertEquals(subscriber, sent.get("number"));
        assertEquals("Roaming bill", sent.get("topic"));
        assertEquals("Ann", chat.getStringExtra("username"));
        // A new room starts with an empty result extra, so its chat opens with no earlier
        // messages.
        assertEquals("", chat.getStringExtra("result"));
        assertTrue(chat.getStringExtra("room_id").matches("\\d+"));
    }

    @Test
    public void chatSendsAndReceivesMessagesAfterAReturnToo() throws Exception {
        String room = newRoom("Roaming bill");
        ActivityController<opchat> screen = Robolectric.buildActivity(opchat.class, new Intent().putExtra("username", "Ann")
                .putExtra("topic", "Roaming bill").putExtra("room_id", room).putExtra("result", "")).setup();
        opchat chat = screen.get();
        LinearLayout bubbles = chat.findViewById(R.id.chat_container);
        assertEquals("Roaming bill  [ID:" + room + "]", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

        EditText input = chat.findViewById(R.id.chat_m);
        input.setText("Hello");
        chat.findViewById(R.id.chat_b).performClick();
        // The bubble is added only once the send comes back; the input is cleared on success.
        TestSupport.waitFor(() -> bubbles.getChildCount() == 1);
        assertEquals("> Hello", bubble(bubbles, 0));
        assertEquals("", input.getText().toString());
        // Asking the host for the room's data shows that it stored the message.
        assertTrue(chatHost("/chat_rest/index.php", "action", "RoomData", "room_id", room).contains("Hello"));

        liveMessage(room, "Operator", "How can I help?");
        assertEquals("Operator: How can I help?", bubble(bubbles, 1));
        liveMessage("other-" + room, "Operator", "Elsewhere");
        assertEquals(2, bubbles.getChildCount());
        // A message for another room adds no bubble; it shows as a toast instead.
        assertEquals("Incoming Message: Elsewhere", ShadowToast.getTextOfLatestToast());

        // away and back: messages still arrive
        screen.pause().stop().restart().resume();
        liveMessage(room, "Operator", "Still here");
        assertEquals("Operator: Still here", bubble(bubbles, 2));

        // the action bar of its theme carries the BACK menu item, which closes the room's screen
        assertTrue(chat.getActionBar() != null);
        assertEquals("BACK", shadowOf(chat).getOptionsMenu().findItem(Menu.FIRST).getTitle().toString());
        shadowOf(chat).clickMenuItem(Menu.FIRST);
        assertTrue(chat.isFinishing());
        // Destroying the screen ends its lifecycle before the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void chatScreensOpenWithoutThePhoneStateRight() {
        // Without the phone-state right the subscriber id cannot be read, so the room list asks
        // with an empty number, as asserted below.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        roomlist list = Robolectric.buildActivity(roomlist.class).setup().get();
        TestSupport.waitFor(() -> list.getListAdapter() != null);
        List<Map<String, String>> asked = server.received("RoomList");
        assertEquals("", asked.get(asked.size() - 1).get("number"));
        opchat chat = Robolectric.buildActivity(opchat.class, new Intent().putExtra("username", "Ann")
                .putExtra("topic", "Refund").putExtra("room_id", "7").putExtra("result", "")).setup().get();
        assertEquals("Refund  [ID:7]", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertEquals("Assign topic", Robolectric.buildActivity(createroom.class).setup().get().getTitle().toString());
    }

    @Test
    public void roomListOpensRoomsAndClosesThemWithOrWithoutRating() throws Exception {
        String open = newRoom("Roaming bill");
        chatHost("/chat_rest/index.php", "action", "DoChat", "room_id", open, "username", "Ann", "msg", "Hello");
        chatHost("/imserver/index.php", "action", "Reply", "room_id", open, "username", "Operator", "msg", "Fixed it");
        String rated = newRoom("Refund");
        String deleted = newRoom("SIM swap");
        chatHost("/imserver/index.php", "action", "EndRoom", "room_id", rated);
        // EndRoom on the operator path ends two rooms, so three rooms exist: one open with a
        // message each way, and two ended.
        chatHost("/imserver/index.php", "action", "EndRoom", "room_id", deleted);

        roomlist list = Robolectric.buildActivity(roomlist.class).setup().get();
        // Exactly three rows are expected, since this subscriber id is new to the server.
        TestSupport.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        ListAdapter rooms = list.getListAdapter();
        // The row is built straight from the adapter: the room's topic on top, its last message
        // below.
        View first = rooms.getView(0, null, list.getListView());
        assertEquals("Roaming bill", ((TextView) first.findViewById(R.id.roomlist_item_text_main)).getText().toString());
        assertEquals("Fixed it", ((TextView) first.findViewById(R.id.roomlist_item_text_sub)).getText().toString());

        shadowOf(list.getListView()).performItemClick(0);
        // The open room's chat is started from the list in the background, so the test waits on
        // the application for the started screen.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(open, history.getStringExtra("room_id"));
        opchat chat = Robolectric.buildActivity(opchat.class, history).setup().get();
        LinearLayout bubbles = chat.findViewById(R.id.chat_container);
        assertEquals("> Hello", bubble(bubbles, 0));
        assertEquals("Operator: Fixed it", bubble(bubbles, 1));

        // a closed room asks for a rating: Rate closes it with the stars
        shadowOf(list.getListView()).performItemClick(1);
        // Idling shows the rating dialog for the ended room.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_ratingbar)).setRating(4f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rate sends CloseRoom with the stars as "4.0" and removes the row, leaving two.
        TestSupport.waitFor(() -> rooms.getCount() == 2);
        assertEquals("4.0", closed(rated));

        // Delete closes it with no rating
        shadowOf(list.getListView()).performItemClick(1);
        // With the rated room gone, row 1 is now the third room; the neutral button deletes it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> rooms.getCount() == 1);
        // Delete sends CloseRoom with a rating of "0".
        assertEquals("0", closed(deleted));
    }

    /**
     * Returns room_rating from the first CloseRoom for the room, or null if none was sent.
     */
    private String closed(String room) {
        for (Map<String, String> r : server.received("CloseRoom"))
            if (room.equals(r.get("room_id")))
                return r.get("room_rating");
        return null;
    }
}
