/*
 * Shows an editor for one track's or one whole album's tags and writes the edits into the audio
 * files with jaudiotagger. A caller constructs the panel and then calls setFileInfo or
 * setAlbumInfo, which set mode; until then the save button stays disabled and a save click matches
 * neither branch. In track mode the save click edits the single file directly in the click
 * handler. In album mode it opens a progress dialog and runs a MetadataWriteTask over the album's
 * tracks, which reads albumField, albumId, newArtwork and artworkRemoved from this panel. Both
 * modes rescan the written files through scanMediaFiles, whose listener refreshes the music
 * library.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import app.images.ImageSearchScraper;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PanelMediaMetadataEditor extends FrameLayout implements View.OnClickListener {
    /**
     * Points at the most recently constructed panel; getInstance returns null once it is cleared
     * or collected.
     */
    private static WeakReference<PanelMediaMetadataEditor> instance;
    private XImageView albumArt = null;
    private EditText titleField = null;
    EditText albumField = null;
    private EditText artistField = null;
    private EditText composerField = null;
    private EditText yearField = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    private XImageView artworkView = null;
    private ViewGroup lastViewGroup = null;
    /**
     * An opaque dark grey, applied to both the panel and the navigation bar.
     */
    private final int backgroundColor = Color.argb(255, 75, 75, 75);

    /**
     * Set by setFileInfo and read only in track mode.
     */
    private Engine.Song currentTrack;

    /**
     * The cover chosen through the finder popup, already encoded as JPEG by loadArtwork; null
     * means no new cover is pending.
     */
    Artwork newArtwork;
    long albumId;
    /**
     * Set by a tap on the artwork view; a save then deletes all artwork from the file. A finished
     * artwork load clears it, and the tap clears newArtwork.
     */
    boolean artworkRemoved;
    private AlbumArtFinderPopup artFinder;

    /**
     * Only TRACK and ALBUM change behaviour in the shown code; with any other value writeTags only
     * copies the old fields and artwork, and resetTags only commits.
     */
    public enum EditMode {
        TRACK,
        ALBUM,
        ARTIST,
        GENRE,
        COMPOSER,
        YEAR
    }

    /**
     * Null until setFileInfo or setAlbumInfo runs.
     */
    EditMode mode;

    /**
     * Registers this panel as the static instance and inflates the layout straight into this
     * frame. It wires the four clickable views to onClick and builds the art finder popup, whose
     * chosen image is both downloaded for saving and shown at once.
     */
    public PanelMediaMetadataEditor(Context context, ViewGroup lastViewGroup) {
        super(context);
        instance = new WeakReference<>(this);
        CommonUtils.logEvent(context, CommonUtils.PANEL_EDITOR_OPEN_EVENT);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_media_metadata_editor, this, true);
        setBackgroundColor(backgroundColor);
        newArtwork = null;
        albumArt = findViewById(R.id.albumArtBig);
        titleField = findViewById(R.id.titleField);
        albumField = findViewById(R.id.albumField);
        artistField = findViewById(R.id.artistField);
        composerField = findViewById(R.id.composerField);
        yearField = findViewById(R.id.yearField);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        artworkView = findViewById(R.id.artworkView);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        artworkView.setOnClickListener(this);
        findViewById(R.id.findAlbumArtButton).setOnClickListener(this);
        this.lastViewGroup = lastViewGroup;
        artworkRemoved = false;
        // Kept disabled until setAlbumInfo, setFileInfo or a finished artwork load enables it.
        saveButton.setEnabled(false);

        artFinder =
                new AlbumArtFinderPopup(context, new AlbumArtFinderPopup.OnArtSelectedListener() {
                    @Override
                    public void onArtSelected(
                            final AlbumArtFinderPopup popup,
                            final ImageSearchScraper.ImageResult artworkCandidate) {
                        loadArtwork(Uri.parse(artworkCandidate.imageUrl));
                        albumArt.setImageUrlThroughGlide(Uri.parse(artworkCandidate.imageUrl));
                    }
                });

        CommonUtils.setNavigationBarColor(backgroundColor);
    }

    /**
     * Rebuilds the file's tag from scratch: a default tag replaces the old one, each old field is
     * copied over, the mode's fields are set from song, the old first artwork is reattached, and
     * the file is committed. The exception is returned rather than thrown; null means success.
     */
    static Exception writeTags(Engine.Song song, EditMode mode) {
        Exception e = null;

        try {
            AudioFile f = AudioFileIO.read(new File(song.path));
            Tag oldTag = f.getTag();
            Tag tag = f.createDefaultTag();
            f.setTag(tag);

            try {
                // If the file had no tag, oldTag is null, so the copy throws at once and is
                // swallowed, leaving only the fields set below.
                Iterator i = oldTag.getFields();
                while (i.hasNext()) {
                    try {
                        tag.setField((TagField) i.next());
                    } catch (Exception e2) {
                        // a field the new tag type cannot hold is skipped
                    }
                }
            } catch (Exception e1) {
                // copying the old fields is best effort
            }

            if (mode == EditMode.TRACK) {
                tag.setField(FieldKey.TITLE, song.title);
                tag.setField(FieldKey.ALBUM, song.album);
                tag.setField(FieldKey.ARTIST, song.artist);
                tag.setField(FieldKey.COMPOSER, song.composer);
                // An empty year is skipped rather than written; setFileInfo passes year through
                // getValueOrDefault with "", and year.length() needs a non-null year.
                if (song.year.length() > 0) {
                    tag.setField(FieldKey.YEAR, song.year);
                }
            } else if (mode == EditMode.ALBUM) {
                tag.setField(FieldKey.ALBUM, song.album);
            }

            // The old cover is carried over only when it has image bytes.
            if (oldTag != null
                    && oldTag.getFirstArtwork() != null
                    && oldTag.getFirstArtwork().getBinaryData() != null) {
                setArtwork(tag, oldTag.getFirstArtwork());
            }

            f.commit();
        } catch (Exception ex) {
            e = ex;
        }

        return e;
    }

    public static PanelMediaMetadataEditor getInstance() {
        if (instance != null && instance.get() != null) {
            return instance.get();
        }
        return null;
    }

    /**
     * Writes every field the mode covers back with its own first value and reattaches the first
     * artwork, then commits, so the file is saved again through jaudiotagger. It logs any
     * exception and returns false, and callers then fall back to writeTags; a FLAC file with no
     * artwork is one such case, because setArtwork reads the bytes of a null artwork.
     */
    static boolean resetTags(Engine.Song track, EditMode mode) {
        boolean success = true;
        try {
            AudioFile f = AudioFileIO.read(new File(track.path));
            Tag tag = f.getTag();

            if (mode == EditMode.TRACK) {
                setArtwork(tag, tag.getFirstArtwork());

                tag.setField(FieldKey.TITLE, tag.getFirst(FieldKey.TITLE));
                tag.setField(FieldKey.ALBUM, tag.getFirst(FieldKey.ALBUM));
                tag.setField(FieldKey.ARTIST, tag.getFirst(FieldKey.ARTIST));
                tag.setField(FieldKey.COMPOSER, tag.getFirst(FieldKey.COMPOSER));
                tag.setField(FieldKey.YEAR, tag.getFirst(FieldKey.YEAR));

            } else if (mode == EditMode.ALBUM) {
                setArtwork(tag, tag.getFirstArtwork());

                tag.setField(FieldKey.ALBUM, tag.getFirst(FieldKey.ALBUM));
            }

            f.commit();
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            success = false;
        }

        return success;
    }

    /**
     * Sets the artwork as the tag's cover. A FLAC picture is built from the image's bytes and
     * size, as the tag library's Android artwork can't build one itself.
     */
    static void setArtwork(Tag tag, Artwork artwork) throws Exception {
        // A non-FLAC tag takes the artwork object as it is.
        if (!(tag instanceof FlacTag)) {
            tag.setField(artwork);
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, filling outWidth and outHeight without
        // allocating pixels; the FLAC picture is then built with those sizes, an empty
        // description, colour depth 24 and 0 indexed colours.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(artwork.getBinaryData(), 0, artwork.getBinaryData().length, bounds);
        tag.setField(((FlacTag) tag).createArtworkField(artwork.getBinaryData(), artwork.getPictureType(),
                artwork.getMimeType(), "", bounds.outWidth, bounds.outHeight, 24, 0));
    }

    /**
     * Asks the media scanner to rescan the given files; paths and mimeTypes must be the same
     * length and aligned. The counter is new for each call and shared by the one listener for
     * every file, so completion is detected once per batch.
     */
    static void scanMediaFiles(
            ArrayList<String> paths, ArrayList<String> mimeTypes, final ResultCallback callback) {
        final int[] counter = new int[1];
        counter[0] = 0;

        MediaScannerConnection.scanFile(
                MainActivity.getInstance(),
                (String[]) paths.toArray(new String[paths.size()]),
                (String[]) mimeTypes.toArray(new String[mimeTypes.size()]),
                new ScanCompletedListener(counter, paths, callback));
    }

    /**
     * Downloads the image through Glide at a requested 500 by 500, re-encodes it as a JPEG artwork
     * for the next save, and shows it in the big album art view.
     */
    private void loadArtwork(final Uri uri) {
        // Saving is blocked while the download is pending, so a save cannot pick up a stale
        // newArtwork; both callbacks turn it back on.
        saveButton.setEnabled(false);

        ((RequestBuilder<Drawable>)
                GlideUtils.getRequestsByActivity(MainActivity.getInstance())
                        .load(uri)
                        .override(500, 500))
                .into(
                        new SimpleTarget<Drawable>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                saveButton.setEnabled(true);
                            }

                            @Override
                            public void onResourceReady(
                                    final Drawable resource,
                                    final Transition<? super Drawable> transition) {
                                try {
                                    Bitmap bitmap = null;
                                    // This is an exact class check: a BitmapDrawable gives its
                                    // bitmap, and any other drawable is cast to GifDrawable so
                                    // that its first frame is used. A drawable of a different type
                                    // throws and ends in the error toast.
                                    if (resource.getClass().equals(BitmapDrawable.class)) {
                                        bitmap = ((BitmapDrawable) resource).getBitmap();
                                    } else {
                                        bitmap = ((GifDrawable) resource).getFirstFrame();
                                    }

                                    if (bitmap != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // The image is re-encoded as JPEG at quality 80 whatever
                                        // its source format; width and height are recorded as 500,
                                        // the size requested from Glide.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                        byte[] byteArray = stream.toByteArray();
                                        stream.close();
                                        newArtwork = new AndroidArtwork();
                                        newArtwork.setWidth(500);
                                        newArtwork.setHeight(500);
                                        newArtwork.setMimeType("image/jpeg");
                                        newArtwork.setPictureType(0);
                                        newArtwork.setBinaryData(byteArray);
                                        newArtwork.setLinked(false);
                                        albumArt.setImageUrlThroughGlide(uri);
                                        // A new cover cancels an earlier removal request.
                                        artworkRemoved = false;
                                    }
                                } catch (Exception ex) {
                                    AndroidUtils.showToast(
                                            MainActivity.getInstance(),
                                            CommonUtils.getStringOrEmpty(R.string.error),
                                            Toast.LENGTH_SHORT);
                                } finally {
                                    // This runs in finally, so the button comes back even after
                                    // the error toast.
                                    saveButton.setEnabled(true);
                                }
                            }
                        });
    }

    public ViewGroup getLastViewGroup() {
        return lastViewGroup;
    }

    /**
     * Dispatches on the clicked view. Save acts only in TRACK or ALBUM mode; cancel, the artwork
     * tap and the finder button work in any mode.
     */
    @Override
    public void onClick(final View view) {
        if (view.equals(saveButton)) {
            AndroidUtils.hideKeyboard(view);

            final ArrayList<String> paths = new ArrayList<>(1);
            final ArrayList<String> mimeTypes = new ArrayList<>(1);

            if (mode == EditMode.TRACK) {
                try {
                    AudioFile f = AudioFileIO.read(new File(currentTrack.path));
                    Tag tag = f.getTag();
                    tag.setField(FieldKey.TITLE, titleField.getText().toString());
                    tag.setField(FieldKey.ALBUM, albumField.getText().toString());
                    tag.setField(FieldKey.ARTIST, artistField.getText().toString());
                    tag.setField(FieldKey.COMPOSER, composerField.getText().toString());

                    try {
                        // The year is written only when it parses as an int: "1999" is written,
                        // while "" or "199x" leaves the file's year unchanged and logs the
                        // exception.
                        Integer.parseInt(yearField.getText().toString());
                        tag.setField(FieldKey.YEAR, yearField.getText().toString());
                    } catch (Exception ex) {
                        CommonUtils.logException(ex);
                    }

                    // A new cover replaces all existing artwork; a removal request then deletes
                    // whatever remains.
                    if (newArtwork != null) {
                        if (tag.getArtworkList().size() > 0) {
                            tag.deleteArtworkField();
                        }
                        setArtwork(tag, newArtwork);
                    }

                    if (artworkRemoved && tag.getArtworkList().size() > 0) {
                        tag.deleteArtworkField();
                    }

                    f.commit();

                    AndroidUtils.showToast(
                            MainActivity.getInstance(),
                            CommonUtils.getStringOrEmpty(R.string.metadata_update_success),
                            Toast.LENGTH_LONG);

                    // Only a committed file is rescanned; an exception anywhere above shows the
                    // failure toast and skips the scan. ScanCompletedRunnable checks the null
                    // callback before calling it.
                    paths.add(currentTrack.path);
                    mimeTypes.add("audio/*");
                    scanMediaFiles(paths, mimeTypes, null);
                } catch (Exception ex) {
                    AndroidUtils.showToast(
                            MainActivity.getInstance(),
                            CommonUtils.getStringOrEmpty(R.string.metadata_update_failure),
                            Toast.LENGTH_LONG);
                }
            } else if (mode == EditMode.ALBUM) {
                // The cursor passes to MetadataWriteTask, which iterates and closes it.
                final Cursor cursor = MediaCursors.queryAlbum(albumId).cursor;
                final int total = cursor.getCount();

                LayoutInflater inflater =
                        (LayoutInflater)
                                MainActivity.getInstance()
                                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                final View alertView = inflater.inflate(R.layout.progress_alert, null, false);
                final TextView statusText = alertView.findViewById(R.id.statusText);
                statusText.setText(R.string.please_wait);
                final TextView countText = alertView.findViewById(R.id.countText);
                // Starts at zero of the track count, for example the total label followed by ":
                // 0/12" for 12 tracks; ProgressUpdater rewrites it as rows finish.
                countText.setText(
                        String.format(
                                Locale.US,
                                "%s: 0/%d",
                                CommonUtils.getStringOrEmpty(R.string.total),
                                cursor.getCount()));
                final TextView failedText = alertView.findViewById(R.id.failedFilesText);
                failedText.setText(
                        String.format(
                                Locale.US, "%s: 0", CommonUtils.getStringOrEmpty(R.string.error)));
                final ProgressBar progressBar = alertView.findViewById(R.id.progressBar);
                progressBar.setMax(total);
                progressBar.setProgress(0);

                // One-element arrays let the button listener, the task and ProgressUpdater share
                // and change the same values, which a captured final local cannot do.
                final boolean[] stopped = {false};

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                builder.setView(alertView);
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // Back presses and outside touches cannot close the dialog; only the button below
                // dismisses it.
                dialog.setCancelable(false);
                dialog.show();

                final int successCount[] = {0};
                final int failCount[] = {0};
                final Boolean[] albumArtMissing = {false};

                final Button button = alertView.findViewById(R.id.buttonStop);
                // This one listener serves as Stop while the task runs and as Close after onResult
                // relabels it. Each click sets stopped and dismisses the dialog. When the album
                // had no ALBUM_ART path, it also shows a five-step warning.
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stopped[0] = true;
                                dialog.dismiss();
                                if (albumArtMissing[0] && mode == EditMode.ALBUM) {
                                    String message =
                                            String.format(
                                                    Locale.US,
                                                    "1. %s MediaStorage\n",
                                                    CommonUtils.getStringOrEmpty(
                                                            R.string.disable_media_storage_step_1));
                                    message +=
                                            String.format(
                                                    Locale.US,
                                                    "2. %s\n",
                                                    CommonUtils.getStringOrEmpty(
                                                            R.string.disable_media_storage_step_2));
                                    message +=
                                            String.format(
                                                    Locale.US,
                                                    "3. %s\n",
                                                    CommonUtils.getStringOrEmpty(
                                                            R.string.disable_media_storage_step_3));
                                    message +=
                                            String.format(
                                                    Locale.US,
                                                    "4. %s\n",
                                                    CommonUtils.getStringOrEmpty(
                                                            R.string.disable_media_storage_step_4));
                                    message +=
                                            String.format(
                                                    Locale.US,
                                                    "5. %s\n\n",
                                                    CommonUtils.getStringOrEmpty(
                                                            R.string.disable_media_storage_step_5));
                                    message +=
                                            CommonUtils.getStringOrEmpty(R.string.some_times_needed);

                                    AndroidUtils.showSimpleDialog(
                                            MainActivity.getInstance(),
                                            CommonUtils.getStringOrEmpty(R.string.warning),
                                            message,
                                            null,
                                            AndroidUtils.DialogButtons.YesNo,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // Yes opens the system app details screen for the
                                                    // media provider package; No or any other button
                                                    // does nothing.
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE: {
                                                            Intent intent = new Intent();
                                                            intent.setAction(
                                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            Uri uri =
                                                                    Uri.fromParts(
                                                                            "package",
                                                                            "com.android.providers.media",
                                                                            null);
                                                            intent.setData(uri);
                                                            ((Activity)
                                                                            MainActivity
                                                                                    .getInstance())
                                                                    .startActivity(intent);
                                                            break;
                                                        }

                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                }
                            }
                        });

                // Runs on AsyncTask's thread pool executor; the panel passes itself, so the task
                // reads mode, albumId, albumField and the artwork state while it runs.
                CommonUtils.executeTask(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new MetadataWriteTask(
                                this,
                                cursor,
                                stopped,
                                paths,
                                mimeTypes,
                                successCount,
                                failCount,
                                countText,
                                total,
                                failedText,
                                progressBar,
                                albumArtMissing,
                                button,
                                statusText));
            }
        } else if (view.equals(cancelButton)) {
            // Cancel leaves without writing anything and closes the panel through the main
            // activity's panel holder.
            MainActivity.getInstance().panelHolder.onBackPressed();
        } else if (view.equals(artworkView)) {
            // The tap shows the placeholder for the track's album or for the album, drops any
            // pending new cover and marks the artwork for deletion on save. With mode unset, resId
            // stays 0.
            int resId = 0;
            if (mode == EditMode.TRACK) {
                resId = CommonUtils.getPlaceholderArtRes(currentTrack.albumId);
            } else if (mode == EditMode.ALBUM) {
                resId = CommonUtils.getPlaceholderArtRes(albumId);
            }

            albumArt.setImageResourceThroughGlide(resId);
            newArtwork = null;
            artworkRemoved = true;
        } else if (view.getId() == R.id.findAlbumArtButton) {
            // The art search is seeded with the current album field text.
            artFinder.showSearchDialog(view, albumField.getText().toString());
        }
    }

    /**
     * Clears the static reference, so getInstance returns null once the panel leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (instance != null) {
            instance.clear();
        }

        instance = null;
    }

    /**
     * Switches to album mode and loads the album's cover. It hides the track-only fields and
     * leaves albumField visible, because its text becomes the album name of every track on save.
     */
    public void setAlbumInfo(long id) {
        mode = EditMode.ALBUM;
        albumId = id;

        ArtworkLoader.loadArtwork(
                albumArt, PanelMusicLibrary.LibraryType.Album, albumId);

        findViewById(R.id.trackNumberHolder).setVisibility(View.GONE);
        findViewById(R.id.titleContainer).setVisibility(View.GONE);
        findViewById(R.id.artistContainer).setVisibility(View.GONE);
        findViewById(R.id.composerContainer).setVisibility(View.GONE);
        findViewById(R.id.titleField).setVisibility(View.GONE);
        findViewById(R.id.artistField).setVisibility(View.GONE);
        findViewById(R.id.composerField).setVisibility(View.GONE);
        findViewById(R.id.yearField).setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    /**
     * Loads the track, writes each missing value as "" and resaves the file's tag, falling back to
     * writeTags. If both fail, an error toast is shown and the method returns early, leaving the
     * fields empty and save disabled.
     */
    public void setFileInfo(String path) {
        mode = EditMode.TRACK;

        this.currentTrack = new Engine.Song();
        Engine.Song.loadFromMediaStore(path, this.currentTrack);
        this.currentTrack.title = CommonUtils.getValueOrDefault(this.currentTrack.title, "");
        this.currentTrack.album = CommonUtils.getValueOrDefault(this.currentTrack.album, "");
        this.currentTrack.artist = CommonUtils.getValueOrDefault(this.currentTrack.artist, "");
        this.currentTrack.composer = CommonUtils.getValueOrDefault(this.currentTrack.composer, "");
        this.currentTrack.year = CommonUtils.getValueOrDefault(this.currentTrack.year, "");

        boolean resetSuccess = resetTags(this.currentTrack, mode);

        if (!resetSuccess) {
            Exception e = writeTags(this.currentTrack, mode);

            if (e != null) {
                AndroidUtils.showToast(
                        MainActivity.getInstance(),
                        String.format(Locale.US, "ERROR: %s", e.getMessage()),
                        Toast.LENGTH_LONG);
                return;
            }
        }

        // The artwork is requested at 70 percent of the image view's width, for example 280 px for
        // a 400 px view.
        this.currentTrack.loadArtwork(
                MainActivity.getInstance(),
                false,
                0,
                Math.round(((ImageView) albumArt).getWidth() * 0.7f),
                new Engine.Song.ArtworkCallback() {
                    @Override
                    public void onArtworkReady(Drawable drawable) {
                        ((AppCompatImageView) albumArt).setImageDrawable(drawable);
                    }
                });

        titleField.setText(this.currentTrack.title);
        albumField.setText(this.currentTrack.album);
        artistField.setText(this.currentTrack.artist);
        composerField.setText(this.currentTrack.composer);
        yearField.setText(this.currentTrack.year);
        // Save is enabled only once every field holds the track's values.
        saveButton.setEnabled(true);
    }
}
