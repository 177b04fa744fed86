package com.ixdenor.callzen.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.StringCache;

/**
 * Shows the terms of use from the assets, in Thai when the Thai data is chosen. The toolbar's back
 * arrow closes it, as Back does.
 */
public class TermActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_term);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(StringCache.get("SET_TOA"));
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView web = (WebView) findViewById(R.id.term_content);
        web.loadUrl("file:///android_asset/term/" + (CallZen.isLocal() ? "tos_th.html" : "tos_en.html"));
    }
}
