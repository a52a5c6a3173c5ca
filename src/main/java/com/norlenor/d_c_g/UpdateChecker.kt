/*
 * Fetches version JSON for one task from the update server and reduces it to an update to offer,
 * no update, or a failure with a reason. The update_prefs store remembers a version the user chose
 * to ignore, plus the update time and version last installed. checkForUpdate reads these values,
 * while ignoreVersion and markUpdateInstalled write them.
 */
package com.norlenor.d_c_g

import android.content.Context

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the server for the task's latest version and remembers ignored and installed updates. */
class UpdateChecker(context: Context, private val taskId: String, private val serverUrl: String) {
    private val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)

    sealed class UpdateResult {
        data class HasUpdate(
            val versionName: String,
            val forceUpdate: Boolean,
            val apkUrl: String,
            val serverUpdateTime: Long,
        ) : UpdateResult()

        object NoUpdate : UpdateResult()

        data class Failed(val reason: String) : UpdateResult()
    }

    /** Runs off the main thread; the callback is called on that thread. */
    fun checkForUpdate(callback: (UpdateResult) -> Unit) {
        Thread { callback(fetchUpdate()) }.start()
    }

    private fun fetchUpdate(): UpdateResult {
        var conn: HttpURLConnection? = null
        return try {
            val query = URLEncoder.encode(taskId, "UTF-8")
            conn = (URL("${serverUrl.trimEnd('/')}/version?task=$query").openConnection() as HttpURLConnection)
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                return UpdateResult.Failed("HTTP $code")
            }
            val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })

            val versionName = json.getString("versionName")
            val forceUpdate = json.optBoolean("forceUpdate", false)
            val updateTime = json.optLong("updateTime", 0L)
            // An update counts as installed only when both the server's update time and version
            // name equal what markUpdateInstalled stored. The same version republished with a new
            // updateTime is therefore offered again.
            val installed = updateTime == prefs.getLong(KEY_INSTALLED_UPDATE_TIME, 0L) &&
                versionName == prefs.getString(KEY_INSTALLED_VERSION, null)
            when {
                // The checks run in order. A server versionCode not above the build's is never an
                // update; for example, server 7 against build 7 gives NoUpdate. An ignored version
                // name is skipped only while forceUpdate is false, so a forced update ignores the
                // ignore list.
                json.getInt("versionCode") <= BuildConfig.VERSION_CODE -> UpdateResult.NoUpdate
                installed -> UpdateResult.NoUpdate
                !forceUpdate && versionName == prefs.getString(KEY_IGNORED_VERSION, null) -> UpdateResult.NoUpdate
                else -> UpdateResult.HasUpdate(
                    versionName = versionName,
                    forceUpdate = forceUpdate,
                    apkUrl = json.getString("apkUrl"),
                    serverUpdateTime = updateTime
                )
            }
        } catch (e: Exception) {
            // Any error becomes Failed with the exception's text, including bad JSON or a missing
            // versionName, versionCode or apkUrl key.
            UpdateResult.Failed(e.toString())
        } finally {
            conn?.disconnect()
        }
    }

    fun ignoreVersion(versionName: String) {
        prefs.edit().putString(KEY_IGNORED_VERSION, versionName).apply()
    }

    fun markUpdateInstalled(serverUpdateTime: Long, versionName: String) {
        prefs.edit()
            .putLong(KEY_INSTALLED_UPDATE_TIME, serverUpdateTime)
            .putString(KEY_INSTALLED_VERSION, versionName)
            .apply()
    }

    companion object {
        private const val KEY_IGNORED_VERSION = "ignored_version"
        private const val KEY_INSTALLED_UPDATE_TIME = "installed_update_time"
        private const val KEY_INSTALLED_VERSION = "installed_version"
    }
}
