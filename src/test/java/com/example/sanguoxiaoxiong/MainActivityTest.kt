package com.example.sanguoxiaoxiong

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val client = shadowOf(webView).webViewClient

    @Test
    fun startLoadsPortalInPortraitWithTheBrowserScreen() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("http://portal.example?from=hykb", shadowOf(webView).lastLoadedUrl)
        for (id in listOf(R.id.backButton, R.id.forwardButton, R.id.bookmarkButton, R.id.bookmarkManagerButton)) {
            assertNotNull(activity.findViewById<ImageButton>(id))
        }
    }

    @Test
    fun lastPageIsSavedOnceTouchedAndLoadedAgainOnResume() {
        client.onPageFinished(webView, "https://example.org/untouched")
        controller.pause().resume()
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("LAST_URL", null))
        assertEquals("http://portal.example?from=hykb", shadowOf(webView).lastLoadedUrl)

        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        client.onPageFinished(webView, "https://example.org/last")
        controller.pause().resume()
        assertEquals("https://example.org/last", shadowOf(webView).lastLoadedUrl)
    }
}
