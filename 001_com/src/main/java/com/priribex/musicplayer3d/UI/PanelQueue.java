/*
 * Shows the play queue as a 320dp-wide side panel that slides in over the main activity's panel
 * holder, lists the engine's playlist, and plays the tapped entry. A static weak reference tracks
 * the one live panel: show builds it and animates it in, hide animates it out and removes it, and
 * detaching clears the reference so isShowing turns false. Rows are first bound blank, then a
 * background MetadataLoader thread queries the media store per file and posts each result back to
 * the UI thread. Stale results are dropped by comparing the row's position tag, and the ad
 * banner's visibility follows the service's purchased flag.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Service;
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

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.R;
import app.images.WaitNotifyLock;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PanelQueue extends RelativeLayout {

    /**
     * Width in pixels shared by the list, the waiting text and the title so the three line up; set
     * from 320dp at construction.
     */
    private int panelWidth;

    /**
     * The panel currently shown; null or cleared means no panel, which is what isShowing tests.
     * Being weak, this static alone does not keep a removed panel alive.
     */
    private static WeakReference<PanelQueue> currentInstance;

    private ListView listView = null;

    /**
     * Callback given to show; hide calls its onContainerReady right after starting the exit
     * animation, while the panel is still attached.
     */
    private ContainerCallback listener;

    /**
     * Private, so panels are only built through show. Registers itself as the current instance
     * before inflating, so updateVisibility at the end already sees this panel.
     */
    private PanelQueue(Context context, AttributeSet attrs) {
        super(context, attrs);

        currentInstance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_queue, this, true);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panelWidth = AndroidUtils.dpToPx(320);

        listView = (ListView) findViewById(R.id.panel_queue_listview);
        listView.getLayoutParams().width = panelWidth;
        listView.setFastScrollEnabled(true);

        findViewById(R.id.panel_queue_text_waiting).getLayoutParams().width = panelWidth;

        TextView textTitle = (TextView) findViewById(R.id.panel_queue_text_title);
        textTitle.getLayoutParams().width = panelWidth;
        // The title carries the queue length in brackets, e.g. 12 entries gives "title [12]"; the
        // count is read once here and is not refreshed while the panel stays open.
        textTitle.setText(String.format(Locale.US, "%s [%d]",
                CommonUtils.getStringOrEmpty(R.string.play_queue_title),
                Engine.getInstance().getPlaylist().getCount()));

        updateVisibility();
    }

    /**
     * No-op when nothing is showing; otherwise runs the exit animation and removes the panel from
     * the holder when it ends.
     */
    public static void hide() {
        if (!isShowing()) {
            return;
        }

        // Moves right by a third of the decor view width, the same offset show starts from, while
        // fading to alpha 0, both over 300ms.
        final ObjectAnimator animatorMove = CommonUtils.createPropertyAnimator(
                currentInstance.get(),
                View.TRANSLATION_X,
                0L, 0L,
                null,
                null,
                ((Activity)MainActivity.getInstance()).getWindow().getDecorView().getWidth() / 3
        );

        final ObjectAnimator animatorFadeOut = CommonUtils.createPropertyAnimator(
                currentInstance.get(),
                View.ALPHA,
                0L, 0L,
                null,
                null,
                0//fade
        );

        AnimatorSet set = CommonUtils.createAnimatorSet(
                0, 300L,
                new AccelerateDecelerateInterpolator(),
                new CommonUtils.AnimationEventListener() {
                    @Override
                    public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event) {
                        // isShowing is checked again because the reference may have been cleared
                        // during the 300ms; removeView triggers onDetachedFromWindow, which clears
                        // it.
                        if (event == CommonUtils.AnimationEvent.END && isShowing()) {
                            MainActivity.getInstance().panelHolder.removeView(currentInstance.get());
                        }
                    }
                },
                animatorMove,
                animatorFadeOut
        );
        set.start();

        if(currentInstance.get().listener != null) {
            currentInstance.get().listener.onContainerReady(currentInstance.get());
        }
    }

    /**
     * True only while a reference exists and still holds a panel; onDetachedFromWindow sets it to
     * null.
     */
    public static boolean isShowing() {
        return currentInstance != null && currentInstance.get() != null;
    }

    /**
     * Returns at once if a panel is already showing, so repeated calls do not stack panels.
     */
    public static void show(Context context, ContainerCallback callback) {
        if(isShowing()) {
            return;
        }

        currentInstance = new WeakReference<>(new PanelQueue(context, null));
        currentInstance.get().listener = callback;
        // Starts shifted right by a third of the window width and fully transparent, then animates
        // to translation 0 and alpha 1.
        currentInstance.get().setTranslationX(((Activity)MainActivity.getInstance()).getWindow().getDecorView().getWidth() / 3);
        currentInstance.get().setAlpha(0.0f);

        // Added to the holder before the animators start so they act on an attached view.
        MainActivity.getInstance().panelHolder.addView(currentInstance.get());

        final ObjectAnimator animatorMove = CommonUtils.createPropertyAnimator(
                currentInstance.get(),
                View.TRANSLATION_X,
                0L, 0L,
                null,
                null,
                0
        );

        final ObjectAnimator animatorFadeIn = CommonUtils.createPropertyAnimator(
                currentInstance.get(),
                View.ALPHA,
                0L, 0L,
                null,
                null,
                1//fade
        );

        AnimatorSet set = CommonUtils.createAnimatorSet(
                0, 300L,
                new AccelerateDecelerateInterpolator(),
                new CommonUtils.AnimationEventListener() {
                    @Override
                    public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event) {
                        if (event == CommonUtils.AnimationEvent.END) {
                            if(currentInstance == null)
                                return;
                            // The adapter is attached only 100ms after the slide-in ends, keeping
                            // row inflation and the loader thread out of the animation; the
                            // runnable re-checks the reference because the panel may be closed in
                            // between.
                            currentInstance.get().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(currentInstance != null && currentInstance.get() != null) {
                                        currentInstance.get().listView.setAdapter(new QueueAdapter());
                                        // keep a couple of rows above the current track visible
                                        int position = Engine.getInstance().getPlaylist().getCurrentPosition() - 2;
                                        // Clamped at 0: current position 1 gives 1 - 2 = -1, so
                                        // row 0 is selected; current 10 selects row 8.
                                        if(position < 0)
                                            position = 0;
                                        currentInstance.get().listView.setSelection(position);
                                    }
                                }
                            }, 100L);
                        }
                    }
                },
                animatorMove,
                animatorFadeIn
        );
        set.start();
    }

    /**
     * Hides the banner when the service reports a purchase, shows it otherwise; returns early when
     * the service or the panel is absent.
     */
    public static void updateVisibility() {
        if(AppService.getInstance() == null) {
            return;
        }
        if(!isShowing()) {
            return;
        }
        currentInstance.get().findViewById(R.id.panel_queue_ads_banner).setVisibility(AppService.getInstance().purchased ? GONE : VISIBLE);
    }

    /**
     * Runs whenever this panel leaves the window, including after hide removes it, so the shared
     * reference is cleared and the loader thread is stopped with the list.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(currentInstance != null) {
            currentInstance.clear();
        }
        currentInstance = null;
        // The adapter is still null if the panel detaches before the delayed post has set it.
        QueueAdapter adapter = (QueueAdapter) listView.getAdapter();
        if(adapter != null) {
            adapter.stopLoader();
        }
    }

    /**
     * Any touch that reaches the panel itself closes it; returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hide();
        return true;
    }

    /**
     * Loads an ad into the banner each time the panel becomes visible, but not while the video
     * player activity exists.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(getVisibility() == VISIBLE) {
            if(VideoPlayerViewActivity.getInstance() == null) {
                AdManager.loadBanner((ViewGroup) findViewById(R.id.panel_queue_ads_banner));
            }
        }
        updateVisibility();
    }

    /**
     * Passes the flag on to the adapter's setLoadEnabled, which rebinds the visible rows; does
     * nothing before the adapter is set.
     */
    public static void setPaused(boolean paused) {
        if(currentInstance == null)
            return;
        if(currentInstance.get() == null)
            return;
        QueueAdapter adapter = (QueueAdapter) currentInstance.get().listView.getAdapter();
        if(adapter != null)
            adapter.setLoadEnabled(paused);
    }

    /**
     * One worker thread per adapter that takes row requests in FIFO order, runs a media store
     * query for each, and binds the result on the UI thread.
     */
    private static class MetadataLoader extends Thread {

        /**
         * Records the position the view was bound for, so a recycled view can be recognised as
         * stale when its result arrives.
         */
        private static class RowRequest {
            int position;
            View view;
            File file;

            RowRequest(int p, View v, File f) {
                position = p;
                view = v;
                file = f;
            }
        }

        /**
         * Shared between the UI thread and the worker: keepRunning asks the loop to end, isWorking
         * reports whether run is still inside it.
         */
        boolean keepRunning = true;
        boolean isWorking = false;

        /**
         * signal wakes the worker on a new request or on stop; pending is guarded by synchronizing
         * on the list itself.
         */
        WaitNotifyLock signal = new WaitNotifyLock("");
        ArrayList<RowRequest> pending = new ArrayList<>(30);

        /**
         * Appends at the tail and wakes the worker; several requests for the same view are all
         * kept and each is processed.
         */
        void enqueue(RowRequest row) {
            synchronized (pending) {
                pending.add(row);
            }
            signal.notifyLocked(false, 1);
        }

        /**
         * Drops queued requests, asks the loop to finish, and blocks the caller, re-signalling
         * every 50ms, until run has left its loop.
         */
        void stopWorker() {
            synchronized (pending) {
                pending.clear();
            }
            keepRunning = false;
            while (isWorking) {
                signal.notifyLocked(false, 2);
                try {Thread.sleep(50);} catch (Exception e){}
            }
        }

        @Override
        public void run() {
            isWorking = true;
            while (keepRunning) {
                try {
                    boolean isEmpty;
                    synchronized (pending) {
                        isEmpty = pending.size() == 0;
                    }
                    if(isEmpty) {
                        // Waits only when the queue looked empty; keepRunning is checked after
                        // waking so a stop signal ends the loop instead of taking an item.
                        signal.awaitLocked(false, 1);
                    }
                    if (keepRunning) {
                        final RowRequest request;
                        synchronized (pending) {
                            // Takes the oldest request; if the queue is empty after a wake-up,
                            // remove throws, the catch below logs it and the loop waits again.
                            request = pending.remove(0);
                        }
                        // The lookup runs on this worker thread, off the UI thread.
                        final Cursor cursor = MediaCursors.queryTracksByPath(
                                request.file.getAbsolutePath()
                        );
                        // The cursor is handed to bindRow, which closes it; without an activity it
                        // is closed here and the row stays blank.
                        final Activity activity = MainActivity.getInstance();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindRow(cursor, request);
                                }
                            });
                        }
                        else if (cursor != null) {
                            cursor.close();
                        }
                    }
                    else {
                        break;
                    }
                }
                catch (Exception e) {CommonUtils.logException(e);}
            }
            isWorking = false;
        }

        /**
         * Runs on the UI thread. Fills the row from the first cursor row, or loads artwork by file
         * path when the store has no match, then fills any still-empty fields from the file
         * itself.
         */
        private void bindRow(Cursor cursor, RowRequest request) {
            Integer p = (Integer) request.view.getTag();
            // The view may have been recycled for another position since the request was queued;
            // the unboxed tag is compared with the requested position and mismatches are dropped.
            if(p != request.position) {
                if (cursor != null) cursor.close();
                return;
            }
            View view = request.view;
            File file = request.file;
            XImageView imageView = ((XImageView)view.findViewById(R.id.library_row_body_image));
            TextView title = ((TextView)view.findViewById(R.id.library_row_body_title));
            TextView album = ((TextView)view.findViewById(R.id.library_row_body_album));
            TextView artist = ((TextView)view.findViewById(R.id.library_row_body_artist));
            TextView duration = ((TextView)view.findViewById(R.id.library_row_body_duration));
            try {
                if (cursor.moveToFirst()) {
                    title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    album.setText(CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))));
                    artist.setText(CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))));
                    duration.setText(CommonUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
                    // Artwork is looked up by the track's media store id when the store has a
                    // match.
                    ArtworkLoader.loadArtwork(imageView, PanelMusicLibrary.LibraryType.Track, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                }
                else {
                    ArtworkLoader.loadArtwork(imageView, PanelMusicLibrary.LibraryType.Track, file.getAbsolutePath());
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                // These fallbacks sit in finally, so they also run after an exception while
                // reading the cursor.
                if(title.getText().length() == 0) {
                    title.setText(AndroidUtils.getFileNameWithoutExtension(file));
                }
                if(album.getText().length() == 0) {
                    // Album falls back to the parent folder: "/music/Live/track.mp3" splits to "",
                    // "music", "Live", "track.mp3", so "Live" is used; fewer than two tokens
                    // leaves it empty.
                    String[] tokens = file.getAbsolutePath().split("/");
                    if(tokens.length >= 2) {
                        album.setText(tokens[tokens.length - 2]);
                    }
                }
                // Routes the artist through getOrUnknown in every case, including rows with no
                // store match whose artist is still empty.
                artist.setText(CommonUtils.getOrUnknown(artist.getText().toString()));
            }
        }

    }

    /**
     * Adapter over the engine's playlist. Each adapter owns one MetadataLoader, started in its
     * constructor and stopped by the panel on detach.
     */
    private static class QueueAdapter extends BaseAdapter {

        private MetadataLoader loader = new MetadataLoader();

        /**
         * When false, getView keeps whatever text a recycled row holds and queues no lookup;
         * pressing down on any row sets it back to true.
         */
        private boolean loadEnabled = true;

        public QueueAdapter() {
            super();
            loader.start();
        }

        void stopLoader() {
            loader.stopWorker();
        }

        void setLoadEnabled(boolean enable) {
            loadEnabled = enable;
            // Rebinding the visible rows applies the new flag to them.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return Engine.getInstance().getPlaylist().getCount();
        }

        @Override
        public Object getItem(int p) {
            return Engine.getInstance().getPlaylist().getPath(p);
        }

        @Override
        public long getItemId(int p) {
            // The play order, not the position, is the id; getView compares it with the engine's
            // current play order to highlight the playing row.
            return Engine.getInstance().getPlaylist().playOrderAt(p);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates through the service's context rather than the parent's.
                LayoutInflater li = (LayoutInflater) ((Service)AppService.getInstance()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.library_row, parent, false);
                // Listeners are attached once per inflated view; the click reads the position from
                // the tag at click time, so it follows recycling.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundResource(R.color.priColorGray11);
                        int index = (Integer)view.getTag();
                        Engine.getInstance().playIndex(index, true, true, false);
                    }
                });
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            loadEnabled = true;
                        }
                        // Returning false lets the click listener still fire after the touch.
                        return false;
                    }
                });
                convertView.findViewById(R.id.library_row_body_trackNo).setVisibility(View.GONE);
                convertView.findViewById(R.id.library_row_body_playing_bar).setVisibility(GONE);
            }
            // Updated on every bind; bindRow compares against it to reject stale results.
            convertView.setTag(position);

            XImageView imageView = ((XImageView)convertView.findViewById(R.id.library_row_body_image));
            TextView title = ((TextView)convertView.findViewById(R.id.library_row_body_title));
            TextView album = ((TextView)convertView.findViewById(R.id.library_row_body_album));
            TextView artist = ((TextView)convertView.findViewById(R.id.library_row_body_artist));
            TextView duration = ((TextView)convertView.findViewById(R.id.library_row_body_duration));

            String path = (String) getItem(position);

            File file = new File(path);
            // A missing file is shown red with its name and "file not found", and no lookup is
            // queued for it.
            if(!file.exists()) {
                title.setText(AndroidUtils.getFileNameWithoutExtension(file));
                album.setText(R.string.file_not_found);
                artist.setText("");
                duration.setText("");
                imageView.setImageBitmap(null);
                convertView.setBackgroundColor(Color.RED);
            }
            else {
                if (loadEnabled) {
                    // Fields are blanked before queuing so a recycled row does not show the
                    // previous track while loading.
                    title.setText("");
                    album.setText("");
                    artist.setText("");
                    duration.setText("");
                    imageView.setImageBitmap(null);

                    loader.enqueue(new MetadataLoader.RowRequest(position, convertView, file));
                }
                // Highlights the row whose play order equals the engine's current one; others are
                // reset to transparent because views are reused.
                if (Engine.getInstance().getCurrentPlayOrder() == getItemId(position)) {
                    convertView.setBackgroundResource(R.color.priColorGray11);
                }
                else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }

    }

}
