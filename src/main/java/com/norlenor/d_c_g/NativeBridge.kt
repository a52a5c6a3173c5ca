package com.norlenor.d_c_g

import android.webkit.JavascriptInterface

/** What pages reach as window.NativeBridge: the app's build facts. */
class NativeBridge {
    @JavascriptInterface
    fun getApplicationId(): String = BuildConfig.APPLICATION_ID

    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE
}
