/*
 * Lets the user search the web for album cover images and pick one from a scrolling list shown in
 * a full-screen popup. showAlbumNameDialog opens it: it clears earlier results, asks for an album
 * name, starts an ImageSearchScraper search and shows the popup. The scraper appends each image it
 * finds to the shared results list, and ArtAdapter inserts it into the RecyclerView, where a
 * holder sizes the row and loads the picture with Glide. Tapping an image dismisses the popup and
 * hands the matching result to the OnArtSelectedListener, while the Cancel button only dismisses
 * it.
 */
package com.priribex.musicplayer3d.UI;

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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ImageSearchScraper;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumArtSelector extends FrameLayout implements View.OnClickListener {

    public interface OnArtSelectedListener {
        void onArtSelected(AlbumArtSelector selector, ImageSearchScraper.ImageResult result);
    }
    
    /**
     * One XImageView row that is also its own click target; its tag carries the row's index into
     * results so onClick can find the chosen result.
     */
    private class ArtViewHolder extends RecyclerView.ViewHolder {

        XImageView imageView;
        int position = -1;
        public ArtViewHolder(View itemView) {
            super(itemView);
            imageView = (XImageView) itemView;
            // Starting height of 200 dp, which bind replaces once the image's proportions are
            // known.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(200));
            imageView.setLayoutParams(lp);
            imageView.setOnClickListener(AlbumArtSelector.this);
        }
        
        /**
         * The row height follows the image's shape: with recyclerWidth 600 and aspectRatio 1.5 the
         * height becomes 600 / 1.5 = 400 pixels.
         */
        void bind(final int position) {
            this.position = position; 
            final ImageSearchScraper.ImageResult result = results.get(position);
            imageView.clearImage();
            // The tag is written before the asynchronous load starts, so the Glide callback can
            // tell whether this view was reused for another row meanwhile.
            imageView.setTag(position);
            // The width is read lazily on the first bind, because in the constructor the
            // RecyclerView has not been laid out yet and would report 0.
            if(recyclerWidth == 0) {
                recyclerWidth = findViewById(R.id.recyclerView).getWidth();
            }
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.height = (int) (recyclerWidth / result.aspectRatio);
            imageView.setLayoutParams(lp);
            com.bumptech.glide.Glide.with(getContext()).asBitmap().load(Uri.parse(result.imageUrl)).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // the holder may have been rebound to another item meanwhile
                            if((Integer) imageView.getTag() != position)
                                return;
                            // The progress bar is hidden as soon as any image arrives, not when
                            // the search finishes.
                            progressBar.setVisibility(GONE);
                            imageView.setImageBitmap(resource);
                        }
                    });
        }
        
    }
    
    /**
     * Adapter over the shared results list, so the item count grows as the scraper appends
     * results.
     */
    private class ArtAdapter extends RecyclerView.Adapter<ArtViewHolder> {

        ArtAdapter() {
            super();
        }
        
        @Override
        public int getItemCount() {
            return results.size();
        }
                          
        @Override
        public void onBindViewHolder(ArtViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public ArtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XImageView imageView = new XImageView(parent.getContext(), null);
            return new ArtViewHolder(imageView);
        }

    }
    
    /**
     * Search results in arrival order; the image view tags hold positions in this list, and it is
     * emptied each time the name dialog opens.
     */
    private ArrayList<ImageSearchScraper.ImageResult> results = new ArrayList<>();
    private ArtAdapter adapter;
    private ImageSearchScraper searcher;
    private PopupWindow popup;    
    /**
     * Cached RecyclerView width in pixels; 0 means it has not been measured yet.
     */
    private int recyclerWidth = 0;
    private ProgressBar progressBar;
    private TextView header;
    private OnArtSelectedListener listener;
    
    public AlbumArtSelector(Context context, OnArtSelectedListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.popup_panel_album_art_selector, this, true);        
        UiUtils.Size s = UiUtils.getScreenSize(context);        
        ViewGroup mainLayout = findViewById(R.id.mainLayout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        // The panel is 80% of the shorter screen side wide and 80% of the screen height tall, e.g.
        // 864 x 1536 pixels on a 1080 x 1920 screen.
        lp.width = (int) (0.8 * Math.min(s.width, s.height));
        lp.height = (int) (0.8 * s.height);     
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mainLayout.setLayoutParams(lp);
        // Black at alpha 100 of 255 behind the panel dims the screen around it.
        setBackgroundColor(Color.argb(100, 0, 0, 0));        
        this.listener = listener;
        adapter = new ArtAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        header = findViewById(R.id.textView_Header);
        progressBar = findViewById(R.id.progressBar);
        searcher = new ImageSearchScraper(findViewById(R.id.webView), new ImageSearchScraper.SearchListener() {
            @Override
            public void onImageFound(ImageSearchScraper searcher, ImageSearchScraper.ImageResult result) {
                // Only the newly appended row is announced, so rows already shown are not rebound.
                results.add(result);
                adapter.notifyItemInserted(results.size() - 1);
            }

            @Override
            public void onError(ImageSearchScraper searcher, Exception e) {
                AppUtils.logException(e);
                // On failure the spinner stops and a toast is shown; any results found before the
                // error stay in the list.
                progressBar.setVisibility(GONE);
                Toast.makeText(getContext(), "Image search failed", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.button_Cancel).setOnClickListener(this);
        // The popup fills the screen, and making it focusable lets it take input focus, including
        // the back key.
        popup = new PopupWindow(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
    }

    public void showAlbumNameDialog(View anchor, String defaultAlbumName) {
        // Old results are dropped before the prompt, so a new search never mixes with the previous
        // album's images.
        results.clear();
        adapter.notifyDataSetChanged();
        final EditText input = new EditText(getContext());
        input.setHint(R.string.enter_album_name);
        input.setText(defaultAlbumName);        
        new AlertDialog.Builder(MainActivity.getInstance())
                .setTitle(R.string.enter_album_name)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or whitespace-only name closes the dialog without searching or
                        // showing the popup.
                        if(input.getText().toString().trim().length() == 0) {
                            return;
                        }
                        UiUtils.hideKeyboard(input);
                        header.setText(String.format(Locale.US, "AlbumArt for \"%s\"", input.getText().toString()));
                        // The query is the typed name followed by " album art", e.g. "Blue"
                        // becomes "Blue album art"; Locale.US keeps the formatting independent of
                        // the device locale.
                        searcher.search(String.format(Locale.US, "%s album art", input.getText().toString()),
                                ImageSearchScraper.ImageSize.AnySize, false);
                        // The popup is centered in the window that holds the anchor; the anchor
                        // only supplies that window.
                        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                        progressBar.setVisibility(VISIBLE);
                    }
                })
                .create()
                .show();       
    }

    @Override
    public void onClick(View v) {
        // Clicks come either from the Cancel button or from an image row, and the popup is closed
        // in both cases.
        if(v.getId() == com.priribex.musicplayer3d.R.id.button_Cancel) {
            popup.dismiss();
        }
        else {
            popup.dismiss();
            // The tag set in bind is the row's index into results.
            int position = (int) v.getTag();
            listener.onArtSelected(this, results.get(position));
        }
    }

}
