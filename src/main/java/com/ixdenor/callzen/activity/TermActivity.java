package com.ixdenor.callzen.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdenor.callzen.application.CallZen;

/**
 * Shows the terms of use from the assets, in Thai when the Thai data is chosen.
 */
public class TermActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        WebView web = new WebView(this);
        setContentView(web);
        web.loadUrl("file:///android_asset/term/" + (CallZen.isLocal() ? "tos_th.html" : "tos_en.html"));
    }
}
