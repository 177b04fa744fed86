package com.ixdenor.callzen.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial string of the current menu path, one segment per level. A segment's wait is the
 * time in seconds to wait before its value is dialled; it is dialled as pauses (","), each
 * pause two seconds long, rounded up. A segment with isNew starts a new number, so Build()
 * dials from the last such segment; segments with include false are not dialled.
 * Example: root "021234567" (wait 0), "1" (wait 2), "2" (wait 2) builds "021234567,1,2";
 * a wait of 3 or 4 gives two pauses.
 */
public class NumberBuilder {

    private static NumberBuilder instance;

    private final List<Segment> segments = new ArrayList<Segment>();

    public static NumberBuilder Instance() {
        if (instance == null)
            instance = new NumberBuilder();
        return instance;
    }

    public void Clear() {
        segments.clear();
    }

    public void AddRight(String value, boolean isNew, boolean include, String wait) {
        segments.add(new Segment(value, isNew, include, wait));
    }

    public void AddLeft(String value, boolean isNew, boolean include, String wait) {
        segments.add(0, new Segment(value, isNew, include, wait));
    }

    public void removeRight() {
        if (!segments.isEmpty())
            segments.remove(segments.size() - 1);
    }

    /**
     * The string to dial: from the last new-number segment on, the included segments, each
     * after its pauses. The first dialled segment gets no pauses.
     */
    public String Build() {
        int start = 0;
        for (int i = 0; i < segments.size(); i++)
            if (segments.get(i).isNew)
                start = i;
        return build(segments.subList(start, segments.size()), false);
    }

    /**
     * Every segment of the path in order, not dialled ones and those before a new number included.
     */
    public String BuildAll() {
        return build(segments, true);
    }

    private static String build(List<Segment> list, boolean all) {
        StringBuilder sb = new StringBuilder();
        for (Segment s : list) {
            if (!all && !s.include)
                continue;
            if (sb.length() > 0)
                for (int i = 0; i < s.wait; i++)
                    sb.append(',');
            sb.append(s.value);
        }
        return sb.toString();
    }

    private static class Segment {
        final String value;
        final boolean isNew, include;
        final int wait; // pauses before the value

        Segment(String value, boolean isNew, boolean include, String wait) {
            this.value = value == null ? "" : value;
            this.isNew = isNew;
            this.include = include;
            int w;
            try {
                w = Integer.parseInt(wait.trim());
            } catch (Exception e) {
                w = 0;
            }
            this.wait = (Math.max(0, w) + 1) / 2;
        }
    }
}
