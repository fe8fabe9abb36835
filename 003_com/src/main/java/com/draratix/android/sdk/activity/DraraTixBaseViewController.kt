/*
 * Drives a full-screen ad activity that shows an AdWebView. setUpLayout builds a black root layout
 * and starts the page-ready timer. JavaScript bridge callbacks such as pageReady, payoutComplete,
 * adDidComplete and setClosable are launched on this controller's main-thread scope and change a
 * small set of flags. Those flags (payoutComplete, adCompleted, closable, exitAllowed,
 * finishRequested) decide whether back or close exits at once, shows a cancellation dialog or is
 * ignored, and what releaseActivityResult reports. The activity must forward its lifecycle
 * callbacks, and setUpLayout must run before onStart, onStop or getLayout, because the layout is
 * lateinit.
 */
package com.draratix.android.sdk.activity

import sdk.internal.core.ad.view.AdWebView
import sdk.internal.core.ad.view.NavBarConfig
import sdk.internal.core.ad.view.OfferViewer
import sdk.internal.core.ad.view.PageReadyTimeoutListener
import sdk.internal.core.ad.view.PageReadyTimer
import sdk.internal.core.ad.widget.WebViewWithClosableNavBar

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog

import platform.ads.core.sdk.bridge.AppJSListener
import platform.ads.core.sdk.bridge.OfferViewerJavascriptInterface
import platform.ads.core.sdk.dialog.DefaultJSAlertDialogPresenter
import platform.ads.core.sdk.dialog.JSAlertDialogHost
import platform.ads.core.sdk.dialog.JSAlertDialogListener
import platform.ads.core.sdk.dialog.JSAlertDialogPresenter
import platform.ads.core.sdk.dialog.JSAlertDialogView
import platform.ads.core.sdk.model.ad.AlertDialogOptions
import platform.ads.core.sdk.model.ad.BaseAd
import platform.ads.core.sdk.model.ad.Trampoline
import platform.ads.core.sdk.network.NetworkConnectionListener
import platform.ads.core.sdk.network.NetworkConnectionMonitor
import platform.ads.core.sdk.power.PowerSaveMode
import platform.ads.core.sdk.presentation.ActivityResultListener
import platform.ads.core.sdk.presentation.DefaultWebViewPresentationCustomEventController
import platform.ads.core.sdk.presentation.WebViewPresentationCustomEventController
import platform.ads.core.sdk.tracking.AdProgressTracker
import platform.ads.core.sdk.tracking.AdProgressTracking
import platform.ads.core.sdk.util.ClientErrorType
import platform.ads.core.sdk.util.DetachableClickListener
import platform.ads.core.sdk.util.InternetConnectionDialog
import platform.ads.core.sdk.viewability.DefaultOMSessionController
import platform.ads.core.sdk.viewability.JsOMAdSession
import platform.ads.core.sdk.viewability.OMSessionController

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException

/**
 * The coroutine scope uses a SupervisorJob that is a child of the given scope's job, with
 * Dispatchers.Main. Cancelling the parent cancels every launch here, and a failing launch does not
 * cancel its siblings. The PageReadyTimer and InternetConnectionDialog interfaces are met by
 * forwarding to the injected instances.
 */
