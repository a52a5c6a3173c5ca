package com.norlenor.d_c_g

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.view.children

import com.sun.net.httpserver.HttpServer

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The settings as they ship, taken before any test replaces them. */
val SHIPPED: RuntimeConfig = AppRuntimeConfig.DEFAULT

/** A small HTTP peer on 127.0.0.1: a fixed answer per path (200 and a plain page otherwise), and what it was asked. */
class TestPeer : Closeable {
    private val server = bind()
    private val answers = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    val requests = CopyOnWriteArrayList<String>()
    val posted = CopyOnWriteArrayList<String>()
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            if (exchange.requestMethod == "POST") posted.add(String(exchange.requestBody.readBytes()))
            val (status, body) = answers[exchange.requestURI.path] ?: (200 to "<html><body>Welcome</body></html>".toByteArray())
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** A page's title is its URL under Robolectric: a port with "403" in it would read as a forbidden page. */
    private fun bind(): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        if ("403" !in server.address.port.toString()) return server
        server.start()
        server.stop(0)
        return bind()
    }

    fun answer(path: String, status: Int, body: ByteArray) {
        answers[path] = status to body
    }

    fun answer(path: String, status: Int, body: String) = answer(path, status, body.toByteArray())

    override fun close() = server.stop(0)
}

/** Settings for a test: the launch URLs on the given peers, two tabs on the first, no splash image. */
fun testConfig(vararg peers: TestPeer): RuntimeConfig = SHIPPED.copy(
    launchUrl = "${peers[0].url}/",
    launchUrls = peers.map { "${it.url}/" },
    bottomNavItems = listOf(
        NavItem(title = "Home", url = "${peers[0].url}/home", iconName = ""),
        NavItem(title = "Docs", url = "${peers[0].url}/docs", iconName = ""),
    ),
)

fun startApp(cfg: RuntimeConfig): MainActivity {
    AppRuntimeConfig.DEFAULT = cfg
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.webViews(): List<WebView> =
    requireViewById<FrameLayout>(R.id.webContainer).children.filterIsInstance<WebView>().toList()

fun MainActivity.switchLoadingView(): SwitchLoadingView =
    requireViewById<FrameLayout>(R.id.webContainer).children.filterIsInstance<SwitchLoadingView>().single()

fun loadedUrl(view: WebView): String? = shadowOf(view).lastLoadedUrl

/** Robolectric's network has no internet capability until a test gives it one. */
fun MainActivity.goOnline() {
    val cm = getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Runs the main looper until the condition holds, while the app's threads do their work. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
