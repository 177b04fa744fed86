/*
 * Wraps a single AppDeepLinkModuleRegistry in a one-element list for BaseDeepLinkDelegate, which
 * matches links against it. The second constructor also passes a map of default parameters.
 */
package com.ixdenor.callzen.deeplink;

import com.airbnb.deeplinkdispatch.BaseDeepLinkDelegate;

import java.util.Arrays;
import java.util.Map;

// Dispatches deep links using the given AppDeepLinkModuleRegistry.
public final class DeepLinkDelegate extends BaseDeepLinkDelegate {
  public DeepLinkDelegate(AppDeepLinkModuleRegistry registry) {
    super(
      Arrays.asList(
          registry
          )
    );
  }

  public DeepLinkDelegate(AppDeepLinkModuleRegistry registry, Map<String, String> defaultParameters) {
    super(
      Arrays.asList(
        registry
        ),
      defaultParameters
    );
  }
}
