/*
 * Collects a rating for the item named by the ref_id extra: a star value, at most one of four
 * choices spread over two radio groups, and free text. Confirming packs the three into a JSON
 * object and records it through StatHelper under RATING for that ref. The back key, onBackPressed
 * and the toolbar up arrow instead record "0" through performBackAction. The rating and radio_data
 * fields are written by listeners and read only when the confirm action is clicked.
 */
package com.ixdenor.callzen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class VoteAfterActivity extends AppCompatActivity {
    public static String number;
    String ref, data;
    private Intent intent;
    /**
     * Sent as-is if the user never touches the stars; the listener otherwise replaces it with
     * String.valueOf of the new value, e.g. 4.5f gives "4.5".
     */
    private String rating = "3.0";
    private RadioGroup radioGroup1, radioGroup2;
    private RadioButton radioBtn1, radioBtn2, radioBtn3, radioBtn4;
    private EditText feedbackEditext;
    /**
     * Stays null until a radio button is clicked; afterwards it holds "index:label" as built in
     * onRadioButtonClicked.
     */
    private String radio_data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start error handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            // Installed only when the current default handler is not already an ExceptionHandler,
            // so opening the screen again does not wrap another one around it.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        // Runs before setContentView so any theme it applies is in place when the layout is
        // inflated.
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_rating);

        final RatingBar ratingBar = (RatingBar) findViewById(R.id.voteafter_rating);
        FrameLayout confirmaction = (FrameLayout) findViewById(R.id.confirm_action);

        radioGroup1 = (RadioGroup) findViewById(R.id.firstRadioGroup);
        radioGroup2 = (RadioGroup) findViewById(R.id.secondRadioGroup);
        radioBtn1 = (RadioButton) findViewById(R.id.radio_1);
        radioBtn2 = (RadioButton) findViewById(R.id.radio_2);
        radioBtn3 = (RadioButton) findViewById(R.id.radio_3);
        radioBtn4 = (RadioButton) findViewById(R.id.radio_4);
        feedbackEditext = (EditText) findViewById(R.id.feedbackEditext);

        intent = getIntent();
        // The launching intent must carry extras: ref_id keys every stat this screen records, and
        // title fills the toolbar below.
        ref = intent.getExtras().getString("ref_id");
        data = intent.getExtras().getString("data");

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating,
                                        boolean fromUser) {
                // A rating of 0 is not kept: the bar is set back to one star and "1" is stored.
                if (rating == 0) {
                    bar.setRating((float) 1);
                    VoteAfterActivity.this.rating = String.valueOf(1);
                } else {
                    VoteAfterActivity.this.rating = String.valueOf(rating);
                }
            }
        });

        DrawableCompat.setTint(ratingBar.getProgressDrawable(), getResources().getColor(R.color.v2main));

        confirmaction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> dataMap = new HashMap<String, String>();

                dataMap.put("rating", rating);
                dataMap.put("radio", radio_data);
                dataMap.put("comment", feedbackEditext.getText().toString());

                // Create JSON body for stat purpose
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                // The body is a pretty-printed JSON object with the keys rating, radio and
                // comment.
                String body = gson.toJson(dataMap);

                StatHelper.put(StatHelper.RATING, ref, body);

                Toast.makeText(getApplicationContext(), "Thank you!",
                        Toast.LENGTH_SHORT).show();

                finish();
            }
        });

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(intent.getExtras().getString("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as consumed here, so the key goes through performBackAction just like
        // onBackPressed does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            performBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records "0" for ref to mark a dismissal without a rating, then closes.
     * overridePendingTransition follows finish so the slide-out animation applies to this exit.
     */
    private void performBackAction() {
        StatHelper.put(StatHelper.RATING, ref, "0");
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow leads to the same dismissal as the back key.
        if (item.getItemId() == android.R.id.home) performBackAction();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Buttons 1 and 2 clear the second group, and 3 and 4 clear the first, so only one choice is
     * checked across both groups. Clicking button 3 with the label Fast stores "3:Fast".
     */
    public void onRadioButtonClicked(View v) {

        if (v.equals(radioBtn1)) {
            radioGroup2.clearCheck();
            radio_data = "1:" + radioBtn1.getText();
        } else if (v.equals(radioBtn2)) {
            radioGroup2.clearCheck();
            radio_data = "2:" + radioBtn2.getText();
        } else if (v.equals(radioBtn3)) {
            radioGroup1.clearCheck();
            radio_data = "3:" + radioBtn3.getText();
        } else if (v.equals(radioBtn4)) {
            radioGroup1.clearCheck();
            radio_data = "4:" + radioBtn4.getText();
        }
        ((RadioButton) v).setChecked(true);
    }
}
