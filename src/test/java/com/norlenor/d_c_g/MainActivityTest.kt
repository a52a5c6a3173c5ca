/*
 * Drives MainActivity under Robolectric against TestPeer HTTP servers, checking how RuntimeConfig
 * settings show on screen and how the activity picks, blocks and switches launch URLs. Each test
 * sets AppRuntimeConfig.DEFAULT through startApp; tearDown stops both peers and restores the
 * shipped settings. Failures are simulated by calling the WebViewClient's callbacks directly, and
 * waitFor pumps the main looper while background checks run. The bad_urls store holds
 * failed-origin counts and the last known-good URL, which tests read or seed to steer which origin
 * loads first.
 */
package com.norlenor.d_c_g

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Two peers give two distinct origins on random ports; tests that need a failing origin create
     * their own peer.
     */
    private val a = TestPeer()
    private val b = TestPeer()

    @After
    fun tearDown() {
        a.close()
        b.close()
        // DEFAULT is a global var, so without this the next test could start from this test's
        // settings.
        AppRuntimeConfig.DEFAULT = SHIPPED
    }

    /**
     * Fetched anew on each use from the application: the same store the activity writes its
     * failure counts and last known-good URL into.
     */
    private val badUrls: SharedPreferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("bad_urls", Context.MODE_PRIVATE)

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun `start shows the bars and loads the first tab's URL`() {
        // With the title mode taken from SHIPPED, the title is the app_name string. The first load
        // goes to the first tab's URL, /home, not to the launch URL.
        val activity = startApp(testConfig(a).copy(statusBarColor = "#112233", navigationBarColor = "#445566"))
        val toolbar = activity.requireViewById<MaterialToolbar>(R.id.toolbar)

        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertTrue(toolbar.isVisible)
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#445566"), activity.window.navigationBarColor)
        assertEquals("${a.url}/home", loadedUrl(activity.webViews().single()))
    }

    @Test
    fun `fixed title, hidden toolbar, immersive bars and no tabs`() {
        // With tabs off, the launch URL itself is loaded, a.url plus a slash. Immersive mode makes
        // the status bar transparent.
        val activity = startApp(
            testConfig(a).copy(
                toolbarTitleMode = "fixed", toolbarFixedTitle = "Portal", toolbarEnabled = false,
                immersive = true, bottomNavEnabled = false
            )
        )
        val toolbar = activity.requireViewById<MaterialToolbar>(R.id.toolbar)

        assertEquals("Portal", toolbar.title)
        assertFalse(toolbar.isVisible)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertFalse(activity.requireViewById<BottomNavigationView>(R.id.bottomNav).isVisible)
        assertEquals("${a.url}/", loadedUrl(activity.webViews().single()))
    }

    @Test
    fun `preflight skips an origin that answers 5xx or a 403-like body`() {
        // There are two kinds of bad origin: a plain 500, and a 200 whose body reads as 403
        // Forbidden. The check therefore has to look at page content, not only at the status code.
        for ((status, body) in listOf(500 to "Server error", 200 to "<h1>403 Forbidden</h1>")) {
            TestPeer().use { bad ->
                bad.answer("/home", status, body)
                badUrls.edit().clear().commit()
                val activity = startApp(testConfig(bad, b))
                val view = activity.webViews().single()

                waitFor("switch to the second launch URL") { loadedUrl(view) == "${b.url}/" }
                // One bad answer records a count of 1 under the origin's key, not under the page
                // path.
                assertEquals(1, badUrls.getInt("count_${bad.url}", 0))
                assertTrue(activity.switchLoadingView().isVisible)

                // Finishing the page on the new origin is what hides the overlay; the idle lets
                // posted main-thread work run before the check.
                shadowOf(view).webViewClient.onPageFinished(view, "${b.url}/")
                idleFor(500)
                assertFalse(activity.switchLoadingView().isVisible)
            }
        }
    }

    @Test
    fun `each main-frame failure switches to the other launch URL`() {
        val activity = startApp(testConfig(a, b))
        activity.goOnline()
        val view = activity.webViews().single()
        val client = shadowOf(view).webViewClient
        // These two views stand for pages whose titles do and do not mean forbidden. 403 Forbidden
        // counts as a failure, while a flight number 403 in an ordinary title does not.
        val forbiddenTitle = object : WebView(activity) {
            override fun getTitle() = "403 Forbidden"
        }
        val flightTitle = object : WebView(activity) {
            override fun getTitle() = "Flight 403 to Oslo"
        }
        activity.addContentView(forbiddenTitle, ViewGroup.LayoutParams(1, 1))
        activity.addContentView(flightTitle, ViewGroup.LayoutParams(1, 1))
        val sslHandler = object : SslErrorHandler() {}
        // There are six failure kinds, each given the current URL and returning the WebView
        // expected to move on: a network error, HTTP 503, an untrusted certificate, a Safe
        // Browsing hit, a forbidden title, and page text read back through evaluateJavascript.
        val failures = listOf<(String) -> WebView>(
            { client.onReceivedError(view, mainFrame(it), null); view },
            { client.onReceivedHttpError(view, mainFrame(it), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)); view },
            { client.onReceivedSslError(view, sslHandler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, it)); view },
            { client.onSafeBrowsingHit(view, mainFrame(it), WebViewClient.SAFE_BROWSING_THREAT_PHISHING, null); view },
            { client.onPageFinished(forbiddenTitle, it); forbiddenTitle },
            {
                // Here the title says nothing, so the value returned by the page's script decides.
                // It arrives as a quoted JSON string, as evaluateJavascript delivers it.
                client.onPageFinished(view, it)
                shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"403 Forbidden\"")
                view
            },
        )
        var current = "${a.url}/home"
        waitFor("first load") { loadedUrl(view) == current }
        // This text holds both 403 and Forbidden, but not side by side, and it must leave the
        // origin unmarked.
        client.onPageFinished(flightTitle, current)
        shadowOf(flightTitle).lastEvaluatedJavascriptCallback.onReceiveValue("\"Flight 403 to Oslo\\nForbidden items in hand luggage\"")
        assertFalse(badUrls.contains("count_${a.url}"))
        for (fail in failures) {
            // Clearing the counts each round unblocks the origin just left. Starting at a/home,
            // the switches then run b/, a/, b/ and so on through all six failures.
            badUrls.edit().clear().commit()
            // The target is always the other origin's root, never a tab path: from a/home the next
            // load is b/.
            val next = if (current.startsWith(a.url)) "${b.url}/" else "${a.url}/"
            val target = fail(current)
            assertTrue(activity.switchLoadingView().isVisible)
            waitFor("switch from $current") { loadedUrl(target) == next }
            current = next
        }

        val errorText = activity.requireViewById<TextView>(R.id.errorText)
        // The last round's count is not cleared, so both origins are now marked bad. With nowhere
        // to switch, the activity shows the error text.
        client.onReceivedHttpError(view, mainFrame(current), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertTrue("no origin is left", errorText.isVisible)
    }

    @Test
    fun `with no other launch URL the error text tells why`() {
        // With only one launch URL, each failure shows text instead of switching. Offline, a
        // refused connection reads as no network; after goOnline, the same error shows its own
        // description.
        val activity = startApp(testConfig(a))
        val view = activity.webViews().single()
        val client = shadowOf(view).webViewClient
        val errorText = activity.requireViewById<TextView>(R.id.errorText)
        val url = "${a.url}/home"
        val refused = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }

        client.onReceivedError(view, mainFrame(url), refused)
        assertEquals(activity.getString(R.string.error_network_unavailable), errorText.text.toString())
        assertTrue(errorText.isVisible)

        activity.goOnline()
        client.onReceivedError(view, mainFrame(url), refused)
        assertEquals(activity.getString(R.string.error_page_load_failed, "net::ERR_CONNECTION_REFUSED"), errorText.text.toString())
        client.onReceivedHttpError(view, mainFrame(url), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(activity.getString(R.string.error_page_load_failed, "HTTP 404"), errorText.text.toString())
        client.onReceivedSslError(view, object : SslErrorHandler() {}, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, url))
        assertEquals(activity.getString(R.string.error_ssl_certificate_invalid), errorText.text.toString())
        client.onSafeBrowsingHit(view, mainFrame(url), WebViewClient.SAFE_BROWSING_THREAT_MALWARE, null)
        assertEquals(activity.getString(R.string.error_security_blocked), errorText.text.toString())

        client.onPageStarted(view, url, null)
        assertFalse(errorText.isVisible)
    }

    @Test
    fun `a loaded launch page becomes the last known-good URL, which is tried first`() {
        val first = startApp(testConfig(a, b))
        val view = first.webViews().single()
        waitFor("first load") { loadedUrl(view) == "${a.url}/home" }
        // Finishing any page on a launch origin stores that origin's launch URL: b's news page
        // stores b's root, not the news path.
        shadowOf(view).webViewClient.onPageFinished(view, "${b.url}/news")
        assertEquals("${b.url}/", badUrls.getString("last_good_url", null))

        // A fresh start with the same settings goes to b first, because the stored last-good URL
        // comes before the launch order.
        val second = startApp(testConfig(a, b))
        waitFor("the last known-good URL") { loadedUrl(second.webViews().single()) == "${b.url}/" }
    }

    @Test
    fun `a failed origin is skipped for 24 hours only`() {
        val now = System.currentTimeMillis()

        // The keys are seeded as the activity writes them. An entry 23 hours old still blocks a;
        // one 25 hours old has expired, so a is tried again and its count is removed.
        badUrls.edit().putInt("count_${a.url}", 1).putLong("time_${a.url}", now - Duration.ofHours(23).toMillis()).commit()
        val blocked = startApp(testConfig(a, b))
        waitFor("the other origin") { loadedUrl(blocked.webViews().single()) == "${b.url}/" }

        badUrls.edit().putInt("count_${a.url}", 1).putLong("time_${a.url}", now - Duration.ofHours(25).toMillis()).commit()
        val expired = startApp(testConfig(a, b))
        waitFor("the first origin again") { loadedUrl(expired.webViews().single()) == "${a.url}/home" }
        assertFalse(badUrls.contains("count_${a.url}"))
    }

    @Test
    fun `each tab gets its own WebView on first use and keeps it`() {
        val activity = startApp(testConfig(a))
        val nav = activity.requireViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals(listOf("Home", "Docs"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertNotNull(nav.menu.getItem(1).icon)
        val home = activity.webViews().single()
        shadowOf(home).webViewClient.onPageFinished(home, "${a.url}/home")

        // Item ids match tab positions here. The Docs WebView is created only now, on first
        // selection, and is appended after Home.
        nav.selectedItemId = 1
        val docs = activity.webViews().last()
        assertEquals("${a.url}/docs", loadedUrl(docs))
        assertTrue(docs.isVisible)
        assertFalse(home.isVisible)

        nav.selectedItemId = 0
        // Switching back reuses both existing WebViews: the list is unchanged and only their
        // visibility flips.
        assertEquals(listOf(home, docs), activity.webViews())
        assertTrue(home.isVisible)
        assertFalse(docs.isVisible)
    }

    @Test
    fun `tab label modes, height and font size`() {
        // Icon mode with uploaded icons drops the icon tint, empties the titles and hides the
        // labels.
        val icons = startApp(testConfig(a).copy(bottomNavDisplayMode = "icon", hasUploadedNavIcons = true))
            .requireViewById<BottomNavigationView>(R.id.bottomNav)
        assertNull(icons.itemIconTintList)
        assertEquals(NavigationBarView.LABEL_VISIBILITY_UNLABELED, icons.labelVisibilityMode)
        assertEquals("", icons.menu.getItem(0).title.toString())
        assertNotNull(icons.menu.getItem(0).icon)

        // Text mode keeps the titles and removes the icons, setting the icon size to 0. Height and
        // font size scale with density; for example, 64 dp at density 2 gives a 128 px bar.
        val texts = startApp(testConfig(a).copy(bottomNavDisplayMode = "text", bottomNavHeightDp = 64, bottomNavFontSizeSp = 15))
            .requireViewById<BottomNavigationView>(R.id.bottomNav)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(texts.itemIconTintList)
        assertEquals(NavigationBarView.LABEL_VISIBILITY_LABELED, texts.labelVisibilityMode)
        assertEquals("Home", texts.menu.getItem(0).title.toString())
        assertNull(texts.menu.getItem(0).icon)
        assertEquals(0, texts.itemIconSize)
        assertEquals((64 * texts.resources.displayMetrics.density).toInt(), texts.layoutParams.height)
        val label = texts.requireViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view)
        assertEquals(15 * texts.resources.displayMetrics.scaledDensity, label.textSize, 0.01f)
    }

    @Test
    fun `pull to refresh reloads the active tab and logs it`() {
        val activity = startApp(testConfig(a).copy(updateTaskId = "t1", updateServerUrl = a.url))
        val view = activity.webViews().single()
        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        assertTrue(swipe.isEnabled)

        // The refresh listener is private in SwipeRefreshLayout, so reflection pulls it out to
        // fire a refresh without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()

        // One refresh reloads the WebView once and POSTs one pull_refresh event to peer a, since
        // updateServerUrl points there. The event's url is the active tab's page.
        assertEquals(1, shadowOf(view).reloadInvocations)
        waitFor("the pull-refresh event") { a.posted.isNotEmpty() }
        val event = JSONObject(a.posted.single())
        assertEquals("pull_refresh", event.getString("event"))
        assertEquals("${a.url}/home", event.getString("url"))

        val off = startApp(testConfig(a).copy(pullToRefreshEnabled = false))
        assertFalse(off.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled)
    }

    @Test
    // The countdown reads System.currentTimeMillis(): instrumented, MainActivity gets Robolectric's clock.
    @Config(instrumentedPackages = ["com.norlenor.d_c_g.MainActivity"])
    fun `splash image counts down and hides, the built-in splash likewise`() {
        // A 2000 ms splash shows 2 at once and 1 after a second, and has hidden three seconds in.
        // Without a splash image, the built-in layout shows for the same time and the countdown
        // ends up hidden too.
        val activity = startApp(testConfig(a).copy(hasSplash = true, splashDurationMs = 2000))
        val splash = activity.requireViewById<ImageView>(R.id.splash)
        val countdown = activity.requireViewById<TextView>(R.id.splashCountdown)
        assertTrue(splash.isVisible)
        assertNotNull(splash.drawable)
        assertEquals(activity.getString(R.string.splash_countdown, 2), countdown.text.toString())
        idleFor(1000)
        assertEquals(activity.getString(R.string.splash_countdown, 1), countdown.text.toString())
        idleFor(2000)
        assertFalse(splash.isVisible)
        assertFalse(countdown.isVisible)

        val builtIn = startApp(testConfig(a).copy(hasSplash = false, splashDurationMs = 2000))
        val defaultSplash = builtIn.requireViewById<LinearLayout>(R.id.defaultSplash)
        assertTrue(defaultSplash.isVisible)
        idleFor(3000)
        assertFalse(defaultSplash.isVisible)
        assertFalse(builtIn.requireViewById<TextView>(R.id.splashCountdown).isVisible)
    }

    @Test
    fun `back goes through the WebView history, then the page's, then closes`() {
        val activity = startApp(testConfig(a))
        val view = shadowOf(activity.webViews().single())

        // Back works in three stages. WebView history is used while canGoBack is true. Otherwise
        // window.history.back() runs in the page: a true result keeps the activity open, and false
        // finishes it.
        view.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, view.goBackInvocations)

        view.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("window.history.back()" in view.lastEvaluatedJavascript)
        view.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        view.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `exit back mode finishes from the toolbar`() {
        val activity = startApp(testConfig(a).copy(backMode = "exit"))
        // The toolbar's only ImageButton is its navigation button; in exit mode, clicking it
        // finishes the activity.
        activity.requireViewById<MaterialToolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [DeviceFileChooserParams::class])
    fun `file input opens the picker and gets the chosen file or none`() {
        // With the shadow parseResult, an OK result with data yields the chosen URI, and the
        // cancelled second pick yields null. The page's callback is called in both cases, and
        // returning true shows the app handles the chooser.
        val activity = startApp(testConfig(a))
        val view = activity.webViews().single()
        val chrome = shadowOf(view).webChromeClient
        val results = mutableListOf<List<Uri>?>()
        val picked = Uri.parse("content://media/external/images/1")

        assertTrue(chrome.onShowFileChooser(view, { results.add(it?.toList()) }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

        chrome.onShowFileChooser(view, { results.add(it?.toList()) }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf(picked), null), results)
    }

    @Test
    fun `pages get the native bridge only when it is on`() {
        val on = startApp(testConfig(a)).webViews().single()
        assertTrue(shadowOf(on).getJavascriptInterface("NativeBridge") is NativeBridge)

        val off = startApp(testConfig(a).copy(jsBridgeEnabled = false)).webViews().single()
        assertNull(shadowOf(off).getJavascriptInterface("NativeBridge"))
    }

    /** The device's WebView provider parses the picker's result; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class DeviceFileChooserParams {
        companion object {
            /**
             * JvmStatic makes parseResult a real static method, matching the static method that
             * Robolectric replaces.
             */
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        }
    }
}
