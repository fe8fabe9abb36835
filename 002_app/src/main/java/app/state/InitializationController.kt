/*
 * Bridges SDK initialization to a JavaScript controller running in the engine and turns its
 * callbacks into one suspended result. initialize or handleUpgradeFailed stores a continuation and
 * evaluates a script, and the script answers through methods exposed to JavaScript under
 * "HYPRInitListener". Outcome callbacks go through publishResult, which resumes the stored
 * continuation once and unregisters the listener. Other callbacks forward settings to the
 * delegator as ScriptEngineControls, so initialize must have run before JavaScript calls them.
 */
package app.state

import android.content.Context
import android.webkit.JavascriptInterface
import app.core.JavascriptListener
import app.core.JsEngine
import app.core.JsEngineImpl
import app.core.ScriptEngineControls
import app.parameters.PlatformData
import app.scripting.evaluate
import app.utility.ErrorType
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import java.net.URL

/**
 * Acts as its own CoroutineScope, so each launch in these methods runs in the supplied scope under
 * the name set below.
 */
class InitializationController(
    private val jsEngine: JsEngine,
    private val platformData: PlatformData,
    private val errorCaptureController: ClientErrorControllerIf,
    private val context: Context,
    scope: CoroutineScope,
    assert: ThreadAssert
) : PlacementLoader, JavascriptListener, CoroutineScope {
    private val coroutineScope: CoroutineScope = scope + CoroutineName("InitializationController")
    /**
     * Assigned only by initialize; the settings callbacks read it and throw
     * UninitializedPropertyAccessException if JavaScript calls them first.
     */
    lateinit var initializationDelegator: InitializationDelegator
    /**
     * Holds the caller waiting for an outcome; null means no caller is waiting, or the outcome was
     * already delivered.
     */
    private var pendingContinuation: Continuation<PlacementState>? = null

    init {
        (jsEngine as JsEngineImpl).addJavascriptInterface(this, "HYPRInitListener")
    }

    override suspend fun handleUpgradeFailed(error: String): PlacementState = suspendCoroutine { cont ->
        DraraTixLog.e(error)
        // Stored before the script is launched, so a JavaScript callback always finds a
        // continuation to resume.
        pendingContinuation = cont
        errorCaptureController.sendClientError(ErrorType.HYPRErrorTypeSDKInternalError, error, 4)
        launch {
            // JSONObject.quote escapes the message into a quoted JavaScript string literal, so
            // quotes or newlines in it keep the call valid.
            jsEngine.evaluate(
                StringBuilder()
                    .append("HYPRInitializationController.javascriptUpgradeFailed(")
                    .append(JSONObject.quote(error))
                    .append(");")
                    .toString()
            )
        }
    }

    override fun fetchPlacement(error: String) {
        publishResult(PlacementState.Error(error))
    }

    /**
     * Suspends until JavaScript reports failure, placements or a script update through one of the
     * listener methods.
     */
    override suspend fun initialize(delegator: InitializationDelegator, parameterCollector: ParameterCollectorIf): PlacementState = suspendCoroutine { cont ->
        initializationDelegator = delegator
        pendingContinuation = cont

        val url = URL(DraraTixProperties.baseUrl)
        val baseHost = if (url.port != -1) {
            "${url.host}:${url.port}"
        } else {
            url.host
        }
        (jsEngine as JsEngineImpl).registerListener(this)
        launch {
            // Declares the JavaScript controller with the host, then passes the collected
            // parameters straight into the script text as the argument of initialize.
            jsEngine.evaluate(
                StringBuilder()
                    .append("\n          const HYPRInitializationController = new InitializationController(\"")
                    .append(baseHost)
                    .append("\");\n          HYPRInitializationController.initialize(")
                    .append(parameterCollector.getParameters())
                    .append(");\n          ")
                    .toString()
            )
        }
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    @JavascriptInterface
    fun initializationFailed(error: String) {
        // Any error text containing "406" becomes Empty instead of Error.
        if (error.contains("406")) {
            publishResult(PlacementState.Empty)
        } else {
            publishResult(PlacementState.Error(error))
        }
    }

    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJsonString: String, version: Int) {
        // Records the version before resuming the caller, so the caller sees it already set.
        platformData.version = version
        publishResult(PlacementState.Placement2(placementsJsonString))
    }

    @JavascriptInterface
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        launch {
            (initializationDelegator as ScriptEngineControls).initializeOMSDK(
                omSdkUrl,
                omPartnerName,
                omApiVersion
            )
        }
    }

    @JavascriptInterface
    fun setCompletionEndpoint(completionEndpoint: String) {
        launch {
            (initializationDelegator as ScriptEngineControls).setCompletionEndpoint(completionEndpoint)
        }
    }

    @JavascriptInterface
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        launch {
            (initializationDelegator as ScriptEngineControls).setDurationUpdateEndpoint(durationUpdateEndpoint)
        }
    }

    @JavascriptInterface
    fun setEnableAllLogs(enabled: Boolean) {
        launch {
            // Runs in this scope, so the logging change is applied after this callback returns.
            DraraTixLog.setAllLoggingEnabled(context, enabled)
        }
    }

    @JavascriptInterface
    fun setSharingEndpoint(sharingEndpoint: String) {
        launch {
            (initializationDelegator as ScriptEngineControls).setSharingEndpoint(sharingEndpoint)
        }
    }

    @JavascriptInterface
    fun updateJavascript(url: String, version: Int, revision: Int) {
        DraraTixLog.d("updateJavascript to version $version")
        publishResult(PlacementState.Ready(url, version, revision))
    }

    // Resumes the waiting call only once; any later result is reported as an internal error.
    private fun publishResult(result: PlacementState) {
        val cont = pendingContinuation

        if (cont == null) {
            errorCaptureController.sendClientError(
                ErrorType.HYPRErrorTypeSDKInternalError,
                "Initialization received complete already. Ignoring ${result::class.java.simpleName}",
                4
            )
        } else {
            // Cleared before resuming, so a second callback takes the error branch and never
            // resumes the continuation twice, which would throw.
            pendingContinuation = null
            cont.resume(result)
            (jsEngine as JsEngineImpl).unregisterListener(this)
        }
    }
}
