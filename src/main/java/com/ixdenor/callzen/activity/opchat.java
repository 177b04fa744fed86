/*
 * Runs the chat for one room. The room id, topic and user name arrive as intent extras, past
 * messages as a JSON array in the result extra, and new incoming messages as broadcasts; outgoing
 * messages go to the server as DoChat requests. Every message from any of these paths is drawn by
 * add_chat, which picks a right or left bubble by comparing the speaker with username and then
 * scrolls to the bottom. The static infront_flag, read through isActive, is set in onResume and
 * cleared in onPause and onStop. The broadcast receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.ServerHandler;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class opchat extends Activity {
    public static String LOGTAG = "Operator_Chat";
    private static boolean infront_flag;
    public String number = new String();
    public String username = new String();
    public String topic = new String();
    public String room_id = new String();
    public LinearLayout chat_container;
    public ScrollView scroll_container;
    public TextView title;
    private BR reciever;

    public static boolean isActive() {
        return infront_flag;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start error handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        setContentView(R.layout.chat_layout);

        Intent in = getIntent();

        // The subscriber id is refused without the phone-state right, and to every ordinary app from
        // Android 10 on; number then stays empty.
        try {
            number = ((TelephonyManager) getApplicationContext().getSystemService(
                    TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {}
        // Each value is read from the launching intent through Filter.intentString; room_id is
        // what incoming broadcasts are matched against.
        username = Filter.intentString(in, "username");
        topic = Filter.intentString(in, "topic");
        room_id = Filter.intentString(in, "room_id");

        Log.i(LOGTAG, number + "-" + username + "-" + topic + "-" + room_id);

        title = (TextView) this.findViewById(R.id.chat_title);
        // For example, topic Support and room 12 give "Support  [ID:12]", with two spaces before
        // the bracket.
        title.setText(topic + "  [ID:" + room_id + "]");

        chat_container = (LinearLayout) findViewById(R.id.chat_container);
        scroll_container = (ScrollView) findViewById(R.id.scroll_container);

        Button submit = (Button) findViewById(R.id.chat_b);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final String tosend = ((EditText) findViewById(R.id.chat_m))
                        .getText().toString();
                Log.i("message", tosend);
                // Empty input sends nothing. tosend is final because the completion callback needs
                // it to draw the message.
                if (tosend.length() > 0) {
                    ServerHandler rest = new ServerHandler(opchat.this);
                    // The request names the room, the subscriber ID, the sender name and the text.
                    String[][] params = {{"room_id", room_id},
                            {"number", number}, {"username", username},
                            {"msg", tosend},};

                    try {
                        rest.Request("DoChat", params, new URL(
                                "http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/chat_rest/index.php"),
                                new OnRequestComplete() {

                                    @Override
                                    public void execute(String result) {
                                        // Your own message is drawn, and the input box cleared,
                                        // only after the server accepts it; on an error the text
                                        // stays in the box for another try.
                                        add_chat(username, tosend);
                                        ((EditText) findViewById(R.id.chat_m))
                                                .setText("");
                                    }
                                }, new OnRequestError() {

                            @Override
                            public void execute(Exception e) {
                                if (e instanceof SocketTimeoutException) {

                                }
                                // Every request error, a timeout included, ends in the same toast.
                                Toast.makeText(getApplicationContext(),
                                        "Send Message Error.", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }, new OnNoInternetConnection() {

                            @Override
                            public void execute(NoInternetException e) {
                                Toast.makeText(getApplicationContext(),
                                        "No net Error.", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        reciever = new BR();

        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach BR; it is registered as not exported, so other
        // apps cannot send to it.
        filter.addAction("enc.callzen.opchatReciever");

        ContextCompat.registerReceiver(this, reciever, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        try {
            // Draws the history handed over by the launching screen. If parsing fails, a toast is
            // shown, and any messages drawn before the bad entry stay on screen.
            loaddata(Filter.intentString(in, "result"));
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Cannot load chat data.",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * An empty string means no history. Otherwise each element must be an object with by_name and
     * msg; e.g. [{"by_name":"op","msg":"hi"}] adds one left bubble reading "op: hi" when username
     * is not op.
     */
    protected void loaddata(String qry) throws JSONException {
        if (qry.equals("")) {
            return;
        }

        JSONArray jArray = new JSONArray(qry);

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject json = jArray.getJSONObject(i);
            add_chat(json.getString("by_name"), json.getString("msg"));
        }
    }

    protected void add_chat(String SpeakBy, String message) {

        View messageView;
        TextView messageText;
        Log.i(LOGTAG, "Try to add chat: " + SpeakBy + ":" + message);
        LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Your own messages go in a right-hand bubble with the bare text; anyone else's go on the
        // left, prefixed with the speaker's name.
        if (SpeakBy.equals(username)) {
            messageView = vi.inflate(R.layout.message_right, null, false);
            messageText = ((TextView) messageView.findViewById(R.id.message_right_content));
            messageText.setText(message);
        } else {
            messageView = vi.inflate(R.layout.message_left, null, false);
            messageText = ((TextView) messageView.findViewById(R.id.message_left_content));
            messageText.setText(SpeakBy + ": " + message);
        }
        // Text size is fixed at 20 scaled pixels for both kinds of bubble.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        chat_container.addView(messageView);
        tobottom();
    }

    /**
     * The Handler binds to the thread that calls this method, so the scroll is posted back to that
     * thread while only the wait runs on the new thread.
     */
    private void tobottom() {
        final Handler handler = new Handler();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The 100 ms pause lets the newly added bubble be laid out, so fullScroll
                    // reaches it instead of stopping at the previous end.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        scroll_container
                                .fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onPause() {
        Log.i(LOGTAG, "Pause");
        super.onPause();
        // Cleared here as well as in onStop, so isActive turns false as soon as the screen leaves
        // the foreground.
        infront_flag = false;
    }

    @Override
    protected void onResume() {
        Log.i(LOGTAG, "Resume");
        super.onResume();
        infront_flag = true;
    }

    @Override
    protected void onStop() {
        Log.i(LOGTAG, "Stop");
        super.onStop();
        infront_flag = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset keep a second onDestroy call from unregistering the
        // receiver twice.
        if (reciever != null) {
            this.unregisterReceiver(reciever);
            // Registered once, in onCreate, so it stays until the screen is destroyed
            reciever = null;
        }
    }

    /**
     * Menu ids start at Menu.FIRST; onCreateOptionsMenu adds only BACK_ID, and choosing it closes
     * the chat.
     */
    private static final int BACK_ID = Menu.FIRST;
    private static final int LOGOUT_ID = Menu.FIRST + 1;
    private static final int EXIT_APP_ID = Menu.FIRST + 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, BACK_ID, 0, "BACK");
        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case BACK_ID:
                finish();
                return true;
            case LOGOUT_ID:
                return true;
            case EXIT_APP_ID:
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The receiver stays registered while the screen is paused or stopped, so messages for this
     * room keep being added even when the chat is not visible.
     */
    private class BR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast for this room is drawn in the chat; one for another room only shows
                // a toast with its text. If the extras or room_id are missing, a
                // NullPointerException is thrown, caught and printed, and that broadcast is
                // dropped.
                String recieve_room = intent.getExtras().getString("room_id"), sender = intent
                        .getExtras().getString("sender"), msg = intent.getExtras()
                        .getString("message");
                if (recieve_room.equals(room_id)) {
                    add_chat(sender, msg);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Incoming Message: " + msg, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
