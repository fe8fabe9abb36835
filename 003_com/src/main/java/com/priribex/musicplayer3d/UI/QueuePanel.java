/*
 * Slides a 320 dp wide list of the current playlist in from the right over the main activity's
 * panel holder. It slides and fades the list back out on hide, or on any touch that reaches the
 * panel itself. A static weak reference records whether a panel exists; the private constructor
 * sets it and detaching clears it. show, hide, updateAdVisibility and setAdapterEnabled all go
 * through that reference. Rows read count, path and play order from the playback engine's
 * playlist, while a background thread queries MediaStore per row and posts the results to the UI
 * thread, checking that the row was not recycled meanwhile.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ads.AdManager;
import app.images.WaitNotifyLock;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class QueuePanel extends RelativeLayout {

        /**
         * Fixed at 320 dp in the constructor and applied to the list, the header and the view with
         * id view, so all three line up.
         */
        private int panelWidth;
        private ListView listView = null;
        private ViewGroupCallback listener;
        /**
         * Set when a panel is constructed and cleared in onDetachedFromWindow; isShowing is true
         * only while it holds a live panel, so at most one panel is tracked at a time.
         */
        private static WeakReference<QueuePanel> instance = null;

        /**
         * Private, so panels come only from show; the static reference is set first, which makes
         * isShowing true before the panel is even added to the holder.
         */
        private QueuePanel(Context context, AttributeSet attrs) {
            super(context, attrs);
            instance = new WeakReference<>(this);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.panel_queue, this, true);

            this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            panelWidth = UiUtils.dpToPx(320);

            listView = findViewById(R.id.listView_Queue);
            listView.getLayoutParams().width = panelWidth;
            listView.setFastScrollEnabled(true);

            findViewById(R.id.view).getLayoutParams().width = panelWidth;

            TextView headerTextView = findViewById(R.id.textView_Header);
            headerTextView.getLayoutParams().width = panelWidth;
            // The header shows the playlist size at construction time, for example the localized
            // label followed by [12] for twelve tracks.
            int size = PlaybackEngine.getInstanceOrNull().getPlaylist().getCount();
            headerTextView.setText(String.format(Locale.US, "%s [%d]", AppUtils.getStringById(R.string.current_playing_songs), size));

            // Runs past its showing check here because instance is already set, but still returns
            // early if the app service is not running.
            updateAdVisibility();
        }

        /**
         * Reverses show: moves the panel right by a third of the window width and fades it to zero
         * over 300 ms, then removes it from the holder, which leads to onDetachedFromWindow
         * clearing the static reference.
         */
        public static void hide() {
            if (!QueuePanel.isShowing()) return;

            ObjectAnimator obtranx = AppUtils.createPropertyAnimator(
                    QueuePanel.instance.get(),
                    RelativeLayout.TRANSLATION_X,
                    0,
                    0,
                    null,
                    null,
                    MainActivity.getInstance().getWindow().getDecorView().getWidth() / 3
            );

            ObjectAnimator obalph = AppUtils.createPropertyAnimator(
                    QueuePanel.instance.get(),
                    RelativeLayout.ALPHA,
                    0,
                    0,
                    null,
                    null,
                    0.0f
            );

            // Runs both animators together; the per-animator arguments are zero and null, and 300
            // and the accelerate-decelerate interpolator are passed to the set instead.
            AppUtils.createAnimatorSet(
                    0,
                    300,
                    new AccelerateDecelerateInterpolator(),
                    new AppUtils.AnimationListener() {
                        @Override
                        public void onAnimationEvent(Animator animator, AppUtils.AnimationEvent event) {
                            if (event != AppUtils.AnimationEvent.END) return;
                            // Re-checked because the panel may already have been detached while
                            // the animation ran.
                            if (QueuePanel.isShowing()) {
                                MainActivity.getInstance().panelHolder.removeView((View) QueuePanel.getInstance().get());
                            }
                        }
                    },
                    obtranx, obalph).start();

            // The listener is called as soon as the animation starts, not when it ends, while the
            // panel is still attached.
            if (instance.get().listener != null) {
                instance.get().listener.applyTo(instance.get());
            }
        }

        /**
         * Does nothing if a panel is already tracked. Otherwise it builds the panel, places it a
         * third of the window width to the right and fully transparent, adds it to the holder and
         * animates it to its resting position and full opacity over 300 ms.
         */
        public static void show(Context context, ViewGroupCallback listener) {
            if (QueuePanel.isShowing()) return;

            QueuePanel panel = new QueuePanel(context, null);
            // Kept on the panel so hide can call it later.
            panel.listener = listener;

            panel.setTranslationX(MainActivity.getInstance().getWindow().getDecorView().getWidth() / 3);
            panel.setAlpha(0.0f);

            MainActivity.getInstance().panelHolder.addView(panel);

            ObjectAnimator obtranx = AppUtils.createPropertyAnimator(
                    instance.get(),
                    RelativeLayout.TRANSLATION_X,
                    0,
                    0,
                    null,
                    null,
                    0.0f
            );

            ObjectAnimator obalph = AppUtils.createPropertyAnimator(
                    instance.get(),
                    RelativeLayout.ALPHA,
                    0,
                    0,
                    null,
                    null,
                    1.0f
            );

            AppUtils.createAnimatorSet(
                    0,
                    300,
                    new AccelerateDecelerateInterpolator(),
                    new AppUtils.AnimationListener() {
                        @Override
                        public void onAnimationEvent(Animator animator, AppUtils.AnimationEvent event) {
                            if (event != AppUtils.AnimationEvent.END) return;

                            // The list stays empty while sliding in; the adapter, and with it the
                            // artwork thread, is created only after the animation ends and a
                            // further 100 ms pass, and only if the panel still exists then.
                            if(QueuePanel.getInstance() == null) return;
                            ((QueuePanel) QueuePanel.getInstance().get()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (QueuePanel.getInstance() == null || QueuePanel.getInstance().get() == null) return;

                                    QueuePanel.getListView((QueuePanel) QueuePanel.getInstance().get()).setAdapter(new QueueAdapter());
                                    int currentIndex = PlaybackEngine.getInstanceOrNull().getPlaylist().getCurrentIndex();
                                    // Together with the next decrement, the list scrolls to two
                                    // rows above the current track, clamped at zero: current index
                                    // 5 selects row 3, and index 1 selects row 0.
                                    if (--currentIndex < 0) currentIndex = 0;

                                    // Keep a little context above the current song
                                    if (--currentIndex < 0) currentIndex = 0;
                                    QueuePanel.getListView((QueuePanel) QueuePanel.getInstance().get()).setSelection(currentIndex);
                                }
                            }, 100);
                        }
                    },
                    obtranx, obalph).start();

        }

        /**
         * Hides the ad container once the service reports a purchase and shows it otherwise; does
         * nothing when the service or the panel is absent.
         */
        public static void updateAdVisibility() {
            if (AppService.getInstance() == null) return;
            if(!QueuePanel.isShowing()) return;

            QueuePanel queuePanel = QueuePanel.instance.get();

            queuePanel.findViewById(R.id.adContainer).setVisibility(
                    AppService.getInstance().purchased ? View.GONE : View.VISIBLE
            );

        }

        /**
         * Switches per-row metadata and artwork loading on or off and rebinds the rows; with it
         * off, rebound rows for existing files stay blank. Has no effect before show has set the
         * adapter.
         */
        public static void setAdapterEnabled(boolean enabled) {
            if(instance == null || instance.get() == null) return;

            QueueAdapter adapter = (QueueAdapter) instance.get().listView.getAdapter();
            if(adapter == null) return;
            adapter.setArtworkEnabled(enabled);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if(instance != null) instance.clear();
            instance = null;
            QueueAdapter adapter = (QueueAdapter) listView.getAdapter();
            if(adapter != null) adapter.stopLoader();
        }

        @Override
        protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);

            if (this.getVisibility() == VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
                AdManager.showBanner((ViewGroup) findViewById(R.id.adContainer));
            }

            updateAdVisibility();
        }

        static ListView getListView(QueuePanel queuePanel) {
            return queuePanel.listView;
        }

        /**
         * Returns the raw reference, which is null once a panel has been detached, so callers
         * check both it and its target.
         */
        static WeakReference getInstance() {
            return QueuePanel.instance;
        }

        public static boolean isShowing() {
            return QueuePanel.instance != null && QueuePanel.instance.get() != null;

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            QueuePanel.hide();
            return true;
        }

        /**
         * Adapter over the playback engine's playlist, using the path per position and the play
         * order as item id. Each instance starts its own ArtworkLoader thread, which stopLoader
         * ends.
         */
        private static class QueueAdapter extends BaseAdapter {

            /**
             * When false, getView clears rows without queuing them, so neither text nor artwork is
             * loaded.
             */
            private boolean artworkEnabled = true;

            private ArtworkLoader loader;

            public QueueAdapter() {
                this.loader = new ArtworkLoader();
                this.loader.start();
            }
            void setArtworkEnabled(boolean enabled) {
                QueueAdapter.this.artworkEnabled = enabled;
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;

                // Listeners and the hidden option and serial-number views are set up once per
                // inflated row; recycled rows keep them.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) AppService.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.listview_item_in_music_library, parent, false);

                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is highlighted at once; the tag holds the position from the
                            // last bind, so a recycled row plays the track it currently shows.
                            v.setBackgroundResource(R.color.color_of_panelqueue_foreground);
                            int position = (int) v.getTag();
                            PlaybackEngine.getInstanceOrNull().playTrackAt(position, true, true, false);
                        }
                    });

                    view.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Re-enables loading on touch without notifying the adapter, so
                                // rows already bound are not redone; returning false lets the
                                // click listener still fire.
                                QueueAdapter.enableArtwork(QueueAdapter.this, true);
                            }
                            return false;
                        }
                    });

                    View optionView = view.findViewById(R.id.imageView_Option);
                    optionView.setVisibility(View.GONE);

                    View slNoView = view.findViewById(R.id.textView_SlNo);
                    slNoView.setVisibility(View.GONE);
                }

                // The tag must be set before queuing, since bindItem compares it with the queued
                // position to drop results for rows recycled meanwhile.
                view.setTag(position);
                XImageView artworkView = view.findViewById(R.id.imageView_AlbumArt);
                TextView topTV = view.findViewById(R.id.textView_Top);
                TextView middleLeftTV = view.findViewById(R.id.textView_MiddleLeft);
                TextView bottomTV = view.findViewById(R.id.textView_Bottom);
                TextView middleRightTV = view.findViewById(R.id.textView_MiddleRight);

                String filePath = (String) getItem(position);
                File file = new File(filePath);
                // Missing files are marked in red with the file name, and no lookup is queued for
                // them.
                if (!file.exists()) {
                    topTV.setText(UiUtils.getFileNameWithoutExtension(file));
                    middleLeftTV.setText(R.string.file_not_found);
                    bottomTV.setText("");
                    middleRightTV.setText("");
                    artworkView.setImageBitmap(null);
                    view.setBackgroundColor(Color.RED);
                } else {
		            // Cleared because the row may be a recycled view still showing another track
		            // until the loader fills it.
		            topTV.setText("");
		            middleLeftTV.setText("");
		            bottomTV.setText("");
		            middleRightTV.setText("");
		            artworkView.setImageBitmap(null);

                	if(artworkEnabled) {
                        loader.enqueue(new QueueItem(position, view, file));
	                }


                    // The current track is found by comparing the engine's play order with this
                    // row's id, so the highlight follows play order rather than list position.
                    if (PlaybackEngine.getInstanceOrNull().getCurrentPlayOrder() == getItemId(position)) {
                        view.setBackgroundResource(R.color.color_of_panelqueue_foreground);
                    } else {
                        // Color.RED minus itself is 0, a fully transparent color, which removes
                        // any earlier red or highlight from a recycled row.
                        view.setBackgroundColor(Color.RED - Color.RED);
                    }
                    
                }

                return view;
            }

            /**
             * Sets the flag only; unlike setArtworkEnabled, it triggers no rebind.
             */
            static void enableArtwork(QueueAdapter adapter, boolean b) {
                adapter.artworkEnabled = b;
            }

            void stopLoader() {
            	loader.cancel();
            }

            @Override
            public int getCount() {
                // All three getters read the engine on each call, so the rows reflect the playlist
                // as it is when they are drawn.
                return PlaybackEngine.getInstanceOrNull().getPlaylist().getCount();
            }

            @Override
            public Object getItem(int position) {
                return PlaybackEngine.getInstanceOrNull().getPlaylist().getPath(position);
            }

            @Override
            public long getItemId(int position) {
                return PlaybackEngine.getInstanceOrNull().getPlaylist().getPlayOrder(position);
            }

        }

        /**
         * Single worker thread that takes queued rows in order, queries MediaStore for each file
         * path off the UI thread and hands the cursor to bindItem on the UI thread.
         */
        private static class ArtworkLoader extends Thread {
            boolean running = true;
            /**
             * True while run is inside its loop; cancel polls it to know when the thread has
             * finished.
             */
            boolean loading = false;
            WaitNotifyLock signal = new WaitNotifyLock("");
            /**
             * Shared with the UI thread; every add, remove and clear holds its lock.
             */
            ArrayList<QueueItem> pending = new ArrayList<>(30);

            /**
             * Called from getView on the UI thread; the signal lets a run loop waiting on an empty
             * list continue.
             */
            void enqueue(QueueItem item) {
                synchronized (pending) {
                    pending.add(item);
                }
                signal.notifyLocked(false, 1);
            }

            /**
             * Drops unprocessed items, asks the loop to end and keeps signalling every 50 ms until
             * run sets loading to false, so the caller stays blocked until the thread finishes its
             * current item.
             */
            void cancel() {
                synchronized (pending) {
                    pending.clear();
                }
                running = false;
                while(loading) {
                    signal.notifyLocked(false, 2);
                    try {Thread.sleep(50);} catch (Exception e) {}
                }
            }

            @Override
            public void run() {
                loading = true;

                while (running) {
                    try {
                        // Waits only when nothing is queued; otherwise items are taken back to
                        // back.
                        if (pending.size() == 0) {
                            signal.awaitLocked(false, 1);
                        }

                        // Checked after the wait so that a cancel which signalled the lock ends
                        // the loop without taking another item.
                        if (!running) break;

                    	final QueueItem item;
                    	synchronized (pending) {
                    	    item = pending.remove(0);
                    	}

                    	// The query runs on this thread; the cursor then passes to the UI thread,
                    	// which closes it.
                    	final Cursor cursor = MediaQueries.queryTracksByPath(item.file.getAbsolutePath());

                        Activity activity = MainActivity.getInstance();
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindItem(cursor, item);
                                }
                            });
                        } else if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                    	AppUtils.logException(e);
                    }
                }

                loading = false;
            }
            /**
             * Runs on the UI thread. Fills the row from the first cursor row, or loads artwork by
             * path when the query found nothing, then fills any still-empty title, album and
             * artist with fallbacks; the cursor is closed on every path.
             */
            private void bindItem(Cursor cursor, QueueItem item) {
                // A different tag means the row was recycled for another position after queuing,
                // so the result is dropped.
                if((int)item.view.getTag() == item.position) {

                    View view = item.view;
                    File file = item.file;

                    XImageView artworkView = view.findViewById(R.id.imageView_AlbumArt);
                    TextView topTV = view.findViewById(R.id.textView_Top);
                    TextView middleLeftTV = view.findViewById(R.id.textView_MiddleLeft);
                    TextView bottomTV = view.findViewById(R.id.textView_Bottom);
                    TextView middleRightTV = view.findViewById(R.id.textView_MiddleRight);

                    try {
                        if (cursor.moveToFirst()) {
                            topTV.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                            middleLeftTV.setText(AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))));
                            bottomTV.setText(AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))));
                            middleRightTV.setText(AppUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));

                            // With a match, artwork is looked up by the MediaStore track id.
                            AlbumArtLoader.loadArtwork(artworkView, MusicLibraryPanel.LibraryType.Track, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));

                        } else {
                            AlbumArtLoader.loadArtwork(artworkView, MusicLibraryPanel.LibraryType.Track, file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    } finally {
                        if(cursor != null) cursor.close();

                        // The title falls back to the file name without extension.
                        if(topTV.getText().length() == 0) {
                            topTV.setText(UiUtils.getFileNameWithoutExtension(file));
                        }

                        // Fall back to the parent folder name
                        if(middleLeftTV.getText().length() == 0) {
                            // For /storage/Music/Rock/song.mp3 the split ends with Rock and
                            // song.mp3, so the album line shows Rock.
                            String[] fpas = file.getAbsolutePath().split("/");
                            if(fpas.length >= 2){
                                middleLeftTV.setText(fpas[fpas.length - 2]);
                            }
                        }
                        // Artist text passes through nonEmptyOrDefault again, covering rows where
                        // the cursor had no match.
                        bottomTV.setText(AppUtils.nonEmptyOrDefault(bottomTV.getText().toString()));
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        /**
         * One queued lookup: the position and row view as they were at queue time, plus the file
         * to query.
         */
        private static class QueueItem {
            QueueItem(int position, View view, File file) {
                this.position = position;
                this.view = view;
                this.file = file;
            }
            int position;
            View view;
            File file;
        }

}
