/*
 * A full-screen popup that searches the web for album-art images and lets the user pick one.
 * showSearchDialog first asks for an album name in an AlertDialog. On OK it runs a WebImageSearch
 * on the layout's WebView and shows the popup. Each result the searcher reports is appended to the
 * shared results list and passed by index to the RecyclerView adapter, whose holders load each
 * image URL with Glide. Tapping an image closes the popup and hands that result to the
 * AlbumArtSelectedListener; Cancel only closes it.
 */
package com.priribex.musicplayer3d.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.util.ArrayList;
import java.util.Locale;

import search.WebImageSearch;

public class AlbumArtFinderPopup extends FrameLayout implements View.OnClickListener {

	/**
	 * Shared by the searcher callback, the adapter and the click handler. Each item view's tag is
	 * its index in this list.
	 */
	private ArrayList<WebImageSearch.Result> results = new ArrayList<>();
	/**
	 * The RecyclerView's width, read on the first bind and then cached. Every item's height is
	 * derived from it.
	 */
	private int itemWidth = 0;
	private PopupWindow popupWindow;
	private WebImageSearch webSearcher;
	private AlbumArtSelectedListener listener;

	@SuppressLint("SetTextI18n")
	public AlbumArtFinderPopup(Context context, AlbumArtSelectedListener listener) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.popup_panel_album_art_selector, this, true);

		LibraryUtils.ScreenSize screenSize = LibraryUtils.getScreenSize(context);
		ViewGroup mainLayout = findViewById(R.id.mainLayout);
		ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
		// The panel is 80% of the shorter screen side wide and 80% of the screen height tall. On a
		// 1080 by 1920 screen that gives 864 by 1536 pixels.
		layoutParams.width = (int) (Math.min(screenSize.width, screenSize.height) * 0.8);
		layoutParams.height = (int) (screenSize.height * 0.8);

		((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;

		mainLayout.setLayoutParams(layoutParams);

		// An alpha of 100 out of 255 dims the window around the panel, since the popup fills the
		// whole screen.
		setBackgroundColor(Color.argb(100, 0, 0, 0));

		this.listener = listener;

		// The adapter must exist before the searcher is created, because the searcher's result
		// callback calls into it.
		adapter = new AlbumArtAdapter();
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);

		headerView = findViewById(R.id.textView_Header);
		progressBar = findViewById(R.id.progressBar);

		webSearcher = new WebImageSearch(
				(WebView) findViewById(R.id.webView),
				new WebImageSearch.Listener() {
					@Override
					public void onResult(WebImageSearch imageSearch, WebImageSearch.Result result) {
						results.add(result);
						// The new result's index, which is the list size minus one, is passed to
						// the adapter.
						adapter.i(results.size() - 1);
					}

					@Override
					public void onError(WebImageSearch imageSearch, Exception e) {
						// Errors are only reported, so the progress bar stays visible.
						AppUtils.reportException(e);
					}
				});

		findViewById(R.id.button_Cancel).setOnClickListener(this);
		popupWindow = new PopupWindow(this,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable so the full-window popup takes input while it is shown.
		popupWindow.setFocusable(true);
	}

	public void showSearchDialog(final View anchor, String searchFor) {
		// Each search starts from an empty results list.
		results.clear();
		adapter.h();

		final EditText editText = new EditText(getContext());
		editText.setHint(R.string.enter_album_name);
		editText.setText(searchFor);

		// The prompt is built on the current MainActivity rather than on this view's context.
		final MainActivity mainActivity = MainActivity.getInstance();
		new AlertDialog.Builder(mainActivity)
				.o(R.string.enter_album_name)
				.r(editText)
				.i(R.string.cancel, null)
				.l(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A blank or whitespace-only name closes the prompt without
								// searching or showing the popup.
								if (editText.getText().toString().trim().length() == 0) {
									return;
								}
								LibraryUtils.hideKeyboard(editText);
								headerView.setText(String.format(
										Locale.US, "AlbumArt for \"%s\"", editText.getText().toString()));
								// The name Abbey Road, for example, becomes the query "Abbey Road
								// album art".
								webSearcher.search(String.format(Locale.US, "%s album art", editText.getText().toString()),
										WebImageSearch.ImageSize.AnySize, false);
								popupWindow.showAtLocation(
										anchor,
										Gravity.CENTER,
										0, 0);
								// The progress bar stays visible until the first image is set into
								// an item.
								progressBar.setVisibility(VISIBLE);
							}
						}).a().show();
	}

	@Override
	public void onClick(View view) {
		// Any view other than Cancel is an image item, since each holder registers this popup as
		// its click listener. Its Integer tag indexes results.
		if (view.getId() == R.id.button_Cancel) {
			popupWindow.dismiss();
		} else {
			popupWindow.dismiss();

			int position = (Integer) view.getTag();
			listener.onSelected(AlbumArtFinderPopup.this, results.get(position));
		}
	}

	private AlbumArtAdapter adapter;

	private class AlbumArtAdapter extends RecyclerView.Adapter<AlbumArtViewHolder> {

		@Override
		public int getItemCount() {
			// The item count follows the shared results list directly.
			return results.size();
		}

		@Override
		public AlbumArtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each item is a bare XImageView, which the holder casts back from itemView.
			XImageView imageView = new XImageView(parent.getContext(), null);
			AlbumArtViewHolder viewHolder = new AlbumArtViewHolder(imageView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(AlbumArtViewHolder holder, int position) {
			holder.bind(position);
		}
	}

	private class AlbumArtViewHolder extends RecyclerView.ViewHolder {

		XImageView imageView;
		int boundPosition = -1;

		public AlbumArtViewHolder(View itemView) {
			super(itemView);
			imageView = (XImageView) itemView;
			// This default height of 200 dp is replaced in bind by a height matched to the
			// result's aspect ratio.
			imageView.setLayoutParams(
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							LibraryUtils.dpToPx(200)));
			imageView.setOnClickListener(AlbumArtFinderPopup.this);
		}

		void bind(final int position) {

			boundPosition = position;
			final WebImageSearch.Result result = results.get(position);
			imageView.reset();
			// The tag is set before the load starts so the image callback can detect that the view
			// has been rebound.
			imageView.setTag(position);
			// The width is zero before layout. A zero read stays zero and is tried again on the
			// next bind.
			if (itemWidth == 0) {
				itemWidth = findViewById(R.id.recyclerView).getWidth();
			}
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			// For example, a 1000-pixel list width and an aspect ratio of 1.5 give an item 666
			// pixels tall.
			lp.height = (int)(itemWidth / result.aspectRatio);
			imageView.setLayoutParams(lp);
			// The image at result.url is requested through Glide with the anonymous target below,
			// whose b method receives the Bitmap.
			Glide
					.u(getContext())
					.j()
					.A0(Uri.parse(result.url))
					.t0(new p2.g_2<Bitmap>() {

						@Override
						public void b(Bitmap resource, q2.b_2<? super Bitmap> transition) {
							// ignore images that arrive after the view was rebound
							if ((Integer) imageView.getTag() != position
									|| position >= results.size() || results.get(position) != result)
								return;
							// The first image to arrive hides the progress bar.
							progressBar.setVisibility(GONE);
							imageView.setImageBitmap(resource);
						}
					});
		}
	}

	private ProgressBar progressBar;
	private TextView headerView;

	public interface AlbumArtSelectedListener {
		/**
		 * Receives the popup itself and the chosen result.
		 */
		void onSelected(AlbumArtFinderPopup finder, WebImageSearch.Result albumArt);
	}
}
