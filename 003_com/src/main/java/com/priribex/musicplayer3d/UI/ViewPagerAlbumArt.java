/*
 * Turns a ViewPager into a looping album-art carousel of five pages, where pages 0 and 4 stand in
 * for pages 3 and 1 so that a swipe past either end lands on a real page. Every page is inflated
 * from one layout resource, taken from attribute index 0 or passed to initLayout, and the adapter
 * keeps each page view by position and copies the rounding settings of its image view. Page-change
 * callbacks compare each new position with the previous one to report next or previous moves to an
 * AlbumArtListener, together with the page views now beside the current one. Touches go first to a
 * SwipeGestureHandler, so setGestureDetector must be called before any touch arrives, and
 * setListener before any page change.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

import java.util.ArrayList;

import app.images.StyleableIds;

public class ViewPagerAlbumArt extends XViewPager {
    private SwipeGestureHandler gestureDetector;
    private AlbumArtAdapter adapter;
    private AlbumArtListener listener = null;
    /**
     * Only gates onNextPage and onPreviousPage; onPageViewsChanged is sent either way.
     */
    private boolean notifyListener = true;
    private int layoutResId;
    /**
     * Both values are overwritten by each page instantiation with that page's image view settings,
     * so they reflect the last page inflated.
     */
    private boolean rounded = false;
    private int cornerRadius = 0;

    public ViewPagerAlbumArt(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.albumArtPagerAttrs);
        // Without attribute index 0 no adapter is set until initLayout is called directly.
        if (a.hasValue(0))
            initLayout(context, a.getResourceId(0, R.layout.panel_album_art_circular_v1));
        a.recycle();
    }

    public void initLayout(Context context, int layoutResId) {
        this.layoutResId = layoutResId;
        // In the layout editor the page layout is inflated straight into the pager once, instead
        // of through the adapter.
        if (isInEditMode())
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, this, true);
        else {
            adapter = new AlbumArtAdapter();
            setAdapter(adapter);
            // Starts on page 1, the first real page, so the copy at page 0 already exists for a
            // backward swipe.
            setCurrentItem(1);
        }
    }

    public View[] getPageCurrent() {
        // Uses the raw index, so during a wrap this can return copy page 0 or 4.
        return new View[]{adapter.getPageView(getCurrentItem())};
    }

    public View[] getPageNext() {
        // Example: on real page 3 the next position is copy 4, which stands for page 1, so both
        // views are returned and the caller can update each; on page 2 only page 3 is returned.
        int selectedViewId = getCurrentItemExcludeExtra();
        if (selectedViewId == 3)
            return new View[]{adapter.getPageView(4), adapter.getPageView(1)};
        else
            return new View[]{adapter.getPageView(selectedViewId + 1)};
    }

    public View[] getPagePrevious() {
        int selectedViewId = getCurrentItemExcludeExtra();
        // Mirror of getPageNext: before page 1 sit copy 0 and its real page 3.
        if (selectedViewId == 1)
            return new View[]{adapter.getPageView(0), adapter.getPageView(3)};
        else
            return new View[]{adapter.getPageView(selectedViewId - 1)};
    }

    // Pages 0 and 4 are wrap-around copies of pages 3 and 1
    private int getCurrentItemExcludeExtra() {
        int index = getCurrentItem();
        if (index == 0)
            index = 3;
        else if (index == 4)
            index = 1;
        return index;
    }

    public boolean isRounded() {
        return rounded;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the gesture handler consumes never reach the pager's own swipe handling.
        if (gestureDetector.onTouch(event))
            return true;
        else
            return super.onTouchEvent(event);
    }

    public void setGestureDetector(SwipeGestureHandler gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setListener(AlbumArtListener listener) {
        this.listener = listener;
    }

    private class AlbumArtAdapter extends PagerAdapter {
        private ArrayList<ViewGroup> pages;
        private int lastPosition = -1;

        AlbumArtAdapter() {
            // Called on the enclosing pager: its saved state, which holds the current position, is
            // neither saved nor restored.
            setSaveEnabled(false);
            setSaveFromParentEnabled(false);

            // Filled with nulls so set(position, ...) in instantiateItem is valid; getPageView
            // returns null for a page not yet instantiated.
            pages = new ArrayList<>(getCount());
            for (int i = 0; i < getCount(); i++)
                pages.add(null);
            // pageChangeListener is a field initialiser, so it is already built when this
            // constructor body runs.
            ViewPagerAlbumArt.this.f(pageChangeListener);
            // With a limit of 4, every one of the five pages is within range of any current page,
            // so the pager keeps all of them alive.
            setOffscreenPageLimit(4);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged rebuild every page rather than keep existing ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the pager supplies layout params on addView, and the
            // height is then set by the listener below.
            final ViewGroup page = (ViewGroup) layoutInflater.inflate(layoutResId, null);
            XImageView imageView = page.findViewById(R.id.imageView_AlbumArt);
            // cornerRadius is nullable here; null becomes 0.
            rounded = imageView.rounded;
            cornerRadius = imageView.cornerRadius == null ? 0 : imageView.cornerRadius;

            container.addView(page);
            pages.set(position, page);
            // A new listener is added to the container for each page instantiated, so each page
            // follows the container's height whenever its bounds change.
            container.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Exact class match: a ConstraintLayout subclass takes the else branch.
                        if (page.getClass().equals(ConstraintLayout.class)) {
                            ((ConstraintLayout) page).setMaxHeight(container.getHeight());
                            page.setMinimumHeight(container.getHeight());
                        } else {
                            page.getLayoutParams().height = container.getHeight();
                        }
                    }
                }
            });
            return page;
        }

        @Override
        public void d(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public View getPageView(int position) {
            return pages.get(position);
        }

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Once scrolling settles on a wrap-around copy, jump to the real page
                if (offsetPixels == 0)
                    if (position == 4)
                        ViewPagerAlbumArt.this.Q(1, false);
                    else if (position == 0)
                        ViewPagerAlbumArt.this.Q(3, false);
            }

            @Override
            public void b(int state) {

            }

            @Override
            public void c(int position) {
                // The first call only records the position, and the jumps from copy 4 to page 1
                // and from copy 0 to page 3 are not user moves, so they only record it too.
                // Example: last 2, new 3 reports a next move; last 4, new 1 is skipped.
                if (lastPosition != -1 && (lastPosition != 4 || position != 1) && (lastPosition != 0 || position != 3)) {
                    if (position > lastPosition) {
                        listener.onPageViewsChanged(getPageNext());
                        if (notifyListener)
                            listener.onNextPage();
                    } else if (position < lastPosition) {
                        listener.onPageViewsChanged(getPagePrevious());
                        if (notifyListener)
                            listener.onPreviousPage();
                    }
                    lastPosition = position;
                } else
                    lastPosition = position;
            }
        };
    }

    public interface AlbumArtListener {
        /**
         * Receives one view, or two when a copy and its real page both border the current page.
         */
        void onPageViewsChanged(View[] views);
        void onNextPage();
        void onPreviousPage();
    }
}
