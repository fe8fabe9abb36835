/*
 * POSTs the given JSON unchanged to the controller's current sharing endpoint.
 */
package analytics

import com.draratix.android.sdk.network.NetworkRequests
import org.json.JSONObject

internal suspend fun DefaultEventController.sendSharingTracking(data: JSONObject) {
    val params = data.toString()
    NetworkRequests.post(networkController, sharingEndpoint, params)
}
