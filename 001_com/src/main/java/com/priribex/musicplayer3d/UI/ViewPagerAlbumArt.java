/*
 * An album art pager that fakes circular paging over three real pages using five adapter pages,
 * where page 0 mirrors page 3 and page 4 mirrors page 1. When scrolling settles on a mirror page,
 * the pager jumps without animation to the real page. Every other page selection is reported to a
 * PageListener in two calls: first with the page views that will show the coming item, then as a
 * forward or backward move. The gesture detector and the listener must be supplied through their
 * setters before touches and page changes occur.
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
import com.priribex.musicplayer3d.StyleableIds;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

import java.util.ArrayList;

public class ViewPagerAlbumArt extends XViewPager {
    private AlbumArtAdapter pagerAdapter;
    private int layoutResId;
    private boolean albumRounded = false;
    private int cornerRadius = 0;

    public boolean isAlbumRounded() { return albumRounded;}


    // The view pager will have 5 pages
    // first page will contain the view of the last real page
    // last page will contain the view of the first real page
    // so we can transform a view pager to behave as circular
    // while the views are fake, they may contain different data on them,
    // be careful while getting "fake" views. Use getCurrentItemExcludeExtra() to get the real current item
    private int getCurrentItemExcludeExtra() {
        // Maps a mirror index to its real page: 0 gives 3 and 4 gives 1, while 1 to 3 pass through
        // unchanged.
        int y = getCurrentItem();
        if(y == 0 ) y = 3;
        else if(y == 4) y = 1;
        return y;
    }

    /**
     * Assigned only by setGestureDetector.
     */
    private SwipeGestureDetector gestureDetector;

    public interface PageListener {
        void onMovedForward();
        void onMovedBackward();

        void onPagesPrepared(View[] pages);
    }

    private PageListener pageListener = null;
    private boolean pageEventsEnabled = true;

    private class AlbumArtAdapter extends PagerAdapter {
        private ArrayList<ViewGroup> pageViews;

        AlbumArtAdapter() {
            // These calls run on the enclosing pager, which also receives the page change
            // listener. The offscreen limit of 4 keeps all five pages alive from any position, so
            // the stored page views stay attached.
            setSaveEnabled(false);
            setSaveFromParentEnabled(false);

            // Holds one slot per page, filled in by instantiateItem.
            pageViews = new ArrayList<>(getCount());
            for(int y =0 ; y < getCount(); y++) pageViews.add(null);

            addOnPageChangeListener(pageChangeListener);
            setOffscreenPageLimit(4);
        }

        public View getPageView(int y) {
            return pageViews.get(y);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final ViewGroup page;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            page = (ViewGroup) inflater.inflate(layoutResId, null);

            XImageView albumArt = (XImageView) page.findViewById(R.id.imageAlbum);
            // Each inflated page overwrites the pager-wide rounding flag and corner radius with
            // values from its album image. The last page inflated supplies the values the getters
            // return.
            albumRounded = albumArt.useCenterCrop;
            cornerRadius = albumArt.borderWidth == null ? 0 : albumArt.borderWidth;

            container.addView(page);
            pageViews.set(position, page);

            // A listener is added to the container for each instantiated page. It resizes that
            // page to the container's height on every container layout change.
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Only an exact ConstraintLayout, not a subclass, gets max and min height.
                        // Any other page type has its layout params height set instead.
                        if(page.getClass().equals(ConstraintLayout.class)) {
                            ((ConstraintLayout) page).setMaxHeight(container.getHeight());
                            page.setMinimumHeight(container.getHeight());
                        }
                        else page.getLayoutParams().height = container.getHeight();

                    }
                }
            });



            return page;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public int getItemPosition(Object object) {
            // recreate all pages when the data set changes
            return PagerAdapter.POSITION_NONE;
        }

        private int lastPosition = -1;

        OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A zero pixel offset means the scroll has settled. Settling on a mirror page
                // jumps silently to its real twin, for example from page 4 to page 1.
                if(positionOffsetPixels == 0 ) {

                    if(position == 4) {
                        setCurrentItem(1, false);
                    } else if(position == 0) {
                        setCurrentItem(3, false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The first selection and the two silent jumps only record the position, so a wrap
                // around is not reported twice.
                if(lastPosition == -1
                        || (lastPosition == 4 && position == 1)
                        || (lastPosition == 0 && position == 3)) {
                    lastPosition = position;
                    return;
                }

                // For example, moving from page 3 to page 4 reports forward, and the jump from 4
                // to 1 that follows is skipped by the check above.
                if(position > lastPosition) {
                    // moved forward
                    pageListener.onPagesPrepared(getPageNext());
                    if(pageEventsEnabled) pageListener.onMovedForward();
                } else if(position < lastPosition) {
                    pageListener.onPagesPrepared(getPagePrevious());
                    if(pageEventsEnabled) pageListener.onMovedBackward();
                }

                lastPosition = position;
            }
        };
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public ViewPagerAlbumArt(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute 0 gives the page layout. Without it, initLayout is never called and no adapter
        // is set.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.progressAttrs);
        if(a.hasValue(0)) {
            initLayout(context, a.getResourceId(0, R.layout.fragment_album_big_pager));
        }
        a.recycle();
    }

    public View[] getPageCurrent() {
        return new View[]{ pagerAdapter.getPageView(getCurrentItem())};
    }

    public View[] getPageNext() {

        int adapterIndex;
        adapterIndex = getCurrentItemExcludeExtra();

        if(adapterIndex == 3) {
            // From real page 3, the next item shows on both page 4 and its twin page 1, so both
            // views are returned for preparing.
            return new View[]{pagerAdapter.getPageView(4), pagerAdapter.getPageView(1)};
        } else {
            return new View[]{pagerAdapter.getPageView(adapterIndex + 1 )};
        }
    }

    public View[] getPagePrevious() {
        int adapterIndex;
        adapterIndex = getCurrentItemExcludeExtra();

        if(adapterIndex == 1) {
            // Likewise, from page 1 the previous item sits on page 0 and its twin page 3.
            return new View[]{pagerAdapter.getPageView(0), pagerAdapter.getPageView(3)};
        } else {
            return new View[]{pagerAdapter.getPageView(adapterIndex - 1 )};
        }
    }

    public void initLayout(Context context, int layoutId) {
        layoutResId = layoutId;

        // In the layout editor, the page layout is inflated directly into the pager instead of
        // building the adapter.
        if(isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutId, this, true);
            return;
        }

        pagerAdapter = new AlbumArtAdapter();
        setAdapter(pagerAdapter);
        // Starts on page 1, the first real page.
        setCurrentItem(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture that the detector consumes is not passed on to the pager's own swipe handling.
        if(gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return  super.onTouchEvent(event);
    }

    public void setGestureDetector(SwipeGestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setListener(PageListener listener) {
        this.pageListener = listener;
    }
}
