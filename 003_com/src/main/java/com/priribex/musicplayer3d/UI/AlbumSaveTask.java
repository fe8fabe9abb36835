/*
 * Runs the album-wide tag save off the UI thread. computeInBackground walks the album cursor track
 * by track, rewrites each track's tags, applies the staged artwork change and the edited album
 * name, and counts successes and failures. It then replaces the album-art file the media library
 * keeps. The editor supplies the staged settings. One-element arrays and views created by
 * MetadataEditor are shared with the progress dialog, its cancel button and ProgressUpdater.
 * onResult then reports the outcome and rescans the files that were written.
 */
package com.priribex.musicplayer3d.UI;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.PlaybackEngine.TrackInfo;
import com.priribex.musicplayer3d.R;
import com.priribex.taglibrary.audio.AudioFile;
import com.priribex.taglibrary.audio.AudioFileIO;
import com.priribex.taglibrary.tag.FieldKey;
import com.priribex.taglibrary.tag.Tag;

import app.images.GlideUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class AlbumSaveTask implements AppUtils.BackgroundTask
{
    @Override
    public void onResult(final Object result)
    {
        // The dialog cannot be dismissed any other way, so its cancel button becomes Done;
        // pressing it still runs the cancel listener set by MetadataEditor.
        cancelButton.setText(R.string.done);
        // A null result means no track failed; a single failure is enough to show the update
        // error.
        headerText.setText((result==null)? R.string.success : R.string.update_error);
        // Only paths of committed files were collected, so only those are rescanned.
        editor.scanMediaFiles(paths, mimeTypes, new EmptyScanCallback(this));
    }


    @Override
    public Object computeInBackground(final Object[] params)
    {
        if (cursor != null)
        {
            //iterate the songs
            if (cursor.moveToFirst())
                do {
                    // Cancellation is checked once per track, so the track in progress finishes
                    // before the loop stops.
                    if (cancelled[0])
                        break;

                    try
                    {
                        final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        final TrackInfo trackInfo = new TrackInfo();
                        TrackInfo.loadTrackInfo(path, trackInfo);
                        // Tags are first rewritten in place, and if that fails writeMetadataFor
                        // rebuilds the tag; its returned exception is not checked, so only
                        // exceptions thrown from here on count as errors.
                        if (editor.rewriteTagsFor(trackInfo, editor.getScope()))
                        {}
                        else
                            editor.writeMetadataFor(trackInfo, editor.getScope());

                        // The file is read again so that the artwork and album changes apply on
                        // top of the tag committed just above.
                        final AudioFile f = AudioFileIO.read(new File(path));
                        final Tag tag = f.getTag();
                        // New artwork replaces every existing picture rather than being added to
                        // them.
                        if (editor.getPendingArtwork() != null)
                        {
                            if (tag.getArtworkList().size() > 0)
                                tag.deleteArtworkField();
                            tag.setField(editor.getPendingArtwork());
                        }

                        if ((editor.isRemoveArtwork()) && (tag.getArtworkList().size() > 0))
                            tag.deleteArtworkField();
                        // The album name comes straight from the editor's text field, so every
                        // processed track gets the same value.
                        tag.setField(FieldKey.ALBUM, editor.getAlbumEdit().getText().toString());
                        f.commit();

                        // A path is recorded for the media scan only after its commit succeeded.
                        paths.add(path);
                        mimeTypes.add("audio/*");
                        successCount[0]++;
                    }
                    catch (final Exception e) {
                        errorCount[0]++;
                    } finally {
                        // Progress is posted after every track, success or failure, so the bar
                        // reaches the number of tracks processed.
                        MainActivity.getInstance().runOnUiThread(new ProgressUpdater(this));
                    }
                } while (cursor.moveToNext());

            cursor.close();

            //-------------------------
            // now update the album art
            // file in MediaStore
            //-------------------------
            try
            {
                // The album-art file is touched only when artwork was replaced or removed.
                if (editor.isRemoveArtwork() || (editor.getPendingArtwork() != null))
                {
                    Cursor cRef = MediaQueries.queryAlbumById(editor.getAlbumId());
                    if (cRef != null)
                    {
                        try {
                        if (cRef.moveToFirst())
                        {
                            // The old file is deleted and, when new artwork is pending, the
                            // pending JPEG bytes are written to the same path.
                            final String albumArtPath = cRef.getString(cRef.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                            if (albumArtPath != null) {
                                if (new File(albumArtPath).exists())
                                {
                                    new File(albumArtPath).delete();

                                    if (editor.getPendingArtwork() != null)
                                    {
                                        final ByteArrayInputStream bais = new ByteArrayInputStream(editor.getPendingArtwork().getBinaryData());
                                        final int byteCount = UiUtils.copyStream(bais, new FileOutputStream(new File(albumArtPath))).length();

                                        if (byteCount == 0)
                                            GlideUtils.getGlide(MainActivity.getInstance()).clearMemory();
                                    }

                                    if (editor.isRemoveArtwork())
                                        GlideUtils.getGlide(MainActivity.getInstance()).clearMemory();
                                }
                            } else {
                                // With no album-art path there is nothing to replace; this flag
                                // makes the cancel/Done button offer the media-storage reset
                                // steps.
                                albumArtMissing[0] = true;
                            }
                        }
                        } finally {
                            cRef.close();
                        }
                    }
                }
            }
            catch (final Exception e) {
            }
        }

        // Failures in the album-art step were caught above and do not change this result.
        return ((errorCount[0] == 0) ? null : new Exception("Error!"));
    }


    @Override
    public void onStart() {}

    AlbumSaveTask(final MetadataEditor editor, final Cursor cursor, final boolean[] cancelled, final ArrayList paths, final ArrayList mimeTypes,
                  final int[] successCount, final int[] errorCount, final TextView successText, final int total, final TextView errorText,
                  final ProgressBar progressBar, final Boolean[] albumArtMissing, final Button cancelButton, final TextView headerText)
    {
        this.editor = editor;
        this.cursor = cursor;
        this.cancelled = cancelled;
        this.paths = paths;
        this.mimeTypes = mimeTypes;
        this.successCount = successCount;
        this.errorCount = errorCount;
        this.successText = successText;
        this.total = total;
        this.errorText = errorText;
        this.progressBar = progressBar;
        this.albumArtMissing = albumArtMissing;
        this.cancelButton = cancelButton;
        this.headerText = headerText;
    }

    final TextView errorText;

    final ProgressBar progressBar;

    final Boolean[] albumArtMissing;

    final ArrayList paths;

    final ArrayList mimeTypes;

    final Cursor cursor;

    final Button cancelButton;

    final MetadataEditor editor;

    final TextView headerText;

    final int[] successCount;

    final int[] errorCount;

    final TextView successText;

    final int total;

    final boolean[] cancelled;
}
