/*
 * Shows a set of web pages as swipeable tabs, one WebView per tab. onCreate builds the page list
 * from a JSON object stored in Preferences, where each key is a tab title and its value is a URL.
 * An optional page from the launching intent's "title" and "url" extras is put first. PageAdapter
 * creates a PageFragment for each entry and also tracks the selected page, which onBackPressed
 * uses to find the visible fragment's WebView and spinner. ProgressWebViewClient hides a
 * fragment's spinner two seconds after a load finishes that it did not count as a redirect.
 */
package com.priribex.musicplayer3d;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AffiliateActivity extends AppCompatActivity {

  /**
   * One tab: its title and the URL its WebView loads.
   */
  public static class PageEntry {

    PageEntry(String title, String url) {
      this.title = title;
      this.url = url;
    }

    /**
     * Reads the "title" and "url" extras; title stays null when the extra is absent, which
     * onCreate uses to skip the entry.
     */
    PageEntry(Intent intent) {
      String strData = intent.getStringExtra("title");
      title = strData;

      String url = intent.getStringExtra("url");
      this.url = url;
    }

    @Override
    public String toString() {
      // JSONObject.put declares a checked JSONException, so any failure falls back to Object's
      // default text.
      try {
        JSONObject o = new JSONObject();
        o.put("title", title);
        o.put("url", url);
        return o.toString();
      } catch (Exception ee) {
        return super.toString();
      }
    }

    String title = null, url;
  }

  /**
   * List order is tab order; it must be filled before the adapter is attached, because getCount
   * and getItem read it directly.
   */
  private ArrayList<AffiliateActivity.PageEntry> pages = new ArrayList<>(10);

  private class PageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public PageAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Scans the fragments the manager currently holds for the PageFragment whose position matches
     * currentPage; returns null when none matches, and the field itself is null until that
     * fragment's onCreateView runs.
     */
    ProgressBar currentProgressBar() {
      if (currentPage == -1) {
        return null;
      }
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (int i = 0; i < fragments.size(); i++) {
        Fragment item = fragments.get(i);
        // Exact class comparison, so subclasses of PageFragment would not match.
        if (item.getClass().equals(PageFragment.class)) {
          PageFragment what = (PageFragment) item;
          if (what.position == currentPage) {
            return what.progressBar;
          }
        }
      }
      return null;
    }

    /**
     * Same scan as currentProgressBar, returning the matching fragment's WebView.
     */
    WebView currentWebView() {
      if (currentPage == -1) {
        return null;
      }
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (int i = 0; i < fragments.size(); i++) {
        Fragment item = fragments.get(i);
        if (item.getClass().equals(PageFragment.class)) {
          PageFragment what = (PageFragment) item;
          if (what.position == currentPage) {
            return what.webView;
          }
        }
      }
      return null;
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
      return pages.get(i).title;
    }

    /**
     * Position and URL are set both as fields and in the arguments bundle; a fragment the
     * framework recreates gets only the bundle, and PageFragment.onCreate reads them back from it.
     */
    @Override
    public Fragment getItem(int i) {
      PageFragment pf = new PageFragment();
      pf.position = i;
      pf.url = pages.get(i).url;
      Bundle args = new Bundle();
      args.putInt("position", i);
      args.putString("url", pages.get(i).url);
      pf.setArguments(args);

      AndroidUtils.logInfoFormat("FFF ---> %d", getSupportFragmentManager().getFragments().size());

      return pf;
    }

    /**
     * Starts at 0, the first tab; the lookup methods treat -1 as no page.
     */
    int currentPage = 0;

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
      currentPage = i;
      AndroidUtils.logInfoFormat("FFF 222 ---> %d", getSupportFragmentManager().getFragments().size());
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

  }

  private PageAdapter pagerAdapter;
  private ViewPager viewPager;
  private TabLayout tabLayout;

  /**
   * Back first steps through the visible WebView's history; if there is none, back is ignored
   * while that tab's spinner is still shown, and only then does the activity close. Example:
   * pressing back on a tab whose first page is still loading does nothing until the spinner is
   * hidden.
   */
  @Override
  public void onBackPressed() {
    WebView view = pagerAdapter.currentWebView();
    if (view != null) {
      if (view.canGoBack()) {
        view.goBack();
        return;
      }
    }

    ProgressBar progressBar = pagerAdapter.currentProgressBar();
    if (progressBar != null && progressBar.getVisibility() != View.GONE) {
      return;
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_affiliate_marketing);


    // Any exception, such as unparsable stored text, is printed and leaves pages holding whatever
    // entries were added before it; key order follows JSONObject's key iteration.
    try {
      Preferences pr = Preferences.getPrefs(CommonUtils.getAppContext());
      String strFromCloud = pr.get(Preferences.PrefKey.AffiliateActivityPageList, String.class);
      JSONObject jsFromCloud = new JSONObject(strFromCloud);
      Iterator keysFromCloud = jsFromCloud.keys();
      while (keysFromCloud.hasNext()) {
        String key = (String) keysFromCloud.next();
        String value = jsFromCloud.getString(key);
        pages.add(new PageEntry(key, value));
      }
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Inserting at index 0 makes the intent's page the first tab, so it is the one shown on
      // open.
      AffiliateActivity.PageEntry pageInfo = new AffiliateActivity.PageEntry(intent);
      if (pageInfo.title != null) {
        pages.add(0, pageInfo);
      }
    }

    // The adapter is also the page-change listener, so currentPage follows both swipes and tab
    // taps.
    pagerAdapter = new PageAdapter(getSupportFragmentManager());

    viewPager = findViewById(R.id.viewPager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(pagerAdapter);

    tabLayout = findViewById(R.id.tabs);
    // Tabs are created from the adapter, using getPageTitle for their labels.
    tabLayout.setupWithViewPager(viewPager);

  }

  /**
   * Content of one tab: a WebView with an indeterminate spinner centred over it.
   */
  public static class PageFragment extends Fragment {

    WebView webView;
    ProgressBar progressBar;

    String url;

    int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Arguments are present both when getItem created the fragment and when the framework
      // recreates it, so position and url are restored here.
      Bundle args = getArguments();
      if (args != null) {
        position = args.getInt("position");
        url = args.getString("url");
      }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

      // The spinner is added after the WebView, so it is drawn above it.
      FrameLayout frameLayout = new FrameLayout(container.getContext());

      progressBar = new ProgressBar(this.getContext());

      FrameLayout.LayoutParams flpSpinner = new FrameLayout.LayoutParams(
          AndroidUtils.dpToPx(50),
          AndroidUtils.dpToPx(50),
          Gravity.CENTER
      );
      progressBar.setLayoutParams(flpSpinner);
      progressBar.setIndeterminate(true);

      webView = new WebView(this.getContext());
      LinearLayout.LayoutParams llpWebView = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      );
      webView.setLayoutParams(llpWebView);
      // The client gets this fragment's spinner so it can hide it when loading ends.
      webView.setWebViewClient(new ProgressWebViewClient(progressBar));
      webView.getSettings().setLoadsImagesAutomatically(true);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      // Loading starts every time the view is created, so a recreated view reloads the URL from
      // the start.
      webView.loadUrl(url);

      frameLayout.addView(webView);
      frameLayout.addView(progressBar);

      return frameLayout;
    }
  }

  /**
   * Decides when a page has finished loading by using two flags across the WebView callbacks.
   */
  private static class ProgressWebViewClient extends WebViewClient {

    /**
     * Weak reference so a delayed hide message does not keep the spinner alive after its view is
     * gone; the handler checks for null.
     */
    WeakReference<ProgressBar> progressRef;

    ProgressWebViewClient(ProgressBar progressBar) {
      progressRef = new WeakReference<>(progressBar);
    }

    /**
     * ready is true while no load is in progress; redirecting marks a load that began before the
     * previous one finished.
     */
    boolean ready = true;
    boolean redirecting = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      ready = false;
    }

    /**
     * When a finish belongs to a load that started during another load, it only clears redirecting
     * and the spinner stays. Example: during a load, a link sets redirecting; the next finish
     * clears it, and the finish after that schedules the hide.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      if (!redirecting) {
        ready = true;
        // The Handler binds to the calling thread's Looper, so the hide runs on the thread that
        // delivered onPageFinished.
        Handler handler = new Handler(new Handler.Callback() {
          @Override
          public boolean handleMessage(Message message) {
            ProgressBar progressBar = progressRef.get();
            if (progressBar != null) {
              progressBar.setVisibility(View.GONE);
            }
            return false;
          }
        });
        // Waits 2000 ms after the finish before hiding the spinner.
        handler.sendEmptyMessageDelayed(0, 2000);
      } else {
        redirecting = false;
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // a new load before the previous page finished counts as a redirect
      if (!ready) {
        redirecting = true;
      }
      ready = false;
      // Every navigation is loaded in this same WebView; returning true stops the WebView from
      // handling the URL itself.
      view.loadUrl(url);
      return true;
    }

  }

}
