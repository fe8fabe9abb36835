/*
 * Preloads an MRAID ad for one placement in a WebView and reports whether the preload succeeds.
 * preloadMraidOffer exposes this view and mraidJSInterface to the page's JavaScript, POSTs the
 * catalog frame parameters to the ad URL and arms the ttl and page-ready timers on
 * mraidPreloadHandler. JavaScript callbacks are forwarded to appJSInterface once one is attached;
 * until then, pageReady and abort are posted to the handler instead. Load errors and timer expiry
 * go through handleError, which clears pending handler work, reports to the controller and
 * destroys the view. Timer expiry is ignored once markDisplayed has been called.
 */
package app.mraid.preload

import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.AppJsInterface
import app.offer.model.AdResponse
import app.power.PowerSaveModeListener
import app.ui.web.ControlledWebView
import app.ui.web.DelegatingWebViewClient.PageEventListener.WebViewHelpers
import app.utility.MraidJsInterface
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog

class MraidPreloadWebView(
    context: Context,
    val placementName: String,
    val mraidPreloadHandler: MraidPreloadHandler,
    private val mraidPreloadedWebViewListener: PreloadedWebViewListener,
    val mraidJSInterface: MraidJsInterface = MraidJsInterface(),
    queryParams: ParameterCollectorIf,
    val placementId: Long,
    powerSaveModeListener: PowerSaveModeListener
) : ControlledWebView(context, null), MraidPreloadHandler.TimerListener, AppJsInterface {

    var appJSInterface: AppJsInterface? = null
    /**
     * Counts how many times preloadMraidOffer has run on this view.
     */
    internal var preloadMraidCalled = 0
    internal var rewardToken: String? = null

    /**
     * Set only by markDisplayed; once true, neither timer expiry callback fails the preload.
     */
    internal var displayed: Boolean = false

    internal var adId: String? = null

    var pageReadyCalled: Boolean = false
    /**
     * Starts true from init and becomes false when an offer is preloaded; onPageFinished reads it
     * to log a load that finished on a view with no offer.
     */
    internal var blankPage: Boolean = false

    init {
        // Makes the handler deliver onHoldTimerExpired and onPageReadyTimerExpired to this view.
        mraidPreloadHandler.setTimerListener(this)
        blankPage = true
    }

    /**
     * Loads the MRAID offer into the webview and
     * sets timers for the page ready and hold callbacks.
     *
     * @param ad The ad holding the url to post to for the html formatted offer and its timeouts.
     * @param catalogFrameParams The JSON post data required for the catalog frame.
     */
    fun preloadMraidOffer(ad: AdResponse, catalogFrameParams: String) {
        DraraTixLog.d("preloadMraidOffer for placement $placementName")
        preloadMraidCalled++
        rewardToken = ad.offer.rewardToken()
        blankPage = false
        pageReadyCalled = false

        adId = ad.offer.id

        // Drops timers and posted runnables left from an earlier preload before new ones are
        // armed, so a stale timeout cannot fail the new offer.
        mraidPreloadHandler.removeCallbacksAndMessages(null)

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                DraraTixLog.d("WebView onPageStarted for url - $url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                DraraTixLog.d("WebView onPageFinished for url - $url")
                if (blankPage) {
                    DraraTixLog.i("Mraid ad was cleared before WebView was finished loading.")
                } else if ("about:blank" != url) {
                } else {
                    DraraTixLog.i("about:blank finished loading so ignoring firing MRAID events.")
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // Only an HTTP error for the request whose URL equals the view's current url fails
                // the preload; errors on other resources are ignored.
                if (request.url != null && request.url.toString() == url) {
                    handleError("onReceivedHttpError called while loading in MRAID ad")
                }

            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                handleError("deprecated onReceivedError called while loading in MRAID ad: $description")
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                // Subresource failures are ignored; only a main-frame failure fails the preload.
                if (request.isForMainFrame) {
                    handleError("onReceivedError called while loading in MRAID ad")
                }
            }
        }

        // The ad's ttl is given in seconds, so 30 becomes 30000 milliseconds.
        val ttl = ad.ttl * 1000
        val url = ad.url

        // Both interfaces are registered before postUrl so the page's scripts can reach them as
        // soon as it loads.
        addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        addJavascriptInterface(mraidJSInterface, "mraidJSInterface")

        // Converts the catalog JSON into a query-string body, which is sent as the UTF-8 bytes of
        // the POST.
        val post = WebViewHelpers.jsonToQueryString(catalogFrameParams)
        postUrl(url, post.toByteArray())

        mraidPreloadHandler.setTtl(ttl)
        // The page-ready timeout is also in seconds, so 5 becomes 5000 milliseconds.
        mraidPreloadHandler.startPageReadyTimer(ad.offer.pageReadyTimeout() * 1000)
    }

    @JavascriptInterface
    override fun abort(context: String) {
        // JavaScript interface methods run on a WebView bridge thread. With no appJSInterface
        // attached yet, the error is posted to the handler so that handleError runs there.
        appJSInterface?.abort(context) ?: mraidPreloadHandler.post { handleError("Ad failed to load.") }
    }

    @JavascriptInterface
    override fun adDidComplete() {
        appJSInterface?.adDidComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        appJSInterface?.closeAd()
    }

    @JavascriptInterface
    override fun endOMSession() {
        appJSInterface?.endOMSession()
    }

    @JavascriptInterface
    override fun pageReady() {
        // While preloading, with no appJSInterface attached, readiness is recorded through the
        // handler rather than on the bridge thread.
        appJSInterface?.pageReady() ?: mraidPreloadHandler.post { pageReadyCalled = true }
    }

    @JavascriptInterface
    override fun payoutComplete() {
        appJSInterface?.payoutComplete()
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        appJSInterface?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun setClosable(isClosable: Boolean) {
        appJSInterface?.setClosable(isClosable)
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        appJSInterface?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        appJSInterface?.setTrampoline(trampoline)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        appJSInterface?.startOMSession(sessionData)
    }

    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
    }

    override fun onHoldTimerExpired() {
        if (!displayed) {
            handleError(
                "Preloaded MRAID ad hold timer timed out for $placementName. " +
                        "Clearing from MRAID cache."
            )
        }
    }

    override fun onPageReadyTimerExpired() {
        if (!displayed) {
            (mraidPreloadedWebViewListener as MraidPreloadController).removePreloadedWebView(placementName)
            handleError(
                "Page ready timer timed out during preload for $placementName. " +
                        "Clearing from MRAID cache."
            )
        }
    }

    fun handleError(errorMsg: String) {
        DraraTixLog.e(errorMsg)
        // Cancels every remaining timer and posted runnable first, so nothing fires against the
        // view after destroy.
        mraidPreloadHandler.removeCallbacksAndMessages(null)
        (mraidPreloadedWebViewListener as MraidPreloadController).onPreloadError(this)
        destroy()
    }

    /**
     * Clear timeout runnables
     */
    fun clearTimeoutCallbacks() {
        // Passing a null token removes every callback and message, including pageReady and abort
        // runnables posted from JavaScript.
        mraidPreloadHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Marks the Mraid ad as displayed, so the expiring timers
     * no longer clear it.
     */
    fun markDisplayed() {
        displayed = true
    }

    interface PreloadedWebViewListener
}
