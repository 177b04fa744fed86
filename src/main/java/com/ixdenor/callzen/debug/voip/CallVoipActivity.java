package com.ixdenor.callzen.debug.voip;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdenor.callzen.application.CallZen;

/**
 * Internet-call screen opened from the confirm screen with "number" and "path".
 */
public class CallVoipActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("path") + "\n" + getIntent().getStringExtra("number"));
        setContentView(text);
    }
}
