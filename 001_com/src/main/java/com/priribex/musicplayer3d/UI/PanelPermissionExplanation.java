/*
 * Shows a permission explanation screen with checkmarks for the storage-write and record-audio
 * permissions, plus buttons to request storage access or quit. The most recently constructed panel
 * is exposed through getInstance. Pressing grant shows a progress bar, and only
 * refreshPermissionIcons hides it again.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PermissionHelper;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;

public class PanelPermissionExplanation extends RelativeLayout {

    /**
     * Weak, so a discarded panel can still be garbage collected. getInstance returns null before
     * any panel is built or after the panel has been collected.
     */
    private static WeakReference<PanelPermissionExplanation> instance;
    public static PanelPermissionExplanation getInstance() {
        if (instance == null) return null;
        return instance.get();
    }

    public PanelPermissionExplanation(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Each new panel replaces the previous one as the instance.
        instance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_permission_explanation, this, true);

        refreshPermissionIcons();

        Button abortButton = (Button)findViewById(R.id.abortButton);
        abortButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // Yes exits the app; No or any other button only cancels the dialog
                            // and leaves the panel up.
                            case DialogInterface.BUTTON_POSITIVE:
                                CommonUtils.exitApp(true);
                                break;

                            default:
                                dialog.cancel();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                builder.setTitle(R.string.abort_message);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.create().show();
            }
        });

        Button grantPermissionButton = (Button)findViewById(R.id.grantPermissionButton);
        grantPermissionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The progress bar stays visible until refreshPermissionIcons runs again.
                PermissionHelper.requestStoragePermission();

                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each permission gets a checkmark when granted and an empty image otherwise. The
     * WRITE_EXTERNAL_STORAGE result goes to imageView_VolumeControl and the RECORD_AUDIO result to
     * imageView_MediaKey. The method ends by hiding the progress bar, so it also closes the wait
     * state started by the grant button. The constructor calls it, so the icons match the current
     * grants as soon as the panel is built.
     */
    public void refreshPermissionIcons() {
        if (ContextCompat.checkSelfPermission(CommonUtils.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ((ImageView) findViewById(R.id.imageView_VolumeControl)).setImageResource(R.drawable.checkmark);
        }
        else {
            ((ImageView) findViewById(R.id.imageView_VolumeControl)).setImageBitmap(null);
        }

        if (ContextCompat.checkSelfPermission(CommonUtils.getAppContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            ((ImageView) findViewById(R.id.imageView_MediaKey)).setImageResource(R.drawable.checkmark);
        }
        else {
            ((ImageView) findViewById(R.id.imageView_MediaKey)).setImageBitmap(null);
        }

        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
}
