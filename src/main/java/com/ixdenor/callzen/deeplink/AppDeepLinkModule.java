/*
 * Declares an empty public class in the deep link package, with no members or behavior.
 */
package com.ixdenor.callzen.deeplink;

public class AppDeepLinkModule {}
