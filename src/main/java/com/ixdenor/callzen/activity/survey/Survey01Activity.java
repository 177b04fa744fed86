/*
 * Shows the first feedback question after a call. The user answers yes or no, or skips. onCreate
 * reads the launching intent's extras (callID and a JSON "client"), fills the toolbar and caption,
 * and wires the buttons. Each answer is logged through AnalyticManager.Survey under the same
 * callID before navigating. Yes moves to Survey02Activity and no to SurveyEndActivity, both
 * receiving every incoming extra; skip logs SURVEY_SKIP and returns to PortalActivity.
 */
package com.ixdenor.callzen.activity.survey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class Survey01Activity extends AppCompatActivity {

    /**
     * Kept whole so nextSurvey can forward every received extra, including "client" and "title",
     * to the next screen.
     */
    private Bundle extras;
    /**
     * Holds "" when the intent has no "callID". It is sent with each analytics event from this
     * screen.
     */
    private String callID = null;
    @Override
    protected void attachBaseContext(Context base)
    {
        // A Thai locale is applied to the base context first, and the result is then wrapped by
        // ViewPump. This runs before onCreate, so both wrappers are in place before the layout is
        // inflated.
        Context newContext = ContextWrapper.wrap(base, new Locale("th"));
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallZen.setupTheme(this);

        setContentView(R.layout.activity_survey01);

        // The launching intent must carry extras, because getExtras returns null when there are
        // none and every read below depends on them.
        extras = getIntent().getExtras();
        callID = extras.getString("callID", "");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("Please Feedback");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.toolbar_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Survey01Activity.this, SurveyExplainActivity.class);
                startActivity(intent);
            }
        });
        TextView skip = (TextView) findViewById(R.id.skip);
        skip.setPaintFlags(skip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skip.setOnClickListener(skipListener);

        // "client" must hold JSON for the client class. The caption puts its name on one line and
        // "- " plus the title on the next: name X and title Y show as "X" then "- Y". A missing
        // title leaves "- " alone.
        client clientInfo = new Gson().fromJson(extras.getString("client"), client.class);
        TextView callName = (TextView) findViewById(R.id.call_name);
        callName.setText(clientInfo.name + "\n- " + extras.getString("title", ""));

        ImageView yesBtn = (ImageView) findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "T" and "F" are the answer codes that nextSurvey both logs and tests.
                nextSurvey("T");
            }
        });
        ImageView noBtn = (ImageView) findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSurvey("F");
            }
        });

    }


    /**
     * Built as a field initializer, so it already exists when onCreate attaches it to the skip
     * link.
     */
    private View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnalyticManager.Survey(callID, AnalyticManager.SURVEY_SKIP, "");
            backToPortal();
        }
    };

    private void backToPortal()
    {
        // With CLEAR_TOP and SINGLE_TOP, a PortalActivity already in the task is brought forward,
        // the screens above it are removed, and that instance is reused instead of a new one being
        // created.
        Intent intent = new Intent(this, PortalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(intent);
        finish();
    }

    private void nextSurvey(String ans)
    {
        // The answer is logged before branching, so both outcomes are recorded. Only "T" in any
        // case leads to the second question; any other value ends the survey.
        AnalyticManager.Survey(callID, AnalyticManager.SURVEY_CALL_CORRECT, ans);
        if(ans.equalsIgnoreCase("t"))
        {
            Intent intent = new Intent(this, Survey02Activity.class);
            intent.putExtras(extras);
            // callID is written again after copying the extras, so the next screen gets "" rather
            // than nothing when the original intent lacked it.
            intent.putExtra("callID", callID);
            startActivity(intent);
        }else
        {
            Intent intent = new Intent(this, SurveyEndActivity.class);
            intent.putExtras(extras);
            intent.putExtra("callID", callID);
            startActivity(intent);
        }
        // Finishing keeps this question out of the back stack once an answer moves the user on.
        finish();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back key here, so performBackAction handles it without the
        // default back processing.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            performBackAction();
            return true;
        }else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void performBackAction()
    {
        finish();
        // Must follow finish to replace the default exit with the slide animations. Back here logs
        // no skip event and does not route through PortalActivity.
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
    }



}
