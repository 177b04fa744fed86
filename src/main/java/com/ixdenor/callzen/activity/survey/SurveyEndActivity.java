package com.ixdenor.callzen.activity.survey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.application.CallZen;

/**
 * Last step of the survey and of feedback: thanks the user. Close or Back ends the flow and
 * returns to the portal below it. Started with the survey's extras or with none.
 */
public class SurveyEndActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.activity_survey_end);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.survey_end_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPortal();
            }
        });
    }

    @Override
    public void onBackPressed() {
        backToPortal();
    }

    private void backToPortal() {
        Intent intent = new Intent(this, PortalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
