/*
 * Loads the artwork for one music library item into an XImageView, working in two steps through a
 * serial background task. The background step finds a source: for a track, the artwork embedded in
 * its file, located by media id or by path; for an album, the media store's album-art path, or
 * failing that the embedded artwork of the album's first track. The main-thread step hands that
 * source, or a per-type placeholder, to Glide and fades the image in. The view's tag holds the
 * item it is meant to show, and both steps check it so that stale results are dropped.
 */
package com.priribex.musicplayer3d.UI;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;

public class ArtworkLoader {

    // Placeholder drawable resource id for a library item type
    private static int getPlaceholderResId(PanelMusicLibrary.LibraryType libType, Object data) {
        // Each library type maps to a fixed drawable, except Track and Album, which let
        // CommonUtils choose a placeholder from the item data.
        if (libType == PanelMusicLibrary.LibraryType.Playlist)
            return R.drawable.placeholder_playlist;
        else if (libType == PanelMusicLibrary.LibraryType.Track || libType == PanelMusicLibrary.LibraryType.Album) {
            return CommonUtils.getPlaceholderArtRes(data);
        } else if (libType == PanelMusicLibrary.LibraryType.Artist)
            return R.drawable.placeholder_artist;
        else if (libType == PanelMusicLibrary.LibraryType.Genre)
            return R.drawable.placeholder_genre;
        else if (libType == PanelMusicLibrary.LibraryType.Composer)
            return R.drawable.placeholder_composer;
        else if (libType == PanelMusicLibrary.LibraryType.Year)
            return R.drawable.placeholder_year;
        // Any type not listed gives 0, and callers pass that value to Glide unchanged.
        return 0;
    }

    /**
     * The view is cleared and tagged at once, before the task is queued, so a later call for the
     * same view overrides the tag seen by every earlier pending task.
     */
    public static void loadArtwork(XImageView imageView, PanelMusicLibrary.LibraryType libType, Object data) {
        imageView.clearImage();
        imageView.clearBackground();
        ((ImageView)imageView).setTag(data);

        // SERIAL_EXECUTOR runs queued tasks one at a time in submission order, so loads for many
        // views wait behind one another.
        CommonUtils.executeTask(AsyncTask.SERIAL_EXECUTOR, new CommonUtils.AsyncCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public Object runInBackground(Object[] params) {
                // If a later call has re-tagged the view for other data, the task returns the
                // Integer sentinel -1 without touching disk or the media store, and onResult
                // ignores it. A null tag does not count as a mismatch.
                if (((ImageView)imageView).getTag() != null && !((ImageView)imageView).getTag().equals(data))
                    return -1;

                Cursor cursor = null;
                try {
                    // For Track, data is either a Long media id or a String file path; any other
                    // class leaves the path null and yields a null result, so a placeholder is
                    // shown.
                    if (libType == PanelMusicLibrary.LibraryType.Track) {
                        String path = null;
                        if (data.getClass().equals(Long.class)) {
                            cursor = MediaCursors.queryTrackById((Long) data);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                                    path = cursor.getString(index);
                                }
                                // The id cursor is closed and nulled here, so nothing later
                                // mistakes it for the album cursor.
                                cursor.close();
                                cursor = null;
                            }
                        } else if (data.getClass().equals(String.class))
                            path = (String)data;

                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                try {
                                    // A read failure is logged and ends in a null result. A file
                                    // without artwork also gives null through getFirstArtwork.
                                    Tag tag = AudioFileIO.read(file).getTag();
                                    Artwork artwork = tag.getFirstArtwork();
                                    return artwork;
                                } catch (Exception ex) {
                                    CommonUtils.logException(ex);
                                }
                            }
                        }
                        return null;
                    } else if (libType != PanelMusicLibrary.LibraryType.Album)
                        return null;

