/*
 * Reacts to WebView page events for a full-screen controller, updating its loading, pending-load
 * and error state and notifying its url listener. shouldOverrideUrlLoading2 records the url before
 * delegating to handleUrlOverride, and onPageStarted2 uses that record to skip the one page start
 * that follows for the same url. Any other started url is offered to external apps, and a
 * successful launch stops the load. onPageCommitVisible, which handleUrlOverride posts after
 * launching an app, clears the controller's loading flag, so both launch paths end with loading
 * false.
 */
package app.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.draratix.android.sdk.activity.DraraTixBaseFullScreenWebViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class FullScreenPageListener implements DelegatingWebViewClient.PageEventListener {

    public final DraraTixBaseFullScreenWebViewController controller;

    /**
     * Holds the url of the latest override callback until a page start for the same url consumes
     * it; a newer override replaces it, and it is recorded even when the override lets the WebView
     * load.
     */
    private String overriddenUrl;

    public FullScreenPageListener(DraraTixBaseFullScreenWebViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onPageFinished2(String url) {
        controller.getThreadAssert().runningOnMainThread();
        DraraTixLog.d("onPageFinished for url - " + url);

        // Only a pending load is completed, while the url listener hears about every finished
        // page, always with false as its second argument.
        if (controller.hasPendingPageLoad()) {
            controller.completePageLoad();
        }

        DraraTixBaseFullScreenWebViewController.UrlLoadListener urlLoadListener = controller.urlLoadListener;
        if (urlLoadListener != null) {
            urlLoadListener.onUrlLoaded(url, false);
        }
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
        DraraTixLog.e("onReceivedError called with description - " + description + " for url - " + failingUrl);
        // Only flags the error on the controller; loading is not stopped here.
        controller.setPageLoadError(true);
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        DraraTixLog.d("onPageStarted for url: " + url);

        Context context = view.getContext();
        // A started url that did not pass the override hook is offered to external apps first. When
        // an app takes it, the page load is stopped.
        if (url != null && url.equals(overriddenUrl)) {
            // The override hook already handled this url, so the matching start is consumed once
            // and not offered to external apps again.
            overriddenUrl = null;
            return;
        }
        if (DelegatingWebViewClient.PageEventListener.WebViewHelpers.tryLaunchExternalUrl(context, url)) {
            // Stopping the view does not touch the controller's loading state, so it is reset
            // explicitly.
            view.stopLoading();
            controller.setLoading(false);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading2(WebView view, String url) {
        // Recorded before delegating so that a page start for this url, triggered while the
        // override is handled, already sees it.
        overriddenUrl = url;
        return DelegatingWebViewClient.PageEventListener.WebViewHelpers.handleUrlOverride(this, view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view) {
        controller.setLoading(false);
    }

}
