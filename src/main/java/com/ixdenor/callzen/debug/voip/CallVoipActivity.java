package com.ixdenor.callzen.debug.voip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;

/**
 * Internet-call screen opened from the confirm screen with "number" and "path": shows the menu
 * path and the number; End closes it. No call engine is behind it.
 */
public class CallVoipActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.activity_call_voip);
        String path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.voip_path)).setText(path == null ? "" : path.replaceAll(" \u279C ", "\n - "));
        ((TextView) findViewById(R.id.voip_number)).setText(getIntent().getStringExtra("number"));
        findViewById(R.id.voip_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
