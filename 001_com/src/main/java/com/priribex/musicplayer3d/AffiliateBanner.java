/*
 * Shows an auto-scrolling ViewPager of banner images, each opening a link when tapped.
 * BannerAdapter builds its items from a JSON array stored in Preferences under
 * AffiliateBannerImageList. The static loadBanners reads custom metadata of a fixed Firebase
 * Storage file. It stores one metadata entry as AffiliateActivity's page list and builds the
 * banner list from another, after resolving each image's download URL. A Handler message every
 * five seconds advances the page and swaps in a new adapter when the stored list has changed.
 * Touches, visibility changes and playback callbacks from the registered AppActivity stop or
 * restart that loop.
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.priribex.library.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AffiliateBanner extends ViewPager implements View.OnClickListener, PlaybackCallback {

  /**
   * Storage folder that holds the banner image files.
   */
  private StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("AffiliateMarketing/BannerImages");


  public AffiliateBanner(Context context, AttributeSet attrs) {
    super(context, attrs);

    StorageReference stRefAmazon1 = storageRef.child("amazon_1.jpg");

    // Each tick compares the stored list with the text the adapter was built from and rebuilds the
    // adapter on any difference, so a list saved by loadBanners appears without recreating the
    // view. It then moves one page forward and wraps: with 3 items on page 2, position 3 is not
    // below 3 and becomes 0.
    autoScrollHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {

        try {

          Preferences pr = Preferences.getPrefs(getContext());
          String strFromCloud = pr.get(Preferences.PrefKey.AffiliateBannerImageList, String.class);
          if (!adapter.json.equals(strFromCloud)) {
            removeOnPageChangeListener(adapter);
            adapter = new BannerAdapter();
            setAdapter((adapter));
            addOnPageChangeListener(adapter);
          }

          int position = getCurrentItem() + 1;
          if (position >= adapter.getCount()) {
            position = 0;
          }
          setCurrentItem(position, true);

        } catch (Exception ignore) {

        } finally {
          // Rescheduled in finally, so the loop keeps running after an exception until
          // stopAutoScroll removes the message.
          autoScrollHandler.sendEmptyMessageDelayed(0, 5000);
        }
        return false;
      }
    });


    // The handler above uses adapter, but its first message comes only 5 s after startAutoScroll,
    // by which time adapter is set.
    adapter = new BannerAdapter();
    setAdapter(adapter);

    adapter.notifyDataSetChanged();

    this.addOnPageChangeListener(adapter);
    Random random = new Random(System.currentTimeMillis());
    int count = adapter.getCount();
    // Skipped on an empty list because Random.nextInt(0) throws IllegalArgumentException.
    if (count > 0) {
      setCurrentItem(random.nextInt(count));
    }

    setOnClickListener(this);

    // Registers for playback callbacks; the cast requires MainActivity.getInstance() to return an
    // AppActivity.
    AppActivity appActivity = (AppActivity) MainActivity.getInstance();
    appActivity.registerCallback(this);

    startAutoScroll();
  }

  /**
   * One banner. In its JSON form, key "0" is the storage file name, "1" the image URL, "2" a
   * fallback drawable resource id and "3" the link to open.
   */
  private static class BannerItem {
    BannerItem(String _fileName, String _imageUrl, String _link) {
      fileName = _fileName;
      imageUrl = _imageUrl;
      fallbackResId = 0;
      link = _link;
    }

    /**
     * Keys "0" and "3" are required and "1" and "2" are optional; on a parse failure, fields
     * already read keep their values and the rest keep their field defaults.
     */
    BannerItem(String json) {
      try {
        JSONObject o = new JSONObject(json);
        fileName = o.getString("0");
        if (o.has("1")) {
          imageUrl = o.getString("1");
        }
        if (o.has("2")) {
          fallbackResId = o.getInt("2");
        }
        link = o.getString("3");
      } catch (Exception e) {
      }
    }

    @Override
    public String toString() {
      try {
        JSONObject o = new JSONObject();
        o.put("0", fileName);
        o.put("1", imageUrl);
        o.put("2", fallbackResId);
        o.put("3", link);
        return o.toString();
      } catch (Exception e) {
        return super.toString();
      }
    }

    String fileName = "";
    String imageUrl = "";
    int fallbackResId = 0;
    String link = "";

  }

  private BannerAdapter adapter;

  /**
   * Holds the items parsed when it was created; later changes to the stored list need a new
   * adapter.
   */
  private class BannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Set from onPageSelected; currentItem uses it to find the banner that was tapped.
     */
    int position = 0;

    ArrayList<BannerItem> items = new ArrayList<>(10);

    /**
     * Raw stored text the items came from, kept for the change check in the scroll handler.
     */
    String json = "";

    BannerItem currentItem() {
      return items.get(position);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
      position = i;
    }

    /**
     * On a parse error, items keeps the entries read before it.
     */
    BannerAdapter() {
      try {
        Preferences pr = Preferences.getPrefs(getContext());
        json = pr.get(Preferences.PrefKey.AffiliateBannerImageList, String.class);
        JSONArray ja = new JSONArray(json);
        for (int i = 0; i < ja.length(); i++) {
          String strEntry = ja.getString(i);
          items.add(new BannerItem(strEntry));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      // The object is the ImageView returned by instantiateItem.
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

      // The ImageView is both the page's view and its key, which is why isViewFromObject compares
      // identity.
      ImageView img = new ImageView(container.getContext());
      container.addView(img);

      img.setScaleType(ImageView.ScaleType.FIT_XY);
      img.setOnClickListener(AffiliateBanner.this);

      BannerItem item = items.get(position);
      Glide
          .with(getContext())
          .load((item.imageUrl.length() > 0) ? item.imageUrl : Integer.valueOf(item.fallbackResId))
          .into(img);

      return img;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }
  }

  /**
   * Runs asynchronously. Metadata "1" is saved as-is as the activity page list. Metadata "0" is a
   * JSON object mapping storage file names to links. Each entry is inserted at the front, so the
   * list ends up in reverse key order. Each file's download URL is then requested, and the list is
   * saved once every request has succeeded. Errors and the final success are reported through
   * callback, when one is given.
   */
  public static void loadBanners(ResultCallback callback) {
    StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("AffiliateMarketing/BannerImages");
    StorageReference refAmazonImage = storageRef.child("amazon_1.jpg");

    ArrayList<BannerItem> items = new ArrayList<>(10);

    refAmazonImage.getMetadata().addOnCompleteListener(new OnCompleteListener<StorageMetadata>() {

      @Override
      public void onComplete(@NonNull Task<StorageMetadata> task) {

        if (task.isSuccessful()) {
          StorageMetadata fileMetaData = task.getResult();
          if (fileMetaData == null) {
            if (callback != null) {
              callback.onResult(null, new Exception(("MetaData is null!")));
            }
            return;
          }

          final Preferences pr = Preferences.getPrefs(CommonUtils.getAppContext());

          pr.put(Preferences.PrefKey.AffiliateActivityPageList, fileMetaData.getCustomMetadata("1"), true);

          try {
            JSONObject jsFromCloud = new JSONObject(fileMetaData.getCustomMetadata("0"));

            Iterator keysFromCloud = jsFromCloud.keys();
            while (keysFromCloud.hasNext()) {

              String key = (String) keysFromCloud.next();
              String value = jsFromCloud.getString(key);

              items.add(0, new BannerItem(key, "", value));
            }

            // One-element array used as a mutable counter the inner listeners can update.
            final int[] counter = {0};
            for (int idx = 0; idx < items.size(); idx++) {
              final BannerItem item = items.get(idx);
              StorageReference storageRefAmazon = storageRef.child(item.fileName);

              storageRefAmazon.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                  if (task.isSuccessful()) {
                    Uri downloadUrl = task.getResult();
                    if (downloadUrl != null) {
                      item.imageUrl = downloadUrl.toString();

                      counter[0]++;

                      // Example: with 3 files, the third successful URL makes the count 3 and
                      // triggers the save; a failed request calls back with its error and is not
                      // counted.
                      if (counter[0] == items.size()) {

                        JSONArray ja = new JSONArray();
                        for (int idx2 = 0; idx2 < items.size(); idx2++) {
                          try {
                            // put receives the BannerItem itself, and org.json writes unknown
                            // objects as a string of their toString, so each element is JSON text
                            // that BannerAdapter reads with getString and parses again.
                            ja.put(items.get(idx2));
                          } catch (Exception ignore) {
                          }
                        }
                        // The saved list is picked up by the scroll handler's next comparison.
                        pr.put(Preferences.PrefKey.AffiliateBannerImageList, ja.toString(), true);

                        if (callback != null) {
                          callback.onResult(null, null);
                        }

                      }
                    } else {
                      if (callback != null) {
                        callback.onResult(null, new Exception(("URI is null")));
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
            callback.onResult(null, task.getException());
          }
        }
      }
    });

  }


  /**
   * Playback start pauses auto-scroll, and onRelease resumes it.
   */
  @Override
  public void onStart() {
    stopAutoScroll();
  }

  /**
   * Removing pending messages first keeps at most one tick queued, so repeated calls do not speed
   * up scrolling.
   */
  public void startAutoScroll() {
    autoScrollHandler.removeMessages(0);
    autoScrollHandler.sendEmptyMessageDelayed(0, 5000);
  }

  @Override
  public void onStop() {
    stopAutoScroll();
  }

  public void stopAutoScroll() {
    autoScrollHandler.removeMessages(0);
  }

  @Override
  public void onRelease() {
    startAutoScroll();
  }

  private Handler autoScrollHandler;

  /**
   * Opens the current banner's link from the activity returned by MainActivity.getInstance, in a
   * new task; does nothing when there is no activity.
   */
  @Override
  public void onClick(View v) {
    Activity activity = MainActivity.getInstance();
    if (activity == null) {
      return;
    }

    BannerItem item = adapter.currentItem();

    if (item.fileName.length() != 0) {
      String fileNameInLowerCase = item.fileName.toLowerCase();
      if (fileNameInLowerCase.endsWith(".jpg") || fileNameInLowerCase.endsWith(".jpeg")) {
      } else {
        String cloudPath = item.fileName;
      }
    }

    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(i);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Scrolling pauses while a finger is down and resumes on lift; super still handles the swipe.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      stopAutoScroll();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      startAutoScroll();
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    ViewGroup parent = (ViewGroup) getParent();
    // Reacts only when this view or its direct parent changes visibility.
    if (changedView.equals(this) || changedView.equals(parent)) {
      if (visibility == VISIBLE) {
        startAutoScroll();
      } else {
        stopAutoScroll();
      }
    }
  }
}
