/*
 * Loads cover art into an XImageView for an item of the music library, choosing a source by
 * library type. loadArtwork tags the view with the item's value and runs a background step on
 * AsyncTask's serial executor that returns one of four things: -1 when the view was rebound, an
 * Artwork read from audio file tags, a MediaStore album cursor, or null. onResult turns that
 * object into a Glide request for an album art file, embedded image bytes or a placeholder
 * resource from resolvePlaceholder. The view's tag is checked both before the background work and
 * when Glide delivers, so a recycled view shows only the picture of the item it currently holds.
 */
package com.priribex.musicplayer3d.UI;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import app.images.GlideUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel.LibraryType;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.taglibrary.audio.AudioFileIO;
import com.priribex.taglibrary.tag.Tag;
import com.priribex.taglibrary.tag.images.AndroidArtwork;
import com.priribex.taglibrary.tag.images.Artwork;

import java.io.File;

public class ArtworkLoader {

    /**
     * Maps a library type to the drawable shown when no real artwork exists: Track and Album
     * depend on the value through AppUtils.getAlbumArtResource, Playlist, Artist, Genre, Composer
     * and Year have fixed drawables, and any other type gets 0.
     */
    private static int resolvePlaceholder(LibraryType lib, Object obj) {
        if(lib == LibraryType.Playlist) {
            return R.drawable.album_art_playlist;
        }
        else if(lib == LibraryType.Track || lib == LibraryType.Album) {
            return AppUtils.getAlbumArtResource(obj);
        }
        else if(lib == LibraryType.Artist) {
            return R.drawable.album_art_artist;
        }
        else if(lib == LibraryType.Genre) {
            return R.drawable.album_art_genre;            
        }
        else if(lib == LibraryType.Composer) {
            return R.drawable.album_art_composer;            
        }
        else if(lib == LibraryType.Year) {
            return R.drawable.album_art_year;
        }
        else {
            return 0;
        }
    }
    
