/*
 * Final rating step: shows a star RatingBar under the client's name, with "more" and "done" links.
 * Both exits log the rating through AnalyticManager.Survey only if the user has touched the stars.
 * Otherwise they log SURVEY_CALL_RATING_NOT_CHANGE with "0", so an untouched value is never
 * reported as a rating. "more" opens FeedbackActivity and "done" opens SurveyEndActivity. Skip and
 * back log SURVEY_SKIP and return to PortalActivity.
 */
package com.ixdenor.callzen.activity.survey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.FeedbackActivity;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class Survey03Activity extends AppCompatActivity {

    /**
     * Holds the received extras, which must include "client" for the caption.
     */
    private Bundle extras;
    /**
     * Defaults to "" when absent. It is sent with every analytics event and passed on to
     * FeedbackActivity.
     */
    private String callID = null;
    /**
     * Kept as a field so the "more" listener can read the value shown at the moment of the tap.
     */
    private RatingBar rating;
    /**
     * Records whether the user changed the stars. It decides which rating event is logged.
     */
    private boolean isUserInteractedWithStar = false;

    @Override
    protected void attachBaseContext(Context base)
    {
        // A Thai locale is applied first, then ViewPump wraps the result, before any view is
        // inflated.
        Context newContext = ContextWrapper.wrap(base, new Locale("th"));
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.activity_survey03);
        // The launching intent must carry extras; the callID and "client" reads depend on them.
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
                Intent intent = new Intent(Survey03Activity.this, SurveyExplainActivity.class);
                startActivity(intent);
            }
        });

        rating =  findViewById(R.id.rating);

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes set the flag, not ratings set in code. Once set it stays true,
                // even if the user moves back to the starting value.
                if(fromUser){
                    isUserInteractedWithStar=true;
                }
            }
        });

        TextView skip = (TextView) findViewById(R.id.skip);
        skip.setPaintFlags(skip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skip.setOnClickListener(skipListener);

        // "client" must hold JSON for the client class. Only its name is shown here, with no title
        // line.
        client clientInfo = new Gson().fromJson(extras.getString("client"), client.class);
        TextView callName = (TextView) findViewById(R.id.call_name);
        callName.setText(clientInfo.name);



        TextView more = (TextView) findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isUserInteractedWithStar){
                    // The float is logged as text: three and a half stars becomes "3.5", four
                    // becomes "4.0".
                    AnalyticManager.Survey(callID, AnalyticManager.SURVEY_CALL_RATING_CHANGE, String.valueOf(rating.getRating()));
                } else {
                    AnalyticManager.Survey(callID, AnalyticManager.SURVEY_CALL_RATING_NOT_CHANGE, "0");
                }

                // Only "source" and "callID" are passed; the other received extras, such as
                // "client", are not forwarded.
                Intent intent = new Intent(Survey03Activity.this, FeedbackActivity.class);
                intent.putExtra("source", "survey");
                intent.putExtra("callID", callID);
                startActivity(intent);
                finish();
            }
        });
        TextView done = (TextView) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the same view held in rating. Its value reaches the log only when the
                // user has touched the stars.
                RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);
                nextSurvey(String.valueOf(ratingBar.getRating()));
            }
        });
    }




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
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(intent);
        finish();
    }

    private void nextSurvey(String star)
    {
        // Same rule as the "more" link: an untouched bar is logged as
        // SURVEY_CALL_RATING_NOT_CHANGE with "0", whatever it shows.
        if(isUserInteractedWithStar){
            AnalyticManager.Survey(callID, AnalyticManager.SURVEY_CALL_RATING_CHANGE, star);
        } else {
            AnalyticManager.Survey(callID, AnalyticManager.SURVEY_CALL_RATING_NOT_CHANGE, "0");
        }
        // This intent carries no extras, so SurveyEndActivity receives neither callID nor "client"
        // from here.
        Intent intent = new Intent(this, SurveyEndActivity.class);
        startActivity(intent);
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
        // Back is logged as a skip and leaves for the portal. No rating is recorded on this path.
        AnalyticManager.Survey(callID, AnalyticManager.SURVEY_SKIP, "");
        backToPortal();
    }




}
