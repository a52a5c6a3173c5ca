/*
 * Holds startup settings as immutable plain data: RuntimeConfig groups launch URLs, splash, system
 * bar, toolbar, back mode, bottom navigation, script and storage switches and update fields, and
 * lists its bottom tabs as NavItem values.
 */
package com.norlenor.d_c_g

/**
 * Styles, modes and colors stay raw strings, and nothing here checks them, ties launchUrl to
 * launchUrls or bounds the integer sizes and duration. As a data class, copy() gives a changed
 * instance, and equality compares every field.
 */
data class RuntimeConfig(
    val launchUrl: String,
    val launchUrls: List<String>,
    val hasSplash: Boolean,
    val immersive: Boolean,
    val statusBarStyle: String,
    val statusBarColor: String,
    val navigationBarStyle: String,
    val navigationBarColor: String,
    val splashDurationMs: Int,
    val toolbarEnabled: Boolean,
    val toolbarTitleMode: String,
    val toolbarFixedTitle: String,
    val backMode: String,
    val bottomNavEnabled: Boolean,
    val bottomNavBackgroundColor: String,
    val bottomNavTextColor: String,
    val bottomNavIconColor: String,
    val bottomNavSelectedColor: String,
    val bottomNavHeightDp: Int,
    val bottomNavFontSizeSp: Int,
    val bottomNavDisplayMode: String,
    val hasUploadedNavIcons: Boolean,
    val bottomNavItems: List<NavItem>,
    val javaScriptEnabled: Boolean,
    val domStorageEnabled: Boolean,
    val jsBridgeEnabled: Boolean,
    val pullToRefreshEnabled: Boolean,
    val updateTaskId: String,
    val updateServerUrl: String,
)

/** One bottom navigation tab: its label, the URL it opens and an optional drawable name for its icon. */
data class NavItem(
    val title: String,
    val url: String,
    val iconName: String,
)
