/*
 * Hosts a configurable web app in WebViews, one per bottom-navigation tab, all driven by
 * AppRuntimeConfig.DEFAULT. onCreate sets up the toolbar, system bars, the loading overlay and the
 * first WebView, then picks a launch URL through resolveLaunchUrl and loadLaunchUrlWithPreflight,
 * and finally sets up refresh, tabs, the splash and the update check. The WebViewClient reports
 * main-frame failures to recordUrlFailure and tries switchToNextLaunchUrl: network errors, HTTP
 * 4xx/5xx, SSL errors, Safe Browsing hits and pages whose text reads "403 forbidden". The
 * "bad_urls" preferences hold per-origin failure counts, failure times and the last URL that
 * loaded well. They are shared state that changes the order in which later loads try their
 * candidates.
 */
package com.norlenor.d_c_g

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Every view field below is null until onCreate looks it up, which is why the rest of the class
 * reaches them through safe calls.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The active tab's WebView. switchToNavIndex reassigns it, and handleBack and the refresh
     * handlers fall back to it when webViews has no entry for activeNavIndex.
     */
    private var webView: WebView? = null
    /**
     * The page's pending file-chooser callback. It is answered once: either with the picker result
     * or with null when a newer request replaces it or the picker can't be launched.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var splashCountdown: TextView? = null
    /**
     * Kept so that a restart or hideSplashCountdown can remove the pending tick from splashHandler
     * before another tick loop starts.
     */
    private var splashCountdownRunnable: Runnable? = null
    /**
     * Overlay shown while a launch URL is being probed or switched. It is hidden when a page
     * finishes or when an error is shown.
     */
    private var switchLoadingView: SwitchLoadingView? = null
    private var webContainer: FrameLayout? = null
    private var toolbar: MaterialToolbar? = null
    private var bottomNav: BottomNavigationView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var splash: ImageView? = null
    private var defaultSplash: LinearLayout? = null
    private var errorText: TextView? = null

    // Failed launch URLs are remembered per origin (scheme + host + port) so path,
    // query, and hash changes from the same site still share one blocked record.
    private var badUrlStore: SharedPreferences? = null

    // Multi-tab WebView management
    private val webViews = mutableMapOf<Int, WebView>()
    /**
     * Index of the tab whose WebView is visible. orderedLaunchCandidates also reads it: only tab 0
     * puts the last-known-good URL first.
     */
    private var activeNavIndex = 0

    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the activity reaches STARTED. parseResult turns the result code and intent into the
     * Uri array that the page callback expects.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Capture the pending callback locally to avoid race condition
        val callback = fileChooserCallback
        // Cleared before the value is delivered, so a new chooser request made from inside the
        // callback is not wiped out afterwards.
        fileChooserCallback = null
        if (callback != null) {
            val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            callback.onReceiveValue(results)
        }
    }

    /**
     * Bound to the main looper so the countdown ticks can update the TextView directly.
     */
    private val splashHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webContainer = findViewById(R.id.webContainer)
        toolbar = findViewById(R.id.toolbar)
        bottomNav = findViewById(R.id.bottomNav)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        splash = findViewById(R.id.splash)
        defaultSplash = findViewById(R.id.defaultSplash)
        splashCountdown = findViewById(R.id.splashCountdown)
        errorText = findViewById(R.id.errorText)
        // Private preferences holding count_/time_ keys per origin plus KEY_LAST_GOOD_URL. See
        // failureCountKey and recordUrlFailure.
        badUrlStore = getSharedPreferences("bad_urls", MODE_PRIVATE)

        // The same config object is read again in handleBack, so every part of the activity sees
        // identical settings.
        val cfg = AppRuntimeConfig.DEFAULT

        // Event logging is only enabled when both the task id and the server URL are set.
        if (cfg.updateTaskId.isNotBlank() && cfg.updateServerUrl.isNotBlank()) {
            EventLogger.init(this, cfg.updateServerUrl, cfg.updateTaskId)
        }

        // A fixed title is used only when the mode is "fixed" and the title isn't blank. With mode
        // "fixed" and a blank title, app_name is shown.
        toolbar?.title = when {
            cfg.toolbarTitleMode == "fixed" && cfg.toolbarFixedTitle.isNotBlank() -> cfg.toolbarFixedTitle
            else -> getString(R.string.app_name)
        }
        toolbar?.isVisible = cfg.toolbarEnabled

        // Immersive mode draws behind transparent bars, and applySystemInsets pads the toolbar and
        // bottom nav so their content stays clear of the bars.
        if (cfg.immersive) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            applySystemInsets(cfg)
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            // An unparsable color falls back by style: style "light" gets a black bar and "dark"
            // (or any other value) gets a white one. This pairs with applySystemBarStyle, which
            // gives light icons unless the style is "dark".
            window.statusBarColor = parseColorOrDefault(
                colorValue = cfg.statusBarColor,
                fallback = if (cfg.statusBarStyle == "light") Color.BLACK else Color.WHITE
            )
            window.navigationBarColor = parseColorOrDefault(
                colorValue = cfg.navigationBarColor,
                fallback = if (cfg.navigationBarStyle == "light") Color.BLACK else Color.WHITE
            )
        }
        // Runs in both branches because icon appearance is independent of whether the window fits
        // the system bars.
        applySystemBarStyle(cfg)

        // The first WebView must exist as webViews[0] before setupBottomNav runs, so that
        // switchToNavIndex(cfg, 0) finds it instead of creating a second one.
        webView = createConfiguredWebView(cfg)
        // Store in webViews map as nav index 0
        webViews[0] = webView!!
        webContainer?.addView(webView)

        // Add loading indicator overlay
        switchLoadingView = SwitchLoadingView(this).apply {
            isVisible = false
            alpha = 0f
        }
        webContainer?.addView(
            switchLoadingView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // If bottom nav is enabled, use the first item's URL as launch URL.
        val targetUrl = if (cfg.bottomNavEnabled && cfg.bottomNavItems.isNotEmpty()) {
            cfg.bottomNavItems[0].url
        } else {
            cfg.launchUrl
        }
        // activeNavIndex is 0 here, so the last-known-good URL is tried first and blocked origins
        // are skipped. The resolved URL is then passed as the preferred URL to the preflight,
        // which orders the candidates again.
        val launchUrl = resolveLaunchUrl(preferredUrl = targetUrl, cfg = cfg)
        if (launchUrl.isNotBlank()) {
            loadLaunchUrlWithPreflight(view = webView!!, preferredUrl = launchUrl, cfg = cfg)
        }

        // setupBottomNav depends on webViews[0] already holding the view created above.
        setupPullToRefresh(cfg)
        setupBottomNav(cfg)
        showSplash(cfg)
        checkForUpdate(cfg)

        // The toolbar's navigation icon behaves exactly like the system back action.
        toolbar?.setNavigationOnClickListener {
            handleBack()
        }

        // Back press handling through the dispatcher
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
    }

    /**
     * Builds one tab's WebView with shared settings and clients. The clients close over cfg and
     * the activity's fields, so a failure in any tab updates the single errorText and overlay. The
     * caller adds the view to the container.
     */
    private fun createConfiguredWebView(cfg: RuntimeConfig): WebView {
        val view = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        view.settings.apply {
            javaScriptEnabled = cfg.javaScriptEnabled
            domStorageEnabled = cfg.domStorageEnabled
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The safeBrowsingEnabled setter exists only from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            setSupportMultipleWindows(false)
        }

        // Page scripts see the bridge under the name "NativeBridge" only when the config enables
        // it.
        if (cfg.jsBridgeEnabled) {
            view.addJavascriptInterface(NativeBridge(), "NativeBridge")
        }

        view.webViewClient = object : WebViewClient() {
            // Hides any earlier error message so it does not cover the newly starting page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                errorText?.isVisible = false
                super.onPageStarted(view, url, favicon)
            }

            // Stops the refresh spinner and logs the page view. If the title looks like a
            // forbidden page on a configured launch origin, it records a failure and returns early
            // when another origin takes over, leaving the overlay visible for the switch.
            // Otherwise it records success and starts an asynchronous check of the body text.
            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefresh?.isRefreshing = false
                url?.let {
                    val title = view?.title ?: ""
                    EventLogger.getInstance()?.logPageView(it, title)
                    if (shouldFallbackFromLoadedPage(url = it, title = title, cfg = cfg)) {
                        recordUrlFailure(it)
                        if (switchToNextLaunchUrl(view = view, failedUrl = it, cfg = cfg)) {
                            return
                        }
                    }
                    recordUrlSuccess(it, cfg)
                    // Runs after recordUrlSuccess, so if the body turns out to be forbidden, the
                    // later recordUrlFailure removes the just-saved last-good entry for that
                    // origin.
                    inspectLoadedPageForFallback(view = view, url = it, cfg = cfg)
                }
                hideSwitchLoading()
                super.onPageFinished(view, url)
            }

            // The request-based overload serves newer API levels and the String overload serves
            // older ones. Both go through handleUrl.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return request?.url?.toString()?.let { handleUrl(view, it) } ?: false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url.isNullOrBlank()) return false
                return handleUrl(view, url)
            }

            private fun handleUrl(view: WebView?, url: String): Boolean {
                val lower = url.lowercase(Locale.ROOT)
                // Only intercept non-web URIs (custom schemes like intent://, tel://, etc.)
                // and hand them to the app that views them.
                // All http/https URLs are allowed to load in the WebView.
                if (lower.startsWith("http://") || lower.startsWith("https://")) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: ActivityNotFoundException) {
                }
                return true
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Sub-resource failures such as images or scripts only reach super. Only
                // main-frame failures change the UI or trigger failover.
                if (request?.isForMainFrame == true) {
                    val failedUrl = request.url?.toString().orEmpty()
                    // Only web URLs take part in origin failover. Other schemes go straight to the
                    // error message.
                    if (failedUrl.startsWith("http://") || failedUrl.startsWith("https://")) {
                        // Don't retry if device is truly offline
                        if (!isNetworkAvailable()) {
                            errorText?.text = getString(R.string.error_network_unavailable)
                            errorText?.isVisible = true
                            hideSwitchLoading()
                            super.onReceivedError(view, request, error)
                            return
                        }
                        // The failure is recorded before switching so nextLaunchUrlAfterFailure
                        // already sees this origin as blocked. If no other origin is available,
                        // control falls through to the error text.
                        recordUrlFailure(failedUrl)
                        if (switchToNextLaunchUrl(view = view, failedUrl = failedUrl, cfg = cfg)) {
                            return
                        }
                    }
                    // Shows WebView's own error description, or the generic unknown-error string
                    // when none is given.
                    errorText?.text = getString(R.string.error_page_load_failed, error?.description?.toString() ?: getString(R.string.error_unknown))
                    errorText?.isVisible = true
                    hideSwitchLoading()
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == true) {
                    val failedUrl = request.url?.toString().orEmpty()
                    // 0 stands for a missing response object.
                    val statusCode = errorResponse?.statusCode ?: 0
                    // Any 4xx or 5xx main-frame response triggers failover. For other codes, or
                    // when no alternative exists, the code is shown, for example "HTTP 503".
                    if (statusCode in 400..599) {
                        if (failedUrl.startsWith("http://") || failedUrl.startsWith("https://")) {
                            recordUrlFailure(failedUrl)
                            if (switchToNextLaunchUrl(view = view, failedUrl = failedUrl, cfg = cfg)) {
                                return
                            }
                        }
                    }
                    errorText?.text = getString(R.string.error_page_load_failed, "HTTP $statusCode")
                    errorText?.isVisible = true
                    hideSwitchLoading()
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            @Suppress("DEPRECATION")
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // SslError carries the URL whose certificate failed. The handler is cancelled
                // before any switch so this load does not continue.
                val failedUrl = error?.url?.toString().orEmpty()
                if (failedUrl.startsWith("http://") || failedUrl.startsWith("https://")) {
                    // The failover below runs only while the device is online. Offline, the page
                    // shows the certificate error text instead.
                    handler?.cancel()
                    // Check if network is available before triggering fallback
                    if (isNetworkAvailable()) {
                        recordUrlFailure(failedUrl)
                        if (switchToNextLaunchUrl(view = view, failedUrl = failedUrl, cfg = cfg)) {
                            return
                        }
                    }
                }
                errorText?.text = getString(R.string.error_ssl_certificate_invalid)
                errorText?.isVisible = true
                hideSwitchLoading()
                handler?.cancel()
                super.onReceivedSslError(view, handler, error)
            }

            override fun onSafeBrowsingHit(
                view: WebView?,
                request: WebResourceRequest?,
                threatType: Int,
                callback: SafeBrowsingResponse?
            ) {
                val failedUrl = request?.url?.toString().orEmpty()
                // Tells WebView to leave the flagged page, with the report flag set, before the
                // app tries another origin.
                callback?.backToSafety(true)
                if (failedUrl.startsWith("http://") || failedUrl.startsWith("https://")) {
                    recordUrlFailure(failedUrl)
                    if (switchToNextLaunchUrl(view = view, failedUrl = failedUrl, cfg = cfg)) {
                        return
                    }
                }
                errorText?.text = getString(R.string.error_security_blocked)
                errorText?.isVisible = true
                hideSwitchLoading()
            }
        }

        view.webChromeClient = object : WebChromeClient() {
            // Returning true means the app now owns filePathCallback and must answer it. Returning
            // false leaves it to WebView.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (filePathCallback == null) {
                    return false
                }
                // Answers any earlier request with null so it isn't left waiting when a second
                // chooser opens.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                // Prefers the intent built from the page's accept types. If that is null or
                // throws, it uses a generic picker for openable files of any type with multiple
                // selection.
                val intent = try {
                    fileChooserParams?.createIntent() ?: run {
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    }
                } catch (e: Exception) {
                    // Fallback to ACTION_GET_CONTENT if createIntent() fails
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }

                // If no activity can take the intent, the callback is cleared and answered with
                // null, and false is returned.
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    fileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }
        }

        return view
    }

    /**
     * Back order: "exit" mode finishes at once. Otherwise WebView history is used first, then the
     * page's own history through JavaScript, and the activity finishes last.
     */
    private fun handleBack() {
        // Back behavior mode — check if "exit" mode is configured
        val cfg = AppRuntimeConfig.DEFAULT
        if (cfg.backMode == "exit") {
            finish()
            return
        }

        val currentWebView = webViews[activeNavIndex] ?: webView
        if (currentWebView?.canGoBack() == true) {
            currentWebView.goBack()
        } else {
            // SPA back handling: only invoke window.history.back() if
            // window.history.length > 1 (history-aware), otherwise close the activity.
            currentWebView?.evaluateJavascript("(function() { if (window.history.length > 1) { window.history.back(); return true; } return false; })()") { result ->
                // If JS didn't handle the back (no in-app history), close the activity.
                if (result != "true") {
                    finish()
                }
            }
        }
    }

    /**
     * The refresh gesture and reload always act on the active tab's WebView.
     */
    private fun setupPullToRefresh(cfg: RuntimeConfig) {
        swipeRefresh?.isEnabled = cfg.pullToRefreshEnabled
        // Only allow refresh when the active tab's WebView is scrolled to the top.
        swipeRefresh?.setOnChildScrollUpCallback { _, _ ->
            val wv = webViews[activeNavIndex] ?: webView
            // canScrollVertically(-1) is true while content can still scroll up. Returning true
            // blocks the refresh, so the pull works only at the top of the page.
            wv?.canScrollVertically(-1) ?: false
        }
        // Logs the URL before reloading, since reload keeps the same URL.
        swipeRefresh?.setOnRefreshListener {
            val wv = webViews[activeNavIndex] ?: webView
            wv?.url?.let {
                EventLogger.getInstance()?.logPullRefresh(it)
            }
            wv?.reload()
        }
    }

    private fun setupBottomNav(cfg: RuntimeConfig) {
        // When tabs are off, switchToNavIndex is never called, so webViews holds only entry 0.
        if (!cfg.bottomNavEnabled || cfg.bottomNavItems.isEmpty()) {
            bottomNav?.isVisible = false
            return
        }

        bottomNav?.apply {
            isVisible = true
            setBackgroundColor(parseColorOrDefault(cfg.bottomNavBackgroundColor, Color.WHITE))
            itemTextColor = navColorStateList(cfg.bottomNavTextColor, cfg.bottomNavSelectedColor)
            // Respect uploaded non-tintable navigation icons. Fall back to the
            // configured tint only for built-in/vector navigation resources.
            itemIconTintList = if (cfg.hasUploadedNavIcons) null else navColorStateList(cfg.bottomNavIconColor, cfg.bottomNavSelectedColor)
            // Mode "icon" hides labels and uses empty titles, "text" keeps labels and shrinks
            // icons to 0, and any other mode shows both.
            labelVisibilityMode = when (cfg.bottomNavDisplayMode) {
                "icon" -> NavigationBarView.LABEL_VISIBILITY_UNLABELED
                else -> NavigationBarView.LABEL_VISIBILITY_LABELED
            }
            // Text-only nav: collapse the icon slot to 0 so the text
            // is centered.
            if (cfg.bottomNavDisplayMode == "text") {
                itemIconSize = 0
            }

            // Converts dp to pixels and truncates. For example, 56 dp at density 2.75 gives 154
            // px.
            val height = (cfg.bottomNavHeightDp * resources.displayMetrics.density).toInt()
            val params = layoutParams
            params.height = height
            layoutParams = params

            // Item id and order both equal the list index, so the itemId handed to
            // switchToNavIndex is the position in bottomNavItems.
            cfg.bottomNavItems.forEachIndexed { index, item ->
                menu.add(0, index, index, if (cfg.bottomNavDisplayMode == "icon") "" else item.title).apply {
                    if (cfg.bottomNavDisplayMode != "text") {
                        // A blank icon name falls back to one of five built-in names by index;
                        // index 7 gives "ic_nav_2". getIdentifier returns 0 for a missing
                        // drawable, and the item then has no icon.
                        val iconName = item.iconName.ifBlank { "ic_nav_${index % 5}" }
                        val iconRes = resources.getIdentifier(iconName, "drawable", packageName)
                        if (iconRes != 0) {
                            setIcon(iconRes)
                        }
                    }
                }
            }

            // Once the item views exist, apply the configured font size to every
            // label and center it.
            post {
                // Posted so it runs after the menu item views have been created and attached.
                // findViewsByType then reaches every label.
                findViewsByType(this, TextView::class.java).forEach { text ->
                    text.textSize = cfg.bottomNavFontSizeSp.toFloat()
                    text.setIncludeFontPadding(false)
                    text.gravity = Gravity.CENTER
                }
            }

            // Wire up item selection — switches WebView tab
            setOnItemSelectedListener { item ->
                switchToNavIndex(cfg, item.itemId)
                true
            }

            // Set initial selected tab
            selectedItemId = 0
            // Ensure initial tab's WebView is active
            switchToNavIndex(cfg, 0)
        }
    }

    /** Switch to the given nav index: hide current WebView, show/create target WebView. */
    private fun switchToNavIndex(cfg: RuntimeConfig, index: Int) {
        // Ids outside the item list are ignored and leave the current tab in place.
        if (index < 0 || index >= cfg.bottomNavItems.size) return
        // Set before a new WebView is loaded, so orderedLaunchCandidates sees the new index and
        // does not put the last-known-good URL ahead of this tab's own URL.
        activeNavIndex = index

        // Get or create WebView for this tab
        val targetWebView = webViews[index] ?: run {
            val newWebView = createConfiguredWebView(cfg)
            newWebView.isVisible = false
            webContainer?.addView(newWebView)
            // Load the tab's URL
            val url = resolveLaunchUrl(preferredUrl = cfg.bottomNavItems[index].url, cfg = cfg)
            if (url.isNotBlank()) {
                loadLaunchUrlWithPreflight(view = newWebView, preferredUrl = url, cfg = cfg)
            }
            webViews[index] = newWebView
            newWebView
        }

        // Toggle visibility: show target, hide all others
        webViews.forEach { (i, wv) ->
            wv.isVisible = (wv == targetWebView)
        }

        // Update webView reference to point to the active tab's WebView
        webView = targetWebView
    }

    // ── Bad URL tracking ──

    /**
     * Record a failure for the URL's origin. Once the failure count reaches
     * FAIL_LIMIT the origin is treated as blocked for the FAIL_TTL_MS window.
     */
    private fun recordUrlFailure(url: String) {
        val identity = urlFailureIdentity(url)
        // A blank identity has no stable key to record under, so nothing is written.
        if (identity.isBlank()) return
        badUrlStore?.let { store ->
            val countKey = failureCountKey(identity)
            val timeKey = failureTimeKey(identity)
            val editor = store.edit()
            // With FAIL_LIMIT 1, the first recorded failure already makes isBadUrl report the
            // origin as blocked.
            val nextCount = store.getInt(countKey, 0) + 1
            editor.putInt(countKey, nextCount)
            // Each failure refreshes the time, so the 24-hour window restarts from the latest
            // failure.
            editor.putLong(timeKey, System.currentTimeMillis())
            val lastGoodUrl = store.getString(KEY_LAST_GOOD_URL, "").orEmpty()
            // A failed origin must not be preferred as last-known-good.
            if (urlFailureIdentity(lastGoodUrl) == identity) {
                editor.remove(KEY_LAST_GOOD_URL)
            }
            // apply writes asynchronously. Later reads in the same process already see the new
            // values.
            editor.apply()
        }
    }

    /** Record a successful URL — remembers it as last-known-good and resets its failure count. */
    private fun recordUrlSuccess(url: String, cfg: RuntimeConfig) {
        val identity = urlFailureIdentity(url)
        if (identity.isBlank()) return
        val launchUrl = cfg.launchUrls.firstOrNull { urlFailureIdentity(it) == identity } ?: return
        badUrlStore?.edit()
            ?.putString(KEY_LAST_GOOD_URL, launchUrl)
            ?.remove(failureCountKey(identity))
            ?.remove(failureTimeKey(identity))
            ?.apply()
    }

    /** Check if a URL's origin is currently blocked (failures in the TTL window
     *  are at or above FAIL_LIMIT). Expired entries are cleaned up lazily. */
    private fun isBadUrl(url: String): Boolean {
        val identity = urlFailureIdentity(url)
        if (identity.isBlank()) return false
        val store = badUrlStore ?: return false
        val timeKey = failureTimeKey(identity)
        val lastFailAt = store.getLong(timeKey, 0L)
        // No timestamp means the origin never failed or its record was cleared.
        if (lastFailAt <= 0L) return false
        if (System.currentTimeMillis() - lastFailAt > FAIL_TTL_MS) {
            clearUrlFailure(identity)
            return false
        }
        return store.getInt(failureCountKey(identity), 0) >= FAIL_LIMIT
    }

    /** Reset failure record for an origin. */
    private fun clearUrlFailure(identity: String) {
        badUrlStore?.edit()
            ?.remove(failureCountKey(identity))
            ?.remove(failureTimeKey(identity))
            ?.apply()
    }

    /** Clear ALL failure records — used as a last-resort escape when every URL in
     *  the config is blocked. */
    private fun clearAllUrlFailures(cfg: RuntimeConfig) {
        badUrlStore?.edit()?.apply {
            cfg.launchUrls.forEach { url ->
                val identity = urlFailureIdentity(url)
                remove(failureCountKey(identity))
                remove(failureTimeKey(identity))
            }
            for (item in cfg.bottomNavItems) {
                val identity = urlFailureIdentity(item.url)
                remove(failureCountKey(identity))
                remove(failureTimeKey(identity))
            }
            apply()
        }
    }

    /** Return the last known good launch URL if it is still in the configured
     *  launch list, or null if none is on record. */
    private fun lastGoodLaunchUrl(cfg: RuntimeConfig): String? {
        val url = badUrlStore?.getString(KEY_LAST_GOOD_URL, "").orEmpty()
        val identity = urlFailureIdentity(url)
        if (identity.isBlank()) return null
        // Verify it's still in the current config's launch list
        return cfg.launchUrls.firstOrNull { urlFailureIdentity(it) == identity }
    }

    private fun failureCountKey(identity: String): String =
        "count_${identity}"

    private fun failureTimeKey(identity: String): String =
        "time_${identity}"

    /** Treat a launch entry as one origin when it is a real web URL. Everything
     *  else keeps its whole string as the identity. */
    private fun urlFailureIdentity(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host.orEmpty().lowercase(Locale.ROOT)
            if (host.isBlank()) {
                url.trim().lowercase(Locale.ROOT)
            } else {
                val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
                val port = uri.port
                if (port > 0) "$scheme://$host:$port" else "$scheme://$host"
            }
        } catch (_: Exception) {
            url.trim().lowercase(Locale.ROOT)
        }
    }

    // ── Auto-switch and fallback logic ──

    /** Try to switch to the next available launch URL after failure.
     *  Returns true if fallback was triggered (WebView will load the next URL). */
    private fun switchToNextLaunchUrl(view: WebView?, failedUrl: String, cfg: RuntimeConfig): Boolean {
        val nextUrl = nextLaunchUrlAfterFailure(failedUrl = failedUrl, cfg = cfg) ?: return false
        val target = view ?: return false
        // Stops the failing load so its remaining callbacks don't compete with the switch.
        target.stopLoading()
        showSwitchLoading()
        // Posted so the new load starts after the current WebViewClient callback has returned. It
        // goes through the preflight again, so the chosen URL can still be replaced by a later
        // candidate.
        target.post { loadLaunchUrlWithPreflight(view = target, preferredUrl = nextUrl, cfg = cfg) }
        swipeRefresh?.isRefreshing = false
        errorText?.isVisible = false
        return true
    }

    /** Pick the next reachable launch URL after a failure on `failedUrl`. */
    private fun nextLaunchUrlAfterFailure(failedUrl: String, cfg: RuntimeConfig): String? {
        val failedIdentity = urlFailureIdentity(failedUrl)
        if (failedIdentity.isBlank()) return null
        // Duplicate origins are collapsed and the first entry for each is kept. With only one
        // origin left, there is nothing to switch to.
        val candidates = cfg.launchUrls
            .filter { it.isNotBlank() }
            .distinctBy { urlFailureIdentity(it) }
        if (candidates.size <= 1) return null

        // Rotates the list to start after the failed origin. With candidates [A, B, C] and B
        // failed, the order is [C, A]. An origin not in the list keeps [A, B, C], and the filter
        // below still skips it.
        val startIndex = candidates.indexOfFirst { urlFailureIdentity(it) == failedIdentity }
        val ordered = if (startIndex >= 0) {
            candidates.drop(startIndex + 1) + candidates.take(startIndex)
        } else {
            candidates
        }

        // The failed origin was recorded just before this call, so the blocked check also excludes
        // it within the 24-hour window.
        return ordered.firstOrNull { candidate ->
            val candidateIdentity = urlFailureIdentity(candidate)
            candidateIdentity != failedIdentity && !isBadUrl(candidate)
        }
    }

    /** Check if the device has network connectivity. */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Detect 403-style pages even when the browser reports a successful HTTP response. */
    private fun shouldFallbackFromLoadedPage(url: String, title: String, cfg: RuntimeConfig): Boolean {
        val loadedIdentity = urlFailureIdentity(url)
        if (loadedIdentity.isBlank() || cfg.launchUrls.none { urlFailureIdentity(it) == loadedIdentity }) return false
        val normalizedTitle = title.lowercase(Locale.ROOT)
        return isForbiddenLikeContent(normalizedTitle) ||
            (normalizedTitle.contains("nginx") && normalizedTitle.contains("403"))
    }

    /** Some servers return HTTP 200 while rendering a 403 page in the body.
     *  Only intercept obvious forbidden-like content for configured launch URLs. */
    private fun inspectLoadedPageForFallback(view: WebView?, url: String, cfg: RuntimeConfig) {
        val target = view ?: return
        if (cfg.launchUrls.none { urlFailureIdentity(it) == urlFailureIdentity(url) }) return

        target.evaluateJavascript(
            "(function() { try { return (document.title || '') + '\\n' + (document.body ? (document.body.innerText || document.body.textContent || '') : ''); } catch (e) { return ''; } })();"
        ) { raw ->
            val content = raw.orEmpty().lowercase(Locale.ROOT)
            if (isForbiddenLikeContent(content)) {
                recordUrlFailure(url)
                switchToNextLaunchUrl(view = target, failedUrl = url, cfg = cfg)
            }
        }
    }

    /** Preflight the preferred launch URL and skip 403-like candidates.
     *  If the preferred URL looks like a 403/blocked endpoint, move to the next
     *  available launch URL instead of keeping the WebView on the blocked page. */
    private fun loadLaunchUrlWithPreflight(view: WebView, preferredUrl: String, cfg: RuntimeConfig) {
        val orderedCandidates = orderedLaunchCandidates(preferredUrl = preferredUrl, cfg = cfg)
        if (orderedCandidates.isEmpty()) return
        showSwitchLoading()

        // A single candidate is loaded directly with no probe, since there is nothing to fall back
        // to.
        if (orderedCandidates.size == 1) {
            view.loadUrl(orderedCandidates[0])
            return
        }

        // The probes use blocking HttpURLConnection, which can't run on the main thread. They run
        // one after another, each bounded by the 4 s connect and read timeouts.
        Thread {
            var selectedUrl: String? = null
            for (candidate in orderedCandidates) {
                val isBlocked = isBlockedLaunchUrl(candidate)
                if (isBlocked) {
                    recordUrlFailure(candidate)
                }
                if (!isBlocked) {
                    selectedUrl = candidate
                    break
                }
            }
            // When every candidate looks blocked, the last one is loaded anyway, and WebView's own
            // callbacks then handle its failure.
            val resolvedUrl = selectedUrl ?: orderedCandidates.last()

            runOnUiThread {
                // The activity may have finished while the probes ran. The WebView is touched only
                // while it is still alive.
                if (!isFinishing && !isDestroyed) {
                    view.loadUrl(resolvedUrl)
                }
            }
        }.start()
    }

    /**
     * bringToFront is needed because tab WebViews added after the overlay stack above it. Starting
     * a new fade cancels a running fade-out, whose end action then never hides the view.
     */
    private fun showSwitchLoading() {
        val loading = switchLoadingView ?: return
        loading.bringToFront()
        loading.isVisible = true
        loading.start()
        loading.animate().alpha(1f).setDuration(160).start()
    }

    /**
     * Only a visible overlay is faded. The spinner stops and the view hides after the 180 ms fade
     * completes.
     */
    private fun hideSwitchLoading() {
        val loading = switchLoadingView ?: return
        if (loading.isVisible) {
            loading.animate().alpha(0f).setDuration(180).withEndAction {
                switchLoadingView?.stop()
                switchLoadingView?.isVisible = false
            }.start()
        }
    }

    /** Return URL candidates in the best order to probe first.
     *  On the first tab the last known-good URL comes first, then the preferred
     *  target URL, then the other configured launch URLs. */
    private fun orderedLaunchCandidates(preferredUrl: String, cfg: RuntimeConfig): List<String> {
        val candidates = mutableListOf<String>()
        // Prefer the already-known working entry when it is present; the other tabs open their own URL.
        lastGoodLaunchUrl(cfg)?.takeIf { activeNavIndex == 0 }?.let { lastGoodUrl ->
            if (lastGoodUrl.isNotBlank()) {
                candidates.add(lastGoodUrl)
            }
        }
        if (preferredUrl.isNotBlank()) candidates.add(preferredUrl)
        candidates.addAll(cfg.launchUrls)

        return candidates
            .filter { it.isNotBlank() }
            .distinctBy { urlFailureIdentity(it) }
    }

    /** Probe a candidate URL and treat 403/forbidden-like responses as blocked. */
    private fun isBlockedLaunchUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        // Non-web entries are never probed and count as not blocked.
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return false

        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection)
            // HttpURLConnection follows redirects only within the same protocol.
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Mobile Safari/537.36")

            // Reading responseCode sends the request. For codes of 400 and above, the body comes
            // from errorStream.
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { input ->
                input.bufferedReader(Charsets.UTF_8).use { reader ->
                    val buffer = CharArray(4096)
                    // A single read takes at most 4096 chars, possibly fewer, so only the start of
                    // the body is checked.
                    val read = reader.read(buffer)
                    if (read > 0) String(buffer, 0, read) else ""
                }
            }.orEmpty().lowercase(Locale.ROOT)

            // Any 4xx or 5xx counts as blocked, whatever the body says.
            if (code in 400..599) return true
            isForbiddenLikeContent(body)
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    /** Detect the common "403 Forbidden" marker in a small text snapshot. */
    private fun isForbiddenLikeContent(text: String): Boolean {
        return text.contains("403 forbidden")
    }

    /** Choose the launch URL to use.
     *  Priority: last known-good URL (first tab) → preferred target URL → other configured URLs,
     *  skipping blocked origins. */
    private fun resolveLaunchUrl(preferredUrl: String, cfg: RuntimeConfig): String {
        val candidates = orderedLaunchCandidates(preferredUrl = preferredUrl, cfg = cfg)
        val resolved = candidates.firstOrNull { !isBadUrl(it) }
        if (resolved != null) return resolved

        // All URLs blocked — clear all failures and try from the top
        clearAllUrlFailures(cfg)
        return candidates.firstOrNull().orEmpty()
    }

    /**
     * The checked spec comes first because ColorStateList uses the first matching state set. The
     * empty spec matches every state and serves as the normal color.
     */
    private fun navColorStateList(normalColor: String, selectedColor: String): ColorStateList {
        val colors = intArrayOf(
            parseColorOrDefault(selectedColor, Color.parseColor("#0F766E")),
            parseColorOrDefault(normalColor, Color.parseColor("#334155"))
        )
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        return ColorStateList(states, colors)
    }

    /**
     * Recursively find all views of a given type in the view hierarchy.
     * Used to locate the TextView labels inside BottomNavigationView.
     */
    private fun <T : View> findViewsByType(root: View, type: Class<T>): List<T> {
        val result = mutableListOf<T>()
        if (type.isInstance(root)) type.cast(root)?.let { result.add(it) }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                result.addAll(findViewsByType(root.getChildAt(i), type))
            }
        }
        return result
    }

    /**
     * Uses the same guard as event logging. Without both values, no check is made.
     */
    private fun checkForUpdate(cfg: RuntimeConfig) {
        val taskId = cfg.updateTaskId
        val serverUrl = cfg.updateServerUrl
        if (taskId.isBlank() || serverUrl.isBlank()) return

        val checker = UpdateChecker(this, taskId, serverUrl)
        checker.checkForUpdate { result ->
            if (result is UpdateChecker.UpdateResult.HasUpdate) {
                // The dialog is built on the UI thread, whatever thread delivers the check result.
                runOnUiThread {
                    showUpdateDialog(result, checker)
                }
            }
        }
    }

    private fun showUpdateDialog(
        update: UpdateChecker.UpdateResult.HasUpdate,
        checker: UpdateChecker
    ) {
        // Forced updates use a separate message and, below, a dialog that can't be cancelled and
        // offers no later or ignore choice.
        val message = if (update.forceUpdate) {
            getString(R.string.update_force_message, update.versionName)
        } else {
            getString(R.string.update_message, update.versionName)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(message)

        if (update.forceUpdate) {
            // Force update: the dialog cannot be dismissed
            dialog.setCancelable(false)
            dialog.setPositiveButton(R.string.update_now) { _, _ ->
                downloadAndInstallUpdate(update, checker)
            }
        } else {
            dialog.setPositiveButton(R.string.update_now) { _, _ ->
                downloadAndInstallUpdate(update, checker)
            }
            dialog.setNegativeButton(R.string.update_later, null)
            // Ignoring lets the checker skip this versionName in later checks.
            dialog.setNeutralButton(R.string.update_ignore) { _, _ ->
                checker.ignoreVersion(update.versionName)
            }
        }

        dialog.show()
    }

    /**
     * A non-cancellable dialog shows the download percentage. Both downloader callbacks are moved
     * to the UI thread before they touch dialogs.
     */
    private fun downloadAndInstallUpdate(
        update: UpdateChecker.UpdateResult.HasUpdate,
        checker: UpdateChecker
    ) {
        // Show progress dialog
        val progressDialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_downloading, 0))
            .setCancelable(false)
            .create()
        progressDialog.show()

        val downloader = UpdateDownloader(
            this,
            { percent ->
                runOnUiThread {
                    progressDialog.setMessage(getString(R.string.update_downloading, percent))
                }
            },
            { file ->
                runOnUiThread {
                    progressDialog.dismiss()
                    // The update is marked installed before installApk is called, and only when
                    // the downloaded file exists. A null or missing file shows the failure dialog
                    // instead.
                    if (file != null && file.exists()) {
                        checker.markUpdateInstalled(update.serverUpdateTime, update.versionName)
                        installApk(this, file)
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.update_title)
                            .setMessage(R.string.update_download_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            }
        )
        downloader.downloadApk(update.apkUrl)
    }

    /**
     * Three paths share one countdown. Without a custom splash, the built-in one fades in over 220
     * ms, stays for the configured time and fades out over 280 ms; 3000 ms therefore shows for
     * about 3.5 s. With a custom splash but no splash_image drawable, the built-in splash shows
     * with no animation. Otherwise the image fades out after the duration.
     */
    private fun showSplash(cfg: RuntimeConfig) {
        startSplashCountdown(cfg.splashDurationMs)
        if (!cfg.hasSplash) {
            // No custom splash — show built-in branded splash and hide only after the
            // configured duration.
            defaultSplash?.alpha = 0f
            defaultSplash?.isVisible = true
            defaultSplash?.animate()?.alpha(1f)?.setDuration(220)?.withEndAction {
                // Schedule the fade-out once the fade-in has finished.
                defaultSplash?.postDelayed({
                    defaultSplash?.animate()
                        ?.alpha(0f)
                        ?.setDuration(280)
                        ?.withEndAction {
                            defaultSplash?.isVisible = false
                            hideSplashCountdown()
                        }
                        ?.start()
                }, cfg.splashDurationMs.toLong())
            }?.start()
            return
        }
        // Check if a splash image resource is bundled
        val splashRes = resources.getIdentifier("splash_image", "drawable", packageName)
        if (splashRes == 0) {
            // No splash image resource — show built-in splash as fallback
            defaultSplash?.isVisible = true
            defaultSplash?.postDelayed({
                defaultSplash?.isVisible = false
                hideSplashCountdown()
            }, cfg.splashDurationMs.toLong())
            return
        }
        defaultSplash?.isVisible = false
        splash?.isVisible = true
        splash?.setImageResource(splashRes)
        splash?.postDelayed({
            splash?.animate()
                ?.alpha(0f)
                ?.setDuration(280)
                ?.withEndAction {
                    splash?.isVisible = false
                    // Alpha is restored so the splash view would be opaque again if shown later.
                    splash?.alpha = 1f
                    hideSplashCountdown()
                }
                ?.start()
        }, cfg.splashDurationMs.toLong())
    }

    /**
     * endTime is fixed, so the shown seconds follow real time even when ticks run late. Integer
     * division floors, so 2999 ms shows 2. The first tick runs at once, then once a second until
     * 0.
     */
    private fun startSplashCountdown(durationMs: Int) {
        val endTime = System.currentTimeMillis() + durationMs
        splashCountdown?.isVisible = true
        // Removes an earlier tick loop so two loops never update the text at the same time.
        splashCountdownRunnable?.let { splashHandler.removeCallbacks(it) }
        splashCountdownRunnable = object : Runnable {
            override fun run() {
                val remaining = ((endTime - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
                splashCountdown?.text = getString(R.string.splash_countdown, remaining)
                if (remaining > 0) {
                    splashHandler.postDelayed(this, 1000L)
                }
            }
        }
        splashCountdownRunnable?.run()
    }

    /**
     * Called from each splash path's end action. It stops the ticks even when the count hasn't
     * reached 0.
     */
    private fun hideSplashCountdown() {
        splashCountdownRunnable?.let { splashHandler.removeCallbacks(it) }
        splashCountdownRunnable = null
        splashCountdown?.isVisible = false
    }

    private fun applySystemInsets(cfg: RuntimeConfig) {
        // Both views must exist in the layout because of the non-null assertions. The toolbar
        // takes the status-bar height as top padding only when shown.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar!!) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            if (cfg.toolbarEnabled) {
                view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
            }
            // Insets are returned unconsumed so other views still receive them.
            insets
        }
        // The bottom nav always takes the navigation-bar height as bottom padding, even while
        // hidden.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav!!) { view, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navBottom)
            insets
        }
    }

    /**
     * A "light appearance" means dark icons, so style "dark" sets it to true. Any other value
     * gives light icons.
     */
    private fun applySystemBarStyle(cfg: RuntimeConfig) {
        val statusDark = cfg.statusBarStyle == "dark"
        val navDark = cfg.navigationBarStyle == "dark"
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = statusDark
            isAppearanceLightNavigationBars = navDark
        }
    }

    /**
     * Color.parseColor accepts forms such as "#FF0000" and known color names. Anything it rejects,
     * such as "not-a-color", returns fallback.
     */
    private fun parseColorOrDefault(colorValue: String, fallback: Int): Int {
        return try {
            Color.parseColor(colorValue)
        } catch (_: IllegalArgumentException) {
            fallback
        }
    }

    companion object {
        /** Maximum failures before an origin is blocked. Default 1: a browser-level failure on any route blocks the whole origin. */
        private const val FAIL_LIMIT = 1
        /** TTL for blocked entries: 24 hours. After this window, the origin is rechecked on its next launch. */
        private const val FAIL_TTL_MS = 86_400_000L
        /** Preference key for the last launch URL that loaded successfully. */
        private const val KEY_LAST_GOOD_URL = "last_good_url"
    }
}
