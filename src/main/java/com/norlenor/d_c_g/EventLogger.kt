/*
 * Turns each page view or pull-refresh into one JSON object and POSTs it to the event path of the
 * configured server, on a fresh thread per event. A single instance lives in the companion: init
 * replaces it, and getInstance returns null until init has run, so callers get a nullable logger.
 */
package com.norlenor.d_c_g

import android.content.Context

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/** Sends page views and pull-refreshes to the server as JSON, off the main thread. A failed send is dropped. */
class EventLogger private constructor(private val serverUrl: String, private val taskId: String) {

    fun logPageView(url: String, title: String) {
        send(event = "page_view", url = url, title = title)
    }

    fun logPullRefresh(url: String) {
        send(event = "pull_refresh", url = url, title = null)
    }

    /**
     * The body is built on the caller's thread, so the time is when the event happened. A null
     * title removes the key from the JSONObject, so pull_refresh events carry no title field.
     */
    private fun send(event: String, url: String, title: String?) {
        val body = JSONObject()
            .put("taskId", taskId)
            .put("event", event)
            .put("url", url)
            .put("title", title)
            .put("time", System.currentTimeMillis())
            .toString()
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Trimming the trailing slash keeps a single slash before event, whether or not
                // the configured server URL ends in one.
                conn = (URL("${serverUrl.trimEnd('/')}/event").openConnection() as HttpURLConnection)
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the answer; the code itself
                // is not checked.
                conn.responseCode
            } catch (_: Exception) {
                // Events are best effort: a failed send is dropped.
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    companion object {
        /**
         * Volatile so that an instance set by init on one thread is seen by getInstance on
         * another.
         */
        @Volatile
        private var instance: EventLogger? = null

        fun init(context: Context, serverUrl: String, taskId: String) {
            instance = EventLogger(serverUrl = serverUrl, taskId = taskId)
        }

        fun getInstance(): EventLogger? = instance
    }
}
