/*
 * A collapsible panel for naming and creating a playlist, with the panel's mode held only in the
 * Cancel button's visibility. While collapsed, the first press of the create/save button only
 * expands it, showing the name field and Cancel and relabelling the button. A second press with
 * text asks PlaylistUtils for the playlist. A positive id collapses the panel, shows a toast and
 * passes the name to the listener. A listener must be set before a save can succeed, because it is
 * called without a check.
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

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.R;

import app.images.PlaylistUtils;

public class PanelCreatePlaylist extends LinearLayout {
    private Button createOrSaveButton, cancelButton;
    private EditText nameEditText;

    public void setListener(PlaylistCreatedListener listener) {
        this.listener = listener;
    }

    private PlaylistCreatedListener listener;

    /**
     * One handler serves both buttons and tells them apart by comparing the clicked view with each
     * field.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.equals(createOrSaveButton)) {
                // A hidden Cancel button means the panel is collapsed, so this press only opens it
                // and creates nothing.
                if(isCancelHidden())
                    setEditMode(true);
                else {
                    // An empty field is ignored and the panel stays open; the check is on raw
                    // length, so a name of only spaces passes.
                    if(nameEditText.getText().toString().length() == 0) return;
                    String name = nameEditText.getText().toString();
                    long id = PlaylistUtils.getOrCreatePlaylist(getContext(), name);

                    // A zero or negative id leaves the panel open with its text, and shows no
                    // toast and sends no callback.
                    if(id > 0) {
                        // collapsing clears the text field, so the name is read beforehand
                        setEditMode(false);
                        UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.playlist_created_successfully), Toast.LENGTH_SHORT);
                        listener.onPlaylistCreated(name);
                    }
                }
            }
            else if(view.equals(cancelButton)) {
                setEditMode(false);
            }
        }
    };

    public PanelCreatePlaylist(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_create_playlist, this, true);

        createOrSaveButton = findViewById(R.id.button_CreateOrSave);
        cancelButton = findViewById(R.id.button_Cancel);
        nameEditText = findViewById(R.id.editText);

        createOrSaveButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // The panel always starts collapsed, which also sets the button's initial label.
        setEditMode(false);
    }

    private void setEditMode(boolean toEdit) {
        if(toEdit) {
            cancelButton.setVisibility(VISIBLE);
            nameEditText.setVisibility(VISIBLE);
            createOrSaveButton.setText(R.string.save);
            // isInEditMode is true in the layout editor's preview, where focusing and showing the
            // keyboard is skipped.
            if(!isInEditMode())
                UiUtils.focusAndShowKeyboard(nameEditText);
        }
        else {
            cancelButton.setVisibility(GONE);
            nameEditText.setVisibility(GONE);
            // The text is cleared on every collapse, so reopening the panel starts with an empty
            // name.
            nameEditText.setText("");
            createOrSaveButton.setText(R.string.create_new_playlist);
            UiUtils.hideKeyboard(nameEditText);
        }
    }

    public interface PlaylistCreatedListener {
        void onPlaylistCreated(String name);
    }

    private boolean isCancelHidden() { return cancelButton.getVisibility() == GONE; }
}
