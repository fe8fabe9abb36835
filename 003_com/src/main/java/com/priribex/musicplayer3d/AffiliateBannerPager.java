/*
 * Shows a pager of affiliate banner images that advances on its own and opens a banner's link when
 * tapped. The banner list lives in Settings as a JSON array string. The static loadBannerImages
 * rebuilds that list from Firebase Storage: it reads custom metadata of a fixed file in the banner
 * folder, then fetches one download URL per listed image. The view never waits on that load. On
 * every auto-scroll tick, posted to a Handler every 5000 ms, it compares the stored string with
 * the one its adapter was built from and rebuilds the adapter when they differ. Touches,
 * visibility changes and the AutoScrollListener methods stop or restart the tick.
 */
package com.priribex.musicplayer3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.images.AutoScrollListener;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import callbacks.AsyncCallback;

public class AffiliateBannerPager extends ViewPager implements View.OnClickListener, AutoScrollListener {

    private BannerAdapter adapter;
    private StorageReference bannerFolder = FirebaseStorage.getInstance().getReference().child("AffiliateMarketing/BannerImages");
    private StorageReference amazonBannerRef = bannerFolder.child("amazon_1.jpg");

    /**
     * One banner, stored in the cache as a JSON object with key "0" for the file name, "1" for the
     * image URL, "2" for the fallback drawable id and "3" for the target link; toString and the
     * string constructor convert between the two forms.
     */
    private static class BannerItem {
        String fileName = "";
        String imageUrl = "";
        int fallbackImageResId = 0;
        String targetUrl = "";

        BannerItem(String fileName, String imageUrl, String targetUrl) {
            this.fileName = fileName;
            this.imageUrl = imageUrl;
            // Items built from metadata have no fallback drawable and an empty URL until
            // loadBannerImages fills imageUrl from the download URL.
            this.fallbackImageResId = 0;
            this.targetUrl = targetUrl;
        }

