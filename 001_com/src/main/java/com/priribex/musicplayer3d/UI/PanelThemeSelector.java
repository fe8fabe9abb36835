/*
 * Horizontal picker with one preview image per PanelMusicPlayer theme, with the saved theme
 * highlighted in white. Tapping an item moves the highlight to it, stores its index as AppTheme,
 * then shows an OK/Cancel dialog whose OK exits the app. The saved preference is read per item
 * when the list is built.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class PanelThemeSelector extends FrameLayout {

    /**
     * Holds one XImageView per theme in enum order; the click handler casts every child to
     * XImageView.
     */
    private LinearLayout container;

    public PanelThemeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_theme_selector, this, true);

        container = findViewById(R.id.panel_theme_selector_container);

        for(PanelMusicPlayer.Theme theme : PanelMusicPlayer.Theme.values()) {
            XImageView imageView = createThemeItem(theme);
            container.addView(imageView);
        }
    }

    private XImageView createThemeItem(PanelMusicPlayer.Theme theme) {
        AndroidUtils.Size bounds = AndroidUtils.getScreenSize(MainActivity.getInstance());
        // Each item is half the shorter screen side wide and twice that tall: a shorter side of
        // 1081 gives 540 wide and 1080 high, since the division truncates before doubling.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.min(bounds.width, bounds.height) / 2, Math.min(bounds.width, bounds.height) / 2 * 2);
        layoutParams.rightMargin = 20;

        XImageView imageView = new XImageView(getContext(), null);
        imageView.setLayoutParams(layoutParams);

        imageView.setPadding(20,20,20,20);
        imageView.setImageResourceThroughGlide(theme.drawableRes);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only the theme matching the stored AppTheme index starts with a white background.
        imageView.setBackgroundColor((Preferences.getInstance(getContext()).get(Preferences.PrefKey.AppTheme, Integer.class) == theme.index) ? Color.WHITE : Color.TRANSPARENT);
        // The tag carries the theme to the click handler.
        imageView.setTag(theme);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                for(int index = 0; index < container.getChildCount(); index++) {
                    ((XImageView)container.getChildAt(index)).setBackgroundColor(Color.TRANSPARENT);
                }
                view.setBackgroundColor(Color.WHITE);
                PanelMusicPlayer.Theme theme = (PanelMusicPlayer.Theme) view.getTag();
                // The index is stored before the dialog appears, so choosing Cancel keeps the new
                // value saved.
                Preferences.getInstance(getContext()).put(
                        Preferences.PrefKey.AppTheme, theme.index, true
                );
                AndroidUtils.showSimpleDialog(MainActivity.getInstance(),
                        "",
                        AndroidUtils.getStringResource(MainActivity.getInstance(), R.string.theme_selection_dialog_message),
                        null,
                        AndroidUtils.DialogButtons.OkCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                // Only the positive button exits; any other button just closes the
                                // dialog.
                                if(buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                                    CommonUtils.exitApp(false);
                                }
                            }
                        }
                );
            }
        });

        return imageView;
    }

}
