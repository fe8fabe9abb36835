/*
 * A two-state panel for creating a playlist. When collapsed it shows only the confirm button; the
 * first tap expands it to show the name input and a cancel button. Confirming a non-empty name
 * asks PlaylistHelper for the playlist. A positive result collapses the panel, shows a toast and
 * notifies the listener. Which state the panel is in is read from the cancel button's visibility,
 * and setExpanded keeps that in step.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.PlaylistHelper;
import com.priribex.musicplayer3d.R;

public class PanelCreatePlaylist extends LinearLayout {

    private EditText nameInput;
    private Button confirmButton, cancelButton;

    /**
     * Set through setListener. It is called without a null check, so it must be set before a
     * playlist can be created.
     */
    private PlaylistCreatedListener listener;

    /**
     * One listener serves both buttons, which are told apart by comparing the clicked view.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(confirmButton)) {
                // The first tap on confirm only expands the panel; a name is submitted on the next
                // tap.
                if (isCollapsed()) {
                    setExpanded(true);
                }
                else {
                    // An empty name does nothing, but a name made only of spaces passes this
                    // check.
                    if (nameInput.getText().toString().length() != 0) {
                        // Only a result above zero counts as created. Otherwise the panel stays
                        // expanded with the typed name. The name is read before setExpanded
                        // clears the input.
                        String playlistName = nameInput.getText().toString();
                        if (PlaylistHelper.getOrCreatePlaylist(getContext(), playlistName) > 0) {
                            setExpanded(false);
                            AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(R.string.playlist_created), Toast.LENGTH_SHORT);
                            listener.onPlaylistCreated(playlistName);
                        }
                    }
                }
            }
            else if (v.equals(cancelButton)) {
                setExpanded(false);
            }
        }
    };

    public PanelCreatePlaylist(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.panel_create_playlist, this, true);
        confirmButton = (Button) findViewById(R.id.create_playlist_button);
        cancelButton = (Button) findViewById(R.id.cancel);
        nameInput = (EditText) findViewById(R.id.playlist_name);

        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        // Starts collapsed, which also clears the input and hides the keyboard.
        setExpanded(false);
    }

    private boolean isCollapsed() {
        return cancelButton.getVisibility() == View.GONE;
    }

    private void setExpanded(boolean flag) {
        if (flag) {
            cancelButton.setVisibility(View.VISIBLE);
            nameInput.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.create);
            // Skips the keyboard call in the layout editor preview, where isInEditMode returns
            // true.
            if (!isInEditMode())
                AndroidUtils.focusAndShowKeyboard(nameInput);
        }
        else {
            cancelButton.setVisibility(View.GONE);
            nameInput.setVisibility(View.GONE);
            // Clearing the input drops the typed name on cancel and after a successful create.
            nameInput.setText("");
            confirmButton.setText(R.string.save);
            AndroidUtils.hideKeyboard(nameInput);
        }
    }

    public interface PlaylistCreatedListener {
        public void onPlaylistCreated(String playlistName);
    }

    public void setListener(PlaylistCreatedListener listener) {
        this.listener = listener;
    }
}
