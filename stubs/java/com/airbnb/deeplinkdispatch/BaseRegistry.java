// Stand-in for DeepLinkDispatch 5 (com.airbnb.deeplinkdispatch), whose 5.x API is not served here.
// Matches a URI with the registry's binary match index (5.x layout: per node 1 byte type,
// 1 byte value length, 4 bytes children length, 2 bytes entry index, then value and children).
// A registry whose index is empty is matched against the URI templates of its entries.
package com.airbnb.deeplinkdispatch;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRegistry {

    private static final int HEADER_LENGTH = 8;
    private static final int NO_MATCH = 0xFFFF;
    private static final char PLACEHOLDER_MARK = 0x1a;

    private final List<DeepLinkEntry> registeredDeepLinks;
    private final byte[] matchIndex;

    public BaseRegistry(List<DeepLinkEntry> registeredDeepLinks, byte[] matchIndex,
                        String[] pathSegmentReplacementKeys) {
        this.registeredDeepLinks = registeredDeepLinks;
        this.matchIndex = matchIndex;
    }

    /** The entry handling the uri or null; placeholder values are put into parameters. */
    DeepLinkEntry idxMatch(Uri uri, Map<String, String> segmentReplacements, Map<String, String> parameters) {
        List<String> elements = elements(uri);
        elements.add(0, "r");
        if (matchIndex.length > 0) {
            int id = walk(elements, 0, 0, matchIndex.length, parameters);
            return id >= 0 && id < registeredDeepLinks.size() ? registeredDeepLinks.get(id) : null;
        }
        for (DeepLinkEntry entry : registeredDeepLinks) {
            String template = entry.uriTemplate;
            for (Map.Entry<String, String> r : segmentReplacements.entrySet())
                template = template.replace("<" + r.getKey() + ">", r.getValue());
            List<String> pattern = elements(Uri.parse(template));
            pattern.add(0, "r");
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

    /** Index of the matching entry below the nodes in [pos, end) for elements[element...], or -1. */
    private int walk(List<String> elements, int element, int pos, int end, Map<String, String> parameters) {
        while (pos < end) {
            int valueLength = matchIndex[pos + 1] & 0xFF;
            int childrenLength = read(pos + 2, 4);
            int entryIndex = read(pos + 6, 2);
            int valueStart = pos + HEADER_LENGTH;
            int next = valueStart + valueLength + childrenLength;
            if (matchIndex[pos] == Math.min(element, 3)) {
                String value = new String(matchIndex, valueStart, valueLength, StandardCharsets.UTF_8);
                if (value.length() > 0 && value.charAt(0) == PLACEHOLDER_MARK)
                    value = value.substring(1);
                Map<String, String> found = new HashMap<>(parameters);
                if (compare(value, elements.get(element), found)) {
                    int id = -1;
                    if (element == elements.size() - 1)
                        id = entryIndex == NO_MATCH ? -1 : entryIndex;
                    else if (childrenLength > 0)
                        id = walk(elements, element + 1, valueStart + valueLength, next, found);
                    if (id >= 0) {
                        parameters.putAll(found);
                        return id;
                    }
                }
            }
            pos = next;
        }
        return -1;
    }

    private int read(int pos, int length) {
        int value = 0;
        for (int i = 0; i < length; i++)
            value = value << 8 | (matchIndex[pos + i] & 0xFF);
        return value;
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
