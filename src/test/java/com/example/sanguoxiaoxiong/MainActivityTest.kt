package com.example.sanguoxiaoxiong

import android.content.pm.ActivityInfo
import android.webkit.WebView
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun startLoadsPortalInPortraitWithTheBrowserScreen() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("http://portal.example?from=hykb", shadowOf(webView).lastLoadedUrl)
        for (id in listOf(R.id.backButton, R.id.forwardButton, R.id.bookmarkButton, R.id.bookmarkManagerButton)) {
            assertNotNull(activity.findViewById<ImageButton>(id))
        }
    }
}
