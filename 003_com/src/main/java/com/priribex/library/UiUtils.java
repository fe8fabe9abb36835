/*
 * Static helpers for an Android app: logging under one tag, toasts, the soft keyboard, dialogs,
 * display and bitmap measurements, layout-parameter edits, two-view slide or fade transitions, a
 * support-email form and stream copying. Most methods stand alone, but some chain together.
 * sendEmail builds its subject through getSupportInfo and shows its form through showSimpleDialog,
 * which delegates to showDialog. decodeSampledBitmap relies on calculateInSampleSize,
 * setLayoutHeight on getLayoutParams, and getScreenSize on getDisplayMetrics2, while file copying
 * funnels into the stream overload and closeQuietly. The only shared state is the logging tag;
 * Size and the two enums carry arguments and results between methods.
 */
package com.priribex.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Locale;

import com.priribex.musicplayer3d.R;

public class UiUtils {
    /**
     * Tag shared by all three logging methods, so logcat filters must match this value to see any
     * of their output.
     */
    private static String logTag = "ABCD1234";

    public static void logInfo(String log) {
        Log.i(logTag, log);
    }

    /**
     * Formatting with Locale.US keeps digits and decimal separators the same on every device
     * locale; a format string that doesn't match its arguments throws from String.format before
     * anything is logged.
     */
    public static void logInfoFormat(String baseLog, Object... parameters) {
        Log.i(logTag, String.format(Locale.US, baseLog, parameters));
    }

    /**
     * Debug-level counterpart of logInfoFormat, with the same Locale.US formatting.
     */
    public static void logDebug(String baseLog, Object... parameters) {
        Log.d(logTag, String.format(Locale.US, baseLog, parameters));
    }

