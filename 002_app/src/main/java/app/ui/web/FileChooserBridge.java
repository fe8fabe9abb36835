/*
 * Adapts the chrome client's file chooser callback to a full-screen web view controller: each
 * request is handed, with the stored controller, to the controller class's static showFileChooser,
 * whose boolean answer is returned unchanged.
 */
package app.ui.web;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.draratix.android.sdk.activity.DraraTixBaseFullScreenWebViewController;

public final class FileChooserBridge implements ChromeClient.FileChooserListener {

    public final DraraTixBaseFullScreenWebViewController controller;

    public FileChooserBridge(DraraTixBaseFullScreenWebViewController controller) {
        this.controller = controller;
    }

    @Override
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        return DraraTixBaseFullScreenWebViewController.showFileChooser(controller, filePathCallback);
    }
}
