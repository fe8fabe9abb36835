/*
 * Full-screen panel that shows which runtime permissions the app holds and lets the user request
 * them or quit. The constructor inflates the layout, hides the notification row on platforms
 * before Tiramisu, and fills in each row's state icon once. updatePermissionStates is public and
 * reachable through the static getInstance, so other code can redraw the icons and hide the
 * spinner after a request. The Grant button starts the request through PermissionManager and shows
 * the spinner, and the Close button asks for confirmation before exiting.
 */
package com.priribex.musicplayer3d.UI;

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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PermissionManager;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;

public class PanelPermissionExplanation extends RelativeLayout {

	/**
	 * Weak, so the static handle does not keep a removed panel alive; each newly constructed panel
	 * overwrites it.
	 */
	private static WeakReference<PanelPermissionExplanation> instance;
	
	public PanelPermissionExplanation(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		instance = new WeakReference<PanelPermissionExplanation>(this);
    	
    	{
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        inflater.inflate(R.layout.panel_permission_explanation, this, true);
    	}

        // The notification row is hidden here before SDK 33, and updatePermissionStates only
        // touches its icon on 33 and later, so these two checks must stay in step.
        findViewById(R.id.linearLayout_AccessNotification).setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? View.GONE: View.VISIBLE);	//notification permission is introduced in Tiramisu

        updatePermissionStates();

        ((Button)findViewById(R.id.button_Close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Only Yes exits; No, and any other button value, just dismisses the
				        	// dialog.
				        	AppUtils.exitApplication(true);
				            break;
				
				        default:
				        	dlg.cancel();
				            break;
				        }
				    }
				};
				// The dialog is built on the activity from MainActivity.getInstance rather than on
				// this view's context.
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.getInstance());
				b.setTitle(R.string.exit_application).setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).create().show();
			}
		});
        
        ((Button)findViewById(R.id.button_GrantPermission)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionManager.requestPermissions();
				// The spinner stays visible until updatePermissionStates runs again, which hides
				// it at its end.
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
		});
	}

    public static PanelPermissionExplanation getInstance(){
        return instance == null ? null : instance.get();
    }

    public void updatePermissionStates(){
        // The file row shows as granted if any one of the three storage and media permissions is
        // held; the icon is cleared only when all three are missing.
        if(ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
            ((ImageView)findViewById(R.id.imageView_Permission_AccessFiles_State)).setImageBitmap(null);
        else
            ((ImageView)findViewById(R.id.imageView_Permission_AccessFiles_State)).setImageResource(R.drawable.ok_icon);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                ((ImageView) findViewById(R.id.imageView_Permission_Notification)).setImageResource(R.drawable.ok_icon);
            else
                ((ImageView) findViewById(R.id.imageView_Permission_Notification)).setImageBitmap(null);
        }

        // Before Android 12 (S) there is no runtime Bluetooth connect permission, so the row is
        // shown as granted without a check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            ((ImageView)findViewById(R.id.imageView_Permission_BluetoothConnect)).setImageResource(R.drawable.ok_icon);
        else
            ((ImageView)findViewById(R.id.imageView_Permission_BluetoothConnect)).setImageBitmap(null);

        if(ContextCompat.checkSelfPermission(AppUtils.getAppContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            ((ImageView)findViewById(R.id.imageView_Permission_RecordSound_State)).setImageResource(R.drawable.ok_icon);
        else
            ((ImageView)findViewById(R.id.imageView_Permission_RecordSound_State)).setImageBitmap(null);

        // Hiding the spinner here ends the wait started by the Grant button whenever the states
        // are refreshed.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
}
