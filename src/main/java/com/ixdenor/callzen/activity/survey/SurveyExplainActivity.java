/*
 * Shows a fixed explanation screen with a back arrow on its toolbar. The arrow and system Back
 * both finish it, so the screen below appears again.
 */
package com.ixdenor.callzen.activity.survey;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;

/**
 * Explains why the app asks about the call just made; Back or Up returns to the survey step.
 */
public class SurveyExplainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.activity_survey_explain);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's arrow arrives here as android.R.id.home because the toolbar was made the
        // support action bar. Any other item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
