/*
 * Sends offer analytics events in two ways: as HTTP requests to configurable endpoints, or as
 * JavaScript calls evaluated in a script engine. The constructor sets default endpoints from
 * DraraTixProperties.baseUrl. The setters replace an endpoint only when URLUtil accepts the new
 * value, and report rejected values to the client error controller. Coroutines run on the main
 * dispatcher under one Job that this controller owns. The completion request suspends and returns
 * a CompletionResult, while the other senders launch their work and return at once.
 */
package analytics

import android.webkit.URLUtil
import app.utility.ErrorType
import jsengine.JsEngine
import jsengine.JsEngineImpl
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkRequests
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import script.evaluation.JsEvaluator
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

class DefaultEventController(
        private val jsEngine: JsEngine,
        private val distributorId: String,
        private val userId: String,
        private val baseParameters: ParameterCollectorIf,
        private val clientErrorController: ClientErrorControllerIf,
        val networkController: NetworkController,
        private val assert: ThreadAssert
) : EventController, CoroutineScope {

    /**
     * Parent job for every coroutine this controller launches; coroutineContext pairs it with the
     * main dispatcher.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private var completionEndpoint: String

    private var durationUpdateEndpoint: String
    /**
     * Internal so that the sendSharingTracking extension can read it.
     */
    internal var sharingEndpoint: String

    /**
     * The cast throws ClassCastException if jsEngine is any JsEngine other than JsEngineImpl.
     */
    init {
        (jsEngine as JsEngineImpl).addParamListener(this, "HYPRRequestParamListener")
        completionEndpoint = DraraTixProperties.baseUrl + "/offer_completion/complete"
        sharingEndpoint = DraraTixProperties.baseUrl + "/sharings"
        durationUpdateEndpoint = DraraTixProperties.baseUrl + "/viewings"
    }

    /**
     * An invalid URL leaves the current endpoint unchanged and only raises a client error; the
     * other two setters work the same way.
     */
    override fun setCompletionEndpoint(completionEndpoint: String) {
        if (URLUtil.isValidUrl(completionEndpoint)) {
            this.completionEndpoint = completionEndpoint
        } else {
            reportInvalidEndpoint(completionEndpoint)
        }
    }

    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        if (URLUtil.isValidUrl(durationUpdateEndpoint)) {
            this.durationUpdateEndpoint = durationUpdateEndpoint
        } else {
            reportInvalidEndpoint(durationUpdateEndpoint)
        }
    }

    override fun setSharingEndpoint(sharingEndpoint: String) {
        if (URLUtil.isValidUrl(sharingEndpoint)) {
            this.sharingEndpoint = sharingEndpoint
        } else {
            reportInvalidEndpoint(sharingEndpoint)
        }
    }

    /**
     * Adds the four identifiers to the base parameters and POSTs them as a JSON string. Success is
     * returned only for a Success response with a successful code, and a 202 still succeeds but is
     * also reported. Every other path logs and returns a Failure; for example, a Success with code
     * 500 gives Failure(0, "Error sending completion request").
     */
    override suspend fun sendOfferCompletionRequest(uid: String, rewardToken: String, token: String, viewingId: String): CompletionResult {
        var errorString = "Error sending completion request"
        var errorCode = 0
        try {
            val jsonParams = baseParameters.getParameters().apply {
                put("uid", uid)
                put("reward_token", rewardToken)
                put("token", token)
                put("viewing_id", viewingId)
            }

            val response = NetworkRequests.post(networkController, completionEndpoint, jsonParams.toString())

            when (response) {
                is NetworkResponse.Success -> if (response.isResponseCodeSuccessful()) {
                    if (response.code == 202) {
                        clientErrorController.sendClientError(
                                ErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                                "202 response from offer completion request.",
                                5
                        )
                    }
                    return CompletionResult.Success
                }
                is NetworkResponse.Failure -> {
                    errorString = "Failed to make http request. response: ${response.errorMessage}"
                    errorCode = response.code
                }
            }
        } catch (e: Exception) {
            // Exceptions leave errorCode at 0.
            errorString = "Error sending completion request: ${e.message}"
        }

        DraraTixLog.d(errorString)
        return CompletionResult.Failure(errorCode, errorString)
    }

    /**
     * Shared by all three endpoint setters; the rejected value is included verbatim in the
     * message.
     */
    private fun reportInvalidEndpoint(completionEndpoint: String) {
        clientErrorController.sendClientError(
                ErrorType.HYPRErrorInvalidEndpoint,
                "Invalid Endpoint: $completionEndpoint",
                4
        )
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun String.escapeForJs(): String =
            replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Escaping keeps quotes, backslashes and line breaks in the arguments from ending the
     * single-quoted literals; the evaluation result is ignored.
     */
    override fun sendTrackWebViewImpression(url: String, viewingId: String) {
        launch {
            val script = "HYPREventController.sendWebTrafficVisitEvent('${url.escapeForJs()}', '${viewingId.escapeForJs()}')"
            JsEvaluator.evaluate(jsEngine, script)
        }
    }

    override fun sendDurationUpdateTracking(token: String, viewingId: String, duration: String) {
        // The JSON body is built synchronously, but the PUT runs in a launched coroutine.
        assert.runningOnMainThread()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("duration", duration)
            jsonObject.put("distributorid", distributorId)
            jsonObject.put("uid", userId)
            jsonObject.put("token", token)

            launch {
                // The endpoint is read when the coroutine runs, so for viewingId v1 the URL is the
                // current durationUpdateEndpoint followed by /v1.
                val url = "$durationUpdateEndpoint/$viewingId"
                val params = jsonObject.toString()

                NetworkRequests.put(networkController, url, params)
            }
        } catch (exception: JSONException) {
            // Putting string values is treated as never throwing JSONException.
            assert.shouldNeverBeCalled(exception.message)
        } catch (illegal: IllegalArgumentException) {
            // IllegalArgumentException is only logged, and no request is sent.
            DraraTixLog.e("Error sending duration updates: ${illegal.message}")
        }
    }

    override fun sendWebTrafficTimeSpentWithData(url: String, data: JSONObject) {
        launch {
            // The data is serialized to JSON first and then escaped, so it arrives as one string
            // argument.
            val script = "HYPREventController.sendWebTrafficTimeSpent('${url.escapeForJs()}', '${data.toString().escapeForJs()}')"
            JsEvaluator.evaluate(jsEngine, script)
        }
    }

    override fun sendPixelTrackingEvents(imageTagsToFire: String) {
        launch {
            val script = "HYPREventController.sendPixelTrackingEvents('${imageTagsToFire.escapeForJs()}')"
            JsEvaluator.evaluate(jsEngine, script)
        }
    }
}
