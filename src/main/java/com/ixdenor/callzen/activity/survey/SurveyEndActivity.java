package com.ixdenor.callzen.activity.survey;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.application.CallZen;

/**
 * Last step of the survey and of feedback: thanks the user and returns to the portal.
 */
public class SurveyEndActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText("Thank you for your feedback!");
        text.setTextSize(20);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> onBackPressed());
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, PortalActivity.class));
        finish();
    }
}
