// Stand-in for DeepLinkDispatch 5 (com.airbnb.deeplinkdispatch), whose 5.x API is not served here.
// Matches a URI against the URI templates of the registry's entries (the app's match index is empty).
package com.airbnb.deeplinkdispatch;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRegistry {

    private final List<DeepLinkEntry> registeredDeepLinks;

    public BaseRegistry(List<DeepLinkEntry> registeredDeepLinks, byte[] matchIndex,
                        String[] pathSegmentReplacementKeys) {
        this.registeredDeepLinks = registeredDeepLinks;
    }

    /** The entry handling the uri or null; placeholder values are put into parameters. */
    DeepLinkEntry idxMatch(Uri uri, Map<String, String> segmentReplacements, Map<String, String> parameters) {
        List<String> elements = elements(uri);
        for (DeepLinkEntry entry : registeredDeepLinks) {
            String template = entry.uriTemplate;
            for (Map.Entry<String, String> r : segmentReplacements.entrySet())
                template = template.replace("<" + r.getKey() + ">", r.getValue());
            List<String> pattern = elements(Uri.parse(template));
            Map<String, String> found = new HashMap<>();
            boolean same = pattern.size() == elements.size();
            for (int i = 0; same && i < pattern.size(); i++)
                same = compare(pattern.get(i), elements.get(i), found);
            if (same) {
                parameters.putAll(found);
                return entry;
            }
        }
        return null;
    }

    private static List<String> elements(Uri uri) {
        List<String> elements = new ArrayList<>();
        elements.add(uri.getScheme() == null ? "" : uri.getScheme());
        elements.add(uri.getHost() == null ? "" : uri.getHost());
        elements.addAll(uri.getPathSegments());
        return elements;
    }

    /** Literal compare, or prefix{name}suffix where name takes the non-empty middle part. */
    private static boolean compare(String pattern, String actual, Map<String, String> found) {
        int open = pattern.indexOf('{');
        int close = pattern.indexOf('}', open + 1);
        if (open < 0 || close < 0)
            return pattern.equals(actual);
        String prefix = pattern.substring(0, open);
        String suffix = pattern.substring(close + 1);
        if (close == open + 1 || actual.length() <= prefix.length() + suffix.length()
                || !actual.startsWith(prefix) || !actual.endsWith(suffix))
            return false;
        found.put(pattern.substring(open + 1, close), actual.substring(prefix.length(), actual.length() - suffix.length()));
        return true;
    }
}
