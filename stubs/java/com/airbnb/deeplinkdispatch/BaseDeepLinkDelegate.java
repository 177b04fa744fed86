// Stand-in for DeepLinkDispatch 5 (com.airbnb.deeplinkdispatch), whose 5.x API is not served here.
// Finds the entry for the activity's intent URI and starts its class, or calls its static method
// (Context or Context, Bundle) and starts the Intent or TaskStackBuilder it returns. The last
// intent gets the source extras, path/query parameters and the deep link flags.
package com.airbnb.deeplinkdispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDeepLinkDelegate {

    private static final String TAG = "DeepLinkDelegate";
    private static final String IS_DEEP_LINK = "is_deep_link_flag";
    private static final String URI = "deep_link_uri";
    private static final String REFERRER_URI = "android.intent.extra.REFERRER";

    private final List<? extends BaseRegistry> registries;
    private final Map<String, String> segmentReplacements;

    public BaseDeepLinkDelegate(List<? extends BaseRegistry> registries) {
        this(registries, Collections.<String, String>emptyMap());
    }

    public BaseDeepLinkDelegate(List<? extends BaseRegistry> registries, Map<String, String> segmentReplacements) {
        this.registries = registries;
        this.segmentReplacements = segmentReplacements;
    }

    /**
     * Returns nothing in this stub, while the library's dispatchFrom returns a DeepLinkResult
     * describing the match; here a URI with no entry, or an entry giving no intent, is only
     * logged.
     */
    public void dispatchFrom(Activity activity) {
        Intent source = activity.getIntent();
        Uri uri = source.getData();
        if (uri == null) {
            Log.w(TAG, "No Uri in given activity's intent.");
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        DeepLinkEntry entry = null;
        for (BaseRegistry registry : registries) {
            parameters.clear();
            entry = registry.idxMatch(uri, segmentReplacements, parameters);
            if (entry != null)
                break;
        }
        if (entry == null) {
            Log.w(TAG, "No deep link entry for " + uri);
            return;
        }
        if (uri.isHierarchical())
            for (String name : uri.getQueryParameterNames())
                parameters.put(name, uri.getQueryParameter(name));
        parameters.put(URI, uri.toString());
        Bundle extras = source.getExtras() != null ? new Bundle(source.getExtras()) : new Bundle();
        for (Map.Entry<String, String> parameter : parameters.entrySet())
            extras.putString(parameter.getKey(), parameter.getValue());
        try {
            Intent intent;
            TaskStackBuilder stack = null;
            if (entry.type == DeepLinkEntry.Type.CLASS) {
                intent = new Intent(activity, entry.activityClass);
            } else {
                Object result;
                try {
                    result = entry.activityClass.getMethod(entry.method, Context.class).invoke(null, activity);
                } catch (NoSuchMethodException e) {
                    result = entry.activityClass.getMethod(entry.method, Context.class, Bundle.class)
                            .invoke(null, activity, extras);
                }
                if (result instanceof TaskStackBuilder) {
                    stack = (TaskStackBuilder) result;
                    intent = stack.getIntentCount() == 0 ? null : stack.editIntentAt(stack.getIntentCount() - 1);
                } else {
                    intent = (Intent) result;
                }
            }
            if (intent == null) {
                Log.w(TAG, "Deep link " + uri + " gave no intent");
                return;
            }
            if (intent.getAction() == null)
                intent.setAction(source.getAction());
            if (intent.getData() == null)
                intent.setData(uri);
            intent.putExtras(extras);
            intent.putExtra(IS_DEEP_LINK, true);
            intent.putExtra(REFERRER_URI, uri);
            if (activity.getCallingActivity() != null)
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            if (stack != null)
                stack.startActivities();
            else
                activity.startActivity(intent);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Could not deep link to " + entry.uriTemplate, e);
        }
    }
}
