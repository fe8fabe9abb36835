/*
 * Slide-in panel that lists the playback queue held by Engine's playlist, with a single static
 * instance. show builds the panel, animates it in from a third of the screen width, then attaches
 * a QueueAdapter and scrolls near the current track. hide animates it out and removes it. The
 * adapter fills each row with placeholders right away and hands the row to a background
 * ArtLoaderThread, which queries MediaStore by file path and posts the result back to the UI
 * thread to fill title, album, artist, duration and art. Detaching the panel clears the static
 * instance and stops that thread.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaQuery;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ads.AdManager;
import sync.EventSignal;

public class PanelQueue extends RelativeLayout {

	/**
	 * Holds a live referent only while a panel is attached; isShowing and every static method
	 * depend on this.
	 */
	static private WeakReference<PanelQueue> instance;
	/**
	 * Fixed panel width in pixels, converted from 320 dp, applied to the list, the header and the
	 * side view.
	 */
	private int width;
	private ListView listView = null;
	private PanelCallback callback;

	/**
	 * One pending row fill: the list position the view was bound to, the recycled row view and the
	 * song file.
	 */
	static private class LoadRequest{
		int position;
		View view;
		File file;
		LoadRequest(int position, View view, File file){
			this.position = position;
			this.view = view;
			this.file = file;
		}
	}

	/**
	 * Single worker that turns queued LoadRequests into MediaStore lookups off the UI thread.
	 * running ends the loop, busy stays true while run is active, and the EventSignal wakes the
	 * thread when requests arrive.
	 */
	private static class ArtLoaderThread extends Thread{
		boolean running = true, busy = false;
		EventSignal queue = new EventSignal("");
		ArrayList<LoadRequest> pending = new ArrayList<LoadRequest>(30);
		
		private void bindItem(Cursor cursor, LoadRequest request){
			// ListView recycles rows, so if the tag no longer equals the requested position the
			// row now shows another item; the cursor is closed and nothing is written.
			if((Integer)request.view.getTag() != request.position) {	//check if this view is still valid or got used by next item
				if (cursor != null)
					cursor.close();
				return;
			}

            View view = request.view;
            File song = request.file;
            XImageView imageView_AlbumArt = view.findViewById(R.id.imageView_AlbumArt);
            TextView textView_Top = view.findViewById(R.id.textView_Top);
            TextView textView_MiddleLeft = view.findViewById(R.id.textView_MiddleLeft);
            TextView textView_Bottom = view.findViewById(R.id.textView_Bottom);
            TextView textView_MiddleRight = view.findViewById(R.id.textView_MiddleRight);

            try {

                // A matching MediaStore row gives full tags and art by media id; with no row, art
                // is looked up by the file path alone.
                if (cursor.moveToFirst()) {
                    textView_Top.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    textView_MiddleLeft.setText(AppUtils.formatTag(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))));
                    textView_Bottom.setText(AppUtils.formatTag(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))));
                    textView_MiddleRight.setText(AppUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
                    ArtLoader.loadById(imageView_AlbumArt, PanelMusicLibrary.MusicLibraryType.Track, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                } else {
                    ArtLoader.loadByPath(imageView_AlbumArt, PanelMusicLibrary.MusicLibraryType.Track, song.getAbsolutePath());
                }

            } catch(Exception e) {
                AppUtils.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
                // These fallbacks run even after an exception: an empty title becomes the file's
                // title from LibraryUtils, and an empty album becomes the parent folder name.
                if (textView_Top.getText().length() == 0)
                    textView_Top.setText(LibraryUtils.getFileTitle(request.file));

                if (textView_MiddleLeft.getText().length() == 0) {
                    // For "/sdcard/Music/Rock/a.mp3" the split gives ["", "sdcard", "Music",
                    // "Rock", "a.mp3"], so sp[length - 2] is "Rock".
                    String sp[] = song.getAbsolutePath().split("/");
                    if (sp.length >= 2)
                        textView_MiddleLeft.setText(sp[sp.length - 2]);
                }

                // Passes whatever the artist field now holds, whether set above or still empty,
                // through formatTag once more.
                textView_Bottom.setText(AppUtils.formatTag(textView_Bottom.getText().toString()));
            }
		}
		void enqueue(LoadRequest request){
			
			// pending is shared between the UI thread that enqueues and the worker that removes,
			// so every add, clear and remove locks it.
			synchronized (pending) {
				pending.add(request);
			}
			queue.signal(false, 1);
		}
		
		/**
		 * Drops all queued requests, then blocks the caller, signalling and sleeping 50 ms per
		 * round, until run has left its loop and cleared busy.
		 */
		void stopLoading(){
			synchronized (pending) {
				pending.clear();
			}
			running = false;
			while(busy) {
                queue.signal(false, 2);
                try {
                    Thread.sleep(50);
                } catch(Exception e){}
            }
		}

	    @Override
	    public void run() {
	    	busy = true;
	        while(running){
                try {
					// Waits for a signal only when nothing is queued; otherwise the next request
					// is taken straight away.
					if (pending.size() == 0)
						queue.await(false, 1);

					// running is checked again after waking, so the signal from stopLoading ends
					// the loop without taking a request.
					if (running) {
						final LoadRequest request;
						synchronized (pending) {
							request = pending.remove(0);
						}
						// The query runs on this worker thread; only the view updates are posted
						// to the UI thread.
						final Cursor cursor = MediaQuery.queryByPath(request.file.getAbsolutePath());

						Activity activity = MainActivity.getInstance();
						if (activity != null) {

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindItem(cursor, request);
								}
							});
						} else if (cursor != null) {
							// With no activity to post to, bindItem will never run, so the cursor
							// is closed here.
							cursor.close();
						}
					}
				} catch(Exception e){
                    AppUtils.logException(e);
                }
	        }
	        busy = false;
	    }
	}

	private static class QueueAdapter extends BaseAdapter{
		/**
		 * When false, getView neither blanks rows nor queues loads, so rows keep what they last
		 * showed; a touch down on any row turns it back on.
		 */
		private boolean loadAlbumArt = true;

		/**
		 * Each adapter owns and starts its own loader thread, and stopLoader must be called to end
		 * it.
		 */
		private ArtLoaderThread loader = new ArtLoaderThread();
		
		public QueueAdapter(){
			loader.start();
		}

		void setLoadAlbumArt(boolean loadAlbumArt){
			this.loadAlbumArt = loadAlbumArt;
			// Redraws the visible rows so the new setting takes effect at once.
			super.notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View v;
	        if(convertView == null){
	        	LayoutInflater inflater = (LayoutInflater)AppService.getInstance().getSystemService("layout_inflater");
	            v = inflater.inflate(R.layout.listview_item_in_music_library, parent, false);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Highlights the tapped row immediately; the tag read next is the position
                        // set by the latest getView.
                        v.setBackgroundResource(R.color.color_of_panelqueue_foreground);
                        int position = (Integer)v.getTag();
						Engine.getInstance().playAtIndex(position, true, true, false);
					}
				});
				v.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							loadAlbumArt = true;
						return false;
					}
				});
                // The option button and serial number are hidden once, at inflation, because
                // recycled rows keep that state.
                v.findViewById(R.id.imageView_Option).setVisibility(View.GONE);
                v.findViewById(R.id.textView_SlNo).setVisibility(View.GONE);

	        } else{
	        	v = convertView;
	        }
			// The tag records which position this row shows; bindItem compares it to detect
			// recycling.
			v.setTag(position);

            XImageView imageView_AlbumArt = v.findViewById(R.id.imageView_AlbumArt);
            TextView textView_Top = v.findViewById(R.id.textView_Top);
            TextView textView_MiddleLeft = v.findViewById(R.id.textView_MiddleLeft);
            TextView textView_Bottom = v.findViewById(R.id.textView_Bottom);
            TextView textView_MiddleRight = v.findViewById(R.id.textView_MiddleRight);

			String path = (String)getItem(position);

			File song = new File(path);
			// A missing file gets a red row with the "not found" text and no loader request.
			if(song.exists() == false){
                textView_Top.setText(LibraryUtils.getFileTitle(song));
                textView_MiddleLeft.setText(R.string.file_not_found);
                textView_Bottom.setText("");
                textView_MiddleRight.setText("");
				imageView_AlbumArt.setImageBitmap(null);
				v.setBackgroundColor(0xffff0000);
			}
			else{
				// Rows are blanked before queuing so a recycled view does not show the previous
				// song while the worker looks this one up.
				if(loadAlbumArt){
                    textView_Top.setText("");
                    textView_MiddleLeft.setText("");
                    textView_Bottom.setText("");
                    textView_MiddleRight.setText("");
					imageView_AlbumArt.setImageBitmap(null);
					loader.enqueue(new LoadRequest(position, v, song));
				}
				// Highlights the row whose play order matches Engine's current play order; other
				// rows get a transparent background, which clears any highlight a recycled row
				// still carries.
				if(Engine.getInstance().getCurrentPlayOrder() == getItemId(position))
					v.setBackgroundResource(R.color.color_of_panelqueue_foreground);
				else
					v.setBackgroundColor(0x00000000);
			}
	        return v;
		}
		
		void stopLoader(){
			loader.stopLoading();
		}

		@Override
		public int getCount() {
			// Count, path and id are read live from Engine's playlist on every call, so the
			// adapter keeps no copy of the queue.
			return Engine.getInstance().getPlaylist().getCount();
		}
		@Override
		public Object getItem(int position) {
			return Engine.getInstance().getPlaylist().getPath(position);
		}
		@Override
		public long getItemId(int position) {
			// The item id is the playlist's play order, which getView compares with the current
			// play order.
			return Engine.getInstance().getPlaylist().getPlayOrder(position);
		}
		
	}
	/**
	 * Private: panels are created only through show, which also sets the callback.
	 */
	private PanelQueue(Context context, AttributeSet attrs) {
		super(context, attrs);
        instance = new WeakReference<PanelQueue>(this);

		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
	        inflater.inflate(R.layout.panel_queue, this, true);
		}

		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		width = LibraryUtils.dpToPx(320);
		listView = (ListView)findViewById(R.id.listView_Queue);
		listView.getLayoutParams().width = width;
		listView.setFastScrollEnabled(true);
		findViewById(R.id.view).getLayoutParams().width = width;
		
		TextView textView_Header = (TextView)findViewById(R.id.textView_Header);
		textView_Header.getLayoutParams().width = width;
		// The header count is taken once, at construction, and is not refreshed while the panel
		// stays open.
		textView_Header.setText(String.format(Locale.US, "%s [%d]", AppUtils.getString(R.string.current_playing_songs), Engine.getInstance().getPlaylist().getCount()));
			
		updateAdVisibility();
	}
	public static void hide(){
		if(isShowing() == false)
			return;
		// Slides the panel a third of the window width to the right while fading it out; the view
		// is removed only when the animation ends, and only if it is still registered as showing.
		ObjectAnimator anim1 = AppUtils.createAnimator(instance.get(), View.TRANSLATION_X, 0, 0, null, null, MainActivity.getInstance().getWindow().getDecorView().getWidth() / 3);
		ObjectAnimator anim2 = AppUtils.createAnimator(instance.get(), View.ALPHA, 0, 0, null, null, 0);
		AppUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(), new AppUtils.AnimatorCallback() {
			@Override
			public void onStateChanged(Animator anim, AppUtils.AnimatorState type) {
				if(type == AppUtils.AnimatorState.END){
					if(isShowing())
						MainActivity.getInstance().rootLayout.removeView(instance.get());
				}
			}
		}, anim1, anim2).start();
		// onHide fires right away, while the hide animation is still running.
		if(instance.get().callback != null)
			instance.get().callback.onHide(instance.get());
		
	}
	public static void show(Context context, PanelCallback callback){
		// A second show while a panel is already up is ignored.
		if(isShowing())
			return;
		PanelQueue pq = new PanelQueue(context, null);
		pq.callback = callback;
		// The panel starts offset by a third of the window width and fully transparent, then both
		// values are animated back to 0 and 1.
		pq.setTranslationX(MainActivity.getInstance().getWindow().getDecorView().getWidth() / 3);
		pq.setAlpha(0);
		MainActivity.getInstance().rootLayout.addView(pq);
		// instance.get() is the panel just built, because its constructor stored it.
		ObjectAnimator anim1 = AppUtils.createAnimator(instance.get(), View.TRANSLATION_X, 0, 0, null, null, 0);
		ObjectAnimator anim2 = AppUtils.createAnimator(instance.get(), View.ALPHA, 0, 0, null, null, 1);
		AppUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(), new AppUtils.AnimatorCallback() {
			@Override
			public void onStateChanged(Animator anim, AppUtils.AnimatorState type) {
				if(type == AppUtils.AnimatorState.END){
                    if(instance == null)
                        return;

					// The adapter is attached 100 ms after the show animation ends, so loading
					// starts only once the panel is in place; the instance is checked again in
					// case the panel was hidden in the meantime.
					instance.get().postDelayed(new Runnable() {
						@Override
						public void run() {
                            if(instance == null || instance.get() == null)
                                return;
							instance.get().listView.setAdapter(new QueueAdapter());
							// Scrolls so the current song sits two rows below the top: index 10
							// selects row 8, while index 0 or 1 clamps to row 0.
							int pos = Engine.getInstance().getPlaylist().getCurrentIndex() - 2;
							if(pos < 0) pos = 0;
							instance.get().listView.setSelection(pos);
						}
					}, 100);
				}
			}
		}, anim1, anim2).start();
	}


	public static void updateAdVisibility(){
		if(AppService.getInstance() == null)
			return;
		if(isShowing() == false)
			return;
		// The ad container is hidden for ad-free users and shown otherwise.
		instance.get().findViewById(R.id.adContainer).setVisibility(AppService.getInstance().adFree ? View.GONE : View.VISIBLE);
	}
	public static void setLoadingEnabled(boolean loadAlbumArt){
		if(instance == null || instance.get() == null)
			return;
		// getAdapter can return null before the delayed adapter attach in show has run.
		QueueAdapter adapter = (QueueAdapter)instance.get().listView.getAdapter();
		if(adapter != null){
			adapter.setLoadAlbumArt(loadAlbumArt);
		}
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Clearing the static first makes isShowing false from here on.
		if(instance != null)
			instance.clear();
		instance = null;
		// the adapter is only set after the show animation, so it may still be missing here
		QueueAdapter adapter = (QueueAdapter)listView.getAdapter();
		if(adapter != null)
			adapter.stopLoader();
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		// An ad is loaded when the panel becomes visible, unless the video player activity is up.
		if(getVisibility() == VISIBLE && VideoPlayerViewActivity.getInstance() == null)
			AdManager.loadAd((ViewGroup)findViewById(R.id.adContainer));
		updateAdVisibility();
	}
	public static boolean isShowing(){
		return instance != null && instance.get() != null;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hide();
		return true;
	}
}
