/*
 * Shows a list of Engine.PlayerError entries on a card that slides up from the bottom of a
 * full-screen, dimmed popup. A single instance, kept behind a weak reference, builds the window
 * and the card once. addTrack puts each error at the top of the adapter, and show sets the title
 * and slides the card in. The card's clear button slides it out, then empties the list and
 * dismisses the window. Each row's remove button takes that row's error out of the adapter.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priribex.musicplayer3d.R;
import com.priribex.library.Utility;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class TrackListPopup {

    private static WeakReference<TrackListPopup> instance = null;

    private PopupWindow popupWindow = null;

    private ArrayList<Engine.PlayerError> trackList = new ArrayList<>(10);
    private FrameLayout container = null;
    private View contentView = null;
    private TextView titleView = null;
    private ListView listView = null;
    private Button clearButton = null;

    /**
     * 300dp in pixels. It serves both as the card height and as the downward translation that
     * hides the card, so translating by it moves the card fully below the popup's bottom edge.
     */
    private int hiddenOffset = 0;

    private TrackAdapter adapter = null;

    /**
     * Shared by the clear button and every row's remove button. The clear button is told apart by
     * identity, while a row's button carries its PlayerError as a tag, set in getView.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(clearButton)) {
                animate(false);
            } else {
                if (view.getTag().getClass() == Engine.PlayerError.class) {
                    Engine.PlayerError item = (Engine.PlayerError) view.getTag();
                    // With notify-on-change enabled, the removal refreshes the list straight away.
                    adapter.remove(item);
                }

            }
        }
    };

    private TrackListPopup() {
        Utility.Size size = Utility.getScreenSize(CommonUtils.getAppContext());
        hiddenOffset = (int) Utility.dpToPx(300);

        // Screen size minus the status bar, so the dimmed container covers the area below it.
        popupWindow = new PopupWindow(size.width, size.height - Utility.getStatusBarHeight(CommonUtils.getAppContext()));

        container = new FrameLayout(CommonUtils.getAppContext());

        // Black at alpha 70 of 255 dims whatever lies behind the popup.
        container.setBackgroundColor(Color.argb(70, 0, 0, 0));

        LayoutInflater inflater = (LayoutInflater) CommonUtils.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.trcklist_card, null, false);
        titleView = contentView.findViewById(R.id.titleText);
        listView = contentView.findViewById(R.id.listView);
        clearButton = contentView.findViewById(R.id.clearButton);

        // Starts hidden; show compares the translation against this offset to tell whether the
        // card is already visible.
        contentView.setTranslationY(hiddenOffset);

        // Resource 0 is never inflated, because getView is overridden and inflates its own row
        // layout.
        adapter = new TrackAdapter(CommonUtils.getAppContext(), 0, new ArrayList<>(10));
        listView.setAdapter(adapter);
        clearButton.setOnClickListener(itemClickListener);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) Utility.setLayoutHeight(contentView, hiddenOffset, FrameLayout.class);
        lp.gravity = Gravity.BOTTOM;

        container.addView(contentView);

        popupWindow.setContentView(container);

    }

    public static TrackListPopup getInstance() {
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<>(new TrackListPopup());
        }

        return instance.get();
    }

    /**
     * Slides the card to translation 0 when showing, or to hiddenOffset when hiding, over 200ms
     * with deceleration. Only after a hide finishes are the items cleared and the window
     * dismissed, which leaves the card at hiddenOffset for the next show.
     */
    private void animate(final boolean visible) {
        ObjectAnimator slideAnimator = new ObjectAnimator();
        slideAnimator.setTarget(contentView);
        slideAnimator.setFloatValues(visible ? 0 : hiddenOffset);
        slideAnimator.setProperty(View.TRANSLATION_Y);

        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);

        as.playTogether(slideAnimator);
        as.setInterpolator(new DecelerateInterpolator());
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (visible)
                    contentView.setTranslationY(hiddenOffset);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    clear();
                    popupWindow.dismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        as.start();
    }

    public void addTrack(Engine.PlayerError error) {
        // Index 0 puts the newest error first, and the adapter refreshes the list itself.
        adapter.insert(error, 0);
    }

    public void clear() {
        adapter.clear();
    }

    public void show(View parent, String title) {
        titleView.setText(title);
        // A translation below hiddenOffset means the card is visible or still sliding, so only the
        // title changes. Otherwise the slide-in starts and the window is shown centred over the
        // parent's window.
        if (contentView.getTranslationY() < hiddenOffset)
            return;

        animate(true);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private class TrackAdapter extends ArrayAdapter<Engine.PlayerError> {

        public TrackAdapter(Context context, int resource, ArrayList<Engine.PlayerError> objects) {
            super(context, resource, objects);
            setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CommonUtils.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trcklist_card_item, null, false);
            }

            Engine.PlayerError item = getItem(position);

            TextView indexView = convertView.findViewById(R.id.index);
            TextView titleView = convertView.findViewById(R.id.title);
            TextView detailsView = convertView.findViewById(R.id.details);
            Button removeButton = convertView.findViewById(R.id.removeButton);

            removeButton.setOnClickListener(itemClickListener);

            // Labels count from the row position, so the first row reads "0.". Locale.US keeps the
            // digits ASCII.
            indexView.setText(String.format(Locale.US, "%d.", position));

            // Recycled views may still hold the texts of another item
            titleView.setText("");
            detailsView.setText("");

            // With a path, the title is the file name and the details are the message, falling
            // back to the exception's message. Without a path, the message is the title and the
            // exception's message the details. Example: path /music/a.mp3, empty message,
            // exception "bad header" gives title a.mp3 and details bad header.
            if (item.path != null && item.path.length() > 0) {
                titleView.setText(new File(item.path).getName());
                if (item.message != null && item.message.length() > 0) {
                    detailsView.setText(item.message);
                } else if (item.exception != null) {
                    detailsView.setText(item.exception.getMessage());
                }

            } else {
                if (item.message != null && item.message.length() > 0) {
                    titleView.setText(item.message);
                }

                if (item.exception != null) {
                    detailsView.setText(item.exception.getMessage());
                }
            }

            // Empty lines get height 0 so they take no space in the row.
            if (titleView.getText().toString().length() == 0) {
                Utility.setLayoutHeight(titleView, 0, LinearLayout.class);

            } else {
                Utility.setLayoutHeight(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.class);
            }

            if (detailsView.getText().toString().length() == 0) {
                Utility.setLayoutHeight(detailsView, 0, LinearLayout.class);

            } else {
                Utility.setLayoutHeight(detailsView, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.class);
            }

            // Lets itemClickListener know which error to remove.
            removeButton.setTag(item);

            return convertView;
        }
    }
}