    /**
     * Focus is requested before showSoftInput because the input method attaches to the focused
     * view; if the service lookup returns null, only the focus change happens.
     */
    public static void focusAndShowKeyboard(final View editTextCompat) {
        editTextCompat.requestFocus();
        InputMethodManager imm = (InputMethodManager) editTextCompat.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editTextCompat, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Gravity and both offsets go straight to Toast.setGravity; the short overload passes zeros
     * for all three.
     */
    public static void showToast(Context context, String text, int duration, int gravity, int offsetX, int offsetY) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, offsetX, offsetY);
        toast.show();
    }

    // Angle at center in degrees, via the law of cosines
    public static int getAngle(Point center, Point point1, Point point2) {
        final float DIST_CE_P1 = getDistance(center, point1);
        final float DIST_CE_P2 = getDistance(center, point2);
        final float DIST_P1_P2 = getDistance(point1, point2);
        // The law of cosines gives cos(angle) = (a² + b² − c²) / (2ab), and acos returns radians
        // in [0, π]. Multiplying by 180 here and dividing by π below converts to degrees. Example:
        // center (0,0), p1 (1,0), p2 (0,1) gives a = b = 1 and c = √2, so the numerator is 0,
        // acos(0) = π/2 and the result is 90.
        float angle = 180 * (float) Math.acos(
                (float) (Math.pow(DIST_CE_P1, 2) + Math.pow(DIST_CE_P2, 2) - Math.pow(DIST_P1_P2, 2)) / (2 * DIST_CE_P1 * DIST_CE_P2));
        // Math.round on a double returns a long, hence the cast. If a point coincides with the
        // center, the 0/0 ratio makes every step NaN, and Math.round(NaN) yields 0.
        return (int) Math.round(angle / Math.PI);
    }

    /**
     * Same as showDialog with a null themeId, so the builder uses the activity's default dialog
     * theme.
     */
    public static AlertDialog showSimpleDialog(Activity context, String title, String message, Object icon, DialogButtons dialogButtons, DialogInterface.OnClickListener onComplete) {
        return showDialog(context, null, title, message, icon, dialogButtons, onComplete);
    }
    /**
     * Builds, creates and immediately shows the dialog, then returns it so the caller can dismiss
     * or restyle it. Null title or message leaves that part out; a null or unmatched dialogButtons
     * value adds no buttons.
     */
    public static AlertDialog showDialog(Activity context, Integer themeId, String title, String message, Object icon, DialogButtons dialogButtons, DialogInterface.OnClickListener onComplete) {
        androidx.appcompat.app.AlertDialog.Builder dialog;
        if (themeId == null) {
            dialog = new AlertDialog.Builder(context);
        } else {
            dialog = new AlertDialog.Builder(context, themeId);
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        // icon is typed Object on purpose: an Integer becomes the title icon's drawable resource,
        // a View becomes the dialog's custom content (sendEmail relies on this), and any other
        // type is ignored.
        if (icon != null) {
            if (icon instanceof Integer) dialog.setIcon((Integer) icon);
            else if (icon instanceof View) dialog.setView((View) icon);
        }
        // Both buttons share the one onComplete listener, so the listener has to tell them apart
        // by the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). Labels come from the app's
        // string resources.
        if (dialogButtons == DialogButtons.OkCancel) {
            dialog.setPositiveButton(getStringResource(context, R.string.ok), onComplete);
            dialog.setNegativeButton(getStringResource(context, R.string.cancel), onComplete);
        } else if (dialogButtons == DialogButtons.YesNo) {
            dialog.setPositiveButton(getStringResource(context, R.string.yes), onComplete);
            dialog.setNegativeButton(getStringResource(context, R.string.no), onComplete);
        } else if (dialogButtons == DialogButtons.SaveCancel) {
            dialog.setPositiveButton(getStringResource(context, R.string.save), onComplete);
            dialog.setNegativeButton(getStringResource(context, R.string.cancel), onComplete);
        }
        AlertDialog d = dialog.create();
        d.show();
        return d;
    }

    public static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static String getVersionName(Context context) {
        // Any failure while reading package info yields "0", so callers such as getSupportInfo
        // always get a non-exceptional string.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "0";
        }
    }

    public static String getStringResource(Context context, int resourceId) {
        return context.getResources().getString(resourceId);
    }

    //show toast
    public static void showToast(Context context, String text, int duration) {
        showToast(context, text, duration, 0, 0, 0);
    }

    /**
     * duration is in milliseconds and goes to the single-argument Vibrator.vibrate(long).
     */
    public static void vibrate(Context context, int duration) {
        Vibrator vibrator = getVibrator(context);
        vibrator.vibrate(duration);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so no Context is needed; the product is truncated
        // toward zero, e.g. 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Expects options already filled by a bounds-only decode. The factor doubles while halving the
     * image again would still leave both sides at or above the request, so the result is the
     * largest power of two that keeps the decoded bitmap no smaller than requested. Example:
     * 4000×3000 with a 1000×1000 request: halves are 2000×1500; factor 1 passes (1500 ≥ 1000),
     * factor 2 fails (750 < 1000), so 2 is returned and the decode is 2000×1500. An image already
     * within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            final int HALF_HEIGHT = options.outHeight / 2;
            final int HALF_WIDTH = options.outWidth / 2;
            while (((HALF_HEIGHT / inSampleSize) >= reqHeight) && ((HALF_WIDTH / inSampleSize) >= reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Existing params are returned as they are through an unchecked cast, so if they are of
     * another class the ClassCastException appears at the caller's assignment, not here. Otherwise
     * fresh WRAP_CONTENT params of the requested kind are built but not attached to the view. An
     * unlisted class yields null.
     */
    public static <T> T getLayoutParams(View view, Class<T> layoutParamsClass) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            return (T) layoutParams;
        }
        if (layoutParamsClass == LinearLayout.LayoutParams.class) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (layoutParamsClass == RelativeLayout.LayoutParams.class) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (layoutParamsClass == FrameLayout.LayoutParams.class) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return (T) layoutParams;
    }

    /**
     * layoutClass is the parent layout's class, not a params class; it picks the matching params
     * type. height is in pixels, and a parent class other than the three listed returns null
     * without touching the view.
     */
    public static Object setLayoutHeight(View view, int height, Class<?> layoutClass) {
        if (layoutClass == LinearLayout.class) {
            LinearLayout.LayoutParams layoutParams = getLayoutParams(view, LinearLayout.LayoutParams.class);
            layoutParams.height = height;
            // Reassigning the params is required both to attach freshly built params and to make
            // the view request a new layout pass.
            view.setLayoutParams(layoutParams);
            return layoutParams;
        } else if (layoutClass == RelativeLayout.class) {
            RelativeLayout.LayoutParams layoutParams = getLayoutParams(view, RelativeLayout.LayoutParams.class);
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            return layoutParams;
        } else if (layoutClass == FrameLayout.class) {
            FrameLayout.LayoutParams layoutParams = getLayoutParams(view, FrameLayout.LayoutParams.class);
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            return layoutParams;
        }
        return null;
    }

    /**
     * Two decode passes: the first, bounds-only, fills outWidth and outHeight without allocating
     * pixels, and the second decodes at the computed sample size.
     */
    public static Bitmap decodeSampledBitmap(Context context, int imageId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), imageId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, otherwise the second decode would also skip the pixels and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), imageId, options);
    }

    /**
     * Splits at the last dot: "song.final.mp3" gives ".mp3" with the dot and "mp3" without it.
     * With no dot and withDot false, the index −1 + 1 = 0 returns the whole string.
     */
    public static String getExtension(String fileName, boolean withDot) {
        if (withDot) return fileName.substring(fileName.lastIndexOf("."));
        else return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Passes the full path rather than just the name, so the last dot may fall in a directory
     * part: "/a.b/c" gives "b/c".
     */
    public static String getFileExtension(File file, boolean withDot) {
        return getExtension(file.getPath(), withDot);
    }

    public static String getFileNameWithoutExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        // Requiring dotIndex > 0 keeps names that only start with a dot, like ".nomedia", whole;
        // "track.mp3" becomes "track".
        if (dotIndex > 0) fileName = fileName.substring(0, dotIndex);
        return fileName;
    }

    public static DisplayMetrics getDisplayMetrics2(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A missing window service gives null here, which getScreenSize turns into a 0×0 size.
        if (wm == null) return null;
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static Size getImageSize(Context context, int imageId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the dimensions without allocating the bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), imageId, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics2(context);
        if (metrics == null) return new Size(0, 0);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getDistance(Point p1, Point p2) {
        return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Looks up the platform's own dimension by name; a zero id means it isn't defined, and the
        // method then returns 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * getTextBounds gives the tight box around the drawn glyphs, while measureText gives the
     * advance width including side spacing; useMeasureText picks the width source, and the height
     * always comes from the bounds. The float width selects the rounding Size constructor.
     */
    public static Size getTextSize(String text, Paint paint, boolean useMeasureText) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (!useMeasureText) {
            return new Size(bounds.width(), bounds.height());
        } else {
            return new Size(paint.measureText(text), bounds.height());
        }
    }



    /**
     * If oldView hasn't been laid out yet, its size is 0, so the call defers itself to the next
     * layout change and retries with the same arguments. Once sized, both views animate together:
     * the old view moves out by its own width or height, and the new view starts that far away on
     * the opposite side and moves to 0. The new view's offset uses the old view's size.
     */
    public static void animateViews(final Context context, final View oldView, final View newView, final AnimationType animationType, final long duration, final long delayTime, final Interpolator interpolator, final ResultCallback onComplete) {
        final Size size = new Size(oldView.getWidth(), oldView.getHeight());
        if (size.width == 0 || size.height == 0) {
            oldView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener first makes it fire once; if the size is still zero on
                    // retry, the recursive call registers a fresh listener.
                    oldView.removeOnLayoutChangeListener(this);
                    animateViews(context, oldView, newView, animationType, duration, delayTime, interpolator, onComplete);
                }
            });
            return;
        }
        final ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(oldView);

        final ObjectAnimator animator2 = new ObjectAnimator();
        animator2.setTarget(newView);

        // LEFT with a width of 1080: the new view starts at +1080, the old one goes to −1080 and
        // the new one to 0, so content travels leftward. RIGHT mirrors this; UP and DOWN do the
        // same along Y with the height; OPACITY fades the old view to 0 while the new one rises
        // from 0 to 1.
        if (animationType == AnimationType.LEFT) {
            newView.setTranslationX(size.width);

            animator.setProperty(View.TRANSLATION_X);
            animator.setFloatValues(-size.width);

            animator2.setProperty(View.TRANSLATION_X);
            animator2.setFloatValues(0);
        } else if (animationType == AnimationType.RIGHT) {
            newView.setTranslationX(-size.width);

            animator.setProperty(View.TRANSLATION_X);
            animator.setFloatValues(size.width);

            animator2.setProperty(View.TRANSLATION_X);
            animator2.setFloatValues(0);
        } else if (animationType == AnimationType.UP) {
            newView.setTranslationY(size.height);

            animator.setProperty(View.TRANSLATION_Y);
            animator.setFloatValues(-size.height);

            animator2.setProperty(View.TRANSLATION_Y);
            animator2.setFloatValues(0);
        } else if (animationType == AnimationType.DOWN) {
            newView.setTranslationY(-size.height);

            animator.setProperty(View.TRANSLATION_Y);
            animator.setFloatValues(size.height);

            animator2.setProperty(View.TRANSLATION_Y);
            animator2.setFloatValues(0);
        } else if (animationType == AnimationType.OPACITY) {
            newView.setAlpha(0);

            animator.setProperty(View.ALPHA);
            animator.setFloatValues(0);

            animator2.setProperty(View.ALPHA);
            animator2.setFloatValues(1);
        }

        // Duration, start delay and interpolator are set on the set, so both child animators share
        // them and run in lockstep.
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(duration);
        set.setStartDelay(delayTime);
        set.setInterpolator(interpolator);
        set.playTogether(animator, animator2);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An AnimatorSet also calls onAnimationEnd after a cancel, so onComplete runs
                // either way, always with two null arguments.
                if (onComplete != null) onComplete.onResult(null, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * Produces "Support <app name>[v<version name>] Android[<OS release>]", used as the prefilled
     * email subject.
     */
    private static String getSupportInfo(Context context) {
        return String.format(Locale.US,
                "Support %s[v%s] Android[%s]", getAppName(context), getVersionName(context), Build.VERSION.RELEASE);
    }

    public static Exception openMarket(Activity context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Inflates the email form, prefills the subject with getSupportInfo and the body with message,
     * and shows the form as an OK/Cancel dialog's custom view through showSimpleDialog's icon
     * argument. On OK with a non-empty body, an ACTION_SEND intent addressed to emailId goes
     * through a chooser. An empty body shows a long toast, and no matching app shows a short one.
     */
    public static void sendEmail(final Activity context, final String message, final String emailId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View layout = inflater.inflate(R.layout.layout_email, null);
        final EditText subject = (EditText) layout.findViewById(R.id.subject1);
        subject.setText(getSupportInfo(context));

        final EditText description = (EditText) layout.findViewById(R.id.description1);
        description.setText(message);

        showSimpleDialog(context, "Send Email", null, layout, UiUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button shares this listener, so everything but OK is ignored.
                if (which != DialogInterface.BUTTON_POSITIVE) return;

                if (description.getText().length() > 0) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email
                    // messages.
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
                    email.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
                    email.putExtra(Intent.EXTRA_TEXT, description.getText().toString());

                    try {
                        context.startActivity(Intent.createChooser(email, "Send Email..."));
                    } catch (ActivityNotFoundException exc) {
                        showToast(context, "Error!", Toast.LENGTH_SHORT);
                    }
                } else {
                    showToast(context, "Email Not Sent! Message is Empty!", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Clearing focus first keeps the field from reopening the keyboard; hiding uses the view's
     * window token, so the view must be attached to a window.
     */
    public static void hideKeyboard(View editTextCompat) {
        editTextCompat.clearFocus();
        InputMethodManager imm = (InputMethodManager) editTextCompat.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editTextCompat.getWindowToken(), 0);
        }
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream. The finally closes both streams on
     * every path, so the caller hands over ownership of both. It returns the literal shown on
     * success or the exception's message, which may be null, on failure.
     */
    public static String copyStream(InputStream is, OutputStream fileOutputStream) {
        try {
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
            is.close();
            fileOutputStream.close();
            return "";
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            closeQuietly(is);
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Null is ignored, and close failures are only printed, so cleanup never replaces the caller's
     * result.
     */
    public static void closeQuietly(InputStream is) {
        try {
            if (is == null) return;
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Output-stream twin of the method above, with the same null and failure handling.
     */
    public static void closeQuietly(OutputStream is) {
        try {
            if (is == null) return;
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The source opens before the destination, so a missing source fails before the output file is
     * created. If opening the output throws, the catch closes the input, since the stream overload
     * never received it.
     */
    public static String copyStream(File source, File destination, boolean isOverwrite) {
        InputStream is = null;
        try {
            if (isOverwrite) {
                if (destination.exists()) destination.delete();
            }
            is = new FileInputStream(source);
            return copyStream(is, new FileOutputStream(destination));
        } catch (Exception e) {
            closeQuietly(is);
            return e.getMessage();
        }
    }

    /**
     * Selects which pair of localized button labels showDialog adds.
     */
    public enum DialogButtons {
        OkCancel, YesNo, SaveCancel
    }

    /**
     * Direction the content travels in animateViews; OPACITY cross-fades instead of sliding.
     */
    public enum AnimationType {
        LEFT, RIGHT, UP, DOWN, OPACITY
    }

    public static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Compares names only, upper-cased with the default locale, so files with the same
            // name in different folders compare as equal.
            return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
        }
    }

    /**
     * Mutable pixel dimensions, used for image, screen and text sizes.
     */
    public static class Size {
        public int width = 0;
        public int height = 0;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Math.round on a float returns an int to the nearest whole pixel, e.g. 12.5 becomes 13
         * and 12.4 becomes 12.
         */
        public Size(float width, float height) {
            this.width = Math.round(width);
            this.height = Math.round(height);
        }
    }

    public static boolean contains(Object[] array, Object item) {
        for (int i = 0; i < array.length; i++) {
            // Each element's own equals decides the match; the scan stops at the first hit, and an
            // empty array returns false.
            if(array[i].equals(item)) return true;
        }
        return false;
    }
}
