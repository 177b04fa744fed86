// Stand-in for DeepLinkDispatch 5 (com.airbnb.deeplinkdispatch), whose 5.x API is not served here.
// One registered deep link: its URI template (scheme://host/path, "{name}" placeholders,
// "<key>" configurable path segments) and the class or static method that handles it.
package com.airbnb.deeplinkdispatch;

public class DeepLinkEntry {

    public enum Type { CLASS, METHOD }

    final String uriTemplate;
    final Type type;
    final Class<?> activityClass;
    final String method;

    public DeepLinkEntry(String uriTemplate, Type type, Class<?> activityClass, String method) {
        this.uriTemplate = uriTemplate;
        this.type = type;
        this.activityClass = activityClass;
        this.method = method;
    }
}
