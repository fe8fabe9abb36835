/*
 * Inflates a full-size radio panel whose button launches another installed app by its package
 * name. When no launch intent exists, it shows a dialog that cannot be cancelled, and its OK
 * button opens that package's app store page through ACTION_VIEW. Both launches set
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a context that is
 * not an Activity.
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

public class RadioPanelView extends FrameLayout {

    public RadioPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.panel_radio, this, true);

        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package manager returns null when the package is not installed or has no
                // launchable activity, which routes to the dialog.
                Intent intent = v.getContext().getPackageManager().getLaunchIntentForPackage(
                        "com.example.internetradio");
                if(intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } else {
                    // Because the dialog cannot be cancelled, OK is the only way to close it.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Radio3D Player")
                            .setMessage("To enjoy Online Music in 3D 7.1 effect please install Radio3D App " +
                                    "from Google PlayStore")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.internetradio"));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getContext().startActivity(intent);
                                            }
                                        })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });
    }


}
