/*
 * Shows a panel that explains the app's permissions, with one status icon per permission and
 * buttons to request them or to exit. The constructor inflates the layout, hides the notification
 * row below API 33, fills the icons through updatePermissionStates and wires both buttons. The
 * grant button starts a request and shows a progress bar, which stays until updatePermissionStates
 * runs again and hides it. A static weak reference to the newest panel lets other code reach it
 * through getInstance without keeping it alive.
 */
package com.priribex.musicplayer3d.UI;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PermissionHelper;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;

public class PermissionExplanationPanel extends RelativeLayout {
    /**
     * Points at the most recently constructed panel; being weak, it does not stop the view from
     * being collected once nothing else holds it.
     */
    private static WeakReference<PermissionExplanationPanel> instance;

    public PermissionExplanationPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        instance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_permission_explanation, this, true);

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
        // notification row; updatePermissionStates guards that icon the same way.
        findViewById(R.id.linearLayout_AccessNotification).setVisibility(Build.VERSION.SDK_INT < 33 ? View.GONE : View.VISIBLE);

        updatePermissionStates();

        ((Button) findViewById(R.id.button_Close)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both dialog buttons: the positive button exits the app, and
                // any other button only cancels the dialog.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppUtils.exitApp(true);
                        } else {
                            dialog.cancel();
                        }
                    }
                };
                // The dialog is built on the main activity rather than this view's context, with
                // exit_application and are_you_sure as its texts and the yes and no labels both
                // wired to the listener above.
                new AlertDialog.Builder(MainActivity.getInstance())
                        .o(R.string.exit_application).g(R.string.are_you_sure)
                        .l(R.string.yes, onClickListener)
                        .i(R.string.no, onClickListener)
                        .a().show();
            }
        });

        ((Button) findViewById(R.id.button_GrantPermission)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestPermissions();
                // The spinner marks a request in progress; it is hidden again at the end of
                // updatePermissionStates.
                findViewById(R.id.progressBar).setVisibility(VISIBLE);
            }
        });
    }

    public static PermissionExplanationPanel getInstance() {
        // Returns null both when no panel was ever built and when the last one has been collected.
        if(instance == null) return null;
        return instance.get();
    }

    public void updatePermissionStates() {
        // The file-access icon is cleared only when none of the three storage and media
        // permissions is granted; any single grant, for example READ_MEDIA_AUDIO alone, shows the
        // ok icon.
        if ((androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                ((androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) &&
                        (androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED))) {
            ((ImageView) findViewById(R.id.imageView_Permission_AccessFiles_State)).setImageBitmap(null);
        } else {
            ((ImageView) findViewById(R.id.imageView_Permission_AccessFiles_State)).setImageResource(R.drawable.ok_icon);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            if (androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                ((ImageView) findViewById(R.id.imageView_Permission_Notification)).setImageResource(R.drawable.ok_icon);
            } else {
                ((ImageView) findViewById(R.id.imageView_Permission_Notification)).setImageBitmap(null);
            }
        }

        if (androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            ((ImageView) findViewById(R.id.imageView_Permission_BluetoothConnect)).setImageResource(R.drawable.ok_icon);
        } else {
            ((ImageView) findViewById(R.id.imageView_Permission_BluetoothConnect)).setImageBitmap(null);
        }

        if (androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            ((ImageView) findViewById(R.id.imageView_Permission_RecordSound_State)).setImageResource(R.drawable.ok_icon);
        } else {
            ((ImageView) findViewById(R.id.imageView_Permission_RecordSound_State)).setImageBitmap(null);
        }

        // Runs after every check, so a spinner started by the grant button disappears once the
        // states are refreshed.
        findViewById(R.id.progressBar).setVisibility(GONE);
    }
}
