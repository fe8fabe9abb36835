/*
 * Hashes the asset URL into a store path and returns its file path, or null when absent or when
 * lookup throws.
 */
package app.mraid.preload

import android.content.Context
import app.utility.PathHasher

suspend fun AssetStore.retrieveAssetFilePath(assetUrl: String, context: Context): String? {
    val path = PathHasher.hashPath(assetUrl)
    return try {
        if (hasAsset(path)) {
            getAssetFilePath(path, context)
        } else {
            null
        }
    } catch (exception: Exception) {
        null
    }
}
