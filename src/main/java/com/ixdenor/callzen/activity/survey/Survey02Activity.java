/*
 * Second feedback step: the user picks one of three choices about the call, identified by the
 * callID from the launching intent. Each choice is logged as SURVEY_ANSWERED_BY with its choice
 * string before moving on. choice_01 ends the survey at SurveyEndActivity, while choice_02 and
 * choice_03 continue to Survey03Activity with all incoming extras forwarded. Skip and back behave
 * alike: both log SURVEY_SKIP with an empty answer and return to PortalActivity.
 */
package com.ixdenor.callzen.activity.survey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class Survey02Activity extends AppCompatActivity {

    /**
     * Held so nextSurvey can forward everything received, notably "client", which Survey03Activity
     * parses but this screen never reads.
     */
    private Bundle extras;
    /**
     * Defaults to "" when the intent has no "callID". Every analytics call here sends it.
     */
    private String callID = null;
    @Override
    protected void attachBaseContext(Context base)
    {
        // A Thai locale is applied first, then ViewPump wraps the result, before onCreate inflates
        // any view.
        Context newContext = ContextWrapper.wrap(base, new Locale("th"));
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newContext));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);

        setContentView(R.layout.activity_survey02);
        // The launching intent must carry extras; the callID read and the forwarding in nextSurvey
        // both depend on them.
        extras = getIntent().getExtras();
        callID = getIntent().getExtras().getString("callID", "");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("Please Feedback");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.toolbar_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Survey02Activity.this, SurveyExplainActivity.class);
                startActivity(intent);
            }
        });
        TextView skip = (TextView) findViewById(R.id.skip);
        skip.setPaintFlags(skip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skip.setOnClickListener(skipListener);

        LinearLayout choice_01 = (LinearLayout) findViewById(R.id.choice_01);
        choice_01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same string is both the logged answer and the key nextSurvey branches on.
                nextSurvey("choice_01");
            }
        });
        LinearLayout choice_02 = (LinearLayout) findViewById(R.id.choice_02);
        choice_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSurvey("choice_02");
            }
        });
        LinearLayout choice_03 = (LinearLayout) findViewById(R.id.choice_03);
        choice_03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSurvey("choice_03");
            }
        });

    }




    /**
     * A field initializer, so it exists before onCreate attaches it to the skip link.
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
        Intent intent = new Intent(this, PortalActivity.class);
        // An existing PortalActivity in the task is brought forward and reused, with the screens
        // above it cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(intent);
        finish();
    }

    private void nextSurvey(String who)
    {
        // Logged before branching. The comparison ignores case, so "choice_02" and "choice_03"
        // both go on to the rating step.
        AnalyticManager.Survey(callID, AnalyticManager.SURVEY_ANSWERED_BY, who);
        if(who.equalsIgnoreCase("choice_01"))
        {
            Intent intent = new Intent(this, SurveyEndActivity.class);
            intent.putExtras(extras);
            intent.putExtra("callID", callID);
            startActivity(intent);
        }else
        {
            Intent intent = new Intent(this, Survey03Activity.class);
            // Forwards every incoming extra and sets callID again, so Survey03Activity can read
            // "client" and the same call id.
            intent.putExtras(extras);
            intent.putExtra("callID", callID);
            startActivity(intent);
        }
        // Finishing removes this question from the back stack once the user has answered.
        finish();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so performBackAction runs instead of the default back
        // handling.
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
        // Back counts as a skip for analytics, the same as the skip link. It leaves the survey for
        // the portal rather than returning to the previous question.
        AnalyticManager.Survey(callID, AnalyticManager.SURVEY_SKIP, "");
        backToPortal();
    }


}