                    ContentResolver resolver = AppService.getInstance().getContentResolver();
                    // Album data must be a Long album id. A failed cast or query is caught below,
                    // and the result is then null.
                    cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                            MediaStore.Audio.Albums._ID + "=?",
                            new String[]{Long.toString((Long) data)},
                            null);
                } catch (Exception ex) {
                    CommonUtils.logException(ex);
                    return null;
                }

                // If the album has no art path, this tries the embedded artwork and returns it
                // after closing the album cursor. Otherwise the album cursor itself is returned
                // open, and onResult reads the path again and closes it.
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        String path = cursor.getString(index);
                        if (path == null) {
                            // No album art in the media store; fall back to the artwork embedded in the album's track
                            MediaCursors.QueryResult result = MediaCursors.queryAlbum((Long) data);
                            // Only the first row returned for the album is read, and its file path
                            // is opened for tags.
                            if (result.cursor != null) {
                                String albumPath = "";
                                try {
                                    if (result.cursor.moveToFirst()) {
                                        albumPath = result.cursor.getString(result.cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                        Tag tag = AudioFileIO.read(new File(albumPath)).getTag();
                                        if (tag != null) {
                                            Artwork artwork = tag.getFirstArtwork();
                                            if (artwork != null) {
                                                if (!cursor.isClosed())
                                                    cursor.close();
                                                return artwork;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    CommonUtils.reportError(albumPath, e, null);
                                }
                                finally {
                                    // The track cursor is closed in every case, whether the
                                    // artwork was found or an exception was reported.
                                    result.cursor.close();
                                }
                            }
                        }
                    }
                } catch (Exception ex) { }
                // This can be null or a cursor with no rows; onResult handles both by showing the
                // placeholder.
                return cursor;
            }

            @Override
            public void onResult(Object result) {
                // The -1 sentinel marks a stale request, so nothing is loaded and the view is left
                // as the newer call set it.
                if (result != null && result.getClass().equals(Integer.class) && ((int)result == -1))
                    return;

                // The decode size is three quarters of the view's current size: a 200×120 px view
                // gives round(150)=150 by round(90)=90.
                int targetWidth = Math.round(((ImageView)imageView).getWidth() * 0.75f);
                int targetHeight = Math.round(((ImageView)imageView).getHeight() * 0.75f);

                Cursor cursor = null;
                Artwork artwork = null;
                if (result != null) {
                    // Exact class checks: only Artwork or AndroidArtwork instances count as
                    // artwork, and any other non-null result is treated as a Cursor.
                    if (result.getClass().equals(Artwork.class) || result.getClass().equals(AndroidArtwork.class))
                        artwork = (Artwork)result;
                    else
                        cursor = (Cursor)result;
                }

                // The tag is checked again when Glide delivers, because the view may have been
                // re-tagged while decoding. A match sets the drawable at alpha 0 and animates it
                // to 1 over 500 ms.
                SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Object tag = ((ImageView)imageView).getTag();
                        if (tag == null && data == null || tag.equals(data)) {
                            ((AppCompatImageView) imageView).setImageDrawable(resource);

                            ((ImageView)imageView).setAlpha(0f);
                            CommonUtils.createPropertyAnimator(imageView, View.ALPHA, 0L, 500L, null, null, 1.0f).start();
                        }
                    }
                };

                // onResult owns the album cursor. It moves back to the first row, reads the art
                // path again, and closes the cursor before any early return below.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    String path = cursor.getString(index);
                    cursor.close();

                    AppService mainService = AppService.getInstance();
                    // With no service instance there is no context for Glide, so nothing is
                    // loaded.
                    if (mainService == null)
                        return;

                    // A path in the media store is used only if the file still exists on disk;
                    // otherwise the type placeholder is loaded.
                    if (path != null && (new File(path)).exists()) {
                        GlideUtils.getRequestsByContext(mainService).load(new File(path))
                                .override(targetWidth, targetHeight)
                                .into(target);
                    }
                    else {
                        GlideUtils.getRequestsByContext(mainService).load(getPlaceholderResId(libType, data))
                                .override(targetWidth, targetHeight)
                                .into(target);
                    }
                } else if (artwork != null) {
                    AppService mainService = AppService.getInstance();
                    if (mainService == null)
                        return;

                    // Glide decodes the raw embedded image bytes held by the tag artwork.
                    GlideUtils.getRequestsByContext(mainService).load(artwork.getBinaryData())
                            .override(targetWidth, targetHeight)
                            .into(target);
                } else {
                    // Reached with a null result or a cursor that has no rows; the latter is
                    // closed here.
                    if (cursor != null)
                        cursor.close();
                    AppService mainService = AppService.getInstance();
                    if (mainService == null)
                        return;

                    GlideUtils.getRequestsByContext(mainService).load(getPlaceholderResId(libType, data))
                            .override(targetWidth, targetHeight)
                            .into(target);
                }
            }
        });
    }

}
