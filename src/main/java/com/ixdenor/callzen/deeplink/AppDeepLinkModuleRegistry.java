package com.ixdenor.callzen.deeplink;

import com.airbnb.deeplinkdispatch.BaseRegistry;
import com.airbnb.deeplinkdispatch.DeepLinkEntry;
import com.airbnb.deeplinkdispatch.base.Utils;

import java.util.Arrays;
import java.util.Collections;

// Maps the deep link URIs to their handlers.
public final class AppDeepLinkModuleRegistry extends BaseRegistry {
  public AppDeepLinkModuleRegistry() {
    // The entry list is fixed and unmodifiable. The second argument builds the match index from
    // matchIndex0, and the third argument passes an empty array.
    super(Collections.unmodifiableList(Arrays.asList(
    // For: callzen://news
    new DeepLinkEntry(
      "callzen://news",
      DeepLinkEntry.Type.METHOD,
      DeeplinkActivity.class,
      "hotnewsStackBuilder"
      )
      )),
          Utils.readMatchIndexFromStrings(
          new String[]{matchIndex0()}),
          new String[0]);
  }

  private static String matchIndex0() {
    return "";
  }
  }
