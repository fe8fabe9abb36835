/*
 * Passes every received media-button broadcast to Engine.handleMediaButton instead of the base
 * receiver's handling.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

public class AppBroadcastReceiver extends MediaButtonReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Engine.handleMediaButton(context, intent);
  }
}
