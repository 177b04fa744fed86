/*
 * Collects a feedback topic and text, with an email field prefilled from the login. On submit it
 * sends them by two separate calls: a "feedback" request through ServerHandler carrying only topic
 * and content, and an analytics call through ServerService that also carries the email, the device
 * UUID and any "callID" extra. Submission waits for neither reply; it thanks the user, opens
 * SurveyEndActivity and finishes at once. The system back, the back key and the toolbar up arrow
 * all end in performBackAction, which picks the next screen from the "source" extra.
 */
package com.ixdenor.callzen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.activity.survey.SurveyEndActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.LoginManager;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.ServerHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class FeedbackActivity extends AppCompatActivity {
    private ActionBar actionBar;
    private TextView topicLabel;
    private TextView contentLabel;
    private EditText topic;
    private EditText content;
    private EditText email;
    private Button submit;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first wrapped with a Thai Locale by ContextWrapper.wrap and then by
        // ViewPump, so view inflation in this activity goes through ViewPump on top of the
        // locale-wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The process-wide uncaught exception handler is replaced only when it is not already an
        // ExceptionHandler, so opening this screen again does not swap in yet another handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v3_activity_feedback);

        topic = (EditText) findViewById(R.id.feedback_topic);
        content = (EditText) findViewById(R.id.feedback_content);
        email = (EditText) findViewById(R.id.feedback_email);
        submit = (Button) findViewById(R.id.feedback_submit);
        topicLabel = (TextView) findViewById(R.id.feedback_topic_label);
        contentLabel = (TextView) findViewById(R.id.feedback_content_label);

        // Label and button texts are read by key from StringCache once, at creation.
        topicLabel.setText(StringCache.get("TXT_TOPIC"));
        contentLabel.setText(StringCache.get("TXT_CONTENT"));
        submit.setText(StringCache.get("TXT_SEND_FEEDBACK"));

        // The field is prefilled only when the login email is non-empty and stays editable.
        // Whatever it holds is sent only with the analytics call below, not with the ServerHandler
        // request.
        if (LoginManager.loginEmail().length() > 0) {
            email.setText(LoginManager.loginEmail());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(StringCache.get("TXT_FEEDBACK"));

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); // for enable action bar home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // for allow up navigation

        // remove initial title of appbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty topic shows NOTICE_NOTOPIC even when the content
                // is empty too, and only a filled topic reaches the content check. Text made only
                // of spaces has a length above zero and passes.
                if (topic.getText().length() <= 0) {
                    Toast.makeText(FeedbackActivity.this, StringCache.get("NOTICE_NOTOPIC"), Toast.LENGTH_SHORT).show();
                } else if (content.getText().length() <= 0) {
                    Toast.makeText(FeedbackActivity.this, StringCache.get("NOTICE_NOFEEDBACK"), Toast.LENGTH_SHORT).show();
                } else {
                    // Topic and content go as key-value pairs. The success and no-internet
                    // callbacks do nothing and errors are only logged, so the user sees no sign of
                    // a failed send.
                    new ServerHandler(FeedbackActivity.this).Request("feedback", new String[][]{{"topic", topic.getText().toString()}, {"content", content.getText().toString()}}, new OnRequestComplete() {
                            @Override
                            public void execute(String response) {

                            }
                        }, new OnRequestError() {
                            @Override
                            public void execute(Exception error) {
                                ExceptionHandler.Log(error, "error on feedback on feedbackactivity");
                            }
                        }, new OnNoInternetConnection() {
                            @Override
                            public void execute(NoInternetException error) {

                            }
                        }
                    );

                    // A missing "callID" (or no extras at all, as from the menus) is sent as "".
                    ServerService.Analytic().feedback(topic.getText().toString(),content.getText().toString(), email.getText().toString(), AppStateManager.getUUID(), Filter.intentString(getIntent(), "callID")).enqueue(new ServerService.EmptyCallback<>());
                    // This toast and the move to SurveyEndActivity run right after both calls are
                    // queued, before any response can arrive.
                    Toast.makeText(FeedbackActivity.this, StringCache.get("NOTICE_TKFEEDBACK"), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(FeedbackActivity.this, SurveyEndActivity.class);
                    startActivity(intent);
                    // Finishing keeps the sent form off the back stack, so back from
                    // SurveyEndActivity does not return to it.
                    finish();
                }
            }
        });
    }

    /**
     * The lifecycle overrides here only call through to super.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the framework's own back handling does not also
        // run; other keys keep the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            performBackAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void performBackAction() {
        // A "source" of "survey" (any case) goes to SurveyEndActivity with no slide animation. Any
        // other value, or none, just closes with a slide.
        if(Filter.intentString(getIntent(), "source").equalsIgnoreCase("survey")) {
            Intent intent = new Intent(this, SurveyEndActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
            // The slide animation is set after finish so it applies to this closing transition;
            // the survey branch above keeps the default one.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates an empty menu, so the toolbar shows no action items beside the up arrow.
        inflater.inflate(R.menu.empty_menu, menu);
        return true;
    }
    // back button pressed on action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case has no break, but nothing follows it: after performBackAction the super
        // result is returned for every item, home included.
        switch (item.getItemId()){
            case android.R.id.home:
                performBackAction();
        }
        return super.onOptionsItemSelected(item);
    }
}
