/*
 * Forwards WebView page callbacks to a replaceable PageEventListener and resource requests to a
 * RequestInterceptor, falling back to neutral results when either is unset. The nested
 * WebViewHelpers class gathers static utilities used around the web views: turning URLs into
 * browsable intents and launching them, flattening JSON into query strings, unit and color
 * conversion, JSON and argument checks, and driving an ad session held by an
 * OpenMeasurementController. For URL handling, handleUrlOverride parses the url with
 * parseThirdPartyAppIntent, tries startActivityIfRegistered, then a browser_fallback_url extra,
 * and finally lets the WebView load a valid url itself.
 */
package app.ui.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.js.JsEngine;
import app.core.js.JsEngineImpl;
import app.core.offer.DefaultOfferController;
import app.core.offer.OfferController;
import app.core.om.OpenMeasurementController;
import app.core.placement.DefaultPlacementDelegate;
import app.core.placement.PlacementImpl;
import app.core.util.ConnectionManager;
import app.core.util.DefaultConnectionManager;
import app.core.util.LegacyConnectionInfo;
import app.core.util.LoadOnMainThreadTask;
import app.core.util.ModernConnectionInfo;
import app.core.util.UrlSchemeChecker;
import app.ui.download.AssetDownloader;
import app.ui.download.DefaultAssetDownloader;

import com.draratix.android.sdk.network.NetworkController;
import com.draratix.android.sdk.placement.Placement;
import com.draratix.android.sdk.placement.PlacementType;
import com.draratix.android.sdk.utility.DraraTixLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each override reads its listener field on every call, so listeners can be set or replaced at any
 * time; with none set, pages load with no notifications.
 */
public final class DelegatingWebViewClient extends WebViewClient {
    /**
     * Receives page start, finish, error and override callbacks; when null,
     * shouldOverrideUrlLoading returns false so the WebView loads the url itself.
     */
    public PageEventListener pageListener;

    /**
     * When null, shouldInterceptRequest returns null, which tells the WebView to fetch the
     * resource normally.
     */
    public RequestInterceptor resourceInterceptor;

    public interface RequestInterceptor {
        WebResourceResponse interceptRequest(WebView view, WebResourceRequest request);
    }

    /**
     * Methods ending in 2 receive the forwarded WebViewClient callbacks; onPageCommitVisible is
     * not forwarded from the WebView here but is posted to the view by handleUrlOverride after an
     * external activity has been started.
     */
    public interface PageEventListener {
        void onPageFinished2(String url);
        void onPageStarted2(WebView view, String url, Bitmap favicon);
        void onReceivedError2(WebView web, int code, String description, String url);
        boolean shouldOverrideUrlLoading2(WebView view, String url);
        void onPageCommitVisible(WebView view);

        /**
         * Stateless static helpers. Those taking an OpenMeasurementController read the session
         * from it and skip their work when it is null; finishAdSession still clears the
         * controller's session afterwards.
         */
        final class WebViewHelpers {

            /**
             * Clears the session's c_4 collection only while the g field is false, the same field
             * verifySessionNotFinished rejects; the cast throws ClassCastException for a session
             * that is not a c.c.a.a.a.d.l.
             */
            public static void removeAllFriendlyObstructions(OpenMeasurementController controller) {
                c.c.a.a.a.d.b adSession = controller.getAdSession();
                if (adSession != null) {
                    c.c.a.a.a.d.l session = (c.c.a.a.a.d.l) adSession;
                    if (!session.g) {
                        session.c_4.clear();
                    }
                }
            }

            /**
             * Requires both that g() returns true and, through verifySessionNotFinished, that the
             * g field is false; either failure throws IllegalStateException.
             */
            public static void verifySessionStarted(c.c.a.a.a.d.l session) {
                if (!session.g()) {
                    throw new IllegalStateException("AdSession is not started");
                }
                verifySessionNotFinished(session);
            }

