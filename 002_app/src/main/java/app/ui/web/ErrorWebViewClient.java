/*
 * Handles load errors for a VAST view controller. It calls the default handling first, then logs
 * the error code, description and failing URL, hides the view returned by the controller's M(),
 * and finally calls g0() on the controller.
 */
package app.ui.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.activity.DraraTixVastViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class ErrorWebViewClient extends WebViewClient {
    public final DraraTixVastViewController controller;

    public ErrorWebViewClient(DraraTixVastViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        i.z.d.g.f(view, "view");
        i.z.d.g.f(description, "description");
        i.z.d.g.f(failingUrl, "failingUrl");
        super.onReceivedError(view, errorCode, description, failingUrl);
        DraraTixLog.d("ERROR: " + errorCode + " " + description);
        DraraTixLog.d("ERROR: " + failingUrl);
        ((DraraTixBaseViewController) controller).M().setVisibility(8);
        controller.g0();
    }
}
