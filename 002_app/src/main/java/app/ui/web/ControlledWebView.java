/*
 * WebView subclass that sets up JavaScript, DOM storage, zoom, app cache, cookies and an optional
 * user agent when it is built. loadUrl, addJavascriptInterface, removeJavascriptInterface and
 * destroy all go through whenNotDestroyed, so they run only while destroyed is false. Each guarded
 * call is wrapped in a small action object whose invoke makes the real super call. jsInterfaces
 * mirrors the names registered with WebView so that destroy can unregister them all, while
 * stopLoading and clearHistory keep cancelledUrl up to date.
 */
package app.ui.web;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.draratix.android.sdk.utility.DraraTixLog;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * [WebView] that ignores further calls once it has been destroyed.
 */
public class ControlledWebView extends WebView {

    /**
     * When this is set, all hooked functions in this [WebView] are no-op.
     */
    public boolean destroyed;

    /**
     * Tracks whether the view is visible and should report as such.
     */
    public boolean visible;

    /**
     * Optional listener notified when the visibility of this view changes.
     */
    public i.z.c.l<? super Boolean, i.t> visibilityChangedListener;

    /**
     * Tracks JS interfaces currently registered so they can be removed from the [WebView].
     */
    public final Set<String> jsInterfaces;

    /**
     * Holds the URL that was current the last time stopLoading ran. It may be null if getUrl
     * returned null, and clearHistory resets it to null.
     */
    public String cancelledUrl;

    /**
     * Kept exactly as passed, even when the constructor's check kept it out of the settings.
     */
    public final String userAgent;

    /**
     * Convenience `when` statement for [destroyed] boolean.
     */
    private final void whenNotDestroyed(String destroyedMessage, i.z.c.a_2<?> action) {
        // Once destroyed is true the action is never invoked, so every guarded call after
        // tear-down only logs its message.
        if (destroyed) {
            DraraTixLog.e(destroyedMessage);
        } else {
            action.invoke();
        }
    }

