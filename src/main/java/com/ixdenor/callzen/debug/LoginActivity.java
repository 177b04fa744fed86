package com.ixdenor.callzen.debug;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdenor.callzen.application.CallZen;

/**
 * Sign-in screen opened from the settings.
 */
public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        TextView text = new TextView(this);
        text.setText("Sign in");
        setContentView(text);
    }
}
