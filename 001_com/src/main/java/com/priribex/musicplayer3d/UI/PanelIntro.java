/*
 * Shows the onboarding pages in a view pager whose background colour fades between one colour per
 * page as the user swipes. The constructor inflates the layout and then builds IntroPagerAdapter,
 * which reads this panel's views through the static getInstance, so the weak instance has to be
 * set first. The adapter also listens to page changes: it blends the background colour during
 * scrolls and swaps the bottom frame and the continue button when the last page is reached or
 * left. Pressing continue hands the panel to the caller's IntroListener, and the next arrow moves
 * forward one page.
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

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priribex.library.AndroidUtils;
import com.priribex.library.CustomViewPager;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;

import me.relex.circleindicator.CircleIndicator;

public class PanelIntro extends FrameLayout
{
    public interface IntroListener
    {
        public void onIntroDone(PanelIntro introPanel);
    }

    /**
     * Weak, so this static field does not keep the panel alive; getInstance returns null when it
     * is unset or the panel has been collected.
     */
    private static WeakReference<PanelIntro> instance = null;

    public static PanelIntro getInstance()
    {
        if(instance == null)
            return null;
        return instance.get();
    }

    /**
     * Runs whenever any child view is removed from this panel, and clears instance each time.
     */
    @Override
    public void onViewRemoved(View child)
    {
        super.onViewRemoved(child);
        instance = null;
    }

    public PanelIntro(Context context, AttributeSet attrs, IntroListener introListener)
    {
        super(context, attrs);

        // Set before the adapter is built below, because IntroPagerAdapter's constructor reads
        // introLayout through getInstance.
        instance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_intro, this, true);

        introLayout = findViewById(R.id.introLayout);

        viewPager = findViewById(R.id.viewPager);
        // The page fragments live in the activity's support fragment manager.
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(((FragmentActivity)(MainActivity.getInstance())).getSupportFragmentManager());
        viewPager.setAdapter(introPagerAdapter);
        // The adapter is also the page change listener, which drives the colour blending and the
        // bottom control swap.
        viewPager.addOnPageChangeListener(introPagerAdapter);

        CircleIndicator circleIndicator = findViewById(R.id.circleIndicator);
        circleIndicator.setViewPager(viewPager);

        bottomLayout = findViewById(R.id.bottomFrame);

        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener receives getInstance(), which is this panel for as long as the weak
                // reference holds it.
                if(introListener != null)
                    introListener.onIntroDone(PanelIntro.getInstance());
            }
        });

        nextArrow = findViewById(R.id.nextImageView);
        nextArrow.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stops on the last page: with three pages, items 0 and 1 advance and item 2 does
                // nothing.
                if(viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
    }

    private RelativeLayout introLayout = null;

    private CustomViewPager viewPager = null;

    private FrameLayout bottomLayout = null;

    private Button continueButton = null;

    private XImageView nextArrow = null;

    /**
     * One intro page. setPage must run before the view is created, because onCreateView reads
     * imageResId, title and description from the fields.
     */
    public static class IntroPageFragment extends Fragment
    {
        public void setPage(@DrawableRes int imageResourceId, String title, String description, boolean isLastPage)
        {
            this.imageResId = imageResourceId;
            this.title = title;
            this.description = description;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.intro_page, container, false);

            XImageView imageView = (XImageView)view.findViewById(R.id.imageView);
            imageView.setImageResource(imageResId);

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            titleTextView.setText(title);

            TextView descTextView = view.findViewById(R.id.descriptionTextView);
            descTextView.setText(description);

            return view;
        }

        @Override
        public void onPause()
        {
            super.onPause();

            // remove this page from the fragment manager once it is paused off screen, after the
            // intro has gone; a page still shown stays for the resume
            if (getView() != null && getView().isAttachedToWindow())
                return;
            // Uses the same activity fragment manager that the pager adapter was given.
            FragmentTransaction transaction = ((FragmentActivity)(MainActivity.getInstance())).getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

        @DrawableRes
        int imageResId;
        String title;
        String description;
    }

    /**
     * Supplies one fragment per entry of pageIcons. As the pager's listener, it also recolours
     * introLayout and swaps the bottom controls.
     */
    public static class IntroPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
    {
        IntroPagerAdapter(FragmentManager fm)
        {
            super(fm);

            // Requires PanelIntro.getInstance to be set, and onPageSelected later reads
            // bottomLayout and continueButton through it as well.
            backgroundLayout = getInstance().introLayout;

            MainActivity mainActivity = MainActivity.getInstance();

            // Splits each page colour into its channels once, so scrolling only does integer
            // arithmetic.
            for(int i = 0; i < backgroundColors.length; i++)
            {
                int color = ContextCompat.getColor(mainActivity, backgroundColors[i]);
                redValues[i] = Color.red(color);
                greenValues[i] = Color.green(color);
                blueValues[i] = Color.blue(color);
            }

            // per-channel difference between each page colour and the next one
            for(int i = 0; i < backgroundColors.length - 1; i++)
            {
                // Example: red channels 40 and 200 give redDeltas[0] = 160, and halfway through
                // that swipe the red value is 40 + round(160 * 0.5) = 120.
                redDeltas[i] = redValues[i + 1] - redValues[i];
                greenDeltas[i] = greenValues[i + 1] - greenValues[i];
                blueDeltas[i] = blueValues[i + 1] - blueValues[i];
            }

            // The background starts on the first page's colour.
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, backgroundColors[0]));
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls getItem only when it does not already hold a fragment for
            // that position.
            IntroPageFragment introPageFragment = new IntroPageFragment();
            introPageFragment.setPage(  pageIcons[position], pageTitles[position],
                                        pageDescriptions[position], position == getCount() - 1);
            return introPageFragment;
        }

        @Override
        public int getCount()
        {
            // The page count follows pageIcons, so pageTitles, pageDescriptions and
            // backgroundColors need at least as many entries.
            return pageIcons.length;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Combines page and fraction, for example position 1 at offset 0.25 gives 1.25.
            float currentOffset = (float)(position) + positionOffset;

            // The first callback only paints the current page's solid colour and records the
            // offset.
            if(lastOffset == -1)
            {
                lastOffset = currentOffset;

                backgroundLayout.setBackgroundColor(Color.argb(255,
                        redValues[position], greenValues[position], blueValues[position]));
                return;
            }

            if(lastOffset == currentOffset)
                return;

            // The last page has no next colour, and the delta arrays hold only count minus one
            // entries, so indexing them here would go out of range.
            if(position == getCount() - 1)
                return;

            // blend the background between the current and the next page colour
            int r =  redValues[position] + Math.round(redDeltas[position] * positionOffset);
            int g =  greenValues[position] + Math.round(greenDeltas[position] * positionOffset);
            int b =  blueValues[position] + Math.round(blueDeltas[position] * positionOffset);

            backgroundLayout.setBackgroundColor(Color.argb(255, r, g, b));

            lastOffset = currentOffset;
        }

        @Override
        public void onPageSelected(int position)
        {
            int mCurrentPosition = position;

            FrameLayout frame = getInstance().bottomLayout;
            Button button = getInstance().continueButton;

            // Nothing to animate when moving between earlier pages while the frame still sits at
            // translation 0; in every other case the frame and the button trade places.
            if(mCurrentPosition < getCount() - 1 && frame.getTranslationY() == 0)
                return;

            boolean lastPage = mCurrentPosition == getCount() - 1;

            // On the last page the frame leaves and the button enters with UP over 300 ms; leaving
            // the last page reverses this with DOWN.
            AndroidUtils.animateViews(
                    MainActivity.getInstance(),
                    lastPage ? frame : button,
                    lastPage ? button : frame,
                    lastPage ? AndroidUtils.AnimationType.UP : AndroidUtils.AnimationType.DOWN,
                    300, 0,
                    new LinearInterpolator(MainActivity.getInstance(), null),
                    null);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        /**
         * pageIcons, pageTitles and pageDescriptions are indexed together by page position, so
         * their orders must match.
         */
        int[] pageIcons = new int[]
        {
            R.drawable.intro_page_image_1,
            R.drawable.intro_page_image_2,
            R.drawable.intro_page_image_3
        };

        String[] pageTitles =
        {
            "Play Your Favourite Songs in 3D",
            "Adjust Speaker in 3D Space",
            "Connect Headphone to Feel The 3D Sound"
        };

        String[] pageDescriptions =
        {
            "Currently very limited file types are supported. Wait for the future updates(free) for all kind of file types",
            "adjust the position of front speakers(3D Effect) and back speakers(Surround Effect) according to your preference",
            "Use your headphone, headset, car audio or your home-theater to feel the 3D effect"
        };

        /**
         * One colour per page, in page order.
         */
        @ColorRes
        int[] backgroundColors =
        {
                R.color.intro_background_1,
                R.color.intro_background_2,
                R.color.intro_background_3
        };

        int[] redValues = new int[backgroundColors.length];
        int[] greenValues = new int[backgroundColors.length];
        int[] blueValues = new int[backgroundColors.length];

        /**
         * One delta per pair of neighbouring pages, which is why these arrays are one shorter.
         */
        int[] redDeltas = new int[backgroundColors.length - 1];
        int[] greenDeltas = new int[backgroundColors.length - 1];
        int[] blueDeltas = new int[backgroundColors.length - 1];

        RelativeLayout backgroundLayout;

        /**
         * -1 marks that no scroll has been seen yet; real offsets are never negative because
         * position is at least 0 and positionOffset is in [0, 1).
         */
        float lastOffset = -1;
    }
}
