/*
 * Panel for editing the tags of one track or of a whole album. After construction, setFileInfo or
 * setAlbumInfo must be called to set the scope; Save stays disabled until one of them succeeds.
 * Artwork changes are only staged in pendingArtwork or removeArtwork until Save. For TRACK scope,
 * Save writes the file on the UI thread; for ALBUM scope, it opens a progress dialog and hands the
 * work to AlbumSaveTask, which reads the staged state through the package-private accessors.
 * Written files are rescanned through scanFiles, which leads to a library reload.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.PlaybackEngine.TrackInfo;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.taglibrary.audio.AudioFile;
import com.priribex.taglibrary.audio.AudioFileIO;
import com.priribex.taglibrary.tag.FieldKey;
import com.priribex.taglibrary.tag.Tag;
import com.priribex.taglibrary.tag.TagField;
import com.priribex.taglibrary.tag.images.AndroidArtwork;
import com.priribex.taglibrary.tag.images.Artwork;

import app.images.GlideUtils;
import app.images.ImageSearchScraper.ImageResult;
import drawables.CustomDrawable;
import targets.ImageTarget;
import transitions.ImageTransition;
import callbacks.AsyncCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MetadataEditor extends FrameLayout implements View.OnClickListener
{
    /**
     * Only TRACK and ALBUM are acted on here; with any other value Save does nothing and the tag
     * writers only copy or recommit the existing fields.
     */
    public enum EditScope { TRACK, ALBUM, ARTIST, GENRE, COMPOSER, YEAR }

    private EditScope scope;

    /**
     * Set by setFileInfo and used only in TRACK scope.
     */
    private TrackInfo trackInfo;
    /**
     * Set by setAlbumInfo and used only in ALBUM scope.
     */
    private long albumId;
    private XImageView albumArtView = null;

    //Album art picker
    private AlbumArtSelector artworkPicker;

    private EditText titleEdit = null;
    private EditText albumEdit = null;
    private EditText artistEdit = null;
    private EditText composerEdit = null;
    private EditText yearEdit = null;

    private Button saveButton = null;
    private Button closeButton = null;

    private final int backgroundColor = Color.argb(0xff, 75, 75, 75);
    private ViewGroup parentView;

    /**
     * Weak so the static field does not keep a closed panel alive; cleared in
     * onDetachedFromWindow.
     */
    private static WeakReference<MetadataEditor> currentInstance = null;
    /**
     * Artwork chosen but not yet written. Picking art sets it and clears removeArtwork, and
     * removing art clears it, so after either action only one of the two is in effect.
     */
    private Artwork pendingArtwork;
    private boolean removeArtwork;
    private XImageView removeArtButton = null;


    /**
     * Returns null when no editor exists, the last one was detached, or it has been
     * garbage-collected.
     */
    public static MetadataEditor getInstance()
    {
        if ((currentInstance == null) || (currentInstance.get() == null))
            return null;
        else
            return currentInstance.get();
    }


    /**
     * Inflates the panel into this view, sends all four click targets to onClick, and registers
     * this object as the current instance.
     */
    public MetadataEditor(final Context context, final ViewGroup parentView)
    {
        super(context);

        // The field is static, so a newer editor replaces the older one that getInstance returns.
        this.currentInstance = new WeakReference<MetadataEditor>(this);

        AppUtils.logAnalyticsEvent(context, AppUtils.panelEditorOpenEvent);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_media_metadata_editor, this, true);
        setBackgroundColor(backgroundColor);
        pendingArtwork = null;

        albumArtView = (XImageView) findViewById(R.id.imageView_AlbumArt);

        titleEdit = (EditText) findViewById(R.id.editText_Title);
        albumEdit = (EditText) findViewById(R.id.editText_Album);
        artistEdit = (EditText) findViewById(R.id.editText_Artist);
        composerEdit = (EditText) findViewById(R.id.editText_Composer);
        yearEdit = (EditText) findViewById(R.id.editText_Year);

        saveButton = (Button) findViewById(R.id.button_Save);
        closeButton = (Button) findViewById(R.id.button_Close);
        removeArtButton = (XImageView) findViewById(R.id.imageView_RemoveAlbumArt);

        saveButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        removeArtButton.setOnClickListener(this);
        findViewById(R.id.imageView_EditAlbumArt).setOnClickListener(this);

        this.parentView = parentView;
        removeArtwork = false;

        //DISABLE SAVE BUTTON TILL FILE INFO IS LOADED FROM FILE
        saveButton.setEnabled(false);

        // A picked search result is shown at once and also handed to loadArtwork, which encodes it
        // as pending artwork.
        artworkPicker = new AlbumArtSelector(context, new AlbumArtSelector.OnArtSelectedListener()
        {
            @Override
            public void onArtSelected(final AlbumArtSelector autoFitEditText, final ImageResult imageResult)
            {
                loadArtwork(Uri.parse(imageResult.imageUrl));
                albumArtView.setImageUrlThroughGlide(Uri.parse(imageResult.imageUrl));
            }
        });

        AppUtils.setNavigationBarColor(backgroundColor);
    }

    /**
     * Loads the image scaled to 500x500 and keeps it JPEG-encoded as pendingArtwork, which is
     * written to the tags only on Save. Save is disabled here and enabled again in the finally
     * block, whether or not encoding succeeded, or when the image fails to load.
     */
    private void loadArtwork(final Uri artworkUri)
    {
        saveButton.setEnabled(false);

        GlideUtils.getFragmentRequestManager(MainActivity.getInstance())
                .load(artworkUri)
                .resize(500, 500)
                .into(new ImageTarget<Drawable>()
        {
            @Override
            public void onResourceReady(final Drawable drawable, final ImageTransition<? super Drawable> imageTransition)
            {
                try
                {
                    // Only an exact BitmapDrawable takes the first branch; any other drawable is
                    // cast to CustomDrawable, and a failing cast lands in the catch below and
                    // shows the error toast.
                    final Bitmap bm = (drawable.getClass().equals(BitmapDrawable.class)) ?
                            ((BitmapDrawable) drawable).getBitmap() : ((CustomDrawable) drawable).getFrameBitmap();

                    // A null bitmap leaves pendingArtwork as it was, and Save is still re-enabled.
                    if (bm != null)
                    {
                        //encode as JPEG
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Whatever the source format, the pending artwork is always stored as JPEG
                        // at quality 80.
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        final byte[] imageData = baos.toByteArray();
                        baos.close();

                        pendingArtwork = new AndroidArtwork();
                        pendingArtwork.setWidth(500);
                        pendingArtwork.setHeight(500);
                        pendingArtwork.setMimeType("image/jpeg");
                        pendingArtwork.setPictureType(0);
                        pendingArtwork.setBinaryData(imageData);
                        pendingArtwork.setLinked(false);

                        albumArtView.setImageUrlThroughGlide(artworkUri);
                        // Choosing new art cancels an earlier remove request.
                        removeArtwork = false;
                    }
                }
                catch (final Exception e)
                {
                    UiUtils.showToast(MainActivity.getInstance(), AppUtils.getStringById(R.string.error), Toast.LENGTH_SHORT);
                } finally {
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void onLoadFailed(final Drawable errorDrawable)
            {
                saveButton.setEnabled(true);
            }
        });
    }


    /**
     * Rebuilds the file's tag from scratch. A fresh default tag receives every field of the old
     * one, then the edited values for the scope, then the old first picture, and is committed. The
     * exception is returned instead of thrown, and null means success; for example, a file that
     * cannot be read returns that read error and nothing is written.
     */
    private static Exception writeMetadata(final TrackInfo trackInfo, final EditScope scope)
    {
        Exception error = null;

        try
        {
            final AudioFile f = AudioFileIO.read(new File(trackInfo.filePath));
            final Tag oldTag = f.getTag();

            final Tag newTag = f.createDefaultTag();
            f.setTag(newTag);

            // A field the new tag rejects is skipped and copying goes on; if the file has no tag
            // and oldTag is null, nothing is copied.
            try
            {
                final Iterator<TagField> iterator = oldTag.getFields();
                while (iterator.hasNext())
                {
                    try { newTag.setField(iterator.next()); } catch (final Exception e) {}
                }
            } catch (final Exception e) {}

            if (scope== EditScope.TRACK)
            {
                newTag.setField(FieldKey.TITLE, trackInfo.title);
                newTag.setField(FieldKey.ALBUM, trackInfo.album);
                newTag.setField(FieldKey.ARTIST, trackInfo.artist);
                newTag.setField(FieldKey.COMPOSER, trackInfo.composer);
                // An empty year is skipped, so the year copied from the old tag survives.
                if (trackInfo.year.length() > 0)
                    newTag.setField(FieldKey.YEAR, trackInfo.year);
            }
            else if (scope== EditScope.ALBUM)
                newTag.setField(FieldKey.ALBUM, trackInfo.album);

            // Only a first picture that carries image data is set again, after the field copy.
            if ((oldTag != null) && (oldTag.getFirstArtwork() != null) && (oldTag.getFirstArtwork().getBinaryData() != null))
                newTag.setField(oldTag.getFirstArtwork());

            f.commit();
        }
        catch (final Exception e)
        {
            error = e;
        }

        return error;
    }


    /**
     * Sets each field in scope back to its own current first value and commits, which rewrites the
     * tag in place without changing its content. Returns true on success. Any exception is logged
     * and gives false, which both callers treat as the cue to rebuild the tag with writeMetadata.
     * For other scopes nothing is set and the file is only committed.
     */
    private static boolean rewriteTags(final TrackInfo trackInfo, final EditScope scope)
    {
        boolean success = false;

        try
        {
            final AudioFile f = AudioFileIO.read(new File(trackInfo.filePath));
            final Tag tag = f.getTag();

            if (scope== EditScope.TRACK)
            {
                tag.setField(tag.getFirstArtwork());
                tag.setField(FieldKey.TITLE, tag.getFirst(FieldKey.TITLE));
                tag.setField(FieldKey.ALBUM, tag.getFirst(FieldKey.ALBUM));
                tag.setField(FieldKey.ARTIST, tag.getFirst(FieldKey.ARTIST));
                tag.setField(FieldKey.COMPOSER, tag.getFirst(FieldKey.COMPOSER));
                tag.setField(FieldKey.YEAR, tag.getFirst(FieldKey.YEAR));
            }
            else if (scope== EditScope.ALBUM)
            {
                tag.setField(tag.getFirstArtwork());
                tag.setField(FieldKey.ALBUM, tag.getFirst(FieldKey.ALBUM));
            }

            f.commit();
            success = true;
        }
        catch (final Exception e)
        {
            AppUtils.logException(e);
        }

        return success;
    }


    @Override
    public void onClick(final View clickedView)
    {
        // Only Save writes files; the other branches just change what is staged or shown.
        if (clickedView.equals(saveButton))
        {
            UiUtils.hideKeyboard(clickedView);

            final ArrayList<String> paths = new ArrayList<String>(1);
            final ArrayList<String> mimeTypes = new ArrayList<String>(1);

            // TRACK scope updates the single file synchronously on the UI thread.
            if (scope== EditScope.TRACK)
            {
                try
                {
                    final AudioFile f = AudioFileIO.read(new File(trackInfo.filePath));
                    final Tag tag = f.getTag();

                    tag.setField(FieldKey.TITLE, titleEdit.getText().toString());
                    tag.setField(FieldKey.ALBUM, albumEdit.getText().toString());
                    tag.setField(FieldKey.ARTIST, artistEdit.getText().toString());
                    tag.setField(FieldKey.COMPOSER, composerEdit.getText().toString());

                    try
                    {
                        // The year is written only if it parses as an int. For example, "1999" is
                        // saved, while "" or "99a" leave the file's year unchanged and are logged;
                        // the other fields are still saved.
                        Integer.parseInt(yearEdit.getText().toString());
                        tag.setField(FieldKey.YEAR, yearEdit.getText().toString());
                    }
                    catch (final Exception e) { AppUtils.logException(e); }

                    // Pending artwork replaces every existing picture.
                    if (pendingArtwork != null)
                    {
                        if (tag.getArtworkList().size() > 0)
                            tag.deleteArtworkField();
                        tag.setField(pendingArtwork);
                    }

                    if ((removeArtwork) && (tag.getArtworkList().size() > 0))
                        tag.deleteArtworkField();

                    f.commit();
                    UiUtils.showToast(MainActivity.getInstance(), AppUtils.getStringById(R.string.update_successful), Toast.LENGTH_LONG);

                    paths.add(trackInfo.filePath);
                    mimeTypes.add("audio/*");
                    // No callback is passed; the scan only leads to the library reload in
                    // ScanCompletionRunnable.
                    scanFiles(paths, mimeTypes, null);
                }
                catch (final Exception e)
                {
                    // Any failure in reading, setting or committing aborts this save, so no scan
                    // is started.
                    UiUtils.showToast(MainActivity.getInstance(), AppUtils.getStringById(R.string.update_error), Toast.LENGTH_LONG);
                }
            }
            else if (scope== EditScope.ALBUM)
            {
                // ALBUM scope: AlbumSaveTask processes this cursor's tracks and closes it.
                final Cursor cursor = MediaQueries.loadAlbum(albumId).cursor;
                final int total = cursor.getCount();

                //prepare view
                final LayoutInflater inflater = (LayoutInflater) MainActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View progressDialogView = inflater.inflate(R.layout.album_art_modification_progress, null, false);

                //first initialize views
                final TextView headerText = (TextView) progressDialogView.findViewById(R.id.textView_Header);
                headerText.setText(R.string.please_wait);

                final TextView successText = (TextView) progressDialogView.findViewById(R.id.textView_Progress);
                // Progress text starts at 0 of the album's track count; ProgressUpdater rewrites
                // it in the same format.
                successText.setText(String.format(Locale.US, "%s: 0/%d",
                        AppUtils.getStringById(R.string.success), cursor.getCount()));

                final TextView errorText = (TextView) progressDialogView.findViewById(R.id.textView_Error);
                errorText.setText(String.format(Locale.US, "%s: 0",
                        AppUtils.getStringById(R.string.error)));

                final ProgressBar progressBar = (ProgressBar) progressDialogView.findViewById(R.id.progressBar);
                // The bar's maximum is the track count, and the task advances it by one per track
                // whether the track succeeds or fails.
                progressBar.setMax(total);
                progressBar.setProgress(0);

                //then show the view and initialize variables
                //that are necessary for updating the progress
                final boolean cancelled[] = {false};

                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(MainActivity.getInstance());
                builder.setView(progressDialogView);
                final AlertDialog dialog = builder.create();
                // Back presses and outside touches do not close the dialog, so the cancel button
                // is its only exit.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();

                // These one-element arrays are mutable holders shared by the cancel listener, the
                // background task and ProgressUpdater.
                final int successCount[] = {0};
                final int errorCount[] = {0};
                final Boolean albumArtMissing[] = {false};

                final Button cancelButton = (Button) progressDialogView.findViewById(R.id.button_Cancel);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The flag only stops the task before its next track; files already
                        // written stay written.
                        cancelled[0] = true;

                        dialog.dismiss();
                        // This is shown only when the task found no album-art path in the media
                        // library; scope is always ALBUM inside this branch.
                        if (albumArtMissing[0] && (scope == EditScope.ALBUM))
                        {
                            String m = String.format(Locale.US, "1. %s MediaStorage\n", AppUtils.getStringById(R.string.open));
                            m += String.format(Locale.US, "2. %s\n", AppUtils.getStringById(R.string.clear_media_storage_data));
                            m += String.format(Locale.US, "3. %s\n", AppUtils.getStringById(R.string.restart_device));
                            m += String.format(Locale.US, "4. %s\n", AppUtils.getStringById(R.string.wait_10_15_min));
                            m += String.format(Locale.US, "5. %s\n\n", AppUtils.getStringById(R.string.open_the_application));
                            m += AppUtils.getStringById(R.string.are_you_sure);

                            UiUtils.showDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.reload_media_library), m, null,
                                    UiUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, final int i)
                                        {
                                            // Only the Yes button goes on; any other button just
                                            // closes the message.
                                            if (i != AlertDialog.BUTTON_POSITIVE)
                                                return;

                                            // Opens the system app-details screen of the media
                                            // storage provider, which is the first of the steps
                                            // listed above.
                                            final Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            final Uri uri = Uri.fromParts("package", "com.android.providers.media", null);
                                            intent.setData(uri);
                                            MainActivity.getInstance().startActivity(intent);
                                        }
                                    });
                        }
                    }
                });

                // Runs on the shared thread pool, so the dialog stays responsive while tracks are
                // written.
                AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR,
                        new AlbumSaveTask(this, cursor, cancelled, paths, mimeTypes, successCount, errorCount,
                                successText, total, errorText, progressBar, albumArtMissing, cancelButton, headerText));

            }
        }
        else if (clickedView.equals(closeButton))
        {
            MainActivity.getInstance().panelHolder.closeCurrentPanel();
        }
        else if (clickedView.equals(removeArtButton))
        {
            // The placeholder is shown at once, but the file changes only on Save; resourceId
            // stays 0 for scopes other than TRACK and ALBUM.
            int resourceId = 0;
            if (scope== EditScope.TRACK)
                resourceId = AppUtils.getAlbumArtResource(trackInfo.albumId);
            else if (scope== EditScope.ALBUM)
                resourceId = AppUtils.getAlbumArtResource(albumId);
            albumArtView.setImageResourceThroughGlide(resourceId);

            // Clearing pendingArtwork keeps removal and replacement from both applying on Save.
            pendingArtwork = null;
            removeArtwork = true;
        }
        else if (clickedView.getId() == R.id.imageView_EditAlbumArt)
            artworkPicker.showAlbumNameDialog(clickedView, albumEdit.getText().toString());
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clearing the static reference makes getInstance return null once the panel is detached,
        // even if this view object is still referenced elsewhere.
        if (currentInstance != null)
            currentInstance.clear();
        currentInstance = null;
    }

    /**
     * Switches the panel to ALBUM scope: only the album field and the artwork stay visible. Save
     * is enabled at once because no file is read here.
     */
    public void setAlbumInfo(final long albumId)
    {
        this.scope = EditScope.ALBUM;
        this.albumId = albumId;
        ArtworkLoader.loadArtwork(albumArtView, MusicLibraryPanel.LibraryType.Album, albumId);

        findViewById(R.id.textView_Title).setVisibility(GONE);
        findViewById(R.id.textView_Artist).setVisibility(GONE);
        findViewById(R.id.textView_Composer).setVisibility(GONE);
        findViewById(R.id.textView_Year).setVisibility(GONE);
        findViewById(R.id.editText_Title).setVisibility(GONE);
        findViewById(R.id.editText_Artist).setVisibility(GONE);
        findViewById(R.id.editText_Composer).setVisibility(GONE);
        findViewById(R.id.editText_Year).setVisibility(GONE);

        saveButton.setEnabled(true);
    }


    /**
     * Loads the file's fields, defaults them through nonEmptyOr, and rewrites the file's tags
     * before anything is shown, so opening the editor commits the file once. If both the rewrite
     * and the rebuild fail, an error toast appears and the method returns with the fields empty
     * and Save still disabled.
     */
    public void setFileInfo(final String filePath)
    {
        this.scope = EditScope.TRACK;

        trackInfo = new TrackInfo();
        TrackInfo.loadTrackInfo(filePath, trackInfo);
        trackInfo.title = AppUtils.nonEmptyOr(trackInfo.title, "");
        trackInfo.album = AppUtils.nonEmptyOr(trackInfo.album, "");
        trackInfo.artist = AppUtils.nonEmptyOr(trackInfo.artist, "");
        trackInfo.composer = AppUtils.nonEmptyOr(trackInfo.composer, "");
        trackInfo.year = AppUtils.nonEmptyOr(trackInfo.year, "");

        if (rewriteTags(trackInfo, scope))
        {}
        else
        {
            final Exception error = writeMetadata(trackInfo, scope);
            if (error != null)
            {
                final String errMsg = error.getMessage();
                UiUtils.showToast(MainActivity.getInstance(),
                        String.format(Locale.US, "ERROR: %s", errMsg), Toast.LENGTH_LONG);
                return;
            }
        }

        // Artwork is requested at 70% of the view's current width; for example, 400 px gives
        // Math.round(280.0f) = 280.
        trackInfo.loadArtwork(MainActivity.getInstance(), false, 0,
                Math.round(albumArtView.getWidth()*0.7f), new TrackInfo.ArtworkCallback()
        {
            @Override
            public void onLoaded(final Drawable bitmapDrawable)
            {
                albumArtView.setImageDrawable(bitmapDrawable);
            }
        });

        titleEdit.setText(trackInfo.title);
        albumEdit.setText(trackInfo.album);
        artistEdit.setText(trackInfo.artist);
        composerEdit.setText(trackInfo.composer);
        yearEdit.setText(trackInfo.year);

        // Save is enabled only after the fields have been filled.
        saveButton.setEnabled(true);
    }

    // accessors used by the album save task
    long getAlbumId()
    {
        return albumId;
    }

    Artwork getPendingArtwork()
    {
        return pendingArtwork;
    }

    EditText getAlbumEdit()
    {
        return albumEdit;
    }

    EditScope getScope()
    {
        return scope;
    }

    boolean isRemoveArtwork()
    {
        return removeArtwork;
    }

    /**
     * These package-private wrappers let AlbumSaveTask reach the private static tag writers and
     * scanFiles.
     */
    static Exception writeMetadataFor(final TrackInfo trackInfo, final EditScope scope)
    {
        return writeMetadata(trackInfo, scope);
    }

    static boolean rewriteTagsFor(final TrackInfo trackInfo, final EditScope scope)
    {
        return rewriteTags(trackInfo, scope);
    }

    static void scanMediaFiles(final ArrayList paths, final ArrayList mimeTypes, final AsyncCallback callback)
    {
        scanFiles(paths, mimeTypes, callback);
    }

    /**
     * All paths share one completion listener and one counter, so the library reload and the
     * callback run once, after the last path reports completion.
     */
    private static void scanFiles(final ArrayList<String> paths, final ArrayList<String> mimeTypes, final AsyncCallback callback)
    {
        final int[] counter = {0};
        MediaScannerConnection.scanFile(MainActivity.getInstance(), paths.toArray(new String[paths.size()]),
                mimeTypes.toArray(new String[mimeTypes.size()]), new ScanCompletionListener(counter, paths, callback));
    }

    /**
     * Returns the view group passed to the constructor.
     */
    public ViewGroup getLastViewGroup()
    {
        return parentView;
    }
}
