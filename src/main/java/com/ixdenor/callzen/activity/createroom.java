/*
 * Asks for a topic and a user name, sends them together with the subscriber ID to the chat server
 * as a CreateRoom request, and on success opens opchat for the new room. ServerHandler carries the
 * request and reports back through one of three callbacks: completion with the server's reply, a
 * request error, or no internet connection. The server host comes from the system property
 * callzen.chat.host, with a fixed default when that property is not set.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class createroom extends Activity {
    /**
     * These start out empty rather than null; username and topic are read fresh from the form on
     * every click.
     */
    public String number = new String();
    public String username = new String();
    public String topic = new String();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start error handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        setContentView(R.layout.createroom_layout);
        setTitle("Assign topic");

        // The subscriber ID from TelephonyManager is sent as the "number" parameter. It can be
        // null when the device cannot report it; it is refused without the phone-state right, and
        // to every ordinary app from Android 10 on, and number then stays empty.
        try {
            number = ((TelephonyManager) getApplicationContext().getSystemService(
                    TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {}

        final Button submit = (Button) findViewById(R.id.createroom_b);

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                topic = ((EditText) findViewById(R.id.createroom_topic)).getText()
                        .toString();
                username = ((EditText) findViewById(R.id.createroom_username))
                        .getText().toString();

                // Both fields are required; if either is empty, a toast is shown and nothing is
                // sent.
                if (topic.length() == 0 || username.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Please fill data.",
                            Toast.LENGTH_LONG).show();
                } else {
                    ServerHandler rest = new ServerHandler(createroom.this);
                    // Each inner array is one name/value pair of the request.
                    String[][] params = {{"number", number}, {"username", username},
                            {"topic", topic}};

                    try {
                        // A MalformedURLException can only come from building this URL; it is
                        // printed, and the click does nothing more.
                        rest.Request("CreateRoom", params,
                                new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/chat_rest/index.php"),
                                new OnRequestComplete() {

                                    @Override
                                    public void execute(String result) {
                                        // The server's reply is taken as the new room's id. result
                                        // is passed empty, so opchat.loaddata returns at once and
                                        // the chat starts with no history.
                                        Intent intent = new Intent(createroom.this,
                                                opchat.class);
                                        intent.putExtra("number", number);
                                        intent.putExtra("topic", topic);
                                        intent.putExtra("username", username);
                                        intent.putExtra("room_id", result);
                                        intent.putExtra("result", "");
                                        // If an opchat screen is already in the task, the
                                        // activities above it are cleared rather than stacking
                                        // another chat on top.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        // finish removes this form, so pressing back in the chat
                                        // does not return to it.
                                        finish();
                                    }
                                }, new OnRequestError() {

                            @Override
                            public void execute(Exception e) {
                                // A timeout gets its own message; any other error is shown as
                                // unknown and logged through ExceptionHandler.
                                if (e instanceof SocketTimeoutException) {
                                    com.ixdenor.callzen.util.Error.Activity(createroom.this, "Connection timeout.");
                                } else {
                                    com.ixdenor.callzen.util.Error.Activity(createroom.this, "Unknown error occured!");
                                    ExceptionHandler.Log(e, "unknown error on createroom");
                                }
                            }
                        }, new OnNoInternetConnection() {

                            @Override
                            public void execute(NoInternetException e) {
                            }
                        });
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
