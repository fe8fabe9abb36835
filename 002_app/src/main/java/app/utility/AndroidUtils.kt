/*
 * Gathers Android helpers for network error messages, permission and intent checks, screen
 * orientation, free storage, MD5 hashing, HTML spans, media checks, URL extraction from JSON, UTC
 * timestamps and web scheme tests. Each function gets its inputs as parameters, usually a Context
 * or Activity, and queries system services directly, so the calls need no set order. The singleton
 * also holds a public mutable brightness value that any caller can read or change. md5Hash depends
 * on the private toHexString extension. getUrlFromJson reports bad URLs through the
 * ClientErrorControllerIf it is given.
 */
package app.utility

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import androidx.core.content.ContextCompat
import app.ui.web.getStringOrNull
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * A collection of Android specific utility functions.
 */
internal object AndroidUtils {

    private val requestCounter = AtomicInteger(1)
    var brightness = -1f

    /**
     * Gets the connectivity error messaging, depending on the User's connection.
     *
     * @return The connectivity error message.
     */
    fun getConnectivityErrorMessage(context: Context): String {
        // A connected active network means the failure was not a connectivity problem, so the ad
        // display error is returned. A missing or disconnected network gives the no internet
        // message.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.takeIf { it.isConnected }?.run {
            context.getString(R.string.draratix_ad_display_error)
        } ?: context.getString(R.string.draratix_no_internet_error_message)
    }

    /**
     * Checks if a SDK user has the ability to create a calendar event.
     *
     * For us to have this ability there must be an activity that can accept insert calendar intent
     */
    fun canInsertCalendarEvent(context: Context): Boolean {
        // An activity counts as available only if one is registered for inserting an item of the
        // calendar event MIME type. With flags 0 the query is unfiltered.
        val intent = Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
        return try {
            context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        } catch (e: NullPointerException) {
            // A failing package manager query counts as no matching activity
            false
        }
    }

    @JvmStatic
    fun scanMediaFile(context: Context, photoPath: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val file = File(photoPath)
        val contentUri = Uri.fromFile(file)
        mediaScanIntent.data = contentUri
        context.sendBroadcast(mediaScanIntent)
    }

    /**
     * Checks if we have the appropriate write external storage permission
     */
    @JvmStatic
    fun hasWriteStoragePermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Gets the permissions an app has requested in their manifest
     */
    @JvmStatic
    fun getRequestedPermissions(context: Context): List<String> {
        val requestedPermissions = mutableListOf<String>()
        // Copies the manifest's requested permissions into a new list. If the package declares
        // none, the array is null and the list stays empty.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let {
            for (permission in it) {
                requestedPermissions.add(permission)
            }
        }
        return requestedPermissions
    }

    /**
     * Determines the current orientation of the screen. Possible orientations:
     * SCREEN_ORIENTATION_LANDSCAPE
     * SCREEN_ORIENTATION_PORTRAIT
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT
     */
    fun getScreenOrientation(activity: Activity): Int {
        @Suppress("DEPRECATION")
        val rotation = activity.windowManager.defaultDisplay.rotation
        val displayMetrics = DisplayMetrics()

        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // The device's natural orientation comes from comparing rotation with the screen's shape.
        // At rotation 0 or 180, a taller-than-wide screen is naturally portrait. At 90 or 270, a
        // wider-than-tall screen is too. For example, a phone at ROTATION_90 reporting 1920x1080
        // takes this branch and yields LANDSCAPE. A screen whose width equals its height falls to
        // the else branch.
        @Suppress("DEPRECATION")
        val orientation = if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && width > height) {
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to " +
                            "portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // The natural orientation here is landscape, so each rotation maps one quarter turn
            // off the portrait table. For example, a tablet at ROTATION_0 reporting 1280x800
            // yields LANDSCAPE.
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to " +
                            "landscape.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        return orientation
    }

    /**
     * Returns the free bytes a normal app can use on the data partition, as available blocks times
     * block size. For example, 1000 blocks of 4096 bytes give 4,096,000. Both values are Longs, so
     * large partitions do not overflow Int.
     */
    fun getAvailableStorage(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        return availableBlocks * blockSize
    }

    /**
     * Hashes the string's UTF-8 bytes, which is Kotlin's default for toByteArray. The 16-byte
     * digest becomes a 32-character lowercase hex string.
     */
    fun md5Hash(data: String): String {
        val md5Bytes = MessageDigest
                .getInstance("MD5").run {
                    digest(data.toByteArray())
                }
        return md5Bytes.toHexString()
    }

    fun getUrlFromJson(json: JSONObject, key: String, defaultValue: String?, sendException: Boolean, clientErrorController: ClientErrorControllerIf): String? {
        var url: String? = defaultValue
        try {
            // json.get throws for a missing key, which separates an absent key from one whose
            // value is null.
            json.get(key)
        } catch (e: JSONException) {
            // The key specified does not exist in this json object. No need to update the url.
            return url
        }
        var urlStr: String? = json.getStringOrNull(key)
        if (TextUtils.isEmpty(urlStr)) {
            DraraTixLog.d("URL for $key is null or empty")
        } else {
            var urlObj: URL? = null
            try {
                // MalformedURLException is a subclass of IOException, so an unparseable string
                // lands in this catch.
                urlObj = URL(urlStr)
            } catch (e: IOException) {
                if (sendException) {
                    val errorString = "URL for $key is invalid"
                    DraraTixLog.e(errorString)
                    clientErrorController.sendClientError(ErrorType.HYPRErrorTypeJSONParsingFailure, errorString, 3)
                }
                urlStr = defaultValue
            }
            if (urlObj != null) {
                try {
                    // toURI is stricter than the URL constructor and rejects strings with illegal
                    // characters, such as unescaped spaces, that URL accepts.
                    urlObj.toURI()
                } catch (e: URISyntaxException) {
                    if (sendException) {
                        val errorString = "URL for $key contains invalid characters"
                        DraraTixLog.e(errorString)
                        clientErrorController.sendClientError(ErrorType.HYPRErrorTypeJSONParsingFailure, errorString, 3)
                    }
                    return url
                }
            }
            // At this point, urlStr is either a valid URL or the default value.
            url = urlStr
        }
        return url
    }

    private fun ByteArray.toHexString(): String {
        // For a Byte, %02x formats negative values as unsigned, so -1 becomes "ff" and 15 becomes
        // "0f". Each byte always gives exactly two characters.
        return this.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("DEPRECATION")
    fun toSpanned(spanText: String): Spanned {
        // From API 24 the flag lets CSS color styles in the HTML become colored spans. Older
        // versions use the single-argument form without it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(spanText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            Html.fromHtml(spanText)
        }
    }

    /**
     * Checks whether the media file at the given path can be prepared for playback.
     * The MediaPlayer is always released afterwards.
     */
    fun isMediaPlayable(mediaFilePath: String): Boolean {
        var mediaPlayer: MediaPlayer? = null
        return try {
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mediaFilePath)
            mediaPlayer.prepare()
            true
        } catch (e: Exception){
            false
        } finally {
            mediaPlayer?.release()
        }
    }

    /**
     * Utility method to know if this version of Android is pre-Lollipop
     */
    fun isPreLollipop(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /**
     * Gets the timestamp for the current time in GMT.
     */
    @SuppressLint("SimpleDateFormat")
    fun getGmtTimestamp(): String {
        // Locale.US keeps the digits ASCII whatever the device locale. The UTC zone makes the
        // literal 'Z' suffix correct, and the result has second precision.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return df.format(Date())
    }

    /**
     * Is the scheme a web scheme.
     */
    fun isWebScheme(scheme: String): Boolean = scheme.equals("http", true)
            || scheme.equals("https", true) || scheme.equals("about", true)
            || scheme.equals("javascript", true)
}
