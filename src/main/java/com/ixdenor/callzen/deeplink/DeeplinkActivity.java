package com.ixdenor.callzen.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.activity.news.NewsListActivity;

public class DeeplinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("DeepLinkActivity", "onCreate");
        super.onCreate(savedInstanceState);
        DeepLinkDelegate deepLinkDelegate = new DeepLinkDelegate(
                new AppDeepLinkModuleRegistry());
        // dispatchFrom reads this activity's intent. The finish() call after it removes this
        // activity, so it does not stay in the task once the link is dispatched.
        deepLinkDelegate.dispatchFrom(this);

        finish();
    }

    // Referenced by the DeepLinkEntry in AppDeepLinkModuleRegistry
    @SuppressWarnings("unused")
    public static TaskStackBuilder hotnewsStackBuilder(Context context) {
        Log.d("DeepLinkActivity", "hotnewsStackBuilder");
        // Intents are stacked in call order, so PortalActivity sits beneath NewsListActivity and
        // Back from the news list lands on the portal. Both intents carry the same action string.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(new Intent(context, PortalActivity.class).setAction("deep_link_complex"));
        taskStackBuilder.addNextIntent(new Intent(context, NewsListActivity.class).setAction("deep_link_complex"));
        return taskStackBuilder;
    }
}
