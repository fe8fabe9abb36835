/*
 * Shows a full-screen dimmed popup with a centered panel that lists album-art images found by an
 * image-search scraper driving the layout's WebView. showSearchDialog drops any earlier results
 * and asks for a query in an AlertDialog. On OK it starts the search and opens the popup. The
 * scraper's callback appends each result to albumArts and tells the adapter, and view holders load
 * each image with Glide. Tapping an image closes the popup and passes that result to the listener.
 * The list is shared by the scraper callback, the adapter, the holders and the click handler,
 * which finds a result through the adapter position stored as the image view's tag.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priribex.library.AndroidUtils;
import app.images.ImageSearchScraper;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumArtFinderPopup extends FrameLayout implements View.OnClickListener {
    private TextView           titleView;
    private ProgressBar        progressBar;
    private ArrayList<ImageSearchScraper.ImageResult> albumArts = new ArrayList<>();
    private ImageSearchScraper finder;
    private PopupWindow        popupWindow;
    private RecyclerView.Adapter<AlbumArtViewHolder> adapter;

    private OnArtSelectedListener listener;

    private int                galleryWidth = 0;

    public AlbumArtFinderPopup(@NonNull Context context, OnArtSelectedListener listener) {
        super(context);

        LayoutInflater
                .from(context)
                .inflate(R.layout.album_art_finder_popup,
                        this,
                        true);
        AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(context);
        ViewGroup contentView = findViewById(R.id.content);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // The panel is 80% of the shorter screen side wide, so it fits in either orientation, and
        // 80% of the screen height tall. On a 1080x2340 screen that gives 864x1872.
        lp.width = (int) (Math.min(screenSize.width, screenSize.height) * 0.8);
        lp.height = (int) (screenSize.height * 0.8);
        lp.gravity = Gravity.CENTER;
        contentView.setLayoutParams(lp);
        // The popup itself is MATCH_PARENT, so this translucent black (alpha 100 of 255) dims
        // everything around the centered panel.
        setBackgroundColor(Color.argb(100, 0, 0, 0));

        this.listener = listener;

        adapter = new AlbumArtAdapter();
        RecyclerView gallery = findViewById(R.id.gallery);
        gallery.setLayoutManager(new LinearLayoutManager(context));
        gallery.setAdapter(adapter);

        titleView = findViewById(R.id.title);
        progressBar = findViewById(R.id.progressBar);
        finder = new ImageSearchScraper(findViewById(R.id.webView), new ImageSearchScraper.SearchListener() {
            @Override
            public void onError(ImageSearchScraper search, Exception error) {
                // Errors are only logged, so the progress bar stays visible if no image ever
                // loads.
                CommonUtils.logException(error);
            }

            @Override
            public void onImageFound(ImageSearchScraper search, ImageSearchScraper.ImageResult candidate) {
                // Results are always appended at the end, so during one search earlier positions
                // never shift, and the position tags on bound images stay valid.
                albumArts.add(candidate);
                adapter.notifyItemInserted(albumArts.size() - 1);
            }
        });

        findViewById(R.id.close).setOnClickListener(this);
        // The popup covers the whole window and is made focusable so it can take key input such as
        // back.
        popupWindow = new PopupWindow(this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
    }

    public void showSearchDialog(View anchor, String defaultQuery) {
        // Results from the previous search are removed before a new query. The whole list changes,
        // so per-item notifications would not fit here.
        albumArts.clear();
        adapter.notifyDataSetChanged();

        final EditText input = new EditText(getContext());
        input.setHint(R.string.album_art_search);
        input.setText(defaultQuery);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(R.string.album_art_search);
        builder.setView(input);
        builder.setNegativeButton(com.priribex.musicplayer3d.R.string.cancel, null);
        builder.setPositiveButton(com.priribex.musicplayer3d.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank or whitespace-only query does nothing, and the button's default
                // dismissal closes the dialog without searching.
                if (input.getText().toString().trim().length() == 0) {
                    return;
                }
                AndroidUtils.hideKeyboard(input);
                // The title shows the text as typed (untrimmed), while the search query gets "
                // album art" appended.
                titleView.setText(String.format(Locale.US, "AlbumArt for \"%s\"", input.getText().toString()));
                finder.search(String.format(Locale.US, "%s album art", input.getText().toString()),
                        ImageSearchScraper.ImageSize.AnySize,
                        false);

                // The popup opens only after the search has started. The progress bar stays
                // visible until the first image bitmap is ready in bind.
                popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Apart from the close button, every view that uses this listener is an image view from
        // AlbumArtViewHolder, whose tag holds the adapter position it was last bound to.
        if (v.getId() == R.id.close) {
            popupWindow.dismiss();
        } else {
            popupWindow.dismiss();
            int position = (int) v.getTag();
            listener.onArtSelected(this, albumArts.get(position));
        }
    }

    public interface OnArtSelectedListener {
        void onArtSelected(AlbumArtFinderPopup searchDialog,
                           ImageSearchScraper.ImageResult artwork);
    }

    /**
     * Each row is one XImageView that starts at 200dp tall, and bind later resizes it to the
     * image's aspect ratio.
     */
    private class AlbumArtViewHolder extends RecyclerView.ViewHolder {
        XImageView imageView;

        public AlbumArtViewHolder(View itemView) {
            super(itemView);
            imageView = (XImageView) itemView;
            imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AndroidUtils.dpToPx(200)));
            imageView.setOnClickListener(AlbumArtFinderPopup.this);
        }

        void bind(int position) {
            ImageSearchScraper.ImageResult candidate = albumArts.get(position);
            // A recycled holder is cleared first so it doesn't show the previous row's art while
            // the new bitmap loads.
            imageView.clearImage();
            imageView.setTag(position);

            // The gallery width is cached the first time it is nonzero. Before layout, getWidth
            // returns 0, so the next bind tries again.
            if (galleryWidth == 0) {
                galleryWidth = findViewById(R.id.gallery).getWidth();
            }
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // The row height keeps the image's proportions: a gallery 800px wide and an
            // aspectRatio of 1.6 give a row 500px tall.
            lp.height = (int) (galleryWidth / candidate.aspectRatio);
            imageView.setLayoutParams(lp);

            // Glide loads the bitmap asynchronously into a one-off target, so the result may
            // arrive after the holder has been reused.
            Glide
                    .with(getContext())
                    .asBitmap()
                    .load(Uri.parse(candidate.imageUrl))
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // the holder may have been rebound to another position meanwhile
                            if ((int) imageView.getTag() != position
                                    || position >= albumArts.size()
                                    || albumArts.get(position) != candidate) {
                                return;
                            }

                            // The first bitmap to arrive hides the shared progress bar. Later ones
                            // leave it hidden.
                            progressBar.setVisibility(GONE);
                            imageView.setImageBitmap(resource);
                        }
                    });
        }
    }

    private class AlbumArtAdapter extends RecyclerView.Adapter<AlbumArtViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull AlbumArtViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public AlbumArtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are bare image views, and the holder's constructor gives them layout params and
            // the click listener.
            XImageView imageView = new XImageView(parent.getContext(), null);
            return new AlbumArtViewHolder(imageView);
        }

        @Override
        public int getItemCount() {
            return albumArts.size();
        }
    }
}