            // Bit 0 of defaultMask selects the default UTF-8 charset.
            public static String readTextAndClose(InputStream stream, Charset charset, int defaultMask) {
                // The passed charset is ignored whenever bit 0 is set, so a caller wanting another
                // charset passes a mask with bit 0 clear. closeFinally closes the reader on both
                // paths and, on failure, attaches any close error to the original exception
                // instead of replacing it.
                if ((defaultMask & 1) != 0) {
                    charset = Charsets.UTF_8;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
                String text;
                try {
                    text = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                CloseableKt.closeFinally(reader, null);
                return text;
            }

            // Flattens nested JSON into URL-encoded "field[key]=value" pairs.
            public static final List<String> toQueryParams(String field, Object value) {
                // Objects recurse with each key appended in brackets, arrays recurse with []
                // appended, and leaves become one encoded pair. For example
                // {"a":{"b":1},"c":[2,3]} gives a%5Bb%5D=1, c%5B%5D=2 and c%5B%5D=3. A leaf
                // reached with a null field, such as a bare top-level value, adds nothing.
                try {
                    ArrayList<String> params = new ArrayList<>();
                    if (value instanceof JSONObject) {
                        JSONObject object = (JSONObject) value;
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object nestedObject = object.get(key);
                            // At the top level field is null, so a key is used alone rather than
                            // wrapped as field[key].
                            if (field != null) {
                                key = String.format("%s[%s]", field, key);
                            }
                            params.addAll(toQueryParams(key, nestedObject));
                        }
                    } else if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        int length = array.length();
                        for (int index = 0; index < length; index++) {
                            String arrayField = String.format("%s[]", field);
                            params.addAll(toQueryParams(arrayField, array.get(index)));
                        }
                    } else if (field != null) {
                        String text = value.toString();
                        String param;
                        try {
                            // JSON null prints as "null", and such a leaf yields just the encoded
                            // field name with no = sign.
                            if (text != null && !"null".equals(text)) {
                                param = String.format("%s=%s", URLEncoder.encode(field, "UTF-8"),
                                        URLEncoder.encode(text, "UTF-8"));
                            } else {
                                param = URLEncoder.encode(field, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is a standard charset, so this branch only satisfies the
                            // checked exception; a null param is dropped below.
                            param = null;
                        }
                        if (param != null) {
                            params.add(param);
                        }
                    }
                    return params;
                } catch (JSONException e) {
                    // JSON errors from get are rethrown unchecked, so callers need not declare
                    // JSONException.
                    throw sneakyThrow(e);
                }
            }

            /**
             * Only a session whose g field is still false is torn down: its d collection is
             * cleared, h() runs, g is set so later calls skip it, the session leaves both registry
             * collections, and e is released after j() and i(). The controller's session is set to
             * null in every case, including when it was already null or finished.
             */
            public static void finishAdSession(OpenMeasurementController controller) {
                c.c.a.a.a.d.b adSession = controller.getAdSession();
                if (adSession != null) {
                    c.c.a.a.a.d.l session = (c.c.a.a.a.d.l) adSession;
                    if (!session.g) {
                        session.d.clear();
                        session.h();
                        session.g = true;
                        session.e.j();
                        a.c.a.a.a.e.a_2 registry = a.c.a.a.a.e.a_2.c;
                        // Sampled before removal so the call below runs only when this removal
                        // turns registry.a() from true to false, never when it was already false.
                        boolean hadActiveSessions = registry.a();
                        registry.a.remove(session);
                        registry.b.remove(session);
                        if (hadActiveSessions && !registry.a()) {
                            a.c.a.a.a.e.h_2.d().c();
                        }
                        session.e.i();
                        session.e = null;
                    }
                }
                controller.setAdSession(null);
            }

            public static void verifySessionNotFinished(c.c.a.a.a.d.l session) {
                if (session.g) {
                    throw new IllegalStateException("AdSession is finished");
                }
            }

            /**
             * Returns true to keep the WebView from loading. A url that Intent.parseUri rejects is
             * blocked outright. If an app takes the intent, the listener is told via
             * onPageCommitVisible. Otherwise a browser_fallback_url extra is tried as an app
             * intent, then loaded in this view when it is a valid url; either way the original url
             * stays blocked. Without that extra, a valid url returns false so the WebView loads
             * it, and an invalid one stays blocked.
             */
            public static boolean handleUrlOverride(PageEventListener listener, WebView view, String url) {
                Context context = view.getContext();
                Intent intent = parseThirdPartyAppIntent(url);
                if (intent == null) {
                    DraraTixLog.d("shouldOverrideUrlLoading(url: " + url + ") = true ");
                    return true;
                }
                boolean handled = true;
                if (startActivityIfRegistered(context, intent)) {
                    // Posting defers the listener call to the view's message queue instead of
                    // running it inside this override callback.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPageCommitVisible(view);
                        }
                    });
                } else if (intent.hasExtra("browser_fallback_url")) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    Intent fallbackIntent = parseThirdPartyAppIntent(fallbackUrl);
                    if (fallbackIntent != null && startActivityIfRegistered(context, fallbackIntent)) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPageCommitVisible(view);
                            }
                        });
                    } else if (isValidUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    }
                } else if (isValidUrl(url)) {
                    // Let the WebView load ordinary valid URLs itself.
                    handled = false;
                }
                DraraTixLog.d("shouldOverrideUrlLoading(url: " + url + ") = " + handled + " ");
                return handled;
            }

            // Starts the intent when a resolved activity's filter matches its scheme or declares an authority.
            public static final boolean startActivityIfRegistered(Context context, Intent intent) {
                // Resolves with GET_RESOLVED_FILTER so each ResolveInfo carries its matching
                // filter. A filter qualifies when one of its schemes is a non-web scheme equal to
                // the intent data's scheme, or when its authoritiesIterator is non-null; the first
                // qualifying activity ends the search and the intent is started once. Web schemes
                // alone never qualify, so a url matched only by such filters returns false and
                // nothing is started.
                boolean registered = false;
                for (ResolveInfo info : context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)) {
                    Iterator<String> schemes = info.filter.schemesIterator();
                    boolean schemeMatches = false;
                    if (schemes != null) {
                        while (schemes.hasNext()) {
                            String scheme = schemes.next();
                            if (!UrlSchemeChecker.INSTANCE.isWebScheme(scheme)) {
                                Uri data = intent.getData();
                                // Objects.equals tolerates an intent with no data, whose scheme is
                                // taken as null and so never equals a non-null scheme.
                                if (Objects.equals(data != null ? data.getScheme() : null, scheme)) {
                                    schemeMatches = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (schemeMatches || info.filter.authoritiesIterator() != null) {
                        registered = true;
                        break;
                    }
                }
                if (registered) {
                    DraraTixLog.d("Starting Activity for intent " + intent);
                    context.startActivity(intent);
                }
                return registered;
            }

            /**
             * Only the name comes from the caller; the delegate is a fresh
             * DefaultPlacementDelegate, the second argument is 0 and the type is INVALID.
             */
            public static final Placement createInvalidPlacement(String name) {
                return new PlacementImpl(new DefaultPlacementDelegate(), 0L, PlacementType.INVALID, name);
            }

            public static void startAdSession(OpenMeasurementController controller) {
                c.c.a.a.a.d.b adSession = controller.getAdSession();
                if (adSession != null) {
                    adSession.b();
                }
            }

            public static final boolean isValidUrl(String url) {
                return URLUtil.isValidUrl(url);
            }

            // Moves a trailing alpha byte (RRGGBBAA) to the front (AARRGGBB).
            public static final int parseColor(String color) {
                // For example "FF000080" becomes "#80FF0000", red at about half alpha. Strings of
                // any other length, such as "FF0000", pass through unchanged, and Color.parseColor
                // throws IllegalArgumentException for one it cannot read.
                if (color.length() == 8) {
                    String alpha = color.substring(6);
                    String rgb = color.substring(0, 6);
                    color = alpha + rgb;
                }
                return Color.parseColor("#" + color);
            }

            /**
             * Parses intent: URIs, and android-app: URIs from Android M on, as well as plain ones.
             * The component and selector are cleared so only the data and the BROWSABLE category
             * decide which activity resolves, and NEW_TASK lets the intent start from a
             * non-activity context. A malformed url throws URISyntaxException unchecked.
             */
            public static final Intent toThirdPartyAppIntent(String url) {
                try {
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME
                            : Intent.URI_INTENT_SCHEME;
                    Intent intent = Intent.parseUri(url, flags);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (URISyntaxException e) {
                    throw sneakyThrow(e);
                }
            }

            public static float getViewZ(View view) {
                // Elevation is read only on Lollipop and later; earlier releases get 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return view.getZ();
                }
                return 0.0F;
            }

            public static final int dpToPx(int dp, Context context) {
                // applyDimension multiplies by the display density and the cast truncates: 10 dp
                // at density 2.75 gives 27.5, returned as 27. A null context gives 0 rather than
                // throwing.
                if (context == null) {
                    return 0;
                }
                Resources resources = context.getApplicationContext().getResources();
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
            }

            public static final OfferController createOfferController(JsEngine jsEngine, String distributorId,
                                                                      String userId, String offerType) {
                // The trailing null and mask leave the last constructor argument at its default.
                return new DefaultOfferController(jsEngine, distributorId, userId, offerType, null, 16);
            }

            public static final ConnectionManager createConnectionManager(NetworkController networkController,
                                                                          Context appContext) {
                // API 29 (Q) and later get ModernConnectionInfo, older releases
                // LegacyConnectionInfo, both wrapped with the same network controller.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new DefaultConnectionManager(networkController, new ModernConnectionInfo(appContext))
                        : new DefaultConnectionManager(networkController, new LegacyConnectionInfo(appContext));
            }

            /**
             * Entry point for a call with default arguments: bit 1 of defaultMask replaces the
             * callback with null, other bits are ignored, and a non-null superCall is refused. The
             * engine must be a JsEngineImpl or the cast throws ClassCastException.
             */
            public static Object evaluate(JsEngine jsEngine, String script, Function1 callback,
                                          Continuation continuation, int defaultMask, Object superCall) {
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: evaluate");
                }
                Function1 resultCallback = (defaultMask & 2) != 0 ? null : callback;
                return ((JsEngineImpl) jsEngine).evaluate(script, resultCallback, continuation);
            }

            /**
             * Same pattern as evaluate, keyed on bit 0: when set, downloads are cancelled with a
             * null id instead of the given one. The downloader must be a DefaultAssetDownloader.
             */
            public static Object cancelDownloads(AssetDownloader downloader, String id, Continuation continuation,
                                                 int defaultMask, Object superCall) {
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cancelDownloads");
                }
                String downloadId = (defaultMask & 1) != 0 ? null : id;
                return ((DefaultAssetDownloader) downloader).cancelDownloads(downloadId, continuation);
            }

            /**
             * Runs LoadOnMainThreadTask on the main dispatcher. When withContext suspends, the
             * suspension marker is returned so the caller suspends too and is resumed through
             * continuation later; otherwise the task's own result is discarded and Unit is
             * returned.
             */
            public static final Object loadOnMainThread(WebView view, String url, String data,
                                                        Continuation<? super Unit> continuation) {
                Object result = BuildersKt.withContext(Dispatchers.getMain(),
                        new LoadOnMainThreadTask(view, url, data, null), continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }

            /**
             * With four or fewer frames the message reports null class and method names and line
             * -1. The expected thread name is only put into the text; nothing here checks which
             * thread is running.
             */
            public static String wrongThreadMessage(String expectedThread) {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                String methodName = null;
                String className = null;
                int lineNumber = -1;
                // Skips the frames of the thread check itself.
                if (stackTrace.length > 4) {
                    StackTraceElement element = stackTrace[4];
                    methodName = element.getMethodName();
                    className = element.getClassName();
                    lineNumber = element.getLineNumber();
                }
                return String.format("Method %s must called on the %s Thread. But was calling on the %s thread. Class: %s, line: %d",
                        methodName, expectedThread, Thread.currentThread().getName(), className, lineNumber);
            }

            /**
             * isNull is true both for a missing key and for JSON null, so either yields null;
             * other values come back through getString.
             */
            public static final String getStringOrNull(JSONObject json, String key) {
                try {
                    return json.isNull(key) ? null : json.getString(key);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            /**
             * An IllegalArgumentException from registering the view is logged and swallowed so the
             * caller continues; other exceptions propagate.
             */
            public static void addFriendlyObstruction(OpenMeasurementController controller, View friendlyObstruction,
                                                      c.c.a.a.a.d.g purpose) {
                try {
                    c.c.a.a.a.d.b adSession = controller.getAdSession();
                    if (adSession != null) {
                        adSession.c(friendlyObstruction, purpose, null);
                    }
                } catch (IllegalArgumentException e) {
                    DraraTixLog.e("Error registering obstruction with error msg - " + e.getLocalizedMessage());
                }
            }

            /**
             * A NONE owner is always rejected, and a NATIVE owner may not be combined with a
             * DEFINED_BY_JAVASCRIPT creative or impression type; every other combination passes.
             */
            public static void validateOwners(c.c.a.a.a.d.i_2 impressionOwner, c.c.a.a.a.d.f_2 creativeType,
                                              c.c.a.a.a.d.h_2 impressionType) {
                if (impressionOwner == c.c.a.a.a.d.i_2.NONE) {
                    throw new IllegalArgumentException("Impression owner is none");
                }
                if (creativeType == c.c.a.a.a.d.f_2.DEFINED_BY_JAVASCRIPT && impressionOwner == c.c.a.a.a.d.i_2.NATIVE) {
                    throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
                }
                if (impressionType == c.c.a.a.a.d.h_2.DEFINED_BY_JAVASCRIPT && impressionOwner == c.c.a.a.a.d.i_2.NATIVE) {
                    throw new IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
                }
            }

            public static void checkNotNull(Object value, String message) {
                if (value == null) {
                    throw new IllegalArgumentException(message);
                }
            }

            /**
             * value must be non-null; a length equal to maxLength still passes.
             */
            public static void checkLength(String value, int maxLength, String message) {
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException(message);
                }
            }

            /**
             * The c_2.a flag gates only message-only logging: whenever an exception is supplied it
             * is logged regardless of the flag or the message.
             */
            public static void logOmidError(String message, Exception e) {
                if ((c.c.a.a.a.c_2.a && !TextUtils.isEmpty(message)) || e != null) {
                    Log.e("OMIDLIB", message, e);
                }
            }

            /**
             * Rejects both null and zero-length strings, which TextUtils.isEmpty treats alike.
             */
            public static void checkNotEmpty(String value, String message) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException(message);
                }
            }

            /**
             * Copies each top-level entry of jsonToAdd into json, overwriting keys json already
             * has; a null or empty jsonToAdd changes nothing.
             */
            public static final void addAll(JSONObject json, JSONObject jsonToAdd) {
                try {
                    if (jsonToAdd != null && jsonToAdd.length() > 0) {
                        Iterator<String> keys = jsonToAdd.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            json.put(key, jsonToAdd.get(key));
                        }
                    }
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            /**
             * Unlike handleUrlOverride, a url that Intent.parseUri rejects is not turned into
             * false: the URISyntaxException propagates unchecked to the caller.
             */
            public static final boolean tryLaunchExternalUrl(Context context, String url) {
                return startActivityIfRegistered(context, toThirdPartyAppIntent(url));
            }

            /**
             * The float quotient is truncated: 300 px at density 2.75 is 109.09, returned as 109.
             * A null context gives 0.
             */
            public static final int pxToDp(int px, Context context) {
                if (context == null) {
                    return 0;
                }
                Resources resources = context.getApplicationContext().getResources();
                return (int) (px / resources.getDisplayMetrics().density);
            }

            // Returns why the view is not visible, or null when it is.
            public static String getViewNotVisibleReason(View view) {
                // Checks run in this order and the first failure is reported, so a detached view
                // reports notAttached even when it is also gone; only an alpha of exactly 0
                // counts, a small non-zero alpha does not.
                if (!view.isAttachedToWindow()) {
                    return "notAttached";
                }
                int visibility = view.getVisibility();
                if (visibility == View.INVISIBLE) {
                    return "viewInvisible";
                }
                if (visibility == View.GONE) {
                    return "viewGone";
                }
                if (visibility != View.VISIBLE) {
                    return "viewNotVisible";
                }
                if (view.getAlpha() == 0.0F) {
                    return "viewAlphaZero";
                }
                return null;
            }

            /**
             * Invalid JSON or a string that is not a JSON object yields an empty string. For
             * example {"q":"a b","n":null} gives q=a+b&n, since URLEncoder writes a space as + and
             * a null leaf keeps only its name.
             */
            public static final String toQueryString(String value) {
                try {
                    return TextUtils.join("&", toQueryParams(null, new JSONObject(value)));
                } catch (JSONException e) {
                    return "";
                }
            }

            // Returns null when Intent.parseUri rejects the url.
            private static Intent parseThirdPartyAppIntent(String url) {
                try {
                    return toThirdPartyAppIntent(url);
                } catch (Exception e) {
                    // sneakyThrow hides the checked exception from the compiler, so it arrives
                    // here as a plain Exception and is picked out with instanceof; anything else
                    // is rethrown.
                    if (e instanceof URISyntaxException) {
                        return null;
                    }
                    throw e;
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the checked exception leaves unwrapped.
                // The RuntimeException return type only lets callers write throw sneakyThrow(e);
                // the method never returns normally.
                throw (T) thrown;
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageListener != null) {
            pageListener.onPageFinished2(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (pageListener != null) {
            pageListener.onPageStarted2(view, url, favicon);
        }
    }

    /**
     * Only this deprecated error variant is forwarded, with its description prefixed by
     * "deprecated onReceivedError - ".
     */
    @Override
    public void onReceivedError(WebView web, int code, String description, String url) {
        if (pageListener != null) {
            pageListener.onReceivedError2(web, code, "deprecated onReceivedError - " + description, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return resourceInterceptor != null ? resourceInterceptor.interceptRequest(view, request) : null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return pageListener != null
                ? pageListener.shouldOverrideUrlLoading2(view, url)
                : false;
    }
}
