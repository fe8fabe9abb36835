/*
 * Shows a list of PlaybackEngine playback events in a full-screen PopupWindow whose panel slides
 * up from the bottom. addItem puts new events at the top of the adapter, and show sets the header
 * and slides the panel in. Each row's clear button removes its own event. The OK button slides the
 * panel out, then empties the list and dismisses the window. One instance is kept through a static
 * weak reference, and its views are built once in the constructor from AppUtils.getContext().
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

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class MessagePopup{
    /**
     * If the instance is collected, the next call builds new views, and the events added to the
     * old one are gone.
     */
    private static WeakReference<MessagePopup> instance = null;
    public static MessagePopup getInstance(){
        if(instance == null || instance.get() == null)
            instance = new WeakReference<>(new MessagePopup());
        return instance.get();
    }
    /**
     * Instance field initializers run before this body even though they appear below it, so
     * clickListener is already set when it is attached to okButton.
     */
    private MessagePopup(){
        UiUtils.Size screenSize = UiUtils.getScreenSize(AppUtils.getContext());
        slideDistance = UiUtils.dpToPx(300);
        // The window spans the full screen width and the screen height minus the status bar.
        popupWindow = new PopupWindow(screenSize.width, screenSize.height - UiUtils.getStatusBarHeight(AppUtils.getContext()));
        container = new FrameLayout(AppUtils.getContext());
        // Alpha 70 out of 255 gives a translucent black layer behind the panel.
        container.setBackgroundColor(Color.argb(70, 0, 0, 0));
        contentView = ((LayoutInflater)(AppUtils.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.message_viewer, null, false);
        headerText = contentView.findViewById(R.id.textView_Header);
        listView = contentView.findViewById(R.id.listView);
        okButton = contentView.findViewById(R.id.button_OK);
        // The panel's height is also set to slideDistance with bottom gravity, so this offset puts
        // it just below the visible area. show relies on this value to tell that the panel is
        // hidden.
        contentView.setTranslationY(slideDistance);
        // The adapter owns its own list, and every add, remove and clear goes through it.
        adapter = new MessageAdapter(AppUtils.getContext(), 0, new ArrayList<PlaybackEngine.PlaybackEvent>(10));
        listView.setAdapter(adapter);
        okButton.setOnClickListener(clickListener);
        ((FrameLayout.LayoutParams)(UiUtils.setLayoutHeight(contentView, slideDistance, FrameLayout.class))).gravity = Gravity.BOTTOM;
        container.addView(contentView);
        popupWindow.setContentView(container);
    }
    private ArrayList<PlaybackEngine.PlaybackEvent> items = new ArrayList<>(10);
    private PopupWindow popupWindow = null;
    private FrameLayout container = null;
    private View contentView = null;
    private TextView headerText = null;
    private ListView listView = null;
    private Button okButton = null;

    private int slideDistance = 0;

    private MessageAdapter adapter = null;

    /**
     * Shared by the OK button and every row's clear button. Rows are told apart by their tag,
     * which getView sets to the row's event; removing it refreshes the list because notifyOnChange
     * is on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            if(view.equals(okButton)){
                animate(false);
            }
            else if(view.getTag().getClass() == PlaybackEngine.PlaybackEvent.class){
                PlaybackEngine.PlaybackEvent item = (PlaybackEngine.PlaybackEvent)(view.getTag());
                adapter.remove(item);
            }
        }
    };
    /**
     * Moves contentView's translationY to 0 when showing or to slideDistance when hiding, over 200
     * ms with deceleration.
     */
    private void animate(final boolean show){
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(contentView);
        animator.setFloatValues(show ? 0 : slideDistance);
        animator.setProperty(View.TRANSLATION_Y);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(animator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animator){
                // Resets the panel to the hidden offset so the slide in always starts from below,
                // whatever position an earlier animation left it in.
                if(show)
                    contentView.setTranslationY(slideDistance);
            }
            @Override
            public void onAnimationEnd(Animator animator){
                // The events are cleared and the window dismissed only after the slide out ends,
                // so the list stays visible while it moves away.
                if(!show){
                    clear();
                    popupWindow.dismiss();
                }
            }
            @Override
            public void onAnimationCancel(Animator animator){

            }
            @Override
            public void onAnimationRepeat(Animator animator){

            }
        });
        animatorSet.start();
    }

    /**
     * The title is updated even when the panel is already up. A translationY below slideDistance
     * means the panel is shown or still sliding, so no second animation starts. Otherwise the
     * animation starts just before the window is shown.
     */
    public void show(View root, String title){
        headerText.setText(title);
        if(contentView.getTranslationY() < slideDistance)
            return;
        animate(true);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    /**
     * Inserting at index 0 keeps the newest event first.
     */
    public void addItem(PlaybackEngine.PlaybackEvent item){
        adapter.insert(item, 0);
    }

    public void clear(){
        adapter.clear();
    }

    /**
     * Binds each event to a row with a serial number, a top line, a bottom line and a clear
     * button.
     */
    private class MessageAdapter extends ArrayAdapter<PlaybackEngine.PlaybackEvent>{

        public MessageAdapter(Context context, int resource, ArrayList<PlaybackEngine.PlaybackEvent> list){
            super(context, resource, list);
            setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            if(view == null){
                view =
                        (
                                (LayoutInflater)(AppUtils.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        ).inflate(
                                R.layout.message_viewer_list_item, null, false
                        );
            }

            PlaybackEngine.PlaybackEvent item = getItem(position);

            TextView serialNo = view.findViewById(R.id.textView_SerialNo);
            TextView message1 = view.findViewById(R.id.textView_Top);
            TextView message2 = view.findViewById(R.id.textView_Bottom);
            Button clearButton = view.findViewById(R.id.button_Clear);
            // Set on every bind, since a recycled row may now show a different event.
            clearButton.setOnClickListener(clickListener);
            // Numbering starts at the position, so the top row reads "0.".
            serialNo.setText(String.format(Locale.US, "%d.", position));
            message1.setText("");
            message2.setText("");
            // A non-empty message is treated as a file path and only its last name part is shown,
            // so "/music/a.mp3" shows "a.mp3". The second line then prefers detail over the
            // exception message.
            if(item.message != null && item.message.length() > 0){
                message1.setText(new File(item.message).getName());
                if(item.detail != null && item.detail.length() > 0)
                    message2.setText(item.detail);
                else if(item.exception != null)
                    message2.setText(item.exception.getMessage());
            }
            else{
                if(item.detail != null && item.detail.length() > 0)
                    message1.setText(item.detail);
                if(item.exception != null)
                    message2.setText(item.exception.getMessage());
            }
            // Empty lines get height 0 so they take no space. Otherwise the height is set back to
            // wrap content, because the row may be recycled from one where that line was
            // collapsed.
            if(message1.getText().toString().length() == 0)
                UiUtils.setLayoutHeight(message1, 0, LinearLayout.class);
            else
                UiUtils.setLayoutHeight(message1, FrameLayout.LayoutParams.WRAP_CONTENT, LinearLayout.class);
            if(message2.getText().toString().length() == 0)
                UiUtils.setLayoutHeight(message2, 0, LinearLayout.class);
            else
                UiUtils.setLayoutHeight(message2, FrameLayout.LayoutParams.WRAP_CONTENT, LinearLayout.class);
            // The tag lets clickListener find and remove this row's event.
            clearButton.setTag(item);
            return view;
        }
    }
}
