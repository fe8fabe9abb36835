/*
 * Shows a first-run introduction as a pager of three fragments, each with an image, a title and a
 * description, with a circle indicator marking the current page. While the user scrolls, the
 * adapter blends the panel background between per-page colours. Entering the last page animates
 * the bottom bar away and brings up a got-it button whose click goes to the listener, and a next
 * image advances one page. The static nested adapter reaches the view's layouts through a weak
 * static reference to the current view, so that reference must be set before the adapter is built,
 * and the constructor does this in that order.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.priribex.library.CustomViewPager;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;

import me.relex.circleindicator.CircleIndicator;

public class StartupDescriptionView extends FrameLayout {

    private RelativeLayout mainLayout = null;
    private CustomViewPager viewPager = null;
    private FrameLayout bottomLayout = null;
    private Button gotItButton = null;
    private XImageView nextImage = null;
    private OnGotItListener listener;

    /**
     * Weak, so the static field alone does not keep the view alive; the constructor sets it and
     * onViewRemoved clears it.
     */
    private static WeakReference<StartupDescriptionView> instance;

    public static StartupDescriptionView getInstance() {
        // Reads the field once into a local so the null check and get act on the same reference;
        // the result is null if no view was built, the field was cleared, or the view has been
        // collected.
        WeakReference<StartupDescriptionView> instanceCopy = instance;
        if (instanceCopy == null) {
            return null;
        } else {
            return instanceCopy.get();
        }
    }

    /**
     * images, titles, descriptions and bgColors are parallel arrays indexed by page and must share
     * one length, since getCount uses images.length for all of them.
     */
    public static class DescriptionPagerAdapter extends androidx.fragment.app.k_2 implements ViewPager.OnPageChangeListener {

        int[] images = {R.drawable.play_all_songs_in_3d,
                R.drawable.adjust_speaker_position,
                R.drawable.connect_headphone};
        String[] titles = {"Play Your Favourite Songs in 3D",
                "Adjust Speaker in 3D Space",
                "Connect Headphone to Feel The 3D Sound"};
        String[] descriptions = {"Currently very limited file types are supported. Wait for the future updates(free) for all kind of file types",
                "adjust the position of front speakers(3D Effect) and back speakers(Surround Effect) according to your preference",
                "Use your headphone, headset, car audio or your home-theater to feel the 3D effect"};

        int[] bgColors = {R.color.color_of_startup_description_page_2,
                R.color.color_of_startup_description_page_3,
                R.color.color_of_startup_description_page_4};
        /**
         * Per-page colour channels; each step array holds the change from one page to the next, so
         * it has one entry fewer than there are pages.
         */
        int[] reds = new int[bgColors.length];
        int[] greens = new int[bgColors.length];
        int[] blues = new int[bgColors.length];
        int[] redSteps = new int[bgColors.length-1];
        int[] greenSteps = new int[bgColors.length-1];
        int[] blueSteps = new int[bgColors.length-1];
        /**
         * -1 marks that no scroll callback has been seen yet.
         */
        float lastOffset = -1;

        RelativeLayout backgroundLayout = null;

        DescriptionPagerAdapter(FragmentManager fm) {
            super(fm);
            // getInstance must return the view that is being constructed, otherwise this throws a
            // NullPointerException; the StartupDescriptionView constructor sets the instance
            // before it creates the adapter.
            backgroundLayout = getInstance().mainLayout;
            MainActivity mainActivity = MainActivity.getInstance();
            for (int i = 0; i < bgColors.length; i++) {
                int color = ContextCompat.getColor(mainActivity, bgColors[i]);
                reds[i] = Color.red(color);
                greens[i] = Color.green(color);
                blues[i] = Color.blue(color);
            }
            for (int i = 0; i < bgColors.length - 1; i++) {
                redSteps[i] = reds[i+1] - reds[i];
                greenSteps[i] = greens[i+1] - greens[i];
                blueSteps[i] = blues[i+1] - blues[i];
            }
            // Starts on the first page's colour before any scroll callback arrives.
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, bgColors[0]));
        }

        // blends the background colour between the current page and the next one while scrolling
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Combined page position, for example position 1 with offset 0.4 gives 1.4; it is used
            // only to spot repeated callbacks.
            float offset = (float)position + positionOffset;
            // The first callback paints the current page's colour exactly and records the offset
            // without blending.
            if (lastOffset == -1) {
                lastOffset = offset;
                backgroundLayout.setBackgroundColor(
                        Color.argb(255, reds[position], greens[position], blues[position]));
                return;
            } else if (lastOffset == offset) {
                return;
            }

            // The last page has no next colour and the step arrays have no entry at this index, so
            // the colour stays as it is and lastOffset is left unchanged.
            if (position == getCount() - 1) {
                return;
            }

            // Linear blend per channel. For example, reds of 200 and 100 give a step of -100, and
            // an offset of 0.25 yields 200 + round(-25) = 175.
            int red = reds[position] + Math.round(redSteps[position] * positionOffset);
            int green = greens[position] + Math.round(greenSteps[position] * positionOffset);
            int blue = blues[position] + Math.round(blueSteps[position] * positionOffset);

            backgroundLayout.setBackgroundColor(Color.argb(255, red, green, blue));
            lastOffset = offset;
        }

        @Override
        public void b(int state) {

        }

        // swaps the bottom bar and the "got it" button when the last page is entered or left
        @Override
        public void c(int position) {
            // Both views come from the static instance, so the view must still be registered when
            // this runs.
            FrameLayout animViewBottom = getInstance().bottomLayout;
            Button gotItButton = getInstance().gotItButton;
            // Runs when the last page is reached, or on an earlier page while the bottom bar is
            // moved off its resting place; moving between earlier pages with the bar in place does
            // nothing.
            if (position >= getCount() - 1 || animViewBottom.getTranslationY() != 0) {
                // visible picks the direction: on the last page the bottom bar and button are
                // passed in one order with UP, otherwise in the swapped order with DOWN, over 300
                // ms.
                boolean visible = position == getCount() - 1;
                UiUtils.animateViews(MainActivity.getInstance(),
                        visible ? animViewBottom : gotItButton,
                        visible ? gotItButton : animViewBottom,
                        visible ? UiUtils.AnimationType.UP : UiUtils.AnimationType.DOWN,
                        300,
                        0, new LinearInterpolator(MainActivity.getInstance(), null),
                        null);
            }
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Fragment getItem(int positionInViewPager) {
            DescriptionFragment descriptionFragment = new DescriptionFragment();
            descriptionFragment.setPageContent(images[positionInViewPager],
                    titles[positionInViewPager],
                    descriptions[positionInViewPager],
                    positionInViewPager == getCount() - 1);
            return descriptionFragment;
        }
    }

    /**
     * Page content lives only in these fields and not in an arguments Bundle, so setPageContent
     * must be called before the view is created.
     */
    public static class DescriptionFragment extends Fragment {
        int imageRes;
        String titleText;
        String descriptionText;
        boolean lastPage = false;

        public void setPageContent(int imageRes, String titleText, String descriptionText, boolean lastPage) {
            this.imageRes = imageRes;
            this.titleText = titleText;
            this.descriptionText = descriptionText;
            this.lastPage = lastPage;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Inflates without attaching to the container, then fills the image and the two text views
         * from the stored fields.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_startup_app_description,
                    container, false);

            XImageView imageView = (XImageView) rootView.findViewById(R.id.imageView);
            imageView.setImageResource(imageRes);
            TextView txtView = (TextView) rootView.findViewById(R.id.textViewBig);
            txtView.setText(titleText);
            txtView = (TextView) rootView.findViewById(R.id.textViewSmall);
            txtView.setText(descriptionText);

            return rootView;
        }

        @Override
        public void onPause() {
            super.onPause();
            MainActivity mainActivity = MainActivity.getInstance();
            FragmentTransaction mTransaction =
                    mainActivity.getSupportFragmentManager().beginTransaction();
            mTransaction.m(this).f();
        }
    }

    /**
     * The instance reference is set before the adapter is created because the adapter's
     * constructor reads mainLayout through getInstance.
     */
    public StartupDescriptionView(Context context,
                                  AttributeSet attrs,
                                  OnGotItListener listener) {
        super(context, attrs);
        this.listener = listener;
        instance = new WeakReference<>(this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflated straight into this frame, which is why mainLayout can be found with this view's
        // own findViewById.
        View descView = inflater.inflate(R.layout.panel_startup_app_description, this, true);

        this.mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_Main);

        this.viewPager = (CustomViewPager) descView.findViewById(R.id.viewPager);
        // The adapter is built with MainActivity's support fragment manager, not one tied to this
        // view.
        DescriptionPagerAdapter adapter =
                new DescriptionPagerAdapter(MainActivity.getInstance().getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.f(adapter);

        CircleIndicator indicator = (CircleIndicator)descView.findViewById(R.id.circleIndicator);
        indicator.setViewPager(viewPager);

        this.bottomLayout = (FrameLayout) descView.findViewById(R.id.frameLayout_Bottom);

        this.gotItButton = (Button) descView.findViewById(R.id.button_GotIt);
        gotItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the static instance rather than this, so the argument is null once the
                // reference has been cleared.
                if (listener != null) {
                    listener.onGotIt(getInstance());
                }
            }
        });

        this.nextImage = (XImageView) descView.findViewById(R.id.imageView_Next);
        nextImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one page with smooth scrolling; on the last page the tap does nothing.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        });
    }


    /**
     * Runs when any child is removed from this layout and drops the static reference, after which
     * getInstance returns null.
     */
    @Override
    public void onViewRemoved(View v) {
        super.onViewRemoved(v);
        instance = null;
    }

    /**
     * Notified when the got-it button is pressed.
     */
    public interface OnGotItListener {
        public void onGotIt(StartupDescriptionView descView);
    }

}
