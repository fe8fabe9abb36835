package app.utility

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Calls window.dispatchEvent with a custom event with the provided event name and event detail.
 */
internal suspend fun WebView.sendCustomEvent(eventName: String, eventDetail: String) {
    // evaluateJavascript must be called on the main thread. JSONObject.quote turns both values
    // into escaped JS string literals, so quotes inside them cannot break the script.
    withContext(Dispatchers.Main) {
        evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(${JSONObject.quote(eventName)}, { detail: ${JSONObject.quote(eventDetail)} }));",
            null
        )
    }
}
