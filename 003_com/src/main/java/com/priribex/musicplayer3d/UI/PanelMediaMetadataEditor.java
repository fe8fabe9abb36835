/*
 * Shows an editor panel that rewrites the tag fields of one audio file, or renames the album and
 * changes the artwork on every track of an album, then rescans the changed files so the library
 * reloads. After construction, callers choose the mode with setFileInfo or setAlbumInfo, and the
 * save button stays disabled until one of them runs. Artwork picked in the finder popup is
 * re-encoded into pendingArtwork, and the remove button sets artworkRemoved; onClick reads both
 * when saving. A track save runs on the UI thread, while an album save walks the album's tracks in
 * a pool task behind a progress dialog that cannot be dismissed. A static weak reference exposes
 * the live panel through getInstance until the view detaches.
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
import android.provider.MediaStore;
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

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.CursorLoader;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.taglibrary.audio.AudioFile;
import com.priribex.taglibrary.audio.AudioFileIO;
import com.priribex.taglibrary.tag.FieldKey;
import com.priribex.taglibrary.tag.Tag;
import com.priribex.taglibrary.tag.TagField;
import com.priribex.taglibrary.tag.images.AndroidArtwork;
import com.priribex.taglibrary.tag.images.Artwork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PanelMediaMetadataEditor extends FrameLayout implements View.OnClickListener {

	/**
	 * Held weakly so the static slot does not keep a detached panel alive. It is set in init and
	 * cleared in onDetachedFromWindow.
	 */
	private static WeakReference<PanelMediaMetadataEditor> instance = null;

	private XImageView albumArtView = null;
	private EditText titleEditText = null;
	private EditText albumEditText = null;
	private EditText artistEditText = null;
	private EditText composerEditText = null;
	private EditText yearEditText = null;
	private Button saveButton = null;
	private Button closeButton = null;

	/**
	 * Set by setFileInfo to TRACK or by setAlbumInfo to ALBUM. onClick only saves in these two
	 * modes; the other four values save nothing.
	 */
	private EditMode editMode;
	/**
	 * Filled only by setFileInfo. The remove-art branch reads trackId from it only in TRACK mode.
	 */
	private Engine.TrackInfo trackInfo;
	/**
	 * Set only by setAlbumInfo. Album saves use it to query the album's tracks and the album row.
	 */
	private long albumId;

	private AlbumArtFinderPopup albumArtFinder;

	/**
	 * JPEG artwork built by setArtworkFromUri. When it is non-null, saving deletes any existing
	 * artwork and stores this image instead. Pressing the remove button resets it to null.
	 */
	private Artwork pendingArtwork;
	private XImageView removeArtButton = null;
	/**
	 * Set to true by the remove button and back to false once new artwork loads. While it is true,
	 * saving deletes all artwork fields.
	 */
	private boolean artworkRemoved;
	private final int backgroundColor = Color.argb(255, 75, 75, 75);

	public static enum EditMode {
		TRACK,
		ALBUM,
		ARTIST,
		GENRE,
		COMPOSER,
		YEAR
	}

	/**
	 * Stored here only to be handed back through getLastViewGroup.
	 */
	private ViewGroup lastViewGroup;

	public PanelMediaMetadataEditor (Context context, ViewGroup lastViewGroup) {
		super(context);
		init(context, lastViewGroup);
	}

	private AlbumArtFinderPopup.AlbumArtSelectedListener albumArtSelectedListener =
		new AlbumArtFinderPopup.AlbumArtSelectedListener() {
			// The picked album's b value is parsed as a URI twice: once to re-encode the image
			// into pendingArtwork, and once to show it in the image view right away.
			@Override
			public void onSelected (AlbumArtFinderPopup popup, ud.k_2.b_2 album) {
				setArtworkFromUri(Uri.parse(album.b));

				albumArtView.setImageUrlThroughGlide(
					Uri.parse(album.b));
			}
		};

	private void init (Context context, ViewGroup lastViewGroup) {
		// Registering here means the newest panel replaces any earlier one as the result of
		// getInstance.
		instance = new WeakReference<PanelMediaMetadataEditor>(this);

		AppUtils.initialize(context, AppUtils.config);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout straight into this FrameLayout because attachToRoot is true, so the
		// findViewById calls below search the inflated children.
		layoutInflater.inflate(R.layout.panel_media_metadata_editor, this, true);

		this.setBackgroundColor(backgroundColor);

		pendingArtwork = null;

		albumArtView = (XImageView) findViewById(R.id.imageView_AlbumArt);
		titleEditText = (EditText) findViewById(R.id.editText_Title);
		albumEditText = (EditText) findViewById(R.id.editText_Album);
		artistEditText = (EditText) findViewById(R.id.editText_Artist);
		composerEditText = (EditText) findViewById(R.id.editText_Composer);
		yearEditText = (EditText) findViewById(R.id.editText_Year);
		saveButton = (Button) findViewById(R.id.button_Save);
		closeButton = (Button) findViewById(R.id.button_Close);
		removeArtButton = (XImageView) findViewById(R.id.imageView_RemoveAlbumArt);

		saveButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		removeArtButton.setOnClickListener(this);
		findViewById(R.id.imageView_EditAlbumArt).setOnClickListener(this);

		this.lastViewGroup = lastViewGroup;
		artworkRemoved = false;
		// Stays disabled until setFileInfo or setAlbumInfo supplies something to save.
		saveButton.setEnabled(false);

		albumArtFinder = new AlbumArtFinderPopup(
			context, albumArtSelectedListener);

		AppUtils.applyBackgroundColor(backgroundColor);
	}

	/**
	 * Returns null both before any panel has been built and after the current one has detached or
	 * been collected.
	 */
	public static PanelMediaMetadataEditor getInstance () {
		if (instance != null && instance.get() != null) {
			return instance.get();
		}

		return null;
	}

	// Replaces the file's tag with a fresh default tag, copying the old fields and artwork over.
	private static Exception writeTagFields (Engine.TrackInfo trackInfo, EditMode editMode) {
		// Fallback used when syncTagFields fails. The file gets a new default tag, every field the
		// old tag yields is copied onto it, and the edited values from trackInfo then overwrite
		// those fields. An exception in the copy loop, such as a null old tag, is swallowed so the
		// rewrite still goes ahead. Any later failure is returned rather than thrown, and a null
		// return means the commit succeeded.
		try {
			AudioFile mediaFile = AudioFileIO.read(new File(
													   trackInfo.path));
			Tag oldTag = mediaFile.getTag();
			Tag newTag = mediaFile.createDefaultTag();
			mediaFile.setTag(newTag);

			try {
				Iterator<TagField> x = oldTag.getFields();
				while (x.hasNext()) {
					newTag.setField(x.next());
				}
			}
			catch (Exception ignore) {}

			if (editMode == EditMode.TRACK) {
				newTag.setField(FieldKey.TITLE, trackInfo.title);
				newTag.setField(FieldKey.ALBUM, trackInfo.album);
				newTag.setField(FieldKey.ARTIST, trackInfo.artist);
				newTag.setField(FieldKey.COMPOSER, trackInfo.composer);
				// The year is written only when it is non-empty. setFileInfo turns a missing year
				// into "", so this check also covers an absent year.
				if (trackInfo.year.length() > 0) {
					newTag.setField(FieldKey.YEAR, trackInfo.year);
				}
			}
			else if (editMode == EditMode.ALBUM) {
				newTag.setField(FieldKey.ALBUM, trackInfo.album);
			}
			// Artwork is set again explicitly after the field copy, and only when it carries image
			// bytes.
			if (oldTag != null) {
				if (oldTag.getFirstArtwork() != null) {
					if (oldTag.getFirstArtwork().getBinaryData() != null) {
						newTag.setField(oldTag.getFirstArtwork());
					}
				}
			}

			mediaFile.commit();
		}
		catch (Exception e) {
			return e;
		}

		return null;
	}

	// Writes the existing tag values back unchanged to check whether the tag can be saved as it is.
	private static boolean syncTagFields (Engine.TrackInfo trackInfo, EditMode editMode) {
		// Writes the file's current values back in place and commits. Any exception while reading,
		// setting or committing is logged and returned as false, which makes both callers fall
		// back to writeTagFields. Edit modes other than TRACK and ALBUM just commit the file
		// unchanged.
		try {
			AudioFile mediaFile = AudioFileIO.read(new File(
													   trackInfo.path));
			Tag baseTag = mediaFile.getTag();

			if (editMode == EditMode.TRACK) {
				baseTag.setField(baseTag.getFirstArtwork());
				baseTag.setField(FieldKey.TITLE, baseTag.getFirst(FieldKey.TITLE));
				baseTag.setField(FieldKey.ALBUM, baseTag.getFirst(FieldKey.ALBUM));
				baseTag.setField(FieldKey.ARTIST, baseTag.getFirst(FieldKey.ARTIST));
				baseTag.setField(FieldKey.COMPOSER, baseTag.getFirst(FieldKey.COMPOSER));
				baseTag.setField(FieldKey.YEAR, baseTag.getFirst(FieldKey.YEAR));
			}
			else if (editMode == EditMode.ALBUM) {
				baseTag.setField(baseTag.getFirstArtwork());
				baseTag.setField(FieldKey.ALBUM, baseTag.getFirst(FieldKey.ALBUM));
			}

			mediaFile.commit();
		}
		catch (Exception e) {
			AppUtils.logException(e);
			return false;
		}

		return true;
	}

	/**
	 * paths and mimeType are passed as parallel arrays. Each completion is posted to the UI thread
	 * before it is counted, so the one-element counter is only touched there. The library reload
	 * and the optional callback, called with two nulls, run once the count reaches paths.size().
	 * For example, with three paths they run on the third completion.
	 */
	private static void scanMediaFiles (final ArrayList<String> paths, final ArrayList<String> mimeType, final td.c_2 callback) {
		final int[] scannedCount = new int[] {0};

		MediaScannerConnection.scanFile(
			MainActivity.getInstance(), paths.toArray(new String[paths.size()]), mimeType.toArray(new String[mimeType.size()]),
			new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted (String path, Uri uri) {
					MainActivity.getInstance().runOnUiThread(
						new Runnable() {
							@Override
							public void run () {
								scannedCount[0]++;
								// Reload the library once every file has been scanned
								if (scannedCount[0] == paths.size()) {
									PanelMusicLibrary.getInstance().reloadLibrary();

									if (callback != null) {
										callback.a(null, null);
									}
								}
							}
						}
					);
				}
			}
		);
	}

	/**
	 * Saving is disabled while the image loads and is re-enabled in the finally block whatever the
	 * outcome. The loaded drawable is turned into a Bitmap, compressed to JPEG at quality 80, and
	 * wrapped in an unlinked AndroidArtwork with width and height fields of 500 and picture type
	 * 0. Only a non-null bitmap replaces pendingArtwork and clears artworkRemoved. Any exception
	 * shows an error toast and leaves the earlier pending artwork as it was.
	 */
	private void setArtworkFromUri (final Uri uri) {
		saveButton.setEnabled(false);
		ud.g_2.c(MainActivity.getInstance()).J(uri).V(500, 500).t0(new p2.g_2<Drawable>() {
			@Override
			public void b (Drawable resource, q2.b_2<? super Drawable> transition) {
				try {
					Bitmap bitmap;

					// This is an exact class match, so a subclass of BitmapDrawable takes the
					// other branch.
					if (resource.getClass().equals(BitmapDrawable.class)) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) resource;
						bitmap = bitmapDrawable.getBitmap();
					} else {
						j2.c_2 bitmapDrawable = (j2.c_2) resource;
						bitmap = bitmapDrawable.e();
					}

					if (bitmap != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
						byte[] albumArtBytes = stream.toByteArray();
						stream.close();

						pendingArtwork = new AndroidArtwork();
						pendingArtwork.setWidth(500);
						pendingArtwork.setHeight(500);
						pendingArtwork.setMimeType("image/jpeg");
						pendingArtwork.setPictureType(0);
						pendingArtwork.setBinaryData(albumArtBytes);
						pendingArtwork.setLinked(false);

						albumArtView.setImageUrlThroughGlide(uri);
						artworkRemoved = false;
					}
				} catch (Exception ex) {
					LibraryUtils.showToast(MainActivity.getInstance(),
						AppUtils.getString(R.string.error), Toast.LENGTH_SHORT);
				} finally {
					saveButton.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Only the save, close, remove-art and edit-art views are wired to this listener in init, and
	 * this method dispatches on which of them was clicked.
	 */
	@Override
	public void onClick (final View view) {
		if (view.equals(saveButton)) {
			LibraryUtils.hideKeyboard(view);

			final ArrayList<String> resultPaths = new ArrayList<String>(1);
			final ArrayList<String> resultMimeTypes = new ArrayList<String>(1);

			// A track save runs synchronously on the UI thread. It edits the existing tag in
			// place, commits, shows a toast and rescans the one file.
			if (editMode == EditMode.TRACK) {
				try {
					AudioFile mediaFile = AudioFileIO.read(new File(
															   trackInfo.path));

					Tag tag = mediaFile.getTag();
					tag.setField(FieldKey.TITLE, titleEditText.getText()
								 .toString());
					tag.setField(FieldKey.ALBUM, albumEditText.getText()
								 .toString());
					tag.setField(FieldKey.ARTIST, artistEditText.getText()
								 .toString());
					tag.setField(FieldKey.COMPOSER, composerEditText.getText()
								 .toString());
					// The year is stored only if it parses as an int. For example, "1999" is
					// written, while "" or "late 90s" throws, is logged, and leaves the stored
					// year unchanged. The original text is written, not the parsed number.
					try {
						Integer.parseInt(yearEditText.getText()
										 .toString());
						tag.setField(FieldKey.YEAR, yearEditText.getText()
									 .toString());
					}
					catch (Exception ignore) {
						AppUtils.logException(ignore);
					}

					// All existing artwork is deleted first so the pending image becomes the only
					// artwork.
					if (pendingArtwork != null) {
						if (tag.getArtworkList().size() > 0) {
							tag.deleteArtworkField();
						}

						tag.setField(pendingArtwork);
					}

					// Removing art sets pendingArtwork to null, and loading art clears this flag,
					// so at most one of these two artwork branches applies.
					if (artworkRemoved && tag.getArtworkList().size() > 0) {
						tag.deleteArtworkField();
					}

					mediaFile.commit();
					LibraryUtils.showToast(MainActivity.getInstance(),
						AppUtils.getString(R.string.update_successful), Toast.LENGTH_LONG);

					resultPaths.add(trackInfo.path);
					resultMimeTypes.add("audio/*");

					scanMediaFiles(resultPaths, resultMimeTypes, null);
				}
				catch (Exception ex) {
					LibraryUtils.showToast(MainActivity.getInstance(), AppUtils.getString(R.string.update_error),
						Toast.LENGTH_LONG);
				}
			}
			else if (editMode == EditMode.ALBUM) {
				// For an album save, the tracks are counted here on the UI thread to size the
				// progress bar and labels before the background task starts.
				final Cursor cursorMediaFiles = CursorLoader.queryAlbumTracks(albumId).cursor;
				final int total = cursorMediaFiles.getCount();

				View popupRootView = ((LayoutInflater) MainActivity.getInstance()
									  .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
										  R.layout.album_art_modification_progress, null, false);
				final TextView headerView = (TextView) popupRootView.findViewById(R.id.textView_Header);
				headerView.setText(R.string.please_wait);
				final TextView successText = (TextView) popupRootView.findViewById(R.id.textView_Progress);
				successText.setText(String.format(Locale.US, "%s: 0/%d",
					AppUtils.getString(R.string.success), cursorMediaFiles.getCount()));
				final TextView errorText = (TextView) popupRootView.findViewById(R.id.textView_Error);
				errorText.setText(String.format(Locale.US, "%s: 0",
					AppUtils.getString(R.string.error)));
				final ProgressBar progressBar = (ProgressBar) popupRootView.findViewById(R.id.progressBar);
				progressBar.setMax(total);
				progressBar.setProgress(0);

				// One-element arrays let the local and anonymous classes below change these flags
				// and counters, since captured locals must be effectively final.
				final boolean[] cancelled = {false};

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					MainActivity.getInstance());
				dialogBuilder.setView(popupRootView);
				final AlertDialog dialog = dialogBuilder.create();
				dialog.setCanceledOnTouchOutside(false);
				// The dialog can only be closed by its own button, which first sets cancelled so
				// the worker stops before the next track.
				dialog.setCancelable(false);

				dialog.show();

				final int[] successCount = new int[] {0};
				final int[] errorCount = new int[] {0};
				// The worker sets this only when the album row's ALBUM_ART value is null. The
				// button handler then offers to open the system settings page of the media
				// provider package.
				final Boolean[] finished = new Boolean[] {false};
				final Button cancelButton = (Button) popupRootView.findViewById(R.id.button_Cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						cancelled[0] = true;
						dialog.dismiss();

						// The album art path was missing from the media store, so offer to reset it
						if (finished[0] && editMode == EditMode.ALBUM) {
							String message = String.format(Locale.US, "1. %s MediaStorage\n",
								AppUtils.getString(R.string.open));
							message += String.format(Locale.US, "2. %s\n",
								AppUtils.getString(R.string.clear_media_storage_data));
							message += String.format(Locale.US, "3. %s\n",
								AppUtils.getString(R.string.restart_device));
							message += String.format(Locale.US, "4. %s\n",
								AppUtils.getString(R.string.wait_10_15_min));
							message += String.format(Locale.US, "5. %s\n\n",
								AppUtils.getString(R.string.open_the_application));
							message += AppUtils.getString(R.string.are_you_sure);

							LibraryUtils.showDialog(MainActivity.getInstance(),
								AppUtils.getString(R.string.reload_media_library), message,
								null, LibraryUtils.DialogButtons.YesNo,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick (DialogInterface dialogInterface, int i) {
										// Only the Yes (positive) answer opens the settings page;
										// any other button does nothing.
										if (i != DialogInterface.BUTTON_POSITIVE) {
											return;
										}

										Intent intentSettings = new Intent();
										intentSettings.setAction(
											android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package",
											"com.android.providers.media", null);
										intentSettings.setData(uri);
										MainActivity.getInstance().startActivity(intentSettings);
									}
								}
							);
						}
					}
				});

				// Posted once per track from the worker. It reads the shared counters when it
				// runs, so it shows the latest counts. For example, with 10 tracks, 7 saved and 1
				// failed, it shows 7/10, error 1 and progress 8.
				class ProgressUpdater implements Runnable {
					@Override
					public void run() {
						successText.setText(String.format(Locale.US, "%s: %d/%d",
							AppUtils.getString(R.string.success), successCount[0], total));
						errorText.setText(String.format(Locale.US, "%s: %d",
							AppUtils.getString(R.string.error), errorCount[0]));
						progressBar.setProgress(successCount[0] + errorCount[0]);
					}
				}

				// doInBackground returns null when no track failed and an Exception otherwise.
				// onComplete turns that into the success or error header, relabels the button Done
				// and rescans the collected paths.
				class AlbumUpdateTask implements AppUtils.TaskCallback {
					@Override
					public void onComplete(Object result) {
						cancelButton.setText(R.string.done);
						headerView.setText(result == null ? R.string.success : R.string.update_error);

						// Only paths whose commit succeeded were added, so failed and skipped
						// tracks are not rescanned.
						scanMediaFiles(resultPaths, resultMimeTypes, new td.c_2() {
							@Override
							public void a(Object[] result, Exception ex) { }
						});
					}

					@Override
					public void onPrepare() { }

					@Override
					public Object doInBackground (Object[] params) {
						// Each track goes through the same sync-or-rewrite step as setFileInfo and
						// is then reopened and edited. A failure on one track only increments
						// errorCount, and the loop moves on to the next track.
						if (cursorMediaFiles != null) {
							if (cursorMediaFiles.moveToFirst()) {
								do {
									if (cancelled[0]) {
										break;
									}

									try {
										String filePath = cursorMediaFiles.getString(
											cursorMediaFiles.getColumnIndex(MediaStore.Audio.Media.DATA));

										Engine.TrackInfo trackInfo = new Engine.TrackInfo();
										Engine.TrackInfo.readMetadata(filePath, trackInfo);

										// The error returned by writeTagFields is not checked
										// here, and the file is reopened and edited either way.
										if (!syncTagFields(trackInfo, editMode)) {
											writeTagFields(trackInfo, editMode);
										}

										AudioFile mediaFile = AudioFileIO.read(new File(filePath));
										Tag tag = mediaFile.getTag();

										if (pendingArtwork != null) {
											if (tag.getArtworkList().size() > 0) {
												tag.deleteArtworkField();
											}

											tag.setField(pendingArtwork);
										}

										if (artworkRemoved && tag.getArtworkList().size() > 0) {
											tag.deleteArtworkField();
										}

										// The album text is read from the EditText inside the
										// worker and set on every track, even when it is
										// unchanged.
										tag.setField(FieldKey.ALBUM, albumEditText.getText()
											.toString());

										mediaFile.commit();
										resultPaths.add(filePath);
										resultMimeTypes.add("audio/*");

										successCount[0]++;
									} catch (Exception ex) {
										errorCount[0]++;
									} finally {
										// This is in finally so the dialog updates after failures
										// as well as successes.
										MainActivity.getInstance().runOnUiThread(new ProgressUpdater());
									}
								} while (cursorMediaFiles.moveToNext());
							}

							// The cursor is closed after the loop, including when the loop stops
							// early on cancel.
							cursorMediaFiles.close();

							// Replace the media store's cached album art file as well
							try {
								// The media store's cached cover file is touched only when the
								// artwork changed. The file at the ALBUM_ART path is deleted and,
								// if there is pending artwork, rewritten from its JPEG bytes.
								// Exceptions here are swallowed and do not change the task's
								// result.
								if (artworkRemoved || pendingArtwork != null) {
									Cursor cursorAlbum = CursorLoader.queryAlbum(albumId);

									if (cursorAlbum != null) {
										try {
										if (cursorAlbum.moveToFirst()) {
											String albumDir = cursorAlbum.getString(
												cursorAlbum.getColumnIndex(
													MediaStore.Audio.Albums.ALBUM_ART));
											if (albumDir != null) {
												if (new File(albumDir).exists()) {
													new File(albumDir).delete();

													if (pendingArtwork != null) {
														ByteArrayInputStream inputStream =
															new ByteArrayInputStream(pendingArtwork.getBinaryData());

														if (LibraryUtils.copyStream(inputStream,
															new FileOutputStream(new File(albumDir))).length() == 0) {
															ud.g_2.a(MainActivity.getInstance()).b();
														}
													}

													if (artworkRemoved) {
														ud.g_2.a(MainActivity.getInstance()).b();
													}
												}
											} else {
												// A null ALBUM_ART path sets finished, which enables
												// the reset prompt in the button handler.
												finished[0] = true;
											}
										}

										} finally {
											cursorAlbum.close();
										}
									}
								}
							}
							catch (Exception ignore) {}

						}

						// For example, 12 tracks with one failure return an Exception, so the
						// header reads update error even though 11 tracks were saved.
						return errorCount[0] == 0 ? null : new Exception("Error!");
					}
				};

				AppUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new AlbumUpdateTask());
			}
		}
		else if (view.equals(closeButton)) {
			MainActivity.getInstance().panelNavigator.goBack();
		}
		else if (view.equals(removeArtButton)) {
			// The placeholder art is chosen from the track or album id, and resource 0 is used in
			// other modes. Nothing is written to the file until Save.
			int resId = 0;
			if (editMode == EditMode.TRACK) {
				resId = AppUtils.getDefaultArtResource(trackInfo.trackId);
			}
			else if (editMode == EditMode.ALBUM) {
				resId = AppUtils.getDefaultArtResource(albumId);
			}

			albumArtView.setImageResourceThroughGlide(resId);
			pendingArtwork = null;
			artworkRemoved = true;
		}
		else if (view.getId() == R.id.imageView_EditAlbumArt) {
			// The search starts from the current album text.
			albumArtFinder.showSearchDialog(view, albumEditText.getText().toString());
		}
	}

	/**
	 * Clears the static reference so that getInstance returns null once the panel leaves the
	 * window.
	 */
	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();

		if (instance != null) {
			instance.clear();
		}

		instance = null;
	}

	/**
	 * Switches to ALBUM mode, where only the album field and the artwork stay visible. The album
	 * text field is not filled in here, and whatever it holds at save time is written to every
	 * track of the album.
	 */
	public void setAlbumInfo (long albumId) {
		this.editMode = EditMode.ALBUM;
		this.albumId = albumId;
		ArtLoader.load(albumArtView, PanelMusicLibrary.MusicLibraryType.Album, albumId);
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
	 * Switches to TRACK mode. Missing values become "" so the form and writeTagFields never
	 * receive null. Before the form is filled, syncTagFields test-writes the file's tag; if that
	 * fails, writeTagFields rebuilds it. If that also fails, an error toast shows and the method
	 * returns early, leaving the form empty and Save disabled.
	 */
	public void setFileInfo (String file) {
		this.editMode = EditMode.TRACK;

		trackInfo = new Engine.TrackInfo();
		Engine.TrackInfo.readMetadata(file, trackInfo);

		trackInfo.title = AppUtils.valueOrDefault(trackInfo.title, "");
		trackInfo.album = AppUtils.valueOrDefault(trackInfo.album, "");
		trackInfo.artist = AppUtils.valueOrDefault(trackInfo.artist, "");
		trackInfo.composer = AppUtils.valueOrDefault(trackInfo.composer, "");
		trackInfo.year = AppUtils.valueOrDefault(trackInfo.year, "");

		if (!syncTagFields(trackInfo, editMode)) {
			Exception ex = writeTagFields(trackInfo, editMode);

			if (ex != null) {
				LibraryUtils.showToast(MainActivity.getInstance(),
					String.format(Locale.US, "ERROR: %s", ex.getMessage()), Toast.LENGTH_LONG);
				return;
			}
		}

		// The requested artwork size is 70% of the image view's current width. For example, a 400
		// px view gives 280, and a view not yet laid out gives 0.
		trackInfo.loadArtwork(MainActivity.getInstance(), false, 0, Math.round(albumArtView.getWidth() * 0.7f), new Engine.TrackInfo.ArtworkCallback() {
			@Override
			public void onArtworkLoaded (Drawable drawable) {
				albumArtView.setImageDrawable(drawable);
			}
		});

		titleEditText.setText(trackInfo.title);
		albumEditText.setText(trackInfo.album);
		artistEditText.setText(trackInfo.artist);
		composerEditText.setText(trackInfo.composer);
		yearEditText.setText(trackInfo.year);
		saveButton.setEnabled(true);
	}

	public ViewGroup getLastViewGroup () {
		return lastViewGroup;
	}

}
