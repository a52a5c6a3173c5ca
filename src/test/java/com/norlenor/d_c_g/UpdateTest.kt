/*
 * Robolectric tests drive the app's update check, APK download and page-view reporting against an
 * in-process HTTP peer. Each test scripts the peer's replies with answer, then starts the activity
 * or an UpdateChecker pointed at the peer's URL. It then waits for the visible outcome: a dialog,
 * a posted event, a started intent or a callback result. Checker results arrive on a callback, so
 * they are passed through a blocking queue and polled with a ten-second limit. After each test,
 * tearDown closes the peer and resets AppRuntimeConfig.DEFAULT.
 */
package com.norlenor.d_c_g

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestPeer()
    /**
     * 50,000 bytes whose values wrap through all 256 byte values, so a truncated or reordered
     * download fails the byte-for-byte comparison in the installer test.
     */
    private val apk = ByteArray(50_000) { it.toByte() }

    @After
    fun tearDown() {
        server.close()
        // DEFAULT is shared static state, so it is put back to SHIPPED after each test to keep one
        // test's configuration out of the next.
        AppRuntimeConfig.DEFAULT = SHIPPED
    }

    /**
     * apkUrl points back at this same peer, so pressing Update now downloads from its /app.apk
     * route. updateTime 1700 is the value that markUpdateInstalled is later given.
     */
    private fun offer(versionCode: Int, versionName: String, force: Boolean = false) = server.answer(
        "/version", 200,
        """{"versionCode":$versionCode,"versionName":"$versionName","forceUpdate":$force,"apkUrl":"${server.url}/app.apk","updateTime":1700}"""
    )

    /**
     * Task id t1 and the peer URL are what the /version query and the posted events are checked
     * against.
     */
    private fun startWithServer() = startApp(testConfig(server).copy(updateTaskId = "t1", updateServerUrl = server.url))

    private fun awaitDialog(): AlertDialog {
        // Waits until the latest dialog is showing before casting it; any other dialog type would
        // fail the cast.
        waitFor("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = requireViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun `each page view is sent to the server`() {
        val activity = startWithServer()
        val view = activity.webViews().single()
        // Calling the client's onPageFinished directly acts as a finished page load without
        // network, which triggers the page-view post.
        shadowOf(view).webViewClient.onPageFinished(view, "${server.url}/home")

        // The event is posted asynchronously, so the test waits first; single() then also fails if
        // more than one event was sent.
        waitFor("the page-view event") { server.posted.isNotEmpty() }
        val event = JSONObject(server.posted.single())
        assertEquals("t1", event.getString("taskId"))
        assertEquals("page_view", event.getString("event"))
        assertEquals("${server.url}/home", event.getString("url"))
        assertEquals(view.title, event.getString("title"))
        assertTrue(event.getLong("time") > 0)
    }

    @Test
    fun `a newer version is offered and Ignore keeps it from being offered again`() {
        offer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "1.1.0")
        val activity = startWithServer()
        val dialog = awaitDialog()

        assertTrue("/version?task=t1" in server.requests)
        assertEquals(activity.getString(R.string.update_message, "1.1.0"), dialog.message())
        assertEquals(activity.getString(R.string.update_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The neutral button is Ignore. A new checker built afterwards still gets NoUpdate for the
        // same 1.1.0 offer, so the ignore outlives this dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("the dialog to close") { !dialog.isShowing }

        val results = LinkedBlockingQueue<UpdateChecker.UpdateResult>()
        UpdateChecker(activity, "t1", server.url).checkForUpdate { results.put(it) }
        // poll returns null on timeout, which fails this equality rather than hanging.
        assertEquals(UpdateChecker.UpdateResult.NoUpdate, results.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun `older, equal and installed versions are not offered, a forced one is despite Ignore`() {
        val checker = UpdateChecker(RuntimeEnvironment.getApplication(), "t1", server.url)
        val results = LinkedBlockingQueue<UpdateChecker.UpdateResult>()
        fun check(): UpdateChecker.UpdateResult? {
            checker.checkForUpdate { results.put(it) }
            return results.poll(10, TimeUnit.SECONDS)
        }

        // An equal version code, and then a lower one, both yield NoUpdate.
        offer(versionCode = BuildConfig.VERSION_CODE, versionName = BuildConfig.VERSION_NAME)
        assertEquals(UpdateChecker.UpdateResult.NoUpdate, check())
        offer(versionCode = BuildConfig.VERSION_CODE - 1, versionName = "0.9.0")
        assertEquals(UpdateChecker.UpdateResult.NoUpdate, check())

        // Forcing overrides the ignored name: the result carries the name, the force flag, the
        // peer's APK URL and updateTime 1700.
        checker.ignoreVersion("1.1.0")
        offer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "1.1.0", force = true)
        assertEquals(UpdateChecker.UpdateResult.HasUpdate("1.1.0", true, "${server.url}/app.apk", 1700), check())

        // Recording 1700 and 1.1.0 as installed suppresses that same offer, even though it is
        // forced and its code is higher.
        checker.markUpdateInstalled(1700, "1.1.0")
        assertEquals(UpdateChecker.UpdateResult.NoUpdate, check())

        // A 500 reply yields Failed, not NoUpdate.
        server.answer("/version", 500, "")
        assertTrue(check() is UpdateChecker.UpdateResult.Failed)
    }

    @Test
    fun `a forced update has Update now alone and can't be dismissed`() {
        offer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "2.0.0", force = true)
        val activity = startWithServer()
        val dialog = awaitDialog()

        assertEquals(activity.getString(R.string.update_force_message, "2.0.0"), dialog.message())
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isVisible)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isVisible)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isVisible)
        // Back is ignored while the update is forced, so the dialog stays up.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun `Update now downloads the APK and hands it to the installer`() {
        offer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "1.1.0")
        server.answer("/app.apk", 200, apk)
        val activity = startWithServer()
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        // The progress dialog is the last one shown; by the time the installer starts it reads 100
        // percent and has been dismissed.
        val progress = ShadowDialog.getShownDialogs().last() as AlertDialog
        assertEquals(activity.getString(R.string.update_downloading, 100), progress.message())
        assertFalse(progress.isShowing)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI maps to cacheDir/updates/update.apk. The read-permission flag lets the
        // installer open it.
        assertEquals("content://com.norlenor.d_c_g.fileprovider/updates/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(activity.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun `a failed download shows the failure dialog and installs nothing`() {
        offer(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "1.1.0")
        server.answer("/app.apk", 404, "")
        val activity = startWithServer()
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val failure = activity.getString(R.string.update_download_failed)
        // The update dialog is still the latest at first, so the test waits on the message text
        // rather than on any dialog.
        waitFor("the failure dialog") { (ShadowDialog.getLatestDialog() as AlertDialog).message() == failure }
        // Null here means no install intent was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
