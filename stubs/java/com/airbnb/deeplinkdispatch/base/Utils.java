// Stand-in for DeepLinkDispatch 5 (com.airbnb.deeplinkdispatch), whose 5.x API is not served here.
package com.airbnb.deeplinkdispatch.base;

import java.nio.charset.StandardCharsets;

public class Utils {

    /** The generated registry splits its binary match index into strings, one char per byte. */
    public static byte[] readMatchIndexFromStrings(String[] strings) {
        StringBuilder all = new StringBuilder();
        for (String s : strings)
            all.append(s);
        return all.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