    /**
     * For tracks the value is a Long media id or a String file path, and for albums a Long album
     * id; for other types it serves only as the tag identity.
     */
    public static void loadArtwork(final XImageView imageView, final LibraryType type, final Object value) {
        // The image is cleared and the tag set before the task is queued, so a later call on the
        // same view replaces the tag and earlier queued tasks see the mismatch.
        imageView.clearImage();
        imageView.prepareForLoading();
        imageView.setTag(value);
        // The serial executor runs these loads one at a time, in the order they were queued.
        AppUtils.executeAsync(AsyncTask.SERIAL_EXECUTOR, new AppUtils.AsyncCallback() {
            @Override
            public void onStart() {
            
            }

            @Override
            public Object computeInBackground(Object[] param) {
                // -1 tells onResult that the view has been rebound to another item
                if(imageView.getTag() != null && !imageView.getTag().equals(value)) {
                    return -1;
                }
                Cursor albumCursor = null;
                try {
                    if (type == LibraryType.Track) {
                        String filePath = null;
                        // The exact class decides the source: a Long is looked up as a MediaStore
                        // track id, a String is used as a file path, and any other class leaves
                        // filePath null, giving null and so the placeholder.
                        if(value.getClass().equals(Long.class)) {
                            Cursor trackCursor = MediaQueries.queryTrackById((Long) value);
                            if(trackCursor != null) {
                                if(trackCursor.moveToFirst())
                                    filePath = trackCursor.getString(trackCursor.getColumnIndex("_data"));
                                trackCursor.close();
                            }                                                
                        }
                        else if(value.getClass().equals(String.class)){
                            filePath = (String) value;
                        }
                        if(filePath != null) {
                            final File file = new File(filePath);
                            if(file.exists()) {
                                try {
                                    // Returns the first picture embedded in the file's tags; a
                                    // failure to read the file is logged and falls through to
                                    // null.
                                    return AudioFileIO.read(file).getTag().getFirstArtwork();
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            }
                        }
                        return null;
                    } else if (type == LibraryType.Album) {
                        final ContentResolver contentResolver = AppService.getInstance().getContentResolver();
                        // Queries only the ALBUM_ART column of the album row with this id; the
                        // cursor is read further below and, unless embedded art replaces it,
                        // handed on to onResult.
                        albumCursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Audio.Albums.ALBUM_ART },
                                MediaStore.Audio.Albums._ID + "=?",
                                new String[] { Long.toString(((Long) value)) },
                                null);
                    } else {
                        // Other library types have no artwork source, so null is returned and
                        // onResult loads the placeholder.
                        return null;
                    }
                } catch (Exception e) {
                    // Any failure while querying is logged and yields null, which also leads to
                    // the placeholder.
                    AppUtils.logException(e);
                    return null;
                }
                try {
                    // without a stored album art, read the artwork embedded in the album's first track
                    if(albumCursor != null && albumCursor.moveToFirst()
                            && albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)) == null) {
                        // The artwork is taken from the first row of the album's track query.
                        final MediaQueries.QueryResult result = MediaQueries.loadAlbum((Long) value);
                        if(result.cursor != null) {
                            String trackPath = "";
                            Artwork artw = null;
                            try {
                                if (result.cursor.moveToFirst()) {
                                    trackPath = result.cursor.getString(result.cursor.getColumnIndex("_data"));
                                    final Tag tag = AudioFileIO.read(new File(trackPath)).getTag();
                                    if (tag != null) {
                                        final Artwork firstArtwork = tag.getFirstArtwork();
                                        if (firstArtwork != null) {
                                            // The album cursor is closed only when embedded
                                            // artwork replaces it; otherwise it stays open for
                                            // onResult to read and close.
                                            if(!albumCursor.isClosed())
                                                albumCursor.close();
                                            artw = firstArtwork;
                                        }
                                    }
                                }
                            } catch (Exception e2) {
                                // Logged with the track path as the key; the album cursor is then
                                // returned as is.
                                AppUtils.logExceptionWithKeys(trackPath, e2, null);
                            } finally {
                                result.cursor.close();
                            }
                            if(artw != null) {
                                return artw;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignored, the album cursor is returned as it is
                }
                return albumCursor;
            }

            @Override
            public void onResult(Object result) {
                // The -1 marker means the view now belongs to another item, so nothing is loaded.
                if(result != null &&
                        result.getClass().equals(Integer.class) &&
                        (Integer) result == -1) {
                    return;
                }
                // The target checks the tag again on delivery, because a load can finish after the
                // view has been rebound; on a match the image fades in from transparent to opaque
                // over 500 ms.
                SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Object tag = imageView.getTag();
                        if (tag == null && value == null || tag.equals(value)) {
                            imageView.setImageDrawable(resource);
                            imageView.setAlpha(0);
                            AppUtils.createPropertyAnimator(imageView, View.ALPHA, 0L, 500L, null, null, 1.0f).start();
                        }
                    }
                };
                Cursor albumCursor = null;
                Artwork artw = null;
                if(result != null) {
                    // The exact class is compared, so Artwork and AndroidArtwork are both accepted
                    // here, and any other non-null result is treated as a cursor.
                    if(result.getClass().equals(Artwork.class) || result.getClass().equals(AndroidArtwork.class)) {
                        artw = (Artwork) result;
                    }
                    else {
                        albumCursor = (Cursor) result;
                    }
                }
                // Glide decodes at three quarters of the view's current size, e.g. a 200 x 160
                // view gets 150 x 120.
                int width = Math.round(imageView.getWidth() * 0.75f);
                int height = Math.round(imageView.getHeight() * 0.75f);
                String filePath = null;
                // A cursor row whose art path points to an existing file loads that file; a null
                // path or missing file falls back to the placeholder.
                if (albumCursor != null && albumCursor.moveToFirst()) {
                    filePath = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    albumCursor.close();
                    final AppService service = AppService.getInstance();
                    // Without an AppService instance the method returns without loading; the
                    // cursor has already been closed by then.
                    if(service == null)
                        return;
                    if(filePath != null && new File(filePath).exists()) {
                        GlideUtils.getRequestManager(service)
                                .load(new File(filePath))
                                .override(width, height)
                                .into(target);
                    }
                    else {
                        GlideUtils.getRequestManager(service)
                                .load(resolvePlaceholder(type, value))
                                .override(width, height)
                                .into(target);
                    }
                }
                else if (artw != null) {
                    final AppService service = AppService.getInstance();
                    if(service == null)
                        return;
                    // Loads the raw image bytes taken from the file tag.
                    GlideUtils.getRequestManager(service)
                            .load(artw.getBinaryData())
                            .override(width, height)
                            .into(target);
                } else {
                    // Reached with a null result, null artwork or a cursor with no rows; such a
                    // cursor is closed here before the placeholder loads.
                    if (albumCursor != null)
                        albumCursor.close();
                    final AppService service = AppService.getInstance();
                    if(service == null)
                        return;
                    GlideUtils.getRequestManager(service)
                            .load(resolvePlaceholder(type, value))
                            .override(width, height)
                            .into(target);
                }
            }
        });
    }
}
