package com.jalderex.player.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Offline-first media cache. Prefetches every playlist media URL into app storage
 * (filename = URL hash + last URL segment) and lets callers swap remote URLs for local
 * file:// URLs so content plays with no network.
 */
class MediaCache(private val context: Context) {

    private val dir = File(context.filesDir, "offline-media").apply { mkdirs() }

    /** Download all playlist media, then prune files no longer referenced. */
    suspend fun prefetchPlaylist(playlistJson: String?) = withContext(Dispatchers.IO) {
        val raw = playlistJson ?: return@withContext
        try {
            val json = JSONObject(raw)
            if (!json.has("items")) return@withContext
            val arr = json.getJSONArray("items")
            val active = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val url = arr.getJSONObject(i).optString("url")
                if (url.isNullOrBlank()) continue
                active.add(url)
                download(url)
            }
            pruneStale(active)
        } catch (_: Exception) {}
    }

    /** Delete cached files that no longer correspond to any active playlist URL. */
    internal fun pruneStale(activeUrls: Set<String>) {
        val keep: Set<String> = activeUrls.mapTo(LinkedHashSet()) { fileFor(it).name }
        dir.listFiles()?.forEach { f ->
            if (f.isFile && f.name !in keep) f.delete()
        }
    }

    /** Local file URI if cached, otherwise the original remote URL. */
    fun localOrRemote(url: String): String {
        val f = fileFor(url)
        return if (f.exists() && f.length() > 0) f.toURI().toString() else url
    }

    internal fun fileFor(url: String): File {
        // The cache file name is the whole URL's hash, so that URLs sharing a last segment keep
        // files of their own, then "_" and the last "/" segment without the query string, with
        // unsafe characters replaced by "_". No "/" or ".." can survive the regex.
        val raw = url.substringAfterLast('/').substringBefore('?')
        val base = if (raw.isBlank()) url.hashCode().toString() else "${url.hashCode()}_$raw"
        val name = base.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(dir, name)
    }

    internal fun download(url: String) {
        val f = fileFor(url)
        val tmp = File(dir, "${f.name}.tmp")
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                setRequestProperty("Range", "bytes=0-")
                // A cached file is fetched again only when the server has changed it since
                if (f.exists() && f.length() > 0) ifModifiedSince = f.lastModified()
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            // Skip files larger than 512 MB, and keep a cached file the server has not changed
            if (conn.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED || conn.getContentLengthLong() > 536_870_912L) {
                conn.disconnect()
                return
            }
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output, 1 shl 20) }
            }
            conn.disconnect()
            if (tmp.exists() && tmp.length() > 0) tmp.renameTo(f)
        } catch (_: Exception) {
            if (tmp.exists()) tmp.delete()
            if (f.exists() && f.length() == 0L) f.delete()
        }
    }
}
