/*
 * Fills a container with one image button per PlayerPanel.Theme value, highlights the theme stored
 * in settings and saves a new choice on tap. A tap moves the white highlight to the tapped button
 * and writes its theme number under the app theme key. It then asks the user to restart and exits
 * the app if they accept.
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

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class PanelThemeSelector extends FrameLayout
{

    private LinearLayout themeContainer = null;

    public PanelThemeSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.panel_image_selector, this, true);

        themeContainer      = (LinearLayout)findViewById(R.id.linearLayout);

        PlayerPanel.Theme[] themes = PlayerPanel.Theme.values();

        for (int i = 0; i < themes.length; i++)
        {
            themeContainer.addView(createThemeButton(themes[i]));
        }
    }

    /**
     * Each button is half the screen's shorter side wide and twice that tall: a 1080 x 1920 screen
     * gives 540 x 1080 px, plus a 20 px right margin and 20 px padding.
     */
    private XImageView createThemeButton(PlayerPanel.Theme theme)
    {
        UiUtils.Size screenSize = UiUtils.getScreenSize(MainActivity.getInstance());

        int screenMinSize = Math.min(screenSize.width, screenSize.height);

        final int buttonWidth = screenMinSize / 2, buttonHeight = buttonWidth * 2;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonWidth,
                                                                                buttonHeight);

        layoutParams.rightMargin = 20;

        final XImageView xImageView = new XImageView(getContext(), null);

        xImageView.setLayoutParams(layoutParams);
        xImageView.setPadding(20, 20, 20, 20);
        xImageView.setImageResourceThroughGlide(theme.iconRes);
        xImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Settings2 settings2 = Settings2.getInstance(getContext());

        // The currently selected theme is highlighted with a white background
        xImageView.setBackgroundColor(
                settings2.getValue(Settings2.PreferenceKey.AppTheme, Integer.class).intValue() ==
                theme.number ? Color.WHITE : Color.TRANSPARENT);

        // The tag carries the theme to the click listener, which reads it back from the tapped
        // view.
        xImageView.setTag(theme);

        xImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // Clears every child before highlighting the tapped one, so only one button stays
                // white; the cast assumes each child of the container is one of these buttons.
                for (int i = 0; i < themeContainer.getChildCount(); i++)
                {
                    XImageView xImageView1 = (XImageView) themeContainer.getChildAt(i);

                    xImageView1.setBackgroundColor(Color.TRANSPARENT);
                }

                v.setBackgroundColor(Color.WHITE);

                PlayerPanel.Theme theme = ((PlayerPanel.Theme)v.getTag());

                Settings2 settings2 = Settings2.getInstance(getContext());

                // The number is saved before the dialog opens, so the new theme stays stored even
                // if the user cancels the restart.
                settings2.setValue(Settings2.PreferenceKey.AppTheme, theme.number, true);

                UiUtils.showMessageDialog(MainActivity.getInstance(), "", UiUtils.getStringResource(
                        MainActivity.getInstance(), R.string.restart_app), null, UiUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Only the positive button exits the app; cancel just closes the dialog.
                        if (i == DialogInterface.BUTTON_POSITIVE)
                        {
                            AppUtils.exitApp(false);
                        }
                    }
                });
            }
        });

        return xImageView;
    }
    
}
