package com.example.sanguoxiaoxiong

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): Robolectric, the device stand-in and this app's host here,
 * launches MainActivity; this prints the URL the WebView was asked to load and writes a
 * screenshot of the window to target/start.png. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // setup() runs create, start, resume and the first layout, so the decor view already has a
        // size.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val window = activity.window.decorView
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        // PNG is lossless, so the quality argument of 100 has no effect. The path is relative to
        // the working directory.
        File("target/start.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
