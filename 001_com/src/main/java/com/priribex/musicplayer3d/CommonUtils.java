/*
 * Static helpers shared across the player: device and environment checks, crash and analytics
 * reporting through Firebase, dialog builders, view animations, tinted artwork backgrounds, bitmap
 * sizing and decoding, text formatting, and a small JSON key/value list. Most helpers get a
 * Context from getAppContext, which picks the live MainActivity first, then the AppService, then
 * the application context, so results depend on which of these exists at call time. Animations are
 * built by createPropertyAnimator and grouped by createAnimatorSet; both turn Animator callbacks
 * into AnimationEvent values for an optional listener. Artwork backgrounds flow from the current
 * song's artwork through applyBackgroundTint into a cross-fade on the activity's decor view.
 * Scaled decoding reads one stream twice: once for bounds only, then again with a sample size
 * after the stream is reset.
 */
package com.priribex.musicplayer3d;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.scottyab.rootbeer.RootBeer;
import com.priribex.library.AndroidUtils;
import com.priribex.library.BitmapUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.PlaybackNotification;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CommonUtils
{
    public static String NO_TRACK_MARKER = "NO_TRACK_IN_PHONE";

    public static String PANEL_EDITOR_OPEN_EVENT = "PanelMediaMetadataEditor Open";

    /**
     * Chooses which way animateSlide moves the outgoing view; the incoming view enters from the
     * opposite side.
     */
    public enum SlideDirection { LEFT, RIGHT, UP, DOWN }
    public enum AnimationEvent { START, MIDDLE, END, CANCEL, REPEAT }

    /**
     * Receives the AnimationEvent mapped from Animator callbacks by createPropertyAnimator and
     * createAnimatorSet; the animator argument is null for the MIDDLE event sent by
     * animateFadeOutIn.
     */
    public interface AnimationEventListener
    {
        // START and END are always called, MIDDLE is called only if required.
        void onAnimationEvent(Animator animator, AnimationEvent event);
    }

    /**
     * Reads the framework's own config_showNavigationBar boolean resource to decide whether
     * on-screen navigation keys are shown.
     */
    public static boolean hasNavigationBar(Context context)
    {
        // Starts as true so that a failing lookup, caught below, still reports a navigation bar.
        boolean hasSoftwareKeys = true;

        try
        {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the framework has no such resource, which is treated as
            // no navigation bar.
            int id = resources.getIdentifier("config_showNavigationBar","bool", "android");

            if(id > 0)
            {
                hasSoftwareKeys = resources.getBoolean(id);
            }
            else
            {
                hasSoftwareKeys = false;
            }
        }
        catch(Exception exception)
        {
            // Assume a navigation bar when the lookup fails.
        }

        return hasSoftwareKeys;
    }

    /**
     * Asks the contacts provider's phone-lookup filter whether the number matches a contact; true
     * when the query returns at least one row, false for a null or empty cursor.
     */
    public static boolean isPhoneInContacts(Context context, String phoneNumber)
    {
        boolean res = false;

        // Uri.encode escapes characters such as '+' and spaces so the number forms a single path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        Cursor cursor = context
                .getContentResolver()
                .query(uri,
                        new String[]{
                                ContactsContract.PhoneLookup._ID,
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                        },
                        null,
                        null, null);

        try
        {
            if ( cursor != null && cursor.getCount() > 0 )
            {
                cursor.moveToNext();
                cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                res = true;
            }
        }
        finally
        {
            // Closing in finally releases the cursor even if reading the first row throws.
            if ( cursor != null )
            {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Uses the connectivity service from getAppContext; true only when an active network exists
     * and reports itself connected.
     */
    public static boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Heuristic check of Build fields for values seen on emulator images; any single match is
     * enough to return true.
     */
    public static boolean isEmulator()
    {
        return
                Build.FINGERPRINT.startsWith("generic") ||
                        Build.FINGERPRINT.startsWith("unknown") ||
                        Build.MODEL.contains("google_sdk") ||
                        Build.MODEL.contains("Emulator") ||
                        Build.MODEL.contains("Android SDK built for x86") ||
                        Build.MANUFACTURER.contains("Genymotion") ||
                        (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                        "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads the stored portrait-orientation preference as a Boolean and unboxes it.
     */
    public static boolean isUiOrientationPortrait()
    {
        return Preferences.of(getAppContext()).get(Preferences.PrefKey.UiOrientationPortrait, Boolean.class);
    }

    /**
     * Lists launcher activities and returns true when any belongs to either of the two WhatsApp
     * package names; apps without a launcher entry are not found.
     */
    public static boolean isWhatsAppInstalled(Context context)
    {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = context.getPackageManager().queryIntentActivities(i, 0);
        for (int ii = 0; ii < availableActivities.size(); ii++)
        {
            ResolveInfo ri = availableActivities.get(ii);
            if (ri.activityInfo.packageName.equals("com.whatsapp") || ri.activityInfo.packageName.equals("com.whatsapp.w4b"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Records the event twice: as a Crashlytics breadcrumb and as a parameterless Firebase
     * Analytics event.
     */
    public static void logEvent(Context context, String eventName)
    {
        // eventName is used as a format string, so a '%' in it is read by String.format; any
        // resulting exception is swallowed inside logCrashlyticsMessage.
        logCrashlyticsMessage(eventName);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }

    /**
     * Shorthand for reportError with an empty message and no custom keys.
     */
    public static void logException(Exception e)
    {
        reportError("", e, null);
    }

    /**
     * Prints the stack trace, attaches optional typed custom keys to Crashlytics, records the
     * exception, then logs the message and exception locally; customDataKeys and customDataValues
     * are matched by index.
     */
    public static void reportError(String message, Exception exception, String[] customDataKeys, Object... customDataValues)
    {
        // Printed before any early return, so the trace reaches the log even when no Context or
        // Crashlytics instance is available.
        exception.printStackTrace();

        if(getAppContext() == null)
        {
            return;
        }

        if(message == null)
        {
            message = "";
        }

        int flags = getAppContext().getApplicationInfo().flags;
        // FLAG_DEBUGGABLE is set in the application flags for debuggable builds.
        boolean isDebugBuild = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Device diagnostics; assembled here but not attached to the report.
        String diagnostics = (isDebugBuild ? "1=true. " : "1=false. ");
        diagnostics += (new RootBeer(getAppContext()).isRooted() ? "2=true. " : "2=false. ");

        try
        {
            // Reading the setting can throw on some devices, so the failure text is appended
            // instead of aborting the report.
            diagnostics += (Settings.Secure.getInt(getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1 ? "3=true. " : "3=false. ");
        }
        catch(Exception e)
        {
            diagnostics += "3=Error:" + e.getMessage() + ". ";
        }

        diagnostics += isEmulator() ? "4=true. " : "4=false. ";

        FirebaseCrashlytics crashlytics = null;

        try
        {
            // If Crashlytics cannot be obtained the method returns here, so nothing is recorded or
            // logged beyond the printed trace.
            crashlytics = FirebaseCrashlytics.getInstance();
        }
        catch(Exception e)
        {
            return;
        }

        // Keys are applied only when both arrays are present and the same length; otherwise every
        // key is skipped but the exception is still recorded.
        if(customDataKeys != null && customDataValues != null && customDataKeys.length == customDataValues.length)
        {
            for(int i = 0; i < customDataKeys.length; ++i)
            {
                // Exact class matches pick the typed setCustomKey overload; values of any other
                // type are skipped. Example: keys {"file","pos"} with values ("a.mp3", 42) set a
                // String key and an Integer key.
                if(customDataValues[i].getClass().equals(Boolean.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (Boolean) customDataValues[i]);
                }
                else if(customDataValues[i].getClass().equals(Double.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (Double) customDataValues[i]);
                }
                else if(customDataValues[i].getClass().equals(Float.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (Float) customDataValues[i]);
                }
                else if(customDataValues[i].getClass().equals(Integer.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (Integer) customDataValues[i]);
                }
                else if(customDataValues[i].getClass().equals(Long.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (Long) customDataValues[i]);
                }
                else if(customDataValues[i].getClass().equals(String.class))
                {
                    crashlytics.setCustomKey(customDataKeys[i], (String) customDataValues[i]);
                }
            }
        }

        crashlytics.recordException(exception);

        // The message is logged only when non-empty; a null message was turned into "" above.
        if(message.length() > 0)
        {
            AndroidUtils.logInfoFormat("Message: %s", message);
        }

        AndroidUtils.logInfo(exception.toString());
    }

    /**
     * Formats with Locale.US so numbers look the same on every device; any exception, from
     * Crashlytics or from a bad format, is ignored.
     */
    public static void logCrashlyticsMessage(String messageFormat, Object... messageArguments)
    {
        try
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(String.format(Locale.US, messageFormat, messageArguments));
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Opens the public WhatsApp send URL; both values are placed verbatim into the query string,
     * so callers pass them already in URL form.
     */
    public static void openWhatsAppChat(Context context, String countryCodeAndNumber, String prefilledMessage)
    {
        Uri uri = Uri.parse(String.format(Locale.US, "https://api.whatsapp.com/send?phone=%s&text=%s", countryCodeAndNumber, prefilledMessage));
        Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(whatsAppIntent);
    }

    /**
     * Does nothing when no MainActivity exists; the color change applies only to that activity's
     * window.
     */
    public static void setNavigationBarColor(int newColor)
    {
        MainActivity mainActivity = MainActivity.getInstance();

        if(null == mainActivity)
        {
            return;
        }

        Window window = mainActivity.getWindow();

        // Transparent asks for a translucent navigation bar so content can draw behind it; any
        // other color clears that flag.
        if(newColor == Color.TRANSPARENT)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Window.setNavigationBarColor exists only from API 21, so older devices get only the flag
        // change.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setNavigationBarColor(newColor);
        }
    }

    /**
     * Builds an alert dialog from string resource ids with one positive button; returns the dialog
     * whether or not it was shown.
     */
    public static AlertDialog createResourceDialog(
            final Activity parent,
            int titleResId,
            int msgResId,
            int okBtnTextResId,
            final DialogInterface.OnClickListener onOkCallback,
            boolean showImmediately)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(parent);

        // The wrapper lets onOkCallback be null; the button still dismisses the dialog.
        builder.setPositiveButton(okBtnTextResId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(null != onOkCallback)
                {
                    onOkCallback.onClick(dialog, which);
                }
            }
        });

        builder.setTitle(titleResId);
        builder.setMessage(msgResId);

        AlertDialog result = builder.create();

        if(showImmediately)
        {
            result.show();
        }

        return result;
    }

    /**
     * Same as createResourceDialog but takes literal strings instead of resource ids.
     */
    public static AlertDialog createTextDialog(
            final Activity parent,
            String title,
            String msg,
            String okBtnText,
            final DialogInterface.OnClickListener onOkCallback,
            boolean showImmediately)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(parent);

        builder.setPositiveButton(okBtnText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(null != onOkCallback)
                {
                    onOkCallback.onClick(dialog, which);
                }
            }
        });

        builder.setTitle(title);
        builder.setMessage(msg);

        AlertDialog result = builder.create();

        if(showImmediately)
        {
            result.show();
        }

        return result;
    }

    /**
     * Finishes the main activity if present, then stops the service unless music is still playing
     * and stopService is false.
     */
    public static void exitApp(boolean stopService)
    {
        if(MainActivity.getInstance() != null)
        {
            MainActivity.getInstance().finish();
        }

        Engine engine = Engine.getInstance();

        // Keeps the service alive only while the Engine exists and is in the Playing state, so
        // playback survives closing the UI.
        if(stopService || engine == null || engine.getPlayerState() != Engine.PlayerState.Playing)
        {
            AppService.stopServiceIfRunning();
        }
    }

    /**
     * Loads the current song's artwork at a small size, tints it and cross-fades the activity's
     * decor view background from its present drawable to the artwork.
     */
    public static void applyBlurredBackground(Activity activity)
    {
        if(activity == null || Engine.getInstance() == null)
        {
            return;
        }

        final View layout = activity.getWindow().getDecorView();
        Engine.getInstance().getCurrentSong().loadArtwork(
                activity.getApplicationContext(),
                false,
                0,
                layout.getWidth() / 20,
                new Engine.Song.ArtworkCallback()
                {
                    @Override
                    public void onArtworkReady(Drawable bitmapDrawable)
                    {
                        Bitmap art = null;

                        // Exact class checks handle plain bitmaps and Glide GIFs (first frame
                        // only); any other drawable leaves art null, and applyBackgroundTint then
                        // returns null so the background stays unchanged.
                        if(bitmapDrawable.getClass().equals(BitmapDrawable.class))
                        {
                            art = ((BitmapDrawable)bitmapDrawable).getBitmap();
                        }

                        else if(bitmapDrawable.getClass().equals(com.bumptech.glide.load.resource.gif.GifDrawable.class))
                        {
                            art = ((com.bumptech.glide.load.resource.gif.GifDrawable)(Object)bitmapDrawable).getFirstFrame();
                        }

                        art = applyBackgroundTint(art);

                        if(activity != null && art != null)
                        {
                            // The notification is refreshed only in ApplicationStyle, so that
                            // style can pick up the new artwork.
                            PlaybackNotification.NotificationStyle style = PlaybackNotification.NotificationStyle.valueOf(Preferences.of(getAppContext()).get(Preferences.PrefKey.NotificationStyle, String.class));

                            if(style == PlaybackNotification.NotificationStyle.ApplicationStyle)
                            {
                                PlaybackNotification
                                        .getInstance()
                                        .updateNotification(true);
                            }

                            Drawable backgroundDrawable = layout.getBackground();

                            if(backgroundDrawable == null)
                            {
                                // A missing background becomes black so the transition always has
                                // a first layer to fade from.
                                backgroundDrawable = new ColorDrawable(Color.BLACK);
                            }

                            Drawable[] layers = new Drawable[2];
                            layers[0] = backgroundDrawable;
                            layers[1] = new BitmapDrawable(activity.getResources(), art);
                            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

                            layout.setBackground(transitionDrawable);
                            // The cross-fade from the old background to the tinted art takes 1500
                            // ms.
                            transitionDrawable.startTransition(1500);
                        }
                    }
                });
    }

    /**
     * Cross-fades and slides two views at once: the current view fades out and moves half a screen
     * away while the new view fades in from half a screen on the opposite side to rest at 0.
     */
    public static void animateSlide(
            ViewGroup currentView,
            ViewGroup newView,
            SlideDirection slideDirection,
            long startDelay,
            long duration,
            Interpolator interpolator,
            final AnimationEventListener listener)
    {
        AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(MainActivity.getInstance());
        int screenWidth = screenSize.width;
        // Slide distance is half the screen; example: 1080 x 1920 gives 540 px horizontally and
        // 960 px vertically.
        screenWidth /= 2;
        int screenHeight = screenSize.height;
        screenHeight /= 2;

        ObjectAnimator a0 = null, a1 = null, a2 = null, a3 = null;
        AnimatorSet animatorSet = null;

        currentView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.VISIBLE);

        // Start values are set here because each animator below has only an end value, so it
        // animates from the view's current property value.
        currentView.setAlpha(1.0f);
        newView.setAlpha(0.0f);

        a0 = createPropertyAnimator(currentView, View.ALPHA, null, null, null, null, 0.0f);
        a1 = createPropertyAnimator(newView, View.ALPHA, null, null, null, null, 1.0f);

        // Example for LEFT on a 1080 px screen: the new view starts at +540 and moves to 0 while
        // the current view moves from 0 to -540.
        if(slideDirection == SlideDirection.LEFT)
        {
            currentView.setTranslationX(0.0f);
            newView.setTranslationX(screenWidth);
            a2 = createPropertyAnimator(currentView, View.TRANSLATION_X, null, null, null, null, -screenWidth);
            a3 = createPropertyAnimator(newView, View.TRANSLATION_X, null, null, null, null, 0.0f);
        }
        else if(slideDirection == SlideDirection.RIGHT)
        {
            currentView.setTranslationX(0.0f);
            newView.setTranslationX(-screenWidth);
            a2 = createPropertyAnimator(currentView, View.TRANSLATION_X, null, null, null, null, screenWidth);
            a3 = createPropertyAnimator(newView, View.TRANSLATION_X, null, null, null, null, 0.0f);
        }
        else if(slideDirection == SlideDirection.UP)
        {
            newView.setTranslationX(0.0f);
            newView.setTranslationY(screenHeight);
            a2 = createPropertyAnimator(currentView, View.TRANSLATION_Y, null, null, null, null, -screenHeight);
            a3 = createPropertyAnimator(newView, View.TRANSLATION_Y, null, null, null, null, 0.0f);
        }
        else if(slideDirection == SlideDirection.DOWN)
        {
            newView.setTranslationX(0.0f);
            newView.setTranslationY(-screenHeight);
            a2 = createPropertyAnimator(currentView, View.TRANSLATION_Y, null, null, null, null, screenHeight);
            a3 = createPropertyAnimator(newView, View.TRANSLATION_Y, null, null, null, null, 0.0f);
        }

        // All four animators play together with the set's delay, duration and interpolator; the
        // listener gets the set's START, END, CANCEL and REPEAT.
        animatorSet = createAnimatorSet(
                startDelay,
                duration,
                interpolator,
                listener,
                a0, a2,
                a1, a3);

        animatorSet.start();
    }

    /**
     * Fades the view to transparent over half the duration, then back to opaque over the other
     * half; example: duration 600 gives 300 ms out and 300 ms in, with startDelay applied only to
     * the first half.
     */
    public static void animateFadeOutIn(
            final View v,
            long startDelay,
            final long duration,
            final Interpolator interpolator,
            final AnimationEventListener listener)
    {
        ObjectAnimator a0 = createPropertyAnimator(v, View.ALPHA, startDelay, duration / 2, interpolator, new AnimationEventListener()
        {
            @Override
            public void onAnimationEvent(Animator animator, AnimationEvent event)
            {
                // Only END triggers the second half, so a cancelled fade-out leaves the view
                // transparent.
                if(event == AnimationEvent.END)
                {
                    // listener is called without a null check, so it must not be null; it receives
                    // MIDDLE with a null animator, the point where content can be swapped while
                    // invisible.
                    listener.onAnimationEvent(null, AnimationEvent.MIDDLE);

                    // The fade-in has no delay and no listener.
                    ObjectAnimator a1 = createPropertyAnimator(v, View.ALPHA, 0L, duration / 2, interpolator, null, 1.0f);
                    a1.start();
                }
            }
        }, 0.0f);

        a0.start();
    }

    /**
     * Linear, case-sensitive search using equals on each element; false for an empty array.
     */
    public static boolean containsString(String[] list, String str)
    {
        for(int i = 0; i < list.length; ++i)
        {
            String k = list[i];

            if(k.equals(str))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adapts an AsyncCallback to AsyncTask: onStart before the work, runInBackground on the
     * executor's thread, onResult with its return value afterwards on the main thread.
     */
    private static class CallbackAsyncTask extends AsyncTask<Object, Object, Object>
    {
        AsyncCallback callback = null;

        CallbackAsyncTask(AsyncCallback callback)
        {
            super();
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            return callback.runInBackground(args);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            callback.onResult(object);
        }

        @Override
        protected void onPreExecute()
        {
            callback.onStart();
        }
    }

    /**
     * The three steps run in order onStart, runInBackground, onResult; the object returned by
     * runInBackground is passed to onResult unchanged.
     */
    public interface AsyncCallback
    {
        void onStart();
        Object runInBackground(Object[] args);
        void onResult(Object object);
    }

    /**
     * The executor decides whether tasks run one after another or in parallel; args reach
     * runInBackground as the Object array.
     */
    public static void executeTask(Executor executor, AsyncCallback callback, Object... args)
    {
        new CallbackAsyncTask(callback).executeOnExecutor(executor, args);
    }

    /**
     * Looks up the advertising id on a new thread, because getAdvertisingIdInfo blocks, and
     * delivers the outcome on the main thread as either (array holding the info, null) or (null,
     * exception).
     */
    public static void fetchAdvertisingId(
            final Context context,
            final ResultCallback callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final AdvertisingIdClient.Info info =  AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // A one-off Handler on the main looper runs the callback there; the empty
                    // message only triggers handleMessage.
                    new Handler(Looper.getMainLooper(), new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            callback.onResult(new Object[] { info }, null);
                            return false;
                        }
                    }).sendEmptyMessage(0);
                }
                catch(Exception e)
                {
                    new Handler(Looper.getMainLooper(), new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            callback.onResult(null, e);
                            return false;
                        }
                    }).sendEmptyMessage(0);
                }
            }
        }).start();

    }

    /**
     * Groups animators to play together under one delay, duration and interpolator, and forwards
     * every set-level callback to the optional listener.
     */
    public static AnimatorSet createAnimatorSet(long startDelay, long duration, Interpolator interpolator, final AnimationEventListener listener, ObjectAnimator... objectAnimators)
    {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(startDelay);
        // The set's duration is applied to every child, replacing any duration set on the
        // individual animators.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(interpolator);

        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                if (listener != null)
                {
                    listener.onAnimationEvent(animator, AnimationEvent.START);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (listener != null)
                {
                    listener.onAnimationEvent(animator, AnimationEvent.END);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                if (listener != null)
                {
                    listener.onAnimationEvent(animator, AnimationEvent.CANCEL);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                if (listener != null)
                {
                    listener.onAnimationEvent(animator, AnimationEvent.REPEAT);
                }
            }
        });

        animatorSet.playTogether(objectAnimators);

        return animatorSet;
    }

    /**
     * Returns "???" without a Context; otherwise the localized label string, or the raw
     * non-localized label when labelRes is 0.
     */
    public static String getAppName()
    {
        Context context = CommonUtils.getAppContext();

        if(context == null)
        {
            return "???";
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Reads only the image header: inJustDecodeBounds fills outWidth and outHeight without
     * decoding pixels. A passed-in options object is left with inJustDecodeBounds set to true.
     */
    public static AndroidUtils.Size decodeStreamSize(InputStream inputStream, BitmapFactory.Options options)
    {
        if(options == null)
        {
            options = new BitmapFactory.Options();
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        return new AndroidUtils.Size(options.outWidth, options.outHeight);
    }

    /**
     * Byte-array counterpart of decodeStreamSize, reading the whole array's bounds only.
     */
    public static AndroidUtils.Size decodeByteArraySize(byte data[], BitmapFactory.Options options)
    {
        if(options == null)
        {
            options = new BitmapFactory.Options();
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new AndroidUtils.Size(options.outWidth, options.outHeight);
    }

    /**
     * Returns a tinted copy of the bitmap, or null for null input; the original bitmap is not
     * drawn on.
     */
    public static Bitmap applyBackgroundTint(Bitmap original)
    {
        if(null == original)
        {
            return null;
        }

        // The mutable ARGB_8888 copy is needed because a Canvas can draw only into a mutable
        // bitmap.
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);

        int alpha = Preferences.of(getAppContext()).get(Preferences.PrefKey.Settings_BackgroundColorTransparency, Integer.class);
        // The stored transparency is a percentage turned into 0 to 255; example: 40 gives
        // round(10200 / 100.0) = 102 and 50 gives round(127.5) = 128.
        alpha = Math.round(alpha * 255 / 100.0f);
        int tintColor = Preferences.of(getAppContext()).get(Preferences.PrefKey.Settings_BackgroundColor, Integer.class);
        tintColor = Color.argb(
                alpha,
                Color.red(tintColor),
                Color.green(tintColor),
                Color.blue(tintColor));

        // drawColor blends the semi-transparent tint over the whole copy, keeping the artwork
        // visible beneath it.
        canvas.drawColor(tintColor);

        result = BitmapUtils.process(result, 2, 1, -1);

        return result;
    }

    /**
     * Prefers the running MainActivity, then the running AppService, then the application-level
     * context, so callers get an Activity context when one is alive.
     */
    public static Context getAppContext()
    {
        if(MainActivity.getInstance() != null)
        {
            return MainActivity.getInstance();
        }
        else if(AppService.getInstance() != null)
        {
            return AppService.getInstance();
        }

        return MainApplication.getContext();
    }

    /**
     * Picks one of 16 placeholder drawables from a Long id or a String; null, other types and
     * negative ids give placeholder_art_1.
     */
    public static int getPlaceholderArtRes(Object isrc)
    {
        int index = -1;

        if(isrc != null)
        {
            if(isrc.getClass().equals(Long.class))
            {
                long src = (Long)isrc;
                // Example: 37L gives 37 % 16 = 5, placeholder_art_6; a negative id keeps a
                // negative remainder, such as -3, and falls to the default below.
                index = (int)(src % 16L);
            }
            else if(isrc.getClass().equals(String.class))
            {
                String src = (String)isrc;
                // Strings are bucketed by length only; example: "Hello" has length 5 and also
                // selects placeholder_art_6.
                index = src.length() % 16;
            }
        }

        // Drawable resource ids of the placeholder backgrounds
        int[] drawables = new int[] {
                R.drawable.placeholder_art_1,
                R.drawable.placeholder_art_2,
                R.drawable.placeholder_art_3,
                R.drawable.placeholder_art_4,
                R.drawable.placeholder_art_5,
                R.drawable.placeholder_art_6,
                R.drawable.placeholder_art_7,
                R.drawable.placeholder_art_8,
                R.drawable.placeholder_art_9,
                R.drawable.placeholder_art_10,
                R.drawable.placeholder_art_11,
                R.drawable.placeholder_art_12,
                R.drawable.placeholder_art_13,
                R.drawable.placeholder_art_14,
                R.drawable.placeholder_art_15,
                R.drawable.placeholder_art_16
        };

        // index is either -1 or 0 to 15 here, so the array access stays in bounds.
        return index >= 0 ? drawables[index] : R.drawable.placeholder_art_1;
    }

    /**
     * Builds an unstarted ObjectAnimator on a View property; a null startDelay or duration keeps
     * the animator's default, and a single value is an end value animated from the property's
     * current value.
     */
    public static ObjectAnimator createPropertyAnimator(View v, Property property, Long startDelay, Long duration, Interpolator interpolator, AnimationEventListener listener, float... values)
    {
        final AnimationEventListener finalListener = listener;

        ObjectAnimator a = new ObjectAnimator();
        a.setTarget(v);
        a.setProperty(property);
        // With no values, none are set and the animator has nothing to animate to.
        if(null != values && values.length > 0)
        {
            a.setFloatValues(values);
        }
        if(null != startDelay)
        {
            a.setStartDelay(startDelay);
        }
        if(null != duration)
        {
            a.setDuration(duration);
        }
        // A null interpolator is passed through as given.
        a.setInterpolator(interpolator);

        a.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                if(finalListener != null)
                {
                    finalListener.onAnimationEvent(animator, AnimationEvent.START);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if(finalListener != null)
                {
                    finalListener.onAnimationEvent(animator, AnimationEvent.END);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                if(finalListener != null)
                {
                    finalListener.onAnimationEvent(animator, AnimationEvent.CANCEL);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                if(finalListener != null)
                {
                    finalListener.onAnimationEvent(animator, AnimationEvent.REPEAT);
                }
            }
        });

        return a;
    }

    /**
     * Scales to the fixed aspect ratio so the result covers original in both directions; example:
     * original 1080 x 1920 with a square aspect gives 1080 x 1080 first, which is too short, so
     * 1920 x 1920.
     */
    public static AndroidUtils.Size calculateMinFitSize(AndroidUtils.Size original, AndroidUtils.Size fixedAspect)
    {
        // A zero fixedAspect height makes the float aspect infinite or NaN rather than throwing.
        float aspect = (float)fixedAspect.width / fixedAspect.height;

        int width = original.width;
        int height = Math.round(width / aspect);

        if(height < original.height)
        {
            height = original.height;
            width = Math.round(height * aspect);
        }

        return new AndroidUtils.Size(width, height);
    }

    /**
     * Scales to the fixed aspect ratio so the result fits inside original; example: original 1080
     * x 1920 with a square aspect gives 1080 x 1080, which already fits.
     */
    public static AndroidUtils.Size calculateMaxFitSize(AndroidUtils.Size original, AndroidUtils.Size fixedAspect)
    {
        float aspect = (float)fixedAspect.width / fixedAspect.height;

        int width = original.width;
        int height = Math.round(width / aspect);

        if(height > original.height)
        {
            height = original.height;
            width = Math.round(height * aspect);
        }

        return new AndroidUtils.Size(width, height);
    }

    /**
     * Returns the framework navigation_bar_height dimension in pixels, or 0 when there is no
     * navigation bar, the dimension is missing or any lookup throws.
     */
    public static int getNavigationBarHeight(Context context)
    {
        try
        {
            if(!hasNavigationBar(context))
            {
                return 0;
            }

            int id = context.getResources().getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android");

            if(id > 0)
            {
                return context.getResources().getDimensionPixelSize(id);
            }

            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String getPackageName(Context context)
    {
        String pkg = context.getApplicationInfo().packageName;
        return pkg;
    }

    /**
     * Decodes an image sampled down toward the screen size: fitting scale types use the fit-inside
     * size and cropping ones the covering size, each with the image's own aspect ratio.
     */
    public static Bitmap decodeScaledStream(InputStream inputStream, AndroidUtils.Size screenSize, ImageView.ScaleType scaleType) throws IOException
    {
        AndroidUtils.Size size;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds pass consumes the stream and leaves options in bounds-only mode; both are
        // undone below before the real decode.
        AndroidUtils.Size sizeOptions = decodeStreamSize(inputStream, options);

        if(scaleType == ImageView.ScaleType.CENTER ||
                scaleType == ImageView.ScaleType.CENTER_INSIDE ||
                scaleType == ImageView.ScaleType.FIT_CENTER ||
                scaleType == ImageView.ScaleType.FIT_START ||
                scaleType == ImageView.ScaleType.FIT_END ||
                scaleType == ImageView.ScaleType.FIT_XY)
        {
            size = calculateMaxFitSize(screenSize, sizeOptions);
        }
        else
        {
            size = calculateMinFitSize(screenSize, sizeOptions);
        }

        // The sample size is computed from outWidth and outHeight, left in options by the bounds
        // pass.
        options.inSampleSize = AndroidUtils.calculateInSampleSize(options, size.width, size.height);
        // Must be switched off, otherwise the second decode would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;

        // The stream must support reset back to the image start, since the bounds pass already
        // read it; reset throws IOException otherwise.
        inputStream.reset();
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Returns "" instead of failing when no Context exists.
     */
    public static String getStringOrEmpty(int resId)
    {
        Context context = getAppContext();
        if(context == null)
        {
            return "";
        }
        return context.getString(resId);
    }

    /**
     * Keeps the order of the ids; each entry is "" when no Context exists.
     */
    public static ArrayList<String> getStrings(int... resIds)
    {
        ArrayList<String> list = new ArrayList<>(resIds.length);

        for(int i = 0; i < resIds.length; ++i)
        {
            list.add(getStringOrEmpty(resIds[i]));
        }

        return list;
    }

    /**
     * Formats as MM:SS up to 59:59 and as HH:MM:SS above; example: 125000 ms gives "02:05",
     * 3725000 ms gives "01:02:05".
     */
    public static String formatDuration(long durationInMillis)
    {
        String result;

        // 3599000 ms is 59:59, so 3599500 ms already takes the hours branch and shows "00:59:59".
        if(durationInMillis > 3599000L)
        {
            result = String.format(
                    Locale.US,
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(durationInMillis),
                    TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis)));
        }
        else
        {
            result = String.format(
                    Locale.US,
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis)));
        }

        return result;
    }

    /**
     * Shorthand for getValueOrDefault with "???" as the default.
     */
    public static String getOrUnknown(String input)
    {
        return getValueOrDefault(input, "???");
    }

    /**
     * Replaces null, blank and "<unknown>" values; example: "  " and "<UNKNOWN>" both become
     * defaultValue, while " Song " is returned untrimmed.
     */
    public static String getValueOrDefault(String value, String defaultValue)
    {
        if(value == null ||
                value.trim().length() == 0 ||
                value.toLowerCase().equals("<unknown>"))
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Multiplies by pi/180 in float precision.
     */
    public static float toRadians(float degrees)
    {
        return degrees * 0.017453292f;
    }

    /**
     * Without reverse, t = 0 gives b and t = 1 gives a; with reverse, t = 0 gives a and t = 1
     * gives b. Example: a = 10, b = 2, t = 0.25 gives 4, or 8 when reversed.
     */
    public static float lerpValue(float a, float b, float t, boolean reverse)
    {
        if(reverse)
        {
            return a - ((a - b) * t);
        }
        else
        {
            return b + ((a - b) * t);
        }
    }

    /**
     * Inverse of lerpValue with the same reverse flag; example: a = 10, b = 2, x = 4 gives 0.25,
     * and x = 8 reversed also gives 0.25. Equal a and b divide by zero and yield infinity or NaN.
     */
    public static float inverseLerpValue(float a, float b, float x, boolean reverse)
    {
        if(reverse)
        {
            return (a - x) / (a - b);
        }
        else
        {
            return (x - b) / (a - b);
        }
    }

    /**
     * One string key/value pair; lists of these are converted to and from a flat JSON object whose
     * values are strings.
     */
    public static class JsonEntry
    {
        String key = "";
        String value = "";

        JsonEntry(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        /**
         * Linear search returning the first entry with an equal key, or null when none matches.
         */
        static JsonEntry findEntry(ArrayList<JsonEntry> list, String key)
        {
            for(int i = 0; i < list.size(); ++i)
            {
                JsonEntry x = list.get(i);
                if(x.key.equals(key))
                {
                    return x;
                }
            }

            return null;
        }

        /**
         * JSONObject.put replaces an earlier value for the same key, so with duplicate keys the
         * last entry wins; on failure the exception is reported and null is returned.
         */
        static String toJsonString(ArrayList<JsonEntry> list)
        {
            try
            {
                JSONObject object = new JSONObject();

                for(int i = 0; i < list.size(); ++i)
                {
                    JsonEntry x = list.get(i);
                    object.put(x.key, x.value);
                }

                return object.toString();
            }
            catch(Exception e)
            {
                CommonUtils.logException(e);
                return null;
            }
        }

        /**
         * The default list holds keys "0" and "1", serialized through toJsonString.
         */
        static String defaultEntriesJson()
        {
            ArrayList<JsonEntry> list = new ArrayList<>(2);
            list.add(new JsonEntry("0", "Speaker"));
            list.add(new JsonEntry("1", "Rock 3D"));
            return toJsonString(list);
        }

        /**
         * Entry order follows the JSONObject key iterator; on malformed input the exception is
         * reported and the entries read so far, possibly none, are returned.
         */
        static ArrayList<JsonEntry> parseEntries(String json)
        {
            ArrayList<JsonEntry> list = new ArrayList<>(5);

            try
            {
                JSONObject x = new JSONObject(json);

                Iterator<String> iterator = x.keys();

                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    // getString throws for a missing key, which the catch below turns into a
                    // report and a shorter list.
                    String value = x.getString(key);
                    list.add(new JsonEntry(key, value));
                }
            }
            catch (Exception e)
            {
                CommonUtils.logException(e);
            }

            return list;
        }
    }
}