abstract class DraraTixBaseViewController(
    private val activity: AppCompatActivity,
    private val draraTixBaseViewControllerListener: DraraTixBaseViewControllerListener,
    private val activityResultListener: ActivityResultListener,
    timestamp: Long,
    private val powerSaveMode: PowerSaveMode,
    private val adProgressTracking: AdProgressTracking,
    private val webView: AdWebView,
    private val omSessionController: OMSessionController?,
    private val baseAd: BaseAd,
    private val clientErrorController: ClientErrorControllerIf,
    private val pageReadyTimer: PageReadyTimer,
    scope: CoroutineScope,
    private val assert: ThreadAssert,
    private val networkConnectionMonitor: NetworkConnectionMonitor,
    private val webViewPresentationCustomEventController: WebViewPresentationCustomEventController,
    private val internetConnectionDialog: InternetConnectionDialog,
    private val createDraraTixWebViewWithClosableNavBar: (Activity, DraraTixBaseViewController, AdWebView, NavBarConfig) -> WebViewWithClosableNavBar = WebViewWithClosableNavBar.defaultFactory(),
    parentJob: Job? = scope.coroutineContext[Job],
    private val job: Job = SupervisorJob(parentJob)
) : AppJSListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    LifecycleObserver,
    JSAlertDialogListener,
    JSAlertDialogHost,
    CoroutineScope by CoroutineScope(job + Dispatchers.Main + CoroutineName("DraraTixBaseViewController")),
    PageReadyTimeoutListener,
    PageReadyTimer,
    InternetConnectionDialog,
    NetworkConnectionListener {

    // Holds the secondary closable web view. It is non-null only between a successful
    // addNewClosableWebView and removeClosableWebView.
    var webViewWithClosableNavBar: WebViewWithClosableNavBar? = null
        private set
    // The presenter gets this controller as both listener and host. presentDialog and
    // clearJSAlertDialog cast it to DefaultJSAlertDialogPresenter, so any replacement must keep
    // that type.
    var jsAlertDialogController: JSAlertDialogPresenter =
            DefaultJSAlertDialogPresenter(JSAlertDialogView(), this, this)
        private set
    // Holds the cancellation dialog built by exitAdExperience. adDidComplete dismisses and clears
    // it, and onDestroy dismisses it.
    private var alertDialog: AlertDialog? = null
    // Set by the payoutComplete bridge call or overwritten by setTrampoline. While true, onStart
    // skips network monitoring, and releaseActivityResult reports onPayoutComplete before the ad
    // result.
    private var payoutComplete = false
    private var adCompleted = false
    // Set only by finishActivity. onStop reports the activity result only once this is true.
    private var finishRequested = false
    // Starts from the ad's configuration. Losing the connection, a page-ready timeout or
    // adDidComplete set it to true. The bridge's setClosable can also set it back to false.
    private var closable = baseAd.isClosable()
    // When true, exitAdExperience finishes without showing the cancellation dialog.
    private var exitAllowed = false

    private var offerViewerJavascriptInterface: OfferViewerJavascriptInterface? = null

    // Stored from the bridge as received and handed out unchanged by getRecoveryPostParameters.
    private var recoveryPostParameters: String? = null

    // Set once the activity result has been reported
    private var cleanedUp = false
    private var offerViewer: OfferViewer? = null
    private var trampoline: Trampoline? = null
    private var createWindowListener: CreateWindowListener? = null
    // Assigned only in setUpLayout. getLayout, onStart, onStop and the delayed teardown in
    // onDestroy all read it, so they fail if setUpLayout has not run.
    private lateinit var layout: RelativeLayout
    private lateinit var adViewLayout: RelativeLayout.LayoutParams

    /**
     * Listener for events of the base view controller.
     */
    interface DraraTixBaseViewControllerListener {
        fun onEvent(value: Int)
    }

    /**
     * Notified when the closable web view is added or removed.
     */
    interface CreateWindowListener {
        /**
         * Called after addNewClosableWebView adds the closable view to the ad container.
         */
        fun onCreateWindow()

        /**
         * Called from removeClosableWebView after the closable view is removed and cleaned up.
         */
        fun onCloseWindow()
    }

    fun getOmSessionController(): OMSessionController? = omSessionController

    fun isPayoutComplete(): Boolean = payoutComplete

    fun getPowerSaveMode(): PowerSaveMode = powerSaveMode

    fun getRecoveryPostParameters(): String? = recoveryPostParameters

    // Asserts the main thread before returning the root layout, because views must only be touched
    // there.
    fun getLayout(): ViewGroup {
        assert.runningOnMainThread()
        return layout
    }

    fun getAdViewLayout(): RelativeLayout.LayoutParams {
        assert.runningOnMainThread()
        return adViewLayout
    }

    fun getTrampoline(): Trampoline? = trampoline
    fun getOfferViewer(): OfferViewer? = offerViewer
    fun getWebView(): AdWebView = webView
    fun getWebViewPresentationController(): WebViewPresentationCustomEventController =
            webViewPresentationCustomEventController

    fun getAlertDialog(): AlertDialog? = alertDialog

    fun isAdCompleted(): Boolean = adCompleted

    fun isFinishRequested(): Boolean = finishRequested

    fun isExitAllowed(): Boolean = exitAllowed

    fun getAdProgressTracking(): AdProgressTracking = adProgressTracking

    fun getThreadAssert(): ThreadAssert = assert

    // Returns the activity's base context rather than the activity itself.
    fun getContext(): Context = activity.baseContext

    fun getDraraTixBaseViewControllerListener(): DraraTixBaseViewControllerListener =
            draraTixBaseViewControllerListener

    // Runs at most once, guarded by cleanedUp, and whichever of onStop (after a finish request) or
    // onDestroy calls it first wins. Payout is reported before the ad result, so any flag change
    // after the first call is never reported.
    fun releaseActivityResult() {
        if (!cleanedUp) {
            if (payoutComplete) {
                activityResultListener.onPayoutComplete()
            }
            activityResultListener.onAdResult(adCompleted)
            cleanedUp = true
        }
    }

    /**
     * Handle the back press behaviour.
     */
    open fun onBackPressed() {
        // Checked in order: a visible closable web view navigates back, then the main web view's
        // history, then exit if the ad is closable or completed. For example, a non-closable,
        // uncompleted ad with no history only logs.
        when {
            webViewWithClosableNavBar?.visibility == View.VISIBLE ->
                webViewWithClosableNavBar?.navigateBack(this@DraraTixBaseViewController)
            webView.canGoBack() -> {
                webView.goBack()
            }
            closable || adCompleted -> {
                // exitAdExperience suspends, so it runs in a coroutine on this controller's
                // main-thread scope.
                launch {
                    exitAdExperience(AdClosedAction.BACK_PRESSED)
                }
            }
            else -> {
                DraraTixLog.d("This ad is non-closable.")
            }
        }
    }

    abstract fun getAdContainer(): ViewGroup

    /**
     * Generates the ad layout
     */
    open fun setUpLayout() {
        assert.runningOnMainThread()
        layout = RelativeLayout(activity).apply { id = R.id.draratix_root_layout }
        layout.setBackgroundColor(Color.BLACK)
        adViewLayout = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        // Replaces the activity's content with the root layout, using match-parent params centered
        // in the parent.
        activity.setContentView(layout, adViewLayout)

        // The ad's page-ready timeout is multiplied by 1000 before being passed on, so a value of
        // 10 becomes 10000. This controller is the listener, so onPageLoadTimeout runs if
        // pageReady does not stop the timer first.
        startPageReadyTimer(baseAd.pageReadyTimeout() * 1000L, this@DraraTixBaseViewController)
    }

    /**
     * Handle the onDestroy activity lifecycle event.
     */
    open fun onDestroy() {
        // Dismisses both dialogs and reports the result if onStop has not already done so. Then it
        // removes the closable web view with postToJs set to false.
        alertDialog?.dismiss()
        internetConnectionDialog.dismissInternetConnectionDialog()
        releaseActivityResult()
        removeClosableWebView(false)

        // Clears the JavaScript interface's controller and drops this class's reference to the
        // interface.
        offerViewerJavascriptInterface?.let {
            it.setController(null)
        }
        offerViewerJavascriptInterface = null

        // Waits one second, then detaches the main web view from the root layout if it still has a
        // parent. It then destroys the view and cancels the job last, which ends every coroutine
        // still pending in this scope.
        launch {
            delay(1000L)
            if (webView.parent != null) {
                getLayout().removeView(webView)
            }

            webView.destroy()
            job.cancel()
        }
    }

    /**
     * Handle the onPause activity lifecycle event.
     */
    open fun onPause() {
        (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendBackgroundedEvent()
    }

    /**
     * Handle the onResume activity lifecycle event.
     */
    open fun onResume() {
        (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendForegroundedEvent()
    }

    /**
     * Handle the onStart activity lifecycle event.
     */
    open fun onStart() {
        // The network listener is registered only before payout. onStop unregisters it
        // unconditionally.
        if (!payoutComplete) {
            networkConnectionMonitor.register(this)
        }

        // A visible closable web view whose URL is blank or null is removed on return to the
        // foreground, this time with postToJs set to true.
        if (webViewWithClosableNavBar?.visibility == View.VISIBLE &&
                ("about:blank" == webViewWithClosableNavBar?.webView?.url ||
                        webViewWithClosableNavBar?.webView?.url == null)) {

            removeClosableWebView(true)
        }

        // Added on every start and removed on every stop. onGlobalLayout does nothing here, so
        // subclasses supply any layout reaction.
        layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * Handle the onStop activity lifecycle event.
     */
    open fun onStop() {
        networkConnectionMonitor.unregister(this)
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (finishRequested) {
            releaseActivityResult()
        }
    }

    // Uses the same interface name that addJavascriptInterface registers.
    fun removeAppJSInterface() {
        DraraTixLog.d("AndroidOfferViewerJavascriptInterface removeAppJSInterface")
        webView.removeJavascriptInterface("AndroidOfferViewerJavascriptInterface")
    }

    /**
     * Stops the page ready timer and shows the internet connection dialog.
     */
    open fun onCloseRequested() {
        // Stops the timer so a page-ready timeout does not fire while the dialog is up. The
        // dialog's click action finishes the activity on the main dispatcher.
        stopPageReadyTimer()
        showInternetConnectionDialog(activity) {
            launch(Dispatchers.Main) {
                finishActivity()
            }
        }
    }

    /**
     * Handle exiting the experience. Based on the ad configuration, there may be an alert dialog
     * awaiting user input.
     */
    suspend fun exitAdExperience(adClosedAction: AdClosedAction) {
        // Switches to the main thread so any caller can use this method. The OM session is ended
        // before either branch runs.
        withContext(Dispatchers.Main) {
            DraraTixLog.d("exitAdExperience: $adClosedAction")
            getOmSessionController()?.let { (it as DefaultOMSessionController).endSession() }

            when {
                // Finishes directly if the ad is completed, has no cancellation dialog, or exit is
                // allowed. For example, an uncompleted ad with a dialog configured and exitAllowed
                // false takes the dialog branch. After a page-ready timeout, exitAllowed is true,
                // so the ad exits without the dialog.
                adCompleted || (baseAd.cancellationDialog() == null || exitAllowed) -> {
                    DraraTixLog.d("Finishing ad experience without dialog")
                    // Turns off JavaScript in the ad before sending the closed and dismissed
                    // events and finishing.
                    webView.settings.javaScriptEnabled = false
                    (adProgressTracking as AdProgressTracker).sendAdClosedEvent(adClosedAction)
                    (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendAdDismissedEvent()
                    finishActivity()
                }

                else -> {
                    DraraTixLog.d("Displaying offerCancelAlertDialog")
                    // The exit-button handler dismisses the dialog if it is showing. It then sends
                    // the dismissed event and a CANCELLATION_DIALOG_OK close, and finishes the
                    // activity. It is wrapped in DetachableClickListener and attached to the
                    // dialog once the dialog is created.
                    val dialogClickListener = DetachableClickListener(DialogInterface.OnClickListener { dialog, _ ->
                        alertDialog?.run {
                            if (isShowing) {
                                dialog.dismiss()
                            }
                        }
                        this@DraraTixBaseViewController.launch {
                            (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendAdDismissedEvent()
                            (adProgressTracking as AdProgressTracker).sendAdClosedEvent(AdClosedAction.CANCELLATION_DIALOG_OK)
                            finishActivity()
                        }
                    })

                    // Exit is the negative button, and continue is the positive button with no
                    // listener, so continue only closes the dialog. A missing dialog config or
                    // missing text throws NullPointerException. Cancelling by back or an outside
                    // touch runs the empty listener, so the ad simply continues.
                    val createdDialog = AlertDialog.Builder(activity)
                            .setMessage(
                                    baseAd.cancellationDialog()?.message ?: throw NullPointerException()
                            )
                            .setNegativeButton(
                                    baseAd.cancellationDialog()?.exitButtonText ?: throw NullPointerException(),
                                    dialogClickListener
                            )
                            .setPositiveButton(
                                    baseAd.cancellationDialog()?.continueButtonText ?: throw NullPointerException(),
                                    null
                            )
                            .setCancelable(true)
                            .setOnCancelListener {
                            }
                            .create()

                    createdDialog.setCanceledOnTouchOutside(true)

                    when {
                        // The dialog is shown only while the activity is not finishing. It is
                        // still attached and stored either way.
                        !activity.isFinishing -> {
                            DraraTixLog.d("Displaying offerCancelAlertDialog")
                            createdDialog.show()
                        }
                        else -> {
                            DraraTixLog.d(
                                    "Not displaying offerCancelAlertDialog because activity is finishing"
                            )
                        }
                    }
                    dialogClickListener.attach(createdDialog)
                    // Stored so that adDidComplete and onDestroy can dismiss it later.
                    setAlertDialog(createdDialog)
                }
            }
        }
    }

    open fun onOrientationChanged(orientation: Int) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun startPageReadyTimer(timeout: Long, pageReadyTimeoutListener: PageReadyTimeoutListener) {
        this.pageReadyTimer.startPageReadyTimer(timeout, pageReadyTimeoutListener)
    }

    fun setOfferViewer(offerViewer: OfferViewer?) {
        this.offerViewer = offerViewer
    }

    /**
     * Show a warning dialog.
     */
    override fun showInternetConnectionDialog(
        activity: Activity,
        onClickAction: () -> Unit
    ) {
        internetConnectionDialog.showInternetConnectionDialog(activity, onClickAction)
    }

    fun setAlertDialog(alertDialog: AlertDialog?) {
        this.alertDialog = alertDialog
    }

    open fun onCreate(bundle: Bundle) {
    }

    fun setCreateWindowListener(createWindowListener: CreateWindowListener) {
        this.createWindowListener = createWindowListener
    }

    /**
     * Set the trampoline information
     * @param trampoline
     */
    fun setTrampolineInfo(trampoline: Trampoline?) {
        this@DraraTixBaseViewController.trampoline = trampoline
    }

    // Only the loss of a connection changes state, making the ad closable. Reconnecting does not
    // make it non-closable again.
    override fun onInternetConnectionChanged(isConnected: Boolean) {
        if (!isConnected) {
            DraraTixLog.d("No internet connection detected.")
            closable = true
        }
    }

    // The context "presentDialog" is reported as PRESENT_DIALOG_OK, and any other value as ABORT.
    // Either way the activity then finishes.
    override fun abort(context: String) {
        launch {
            DraraTixLog.d("abort($context)")
            when (context) {
                "presentDialog" -> (adProgressTracking as AdProgressTracker).sendAdClosedEvent(AdClosedAction.PRESENT_DIALOG_OK)
                else -> (adProgressTracking as AdProgressTracker).sendAdClosedEvent(AdClosedAction.ABORT)
            }
            finishActivity()
        }
    }

    // Marks the ad completed, closable and exitable, and dismisses and clears any pending
    // cancellation dialog. It then sends the COMPLETED progress event, so later exits skip the
    // dialog.
    override fun adDidComplete() {
        launch {
            DraraTixLog.d("adCompleted")
            setAdCompleted(true)
            setClosableState(true)
            setExitAllowed(true)
            getAlertDialog()?.dismiss()
            setAlertDialog(null)
            (adProgressTracking as AdProgressTracker).sendProgressEvent(AdProgressState.COMPLETED)
        }
    }

    open fun onSystemUiVisibilityChange(visibility: Int) {}

    // Does nothing when there is no closable view. The postToJs flag is not read here. The view is
    // hidden, removed from the ad container and cleaned up, then the listener is told and the
    // field is cleared.
    open fun removeClosableWebView(postToJs: Boolean) {
        webViewWithClosableNavBar?.run {
            DraraTixLog.d("removeNewClosableWebViewAndResumeOffer")
            (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendClosableWebViewRemovedEvent()
            visibility = View.GONE
            getAdContainer().removeView(webViewWithClosableNavBar)
            cleanup()
            createWindowListener?.onCloseWindow()
            webViewWithClosableNavBar = null
        }
    }

    // Runs on ON_DESTROY only when this object is registered as an observer of a lifecycle. It
    // reaches the dialog through casts, so the presenter and its view must be the default types.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun clearJSAlertDialog() {
        ((jsAlertDialogController as DefaultJSAlertDialogPresenter).view as JSAlertDialogView).alertDialog?.dismiss()
    }

    // Ends the OM session here, and exitAdExperience ends it again before deciding whether to show
    // the cancellation dialog.
    override fun closeAd() {
        launch {
            getOmSessionController()?.let { (it as DefaultOMSessionController).endSession() }
            exitAdExperience(AdClosedAction.CLOSE_AD)
        }
    }

    fun setClosableState(closable: Boolean) {
        this.closable = closable
    }

    override fun isInternetDialogShowing(): Boolean = internetConnectionDialog.isInternetDialogShowing()

    // Forwards to the injected timer. finishActivity, onCloseRequested and pageReady all call it.
    override fun stopPageReadyTimer() {
        pageReadyTimer.stopPageReadyTimer()
    }

    abstract override fun loadUrl(url: String)

    fun setAdCompleted(adCompleted: Boolean) {
        this.adCompleted = adCompleted
    }

    override fun endOMSession() {
        launch {
            DraraTixLog.d("endOMSession")
            getOmSessionController()?.let { (it as DefaultOMSessionController).endSession() }
        }
    }

    override fun dismissInternetConnectionDialog() {
        internetConnectionDialog.dismissInternetConnectionDialog()
    }

    fun setExitAllowed(exitAllowed: Boolean) {
        this.exitAllowed = exitAllowed
    }

    /**
     * Store the parameters required for ad recovery
     */
    fun storeRecoveryPostParameters(params: String?) {
        this.recoveryPostParameters = params
    }

    fun setPageReadyFlag(isPageReady: Boolean) {
    }

    // Reports a client error when pageReady never arrives, then makes the ad closable with exit
    // allowed, so back or close can leave without the cancellation dialog.
    override fun onPageLoadTimeout() {
        clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorTypeUnspecified,
                "Page load timeout. pageReady was not called.",
                3
        )
        closable = true
        exitAllowed = true
    }

    // Tracking starts inside a main-scope coroutine, so it begins after this call returns.
    fun startAdProgressTracking(viewingId: String) {
        launch {
            (adProgressTracking as AdProgressTracker).startTracking(viewingId)
        }
    }

    fun setPayoutComplete(payoutComplete: Boolean) {
        this.payoutComplete = payoutComplete
    }

    abstract override fun onAdStarted()

    abstract override fun onActivityFinished()

    /**
     * Adds the JS interface to access the bridge methods from JavaScript.
     */
    open fun addJavascriptInterface() {
        // Reuses the existing interface object if there is one, so repeated calls register the
        // same instance under the same name.
        offerViewerJavascriptInterface = offerViewerJavascriptInterface
                ?: OfferViewerJavascriptInterface(this)
        DraraTixLog.d("AndroidOfferViewerJavascriptInterface addAppJSInterface")
        offerViewerJavascriptInterface?.let {
            webView.addJavascriptInterface(
                    it,
                    "AndroidOfferViewerJavascriptInterface"
            )
        }
    }

    override fun onGlobalLayout() {}

    /**
     * Adds a new web view with a closable navigation bar.
     */
    fun addNewClosableWebView(): Boolean {
        var returnValue = false
        if (webViewWithClosableNavBar == null) {
            DraraTixLog.d("addNewClosableWebView")
            val closableWebView = createDraraTixWebViewWithClosableNavBar(
                    activity,
                    this@DraraTixBaseViewController,
                    AdWebView(
                            activity,
                            baseAd.webViewConfiguration()
                    ),
                    NavBarConfig()
            ).apply {
                id = R.id.draratix_webview_with_nav_bar
            }
            getAdContainer().addView(closableWebView, getAdViewLayout())
            webViewWithClosableNavBar = closableWebView
            createWindowListener?.onCreateWindow()
            (webViewPresentationCustomEventController as DefaultWebViewPresentationCustomEventController).sendClosableWebViewAddedEvent()
            returnValue = true
        } else {
            DraraTixLog.d("webViewWithClosableNavBar is not null for addNewClosableWebView")
        }
        return returnValue
    }

    /**
     * Set the page ready and stop the page ready timer.
     */
    override fun pageReady() {
        // Stops the page-ready timer and notifies power-save mode with the main web view.
        // setPageReadyFlag has an empty body in this class.
        launch {
            DraraTixLog.d("pageReadyTimer")
            stopPageReadyTimer()
            setPageReadyFlag(true)
            getPowerSaveMode().onWebViewReady(getWebView())
        }
    }

    /**
     * Set the payout complete flag for the ad.
     */
    override fun payoutComplete() {
        // Sets the payout flag on the main thread, then sends PAYOUT_COMPLETE. onStart stops
        // registering for network changes after this.
        launch {
            DraraTixLog.d("payoutComplete")
            setPayoutComplete(true)
            (adProgressTracking as AdProgressTracker).sendProgressEvent(AdProgressState.PAYOUT_COMPLETE)
        }
    }

    /**
     * Present a dialog from the given json string.
     * @param presentDialogJsonString A serialized JSON object representing the [AlertDialogOptions]
     */
    override fun presentDialog(presentDialogJsonString: String) {
        // Malformed JSON is logged and the request is dropped. The dialog is not shown once the
        // activity is finishing.
        launch {
            DraraTixLog.d("presentDialog")
            val alertDialogOptions: AlertDialogOptions = try {
                AlertDialogOptions.fromJson(
                        presentDialogJsonString
                )
            } catch (exception: JSONException) {
                DraraTixLog.e(exception.message)
                return@launch
            }
            if (!activity.isFinishing) {
                (jsAlertDialogController as DefaultJSAlertDialogPresenter).showDialog(activity, alertDialogOptions)
            }
        }
    }

    /**
     * Finish the activity.
     */
    open fun finishActivity() {
        // Must run on the main thread. Setting finishRequested here lets onStop report the
        // activity result, and the OM session is ended before the activity finishes.
        assert.runningOnMainThread()
        stopPageReadyTimer()
        finishRequested = true
        omSessionController?.let { (it as DefaultOMSessionController).endSession() }
        activity.finish()
    }

    fun getActivity(): AppCompatActivity = activity

    fun isClosable(): Boolean = closable

    /**
     * Send the backgrounded event to the polling api.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun sendBackgroundedProgressEvent() {
        // Runs on ON_PAUSE when this object observes a lifecycle. It is separate from onPause,
        // which sends a presentation event instead.
        launch {
            (adProgressTracking as AdProgressTracker).sendProgressEvent(AdProgressState.BACKGROUNDED)
        }
    }

    /**
     * Send the in progress event to the polling api.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun sendInProgressTrackingEvent() {
        // Runs on ON_RESUME when this object observes a lifecycle, and sends the INPROGRESS
        // progress event.
        launch {
            (adProgressTracking as AdProgressTracker).sendProgressEvent(AdProgressState.INPROGRESS)
        }
    }

    /**
     * Set the closable state of the ad.
     * @param closable The closable state.
     */
    override fun setClosable(closable: Boolean) {
        DraraTixLog.d("setClosable $closable")
        // The bridge may call from another thread, so the flag is changed inside the main-thread
        // scope, and its effect is not visible until that coroutine runs.
        launch {
            setClosableState(closable)
        }
    }

    /**
     * Store the parameters required for ad recovery
     * @param params The recovery parameters in JSON
     */
    override fun setRecoveryPostParameters(params: String) {
        DraraTixLog.d("setRecoveryPostParameters: $params")
        // Stored inside the main-thread scope, so the value is not visible to
        // getRecoveryPostParameters until that coroutine runs.
        launch {
            storeRecoveryPostParameters(params)
        }
    }

    /**
     * Set the trampoline for the ad.
     * @param trampoline The trampoline in JSON.
     */
    override fun setTrampoline(trampoline: String) {
        // Like the other bridge calls, this applies its change on the main thread through launch. Note that
        // the trampoline's payoutComplete overwrites the flag, including setting it back to false.
        DraraTixLog.d("setTrampoline called from AppJS")
        launch {
            val trampolineObj = try {
                Trampoline.fromJson(trampoline)
            } catch (exception: JSONException) {
                DraraTixLog.e(exception.message)
                return@launch
            }
            setPayoutComplete(trampolineObj.payoutComplete)
            this@DraraTixBaseViewController.trampoline = trampolineObj
        }
    }

    /**
     * Start the OMSDK session.
     * @param sessionData The session data.
     */
    override fun startOMSession(sessionData: String) {
        // Creates at most one session. It is skipped with a log if a session already exists or no
        // partner is configured. A JSON error building the session is logged, and no session is
        // stored.
        launch {
            DraraTixLog.d("startOMSession")
            getOmSessionController()?.let {
                val sessionController = it as DefaultOMSessionController
                // The launch runs on Dispatchers.Main, which satisfies the session controller's
                // main-thread assertion.
                sessionController.threadAssert.runningOnMainThread()
                if (sessionController.adSession != null) {
                    DraraTixLog.d("Existing Ad Session already exists.")
                } else {
                    val partner = sessionController.partner
                    if (partner != null) {
                        try {
                            val adSession = JsOMAdSession(partner, sessionData)
                            sessionController.adSession = adSession
                            adSession.startSession(getWebView())
                        } catch (exception: JSONException) {
                            DraraTixLog.d("Error starting js om ad session - ${exception.localizedMessage}")
                        }
                    } else {
                        DraraTixLog.d("OM Partner does not exist")
                    }
                }
            }
        }
    }

    /**
     * Starts the web traffic in the new web view.
     * @param webTrafficJsonString A serialized JSON object representing the WebTraffic
     */
    override fun startWebtraffic(webTrafficJsonString: String) {
    }
}
