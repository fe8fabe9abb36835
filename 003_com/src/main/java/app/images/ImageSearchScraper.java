/*
 * Runs Google image searches in a WebView supplied by the caller and pulls result details out of
 * the page markup. search builds the query URL and loads it. On every resource load,
 * PageLoadClient injects script that hands the whole document to processHTML through the HTMLOUT
 * bridge. processHTML checks the page title against lastQuery, parses each result block into an
 * ImageResult, skips image URLs already in results and posts each new one to the listener on the
 * main looper. pageLock's monitor guards results, which search and processHTML share.
 */
package app.images;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Locale;

public class ImageSearchScraper {
    public enum ImageSize {
        /**
         * queryParam is appended verbatim after the encoded query; AnySize appends nothing.
         */
        AnySize("", "Any Size"),
        FullHd("&tbs=isz:lt,islt:2mp", "Full HD"),
        FourK("&tbs=isz:lt,islt:6mp", "4K"),
        EightK("&tbs=isz:lt,islt:8mp", "8K");

        String queryParam;
        String label;

        private ImageSize(String queryParam, String label) {
            this.queryParam = queryParam;
            this.label = label;
        }
    }

    public static class ImageResult {
        public String imageUrl;
        public String pageUrl;
        public float aspectRatio;
        public int width;
        public int height;

        public ImageResult(String imageUrl, String pageUrl, int width, int height) {
            this.imageUrl = imageUrl;
            this.pageUrl = pageUrl;
            this.width = width;
            this.height = height;

            // Float division: 1920 by 1080 gives about 1.78. A height of 0, as in the temporary
            // result built for the duplicate check, gives NaN or infinity instead of an exception.
            aspectRatio = (float) width / (float) height;
        }

        /**
         * A linear scan that compares only image URLs with equals, so its cost grows with the
         * list.
         */
        boolean isDuplicate(ArrayList<ImageResult> results) {
            for (int i = 0; i < results.size(); i++) {
                ImageResult result = results.get(i);
                if (result.imageUrl.equals(imageUrl)) {
                    return true;
                }
            }

            return false;
        }
    }

    public interface SearchListener {
        void onError(ImageSearchScraper scraper, Exception e);

        void onImageFound(ImageSearchScraper scraper, ImageResult result);
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Takes the same monitor that search and processHTML hold around results.
            // onLoadResource fires for every resource, so the markup is sent many times per page,
            // and processHTML depends on the duplicate check.
            synchronized (pageLock) {
                // hand the current page markup to processHTML through the JS interface
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }
    }

    private WebView webView;
    private SearchListener listener;
    private String lastQuery;
    private final WaitNotifyLock pageLock = new WaitNotifyLock("webView");
    private ArrayList<ImageResult> results = new ArrayList<>(50);

    public ImageSearchScraper(WebView webView, SearchListener listener) {
        this.webView = webView;
        this.listener = listener;

        webView.stopLoading();
        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled both for the injected javascript: URL and for the HTMLOUT
        // bridge registered below.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new PageLoadClient());
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        // Exposes processHTML to page script as window.HTMLOUT, the name the injected script
        // calls.
        webView.addJavascriptInterface(this, "HTMLOUT");
    }

    public void search(String query, ImageSize imageSize, boolean square) {
        String newQuery = query.trim();
        String targetUrl;

        // lastQuery is updated even when the query is empty, before the emptiness check below.
        lastQuery = newQuery;
        webView.stopLoading();

        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();

        // A query that is empty after trimming reports an error to the listener on the calling
        // thread and loads nothing.
        if (newQuery.length() > 0) {
            synchronized (pageLock) {
                results.clear();
            }
            // Example: "  blue sky " with FullHd gives ...q=blue%20sky&tbs=isz:lt,islt:2mp.
            targetUrl = String.format(Locale.US, "https://www.google.com/search?tbm=isch&q=%s%s", Uri.encode(newQuery), imageSize.queryParam);
            // With a size filter the flag joins the existing tbs list (...islt:2mp,iar:t); with
            // AnySize it starts a new tbs parameter.
            if (square)
                targetUrl = String.format(Locale.US, imageSize.queryParam.length() > 0 ? "%s,iar:t" : "%s&tbs=iar:t", targetUrl);
            webView.loadUrl(targetUrl);
        } else {
            listener.onError(this, new Exception("Nothing to search!"));
        }
    }

    /**
     * Called from page script on a thread other than the main thread, which is why each result is
     * delivered through a main-looper Handler.
     */
    @JavascriptInterface
    public void processHTML(String html) {
        int res = html.indexOf("<html><head><title>");
        if (res < 0)
            return;

        // the title right after the 19-character prefix must start with the current query
        if (!html.startsWith(lastQuery, res + 19))
            return;

        synchronized (pageLock) {
            res = 0;
            while (true) {
                res = html.indexOf("<div class=\"islrtb isv-r\"", res);
                if (res < 0) {
                    return;
                }
                // Moving one past the match makes the next indexOf find the following block
                // instead of the same one.
                res++;

                // each attribute value is quoted and ends before the next space
                String codeWords = "data-ou=";
                int pos = html.indexOf(codeWords, res);
                if (pos < 0)
                    continue;

                int pos2 = html.indexOf(" ", pos + 1);

                String imageUrl = html.substring(pos + 8 + 1, pos2 - 1);

                ImageResult newResult = new ImageResult(imageUrl, "", 0, 0);
                if (newResult.isDuplicate(results))
                    continue;

                codeWords = "data-pu=";
                pos = html.indexOf(codeWords, pos2 + 1);
                if (pos < 0)
                    continue;

                pos2 = html.indexOf(" ", pos + 1);

                String pageUrl = html.substring(pos + 8 + 1, pos2 - 1);

                codeWords = "data-ow=";
                // Width and height are searched from the start of the block, not after data-pu.
                // Each value runs up to the next quote, so data-ow="1920" gives 1920.
                pos = html.indexOf(codeWords, res);
                if (pos < 0)
                    continue;

                pos2 = html.indexOf("\"", pos + 8 + 1);

                // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                // leaves this method and skips the remaining blocks.
                int width = Integer.parseInt(html.substring(pos + 8 + 1, pos2));

                codeWords = "data-oh=";
                pos = html.indexOf(codeWords, res);
                if (pos < 0)
                    continue;

                pos2 = html.indexOf("\"", pos + 8 + 1);

                int height = Integer.parseInt(html.substring(pos + 8 + 1, pos2));

                ImageResult result = new ImageResult(imageUrl, pageUrl, width, height);
                results.add(result);

                // Each result gets a new main-looper Handler and travels in msg.obj, so
                // onImageFound runs on the main thread. Returning false lets the Handler's own
                // handleMessage run as well.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        listener.onImageFound(ImageSearchScraper.this, (ImageResult) msg.obj);
                        return false;
                    }
                }).sendMessage(Message.obtain(null, 0, result));
            }
        }
    }
}
