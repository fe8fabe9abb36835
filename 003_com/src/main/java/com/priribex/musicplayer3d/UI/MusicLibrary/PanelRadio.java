/*
 * Full-screen panel that inflates the radio layout and wires its one button to open a separately
 * installed radio app. When the package manager returns no launch intent for that package, a
 * dialog that cannot be dismissed without pressing OK appears, and OK opens the app's Google Play
 * store page instead. Both launches start from a view's context rather than from a known Activity,
 * so each one sets FLAG_ACTIVITY_NEW_TASK.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.priribex.musicplayer3d.R;

public class PanelRadio extends FrameLayout
{
  public PanelRadio(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // The panel fills its parent in both directions.
    setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));

    // Attaching to root puts the panel_radio views directly under this FrameLayout, so the
    // findViewById call below searches them.
    LayoutInflater.from(context).inflate(R.layout.panel_radio, this, true);

    findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which selects the store dialog branch.
        Intent intent = view.getContext()
          .getPackageManager().getLaunchIntentForPackage("com.example.internetradio");
        if (intent != null)
        {
          // We found the activity now start the activity
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(intent);
        } else
        {
          // Offer to install the radio app from the store
          new AlertDialog.Builder(getContext())
            .setTitle("Radio3D Player")
            .setMessage("To enjoy Online Music in 3D 7.1 effect please install Radio3D App from Google PlayStore")
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.internetradio"));
                // NEW_TASK lets the store page start even when getContext() is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
              }
            })
            .setCancelable(false)
            .create().show();
        }
      }
    });
  }
}
