/*
 * Downloads an image from a URL, decodes it to a bitmap and saves it to disk, reporting the
 * outcome as a StoreResult. storePicture runs all of this on the IO dispatcher: it checks the URL,
 * requests it through the NetworkController, rejects undecodable bitmaps, then calls savePicture,
 * which can come from the delegated ImageSaver. Each failure maps to a distinct DownloadManager
 * error code: invalid URI, decode failure, store-to-disk failure, or download failure.
 */
package app.utility

import android.graphics.BitmapFactory
import android.webkit.URLUtil
import app.ui.web.isValidUrl
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.network.requestResource
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages picture uris.
 */

internal class PictureStore(
        private val networkController: NetworkController,
        private val saveImage: ImageSaver
) : DownloadManager, ImageSaver by saveImage {

    override suspend fun storePicture(url: String): StoreResult<String> {

        return withContext(Dispatchers.IO) {
            if (!url.isValidUrl() && !URLUtil.isFileUrl(url)) {
                DraraTixLog.e("Picture URI is invalid")
                return@withContext StoreResult.Failure("Picture URI is invalid", DownloadManager.Error.INVALID_URI.code, null)
            }

            try {
                // Decoding runs inside the request's stream handler, and use closes the stream
                // even if decoding throws.
                requestResource(networkController, url, decodeResponse = { inputStream ->
                    inputStream.use { BitmapFactory.decodeStream(it) }
                }).let { imageResponse ->
                    if (imageResponse is NetworkResponse.Success) {
                        val bitmap = imageResponse.value
                        when {
                            // A bitmap is rejected as undecodable when it is missing, or when both
                            // its width and height are zero or less.
                            bitmap == null || bitmap.width <= 0 && bitmap.height <= 0 -> StoreResult.Failure(
                                "Picture failed to decode", DownloadManager.Error.FAILED_TO_DECODE.code, null
                            )
                            else -> savePicture(
                                fileName = URLUtil.guessFileName(
                                    url,
                                    imageResponse.headers["Content-Disposition"]?.get(0),
                                    null
                                ),
                                bitmap = bitmap
                            )?.let {
                                StoreResult.Success<String>(it)
                            } ?: StoreResult.Failure(
                                "Picture failed to store to disk", DownloadManager.Error.FAILED_TO_STORE_TO_DISK.code, null
                            )
                        }
                    } else {
                        // Any non-success network response yields null here, which becomes the
                        // download failure below.
                        null
                    }
                }
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error making request to image url: ${e.message}")
                null
            } as StoreResult<String>? ?: StoreResult.Failure(
                "Picture failed to download", DownloadManager.Error.FAILED_TO_STORE_TO_DOWNLOAD.code, null
            )
        }
    }
}
