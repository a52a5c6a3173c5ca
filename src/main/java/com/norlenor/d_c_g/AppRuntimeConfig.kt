/*
 * Holds the single RuntimeConfig the app starts from, as a mutable property on an object, so any
 * reader of AppRuntimeConfig.DEFAULT sees whatever was last assigned.
 */
package com.norlenor.d_c_g

/** The settings the app ships with. A var, so that a start or a test can put a copy in its place. */
object AppRuntimeConfig {
    /**
     * The two launch URLs give a second origin to move to when the first fails. The three tabs
     * point at pages on those origins. The empty updateTaskId and updateServerUrl leave the update
     * settings blank.
     */
    var DEFAULT = RuntimeConfig(
        launchUrl = "https://www.example.com/",
        launchUrls = listOf("https://www.example.com/", "https://www.example.org/"),
        hasSplash = true,
        immersive = false,
        statusBarStyle = "light",
        statusBarColor = "#0F766E",
        navigationBarStyle = "dark",
        navigationBarColor = "#FFFFFF",
        splashDurationMs = 3000,
        toolbarEnabled = true,
        toolbarTitleMode = "app_name",
        toolbarFixedTitle = "",
        backMode = "history",
        bottomNavEnabled = true,
        bottomNavBackgroundColor = "#FFFFFF",
        bottomNavTextColor = "#334155",
        bottomNavIconColor = "#334155",
        bottomNavSelectedColor = "#0F766E",
        bottomNavHeightDp = 56,
        bottomNavFontSizeSp = 12,
        bottomNavDisplayMode = "both",
        hasUploadedNavIcons = false,
        bottomNavItems = listOf(
            NavItem(title = "Home", url = "https://www.example.com/", iconName = ""),
            NavItem(title = "News", url = "https://www.example.com/news", iconName = ""),
            NavItem(title = "About", url = "https://www.example.org/about", iconName = ""),
        ),
        javaScriptEnabled = true,
        domStorageEnabled = true,
        jsBridgeEnabled = true,
        pullToRefreshEnabled = true,
        updateTaskId = "",
        updateServerUrl = "",
    )
}
