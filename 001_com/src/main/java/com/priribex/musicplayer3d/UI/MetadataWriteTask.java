/*
 * Rewrites the tags of every track in one album and reports progress to a dialog as it goes.
 * runInBackground walks the album cursor one row at a time. For each row it resaves the file's tag
 * through PanelMediaMetadataEditor.resetTags, falling back to writeTags, then applies the editor's
 * artwork change and album name and commits; each processed row posts a ProgressUpdater through
 * runOnUiThread. Afterwards it replaces or deletes the album's cached cover file. The one-element
 * arrays are shared by reference with the editor's dialog button and with ProgressUpdater, which
 * reads the counters and views straight from this object.
 */
package com.priribex.musicplayer3d.UI;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.R;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class MetadataWriteTask implements CommonUtils.AsyncCallback {
    final Cursor cursor;
    /**
     * Set to true by the dialog's button; the loop checks it before each row, so a stop takes
     * effect only after the current file is finished.
     */
    final boolean[] stopped;
    final ArrayList paths;
    final ArrayList mimeTypes;
    /**
     * The committed and failed row counts are kept in one-element arrays so that ProgressUpdater
     * sees the values this task increments.
     */
    final int[] successCount;
    final int[] failCount;
    final TextView countText;
    /**
     * Row count of the album cursor, used as the denominator of the progress text.
     */
    final int total;
    final TextView failedText;
    final ProgressBar progressBar;
    /**
     * Set to true when the album row has no ALBUM_ART path; the editor's dialog button then shows
     * a warning with steps that lead to the media provider's settings.
     */
    final Boolean[] albumArtMissing;
    final Button button;
    final TextView statusText;
    /**
     * Supplies the edit mode, the album id, the album name field and the pending artwork change,
     * all read while the loop runs.
     */
    final PanelMediaMetadataEditor editor;

    MetadataWriteTask(
            PanelMediaMetadataEditor editor,
            Cursor cursor,
            boolean[] stopped,
            ArrayList paths,
            ArrayList mimeTypes,
            int[] successCount,
            int[] failCount,
            TextView countText,
            int total,
            TextView failedText,
            ProgressBar progressBar,
            Boolean[] albumArtMissing,
            Button button,
            TextView statusText) {
        this.editor = editor;
        this.cursor = cursor;
        this.stopped = stopped;
        this.paths = paths;
        this.mimeTypes = mimeTypes;
        this.successCount = successCount;
        this.failCount = failCount;
        this.countText = countText;
        this.total = total;
        this.failedText = failedText;
        this.progressBar = progressBar;
        this.albumArtMissing = albumArtMissing;
        this.button = button;
        this.statusText = statusText;
    }

    /**
     * Relabels the button Close; its listener is unchanged and still sets stopped and dismisses
     * the dialog. A non-null error selects the failure status. The scan gets an empty callback,
     * but ScanCompletedRunnable still refreshes the library once every path has been scanned.
     */
    @Override
    public void onResult(Object error) {
        button.setText(R.string.close);
        statusText.setText(error != null ? R.string.metadata_update_failure : R.string.total);

        PanelMediaMetadataEditor.scanMediaFiles(
                paths,
                mimeTypes,
                new ResultCallback() {
                    @Override
                    public void onResult(final Object[] result, final Exception error) {
                    }
                });
    }

    @Override
    public Object runInBackground(Object[] params) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // A stop is checked before the try, so the stopped row posts no progress
                    // update.
                    if (stopped[0]) {
                        break;
                    }
                    try {
                        String f =
                                cursor.getString(
                                        cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        Engine.Song track = new Engine.Song();
                        Engine.Song.loadFromMediaStore(f, track);
                        // resetTags writes each field back with its own value. When that throws,
                        // for example on a FLAC file with no artwork where setArtwork reads a null
                        // artwork, writeTags rebuilds the tag from a default one. Its returned
                        // exception is not checked here; the read and commit below decide the
                        // row's outcome.
                        boolean resetSuccess = PanelMediaMetadataEditor.resetTags(track, editor.mode);

                        if (!resetSuccess) {
                            PanelMediaMetadataEditor.writeTags(track, editor.mode);
                        }

                        // The file is read again because resetTags or writeTags has already
                        // committed; this copy carries their result.
                        AudioFile af = AudioFileIO.read(new File(f));
                        Tag tag = af.getTag();

                        // A new cover replaces all existing artwork, so old pictures are deleted
                        // before it is set.
                        if (editor.newArtwork != null) {
                            if (tag.getArtworkList().size() > 0) {
                                tag.deleteArtworkField();
                            }
                            PanelMediaMetadataEditor.setArtwork(tag, editor.newArtwork);
                        }
                        if (editor.artworkRemoved && tag.getArtworkList().size() > 0) {
                            tag.deleteArtworkField();
                        }

                        // Only the album name is written for each track; the other fields keep
                        // whatever resetTags or writeTags left.
                        tag.setField(FieldKey.ALBUM, editor.albumField.getText().toString());

                        af.commit();
                        paths.add(f);
                        mimeTypes.add("audio/*");
                        successCount[0]++;
                    } catch (Exception e) {
                        failCount[0]++;
                    } finally {
                        MainActivity.getInstance()
                                .runOnUiThread(
                                        new ProgressUpdater(
                                                this));
                    }
                } while (cursor.moveToNext());
            }
            // Closed here after the loop, including when a stop broke out of it early.
            cursor.close();

            try {
                // The cover cache is touched only when the artwork changed; an exception in this
                // block is swallowed and does not count toward failCount.
                if (editor.artworkRemoved || editor.newArtwork != null) {
                    Cursor albumCursor = MediaCursors.queryAlbumById(editor.albumId);
                    if (albumCursor != null) {
                        try {
                        if (albumCursor.moveToFirst()) {
                            String artPath =
                                    albumCursor.getString(
                                            albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                            if (artPath != null) {
                                File f = new File(artPath);
                                if (f.exists()) {
                                    // The old cached cover is deleted first; when there is a new
                                    // artwork, its bytes are written back to the same path.
                                    f.delete();

                                    if (editor.newArtwork != null
                                            && AndroidUtils.copyStream(
                                            new ByteArrayInputStream(
                                                    editor.newArtwork.getBinaryData()),
                                            new FileOutputStream(new File(artPath)))
                                            .length()
                                            == 0) {
                                        GlideUtils.getGlide(MainActivity.getInstance()).clearDiskCache();
                                    }

                                    // Clearing Glide's disk cache makes later loads fetch covers
                                    // again instead of reusing cached images.
                                    if (editor.artworkRemoved) {
                                        GlideUtils.getGlide(MainActivity.getInstance()).clearDiskCache();
                                    }
                                }
                            } else {
                                // With no ALBUM_ART path there is no cached file to update, so
                                // only the warning flag is raised.
                                albumArtMissing[0] = true;
                            }
                        }

                        } finally {
                            albumCursor.close();
                        }
                    }
                }
            } catch (Exception ex) {
                // updating the cached album art is best effort
            }
        }

        // Example: 10 rows with 1 failure return an exception, and onResult shows the failure
        // status. A stop with no failures returns null, so the status reads as a normal total.
        if (failCount[0] == 0) {
            return null;
        } else {
            return new Exception("Error!");
        }
    }

    @Override
    public void onStart() {
    }
}
