package com.ixdenor.callzen.activity.survey;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdenor.callzen.application.CallZen;

/**
 * Explains why the app asks about the call just made; Back returns to the survey step.
 */
public class SurveyExplainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setTextSize(18);
        text.setText("After a call made through the app, a few short questions ask whether the menu path was right"
                + " and how the call went. The answers help correct the call menus for everyone.");
        setContentView(text);
    }
}
