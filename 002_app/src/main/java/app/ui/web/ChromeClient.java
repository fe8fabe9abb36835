/*
 * WebChromeClient bound to one DraraTixBaseViewController. It supplies a small bitmap as the video
 * poster when the platform gives none. It lets the controller claim new-window requests when p()
 * is true. It lets an optional file-chooser listener claim file picker requests.
 */
package app.ui.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class ChromeClient extends WebChromeClient {
    public final DraraTixBaseViewController baseViewController;
    /**
     * Null after construction and only set from outside, so until then onShowFileChooser always
     * returns false.
     */
    public FileChooserListener fileChooserListener;

    public ChromeClient(DraraTixBaseViewController baseViewController) {
        super();
        i.z.d.g.f(baseViewController, "baseViewController");
        this.baseViewController = baseViewController;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        Bitmap defaultVideoPoster = super.getDefaultVideoPoster();
        // The platform may return null here; a new 10x10 ARGB_8888 bitmap is returned instead, so
        // callers always get a non-null poster.
        if (defaultVideoPoster == null) {
            defaultVideoPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            i.z.d.g.b(defaultVideoPoster, "Bitmap.createBitmap(10, … Bitmap.Config.ARGB_8888)");
        }
        return defaultVideoPoster;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
        i.z.d.g.f(view, "view");
        i.z.d.g.f(message, "resultMsg");
        DraraTixLog.d("onCreateWindow called from DraraTixWebChromeClient");
        // When p() is true the request is claimed by returning true, and resultMsg goes to the
        // handler from A(). If A() is null, the message is passed nowhere but true is still
        // returned. When p() is false, returning false tells the WebView no window was opened.
        if (baseViewController.p()) {
            a.b.a.a.g.e_2 handler = baseViewController.A();
            if (handler != null) {
                handler.b(message);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                           WebChromeClient.FileChooserParams params) {
        i.z.d.g.f(view, "webView");
        i.z.d.g.f(callback, "filePathCallback");
        i.z.d.g.f(params, "fileChooserParams");
        FileChooserListener listener = fileChooserListener;
        if (listener != null) {
            if (listener == null) {
                i.z.d.g.l();
                throw null;
            }
            // true comes back only when the listener, cast to a.b.a.a.a.p, accepts the callback
            // through a(callback); in every other case the callback is left with the WebView and
            // false is returned.
            if (((a.b.a.a.a.p) listener).a(callback)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Has no members; onShowFileChooser casts the stored listener to a.b.a.a.a.p before calling
     * it, so a listener of any other type throws ClassCastException there.
     */
    public interface FileChooserListener {
    }
}
