/*
 * Starts MainActivity once under Robolectric with native graphics and lets it run for about five
 * seconds. It then saves a PNG of the window and prints the toolbar title, the tab titles, each
 * WebView's loaded URL and the message of any dialog still showing.
 */
package com.norlenor.d_c_g

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

/**
 * The start, kept out of the plain test run: does the host's part under Robolectric and no more.
 *   mvn test -Dtest=AppStart [-Dupdate.server=http://127.0.0.1:8099 -Dupdate.task=demo]
 * Without update.server the settings are used as they ship.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The update.server property points the app at another update server before the activity
        // is built. The task defaults to demo when update.task is not given.
        System.getProperty("update.server")?.let { server ->
            AppRuntimeConfig.DEFAULT = AppRuntimeConfig.DEFAULT.copy(
                updateServerUrl = server,
                updateTaskId = System.getProperty("update.task", "demo")
            )
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each of the fifty rounds sleeps 100 ms of real time, so background threads can progress,
        // then advances the main looper 100 ms, so delayed main-thread work runs as well.
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
        // window including the bars.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val menu = activity.requireViewById<BottomNavigationView>(R.id.bottomNav).menu
        println("toolbar title: ${activity.requireViewById<MaterialToolbar>(R.id.toolbar).title}")
        println("tabs: ${(0 until menu.size()).map { menu.getItem(it).title }}")
        activity.webViews().forEachIndexed { index, view -> println("WebView $index loads: ${loadedUrl(view)}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        }
        println("screenshot: target/start.png")
    }
}
