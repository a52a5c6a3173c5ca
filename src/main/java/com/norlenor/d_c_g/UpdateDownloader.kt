/*
 * Downloads an update APK on a background thread into one fixed file, updates/update.apk under the
 * cache directory. It passes the file, or null on any error, to onComplete, and both callbacks run
 * on that thread. installApk then opens the saved file with the package installer, through a
 * content URI from the app's FileProvider authority.
 */
package com.norlenor.d_c_g

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Streams an APK off the main thread into cache/updates (xml/file_paths), reporting whole percents. */
class UpdateDownloader(
    private val context: Context,
    private val onProgress: (Int) -> Unit,
    private val onComplete: (File?) -> Unit,
) {
    fun downloadApk(url: String) {
        Thread { onComplete(download(url)) }.start()
    }

    private fun download(url: String): File? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection)
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${conn.responseCode}")
            }
            val total = conn.contentLengthLong
            // Every download writes to the same name, so a new download replaces the previous
            // file.
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // A percent is reported only when the whole number rises. For example,
                        // with a total of 200000 bytes, the first 8192-byte read gives
                        // 8192*100/200000 = 4. With no Content-Length, total is -1 and percent
                        // stays -1, which never exceeds lastPercent, so nothing is reported.
                        val percent = if (total > 0) (done * 100 / total).toInt() else -1
                        if (percent > lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            file
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}

/** Hands the downloaded APK to the system installer through the app's FileProvider. */
fun installApk(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
