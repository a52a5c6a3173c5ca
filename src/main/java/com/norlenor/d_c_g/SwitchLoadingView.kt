package com.norlenor.d_c_g

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.view.isVisible

/** Overlay shown while the app switches to another launch URL: a spinning indicator from start() to stop(). */
class SwitchLoadingView(context: Context) : FrameLayout(context) {
    private val indicator = ProgressBar(context).apply {
        isIndeterminate = true
        isVisible = false
    }

    init {
        setBackgroundColor(Color.parseColor("#E6FFFFFF"))
        isClickable = true
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun start() {
        indicator.isVisible = true
    }

    fun stop() {
        indicator.isVisible = false
    }
}
