package com.priribex.musicplayer3d;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;

/**
 * Returns null from onCreateMediaRouteProvider, so this service creates no route provider object.
 */
public class AppRouteProviderService extends MediaRouteProviderService {
  @Override
  public MediaRouteProvider onCreateMediaRouteProvider() {
    return null;
  }
}
