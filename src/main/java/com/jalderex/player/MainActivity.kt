package com.jalderex.player

import android.content.Context
import java.io.File

/**
 * Get every directory that might contain cached media from any module version.
 * Returns all existing (or creatable) candidates, without duplicates.
 */
fun getAllMediaCacheDirs(context: Context): List<File> {
    val dirs = mutableListOf<File>()

    // 1. Internal filesDir/media
    val filesDirMedia = File(context.filesDir, "media")
    if (filesDirMedia.exists() || filesDirMedia.mkdirs()) dirs += filesDirMedia

    // 2. Internal cacheDir/media
    val cacheDirMedia = File(context.cacheDir, "media")
    if (cacheDirMedia.exists() || cacheDirMedia.mkdirs()) dirs += cacheDirMedia

    // 3. Internal filesDir/media_cache
    val filesDirMediaCache = File(context.filesDir, "media_cache")
    if (filesDirMediaCache.exists() || filesDirMediaCache.mkdirs()) dirs += filesDirMediaCache

    // 4. Internal cacheDir/media_cache
    val cacheDirMediaCache = File(context.cacheDir, "media_cache")
    if (cacheDirMediaCache.exists() || cacheDirMediaCache.mkdirs()) dirs += cacheDirMediaCache

    // 5. External storage variants
    val externalMedia = context.getExternalFilesDir("media")
    if (externalMedia != null && (externalMedia.exists() || externalMedia.mkdirs())) dirs += externalMedia

    val externalMediaCache = context.getExternalFilesDir("media_cache")
    if (externalMediaCache != null && (externalMediaCache.exists() || externalMediaCache.mkdirs())) dirs += externalMediaCache

    // 6. Always include the base filesDir too
    dirs += context.filesDir

    return dirs.distinctBy { it.absolutePath }
}