    /**
     * Tear-down that runs at most once, through destroy. The blank load and the interface removal
     * come before destroyed is set, so they still happen.
     */
    final class DestroyAction extends i.z.d.h_2
            implements i.z.c.a_2<Boolean> {
        DestroyAction() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            // Goes through the overridden loadUrl, which only works because destroyed is still
            // false at this point; setting the flag first would turn this blank load into a logged
            // error.
            ControlledWebView.this.loadUrl("about:blank");

            ControlledWebView.this.onPause();
            ControlledWebView.this.removeAllViews();

            // Clears both WebView's registrations and the jsInterfaces set before the flag is
            // raised.
            removeAllJavascriptInterfaces(ControlledWebView.this);

            // From here on, loadUrl, adding or removing an interface, and another destroy only
            // log.
            ControlledWebView.this.destroyed = true;
            ControlledWebView.this.setVisibilityChangedListener(null);
            ControlledWebView.this.setWebChromeClient(null);
            ControlledWebView.this.setWebViewClient(null);

            // The real WebView.destroy is queued on the view's message queue rather than run
            // inline; the Boolean returned is post's result, true when the runnable was queued.
            return ControlledWebView.this.post(() -> ControlledWebView.super.destroy());
        }
    }

    @Override
    public void addJavascriptInterface(final Object jsInterface,
                                       final String jsInterfaceName) {
        i.z.d.g.f(jsInterface, "jsInterface");
        i.z.d.g.f(jsInterfaceName, "jsInterfaceName");

        whenNotDestroyed("addJavascriptInterface called when webview destroyed",
                new AddInterfaceAction(jsInterface, jsInterfaceName));
    }

    final class AddInterfaceAction extends i.z.d.h_2
            implements i.z.c.a_2<i.t> {
        private final Object jsInterface;
        private final String jsInterfaceName;

        AddInterfaceAction(Object jsInterface, String jsInterfaceName) {
            super(0);
            this.jsInterface = jsInterface;
            this.jsInterfaceName = jsInterfaceName;
        }

        @Override
        public final i.t invoke() {
            // Set.add returns false for a name already present, so a second registration under the
            // same name is ignored even with a different object, and the first binding stays.
            if (jsInterfaces.add(jsInterfaceName)) {
                ControlledWebView.super.addJavascriptInterface(jsInterface, jsInterfaceName);
            }
            return i.t.a;
        }
    }

    @Override
    public void destroy() {
        // A repeated call finds destroyed true and logs this message instead of tearing down
        // again.
        whenNotDestroyed("Multiple calls to on DraraTixWebView.destroy().  Ignoring.",
                new DestroyAction());
    }

    @Override
    public void loadUrl(final String url) {
        i.z.d.g.f(url, "url");

        whenNotDestroyed("Load URL called when webview destroyed", new LoadUrlAction(url));
    }

    final class LoadUrlAction extends i.z.d.h_2
            implements i.z.c.a_2<i.t> {
        private final String url;

        LoadUrlAction(String url) {
            super(0);
            this.url = url;
        }

        @Override
        public final i.t invoke() {
            ControlledWebView.super.loadUrl(url);
            return i.t.a;
        }
    }

    /**
     * Removes a JS interface that was previously added to this [WebView].
     */
    @Override
    public void removeJavascriptInterface(String jsInterfaceName) {
        i.z.d.g.f(jsInterfaceName, "jsInterfaceName");
        whenNotDestroyed("removeJavascriptInterface called when webview destroyed",
                new RemoveInterfaceAction(jsInterfaceName));
    }

    final class RemoveInterfaceAction extends i.z.d.h_2
            implements i.z.c.a_2<i.t> {
        private final String jsInterfaceName;

        RemoveInterfaceAction(String jsInterfaceName) {
            super(0);
            this.jsInterfaceName = jsInterfaceName;
        }

        @Override
        public final i.t invoke() {
            // Names never added through this class, or already removed, are not passed to WebView,
            // because Set.remove returns false for them.
            if (jsInterfaces.remove(jsInterfaceName)) {
                ControlledWebView.super.removeJavascriptInterface(jsInterfaceName);
            }
            return i.t.a;
        }
    }

    public ControlledWebView(Context context,
                             String userAgent) {
        super(context);

        this.userAgent = userAgent;
        WebSettings settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        settings.setJavaScriptEnabled(true);
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        settings.setDomStorageEnabled(true);
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        settings.setLoadWithOverviewMode(true);
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        settings.setUseWideViewPort(true);
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        settings.setDisplayZoomControls(false);
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        // Built-in zoom is on while the on-screen zoom buttons are hidden, so pinch zoom works
        // without visible controls.
        settings.setBuiltInZoomControls(true);
        // With multiple windows allowed, window-opening requests reach the chrome client's
        // onCreateWindow instead of loading in this view.
        this.getSettings().setSupportMultipleWindows(true);
        this.getSettings().setAppCacheEnabled(true);
        settings = this.getSettings();
        File cacheDir = context.getCacheDir();
        i.z.d.g.b(cacheDir, "context.cacheDir");
        // The app cache lives under the context's cache directory.
        settings.setAppCachePath(cacheDir.getAbsolutePath());
        // The custom user agent is applied only when userAgent is non-null and
        // i.e0.e_2.n(userAgent) returns false; otherwise WebView's default string stays.
        if (userAgent != null && !i.e0.e_2.n(userAgent)) {
            settings = this.getSettings();
            i.z.d.g.b(settings, "settings");
            settings.setUserAgentString(userAgent);
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        settings = this.getSettings();
        i.z.d.g.b(settings, "settings");
        // Lets media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // On API 21 and above, mode 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE and
        // third-party cookies are accepted for this view. Below 21, only the process-wide
        // accept-cookie switch is turned on.
        if (sdkVersion >= 21) {
            settings = this.getSettings();
            i.z.d.g.b(settings, "settings");
            settings.setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        this.jsInterfaces = new HashSet<>();
        // 0 is View.VISIBLE, so visible starts true only when the view is created visible.
        this.visible = this.getVisibility() == 0;
    }

    @Override
    public void clearHistory() {
        // Clearing history also forgets the last cancelled URL.
        this.cancelledUrl = null;
        super.clearHistory();
    }

    public final String getCancelledUrl() {
        return this.cancelledUrl;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final i.z.c.l<Boolean, i.t> getVisibilityChangedListener() {
        return (i.z.c.l<Boolean, i.t>) this.visibilityChangedListener;
    }

    @Override
    public void onVisibilityChanged(View changedView,
                                    int visibility) {
        i.z.d.g.f(changedView, "changedView");
        super.onVisibilityChanged(changedView, visibility);
        boolean shownStatus = visibility == 0;
        // Only real flips are reported. VISIBLE to INVISIBLE (0 to 4) calls the listener with
        // false, but INVISIBLE to GONE (4 to 8) is hidden on both sides and calls nothing.
        // changedView may be an ancestor rather than this view.
        if (shownStatus != this.visible) {
            this.visible = shownStatus;
            i.z.c.l<? super Boolean, i.t> listener = this.visibilityChangedListener;
            if (listener != null) {
                listener.invoke(shownStatus);
            }
        }

    }

    public final void setVisibilityChangedListener(i.z.c.l<? super Boolean, i.t> listener) {
        this.visibilityChangedListener = listener;
    }

    @Override
    public void stopLoading() {
        String url = this.getUrl();
        DraraTixLog.d("stopLoading called for " + url);
        // Recorded before super.stopLoading runs, so it holds the URL that was loading or shown
        // when the call came in.
        this.cancelledUrl = url;
        super.stopLoading();
    }

    /**
     * Calls the superclass removal directly. Going through the overridden
     * removeJavascriptInterface would remove names from the set while this loop is iterating it,
     * and after destroy it would only log.
     */
    public static final void removeAllJavascriptInterfaces(ControlledWebView webView) {
        Set<String> interfaces = webView.jsInterfaces;
        Iterator<String> iterator = interfaces.iterator();

        while (iterator.hasNext()) {
            String name = iterator.next();
            webView.superRemoveJavascriptInterface(name);
        }

        // The set is emptied in one step once WebView has dropped every name in it.
        interfaces.clear();
    }

    private void superRemoveJavascriptInterface(String jsInterfaceName) {
        super.removeJavascriptInterface(jsInterfaceName);
    }
}