        @NonNull
        @Override
        public String toString() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("0", fileName);
                jo.put("1", imageUrl);
                jo.put("2", fallbackImageResId);
                jo.put("3", targetUrl);
                return jo.toString();
            } catch (Exception e) {
                return super.toString();
            }
        }

        /**
         * Keys "0" and "3" are required, "1" and "2" optional; any parse error is swallowed, so
         * fields read before the failure keep their values and the rest stay empty strings or 0.
         */
        BannerItem(String jsonStr) {
            try {
                JSONObject jo = new JSONObject(jsonStr);
                fileName = jo.getString("0");
                if (jo.has("1")) {
                    imageUrl = jo.getString("1");
                }
                if (jo.has("2")) {
                    fallbackImageResId = jo.getInt("2");
                }
                targetUrl = jo.getString("3");

            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds one ImageView page per cached item and records the selected position so a click can
     * find its banner.
     */
    private class BannerAdapter extends PagerAdapter implements OnPageChangeListener {
        int currentPosition = 0;
        ArrayList<BannerItem> items = new ArrayList<>(10);

        String cachedJson = "";

        BannerAdapter() {
            try {
                // If the preference can't be read or parsed, the error is printed and the list
                // stays empty, so getCount returns 0.
                cachedJson = Settings.getPreferences(getContext()).get(Settings.PreferenceKey.AffiliateBannerImageList, String.class);
                JSONArray json = new JSONArray(cachedJson);
                for (int i = 0; i < json.length(); i++) {
                    items.add(new BannerItem(json.getString(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            container.addView(view);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            // Clicks on any page go to the pager's onClick, which looks up the banner by
            // currentPosition, not by this page's position.
            view.setOnClickListener(AffiliateBannerPager.this);
            BannerItem temp = items.get(position);
            // An empty imageUrl makes Glide load fallbackImageResId instead, which is 0 unless the
            // cached item carried a "2" value.
            Glide.with(getContext()).load(temp.imageUrl.length() > 0 ? temp.imageUrl : temp.fallbackImageResId).into(view);
            return view;
        }

        // Removes the page view from the container
        @Override
        public void d(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Remembers the position of the shown page
        @Override
        public void c(int position) {
            currentPosition = position;
        }

        @Override
        public void b(int i) {

        }

        /**
         * currentPosition changes only in the page-selection callback and starts at 0 in each new
         * adapter, including one rebuilt by the auto-scroll tick.
         */
        BannerItem getCurrentBanner() {
            return items.get(currentPosition);
        }
    }

    public AffiliateBannerPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        adapter = new BannerAdapter();
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
        f(adapter);
        // Starts on a random banner, seeded by the clock; the count check is required because
        // Random.nextInt(0) throws.
        Random r = new Random(System.currentTimeMillis());
        int count = adapter.getCount();
        if (count > 0) {
            setCurrentItem(r.nextInt(count));
        }

        setOnClickListener(this);
        // Needs MainActivity.getInstance() to be non-null when this view is created.
        MainActivity.getInstance().registerBannerPager(this);
        startAutoScroll();
    }

    /**
     * The callback gets (null, null) once, after every listed image has its URL and the cache has
     * been written. It gets (null, error) for each failing step, which can happen more than once
     * when several URL requests fail.
     */
    public static void loadBannerImages(AsyncCallback callback) {

        StorageReference bannerFolderRef = FirebaseStorage.getInstance().getReference().child("AffiliateMarketing/BannerImages");
        StorageReference metaDataRef = bannerFolderRef.child("amazon_1.jpg");

        // Filled by the metadata callback and then read by the URL callbacks; Task listeners added
        // without an executor run on the main thread, so these accesses don't overlap.
        final ArrayList<BannerItem> list = new ArrayList<>(10);

        metaDataRef.getMetadata().addOnCompleteListener(new OnCompleteListener<StorageMetadata>() {
            @Override
            public void onComplete(@NonNull Task<StorageMetadata> task) {
                if (task.isSuccessful()) {
                    final StorageMetadata metaData = task.getResult();
                    if (metaData != null) {
                        // Metadata key "1" is stored verbatim under AffiliateActivityPageList
                        // before key "0" is parsed, so it is saved even if that parsing fails.
                        Settings.getPreferences(AppUtils.getContext()).put(Settings.PreferenceKey.AffiliateActivityPageList, metaData.getCustomMetadata("1"), true);

                        try {
                            // Key "0" maps each image file name to its link, e.g.
                            // {"a.jpg":"x","b.jpg":"y"} yields two items whose image URLs are
                            // still empty.
                            JSONObject json = new JSONObject(metaData.getCustomMetadata("0"));
                            Iterator<String> keys = json.keys();

                            while (keys.hasNext()) {
                                String fileName = keys.next();
                                String adUrl = json.getString(fileName);
                                // Inserting at index 0 reverses the key iteration order: keys a, b
                                // become the list b, a.
                                list.add(0, new BannerItem(fileName, "", adUrl));
                            }

                            // A one-element array lets the anonymous listeners share and increment
                            // one counter.
                            final int[] resultCount = {0};

                            for (int i = 0; i < list.size(); i++) {
                                final BannerItem item = list.get(i);
                                StorageReference itemRef = bannerFolderRef.child(item.fileName);
                                itemRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if (task.isSuccessful()) {
                                            Uri uri = task.getResult();
                                            if (uri != null) {
                                                item.imageUrl = uri.toString();
                                                resultCount[0]++;
                                                // Only successes count, so the cache is written once
                                                // every item has its URL; with three items, the
                                                // third success writes it.
                                                if (resultCount[0] == list.size()) {
                                                    // All results fetched
                                                    JSONArray ja = new JSONArray();
                                                    for (int j = 0; j < list.size(); j++) {
                                                        try {
                                                            // JSONArray.toString writes this BannerItem as a
                                                            // string holding its toString JSON, which the
                                                            // adapter reads back with getString and the string
                                                            // constructor.
                                                            ja.put(list.get(j));
                                                        } catch (Exception e) {
                                                            // SHOULD NOT HAPPEN
                                                        }
                                                    }
                                                    Settings.getPreferences(AppUtils.getContext()).put(Settings.PreferenceKey.AffiliateBannerImageList, ja.toString(), true);
                                                    if (callback != null) {
                                                        callback.onResult(null, null);
                                                    }
                                                }
                                            } else {
                                                if (callback != null) {
                                                    callback.onResult(null, new Exception("URI is null"));
                                                }
                                            }

                                        } else {
                                            if (callback != null) {
                                                callback.onResult(null, task.getException());
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onResult(null, e);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(null, new Exception("MetaData is null!"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, task.getException());
                    }
                }
            }
        });
    }

    /**
     * The Handler runs on the creating thread's Looper; each message is one tick that refreshes
     * the adapter if the stored list changed, then moves one page.
     */
    private Handler autoScrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (!adapter.cachedJson.equals(Settings.getPreferences(getContext()).get(Settings.PreferenceKey.AffiliateBannerImageList, String.class))) {
                    adapter = new BannerAdapter();
                    setAdapter(adapter);
                    f(adapter);
                }

                int index = getCurrentItem() + 1;
                // Wraps from the last page to 0, e.g. with 4 banners page 3 goes to 0; an empty
                // adapter also yields 0.
                if (index >= adapter.getCount()) {
                    index = 0;
                }
                setCurrentItem(index, true);
            } catch (Exception e) {

            } finally {
                // Rescheduled in finally, so a tick whose error was swallowed above still keeps
                // the loop going; only removeMessages ends it.
                autoScrollHandler.sendEmptyMessageDelayed(0, 5000);
            }
            return false;
        }
    });

    /**
     * Clearing first keeps at most one pending tick and restarts the full 5000 ms wait on each
     * call.
     */
    public void startAutoScroll() {
        autoScrollHandler.removeMessages(0);
        autoScrollHandler.sendEmptyMessageDelayed(0, 5000);
    }

    @Override
    public void onClick(View view) {
        Activity activity = MainActivity.getInstance();
        if (null == activity) {
            return;
        }

        BannerItem item = adapter.getCurrentBanner();
        boolean isImage = false;
        if (item.fileName.length() != 0)
            isImage = item.fileName.toLowerCase().endsWith(".jpg") || item.fileName.toLowerCase().endsWith(".jpeg");

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(item.targetUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Pauses while a finger is down and restarts with a full delay on release, so no automatic
        // move follows a swipe at once.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            stopAutoScroll();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            startAutoScroll();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Only changes to this view or its direct parent matter; visibility changes higher up are
        // ignored here.
        ViewGroup vg = (ViewGroup) getParent();
        if (changedView.equals(this) || changedView.equals(vg)) {
            if (visibility == VISIBLE) {
                startAutoScroll();
            } else {
                stopAutoScroll();
            }
        }
    }

    public void stopAutoScroll() {
        autoScrollHandler.removeMessages(0);
    }

    @Override
    public void resumeAutoScroll() {
        startAutoScroll();
    }

    @Override
    public void suspendAutoScroll() {
        stopAutoScroll();
    }

    @Override
    public void pauseAutoScroll() {
        stopAutoScroll();
    }
}
