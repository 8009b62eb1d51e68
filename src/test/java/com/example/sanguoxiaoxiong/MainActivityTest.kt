/*
 * Robolectric tests drive MainActivity from the outside. They click its buttons, call its
 * WebViewClient callbacks directly, push WebView history entries and read shadows, toasts, dialogs
 * and preferences. The shadow WebView records `loadUrl` and holds a history list, but it never
 * fires page callbacks, so tests call `onPageFinished` themselves wherever the activity must react
 * to a finished page. JUnit builds a new instance for every test method, so each test starts from
 * a freshly created activity made by the field initializers below.
 */
package com.example.sanguoxiaoxiong

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Region
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Trace
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The address the activity loads on first start; tests compare `lastLoadedUrl` and the saved
     * bookmark list against it.
     */
    private val portal = "http://portal.example?from=hykb"
    /**
     * `setup()` runs the activity through create, start, resume and visible, so the portal load
     * and button wiring have already happened when a test body begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    /**
     * The client the activity installed; tests use it to simulate page completion and link clicks.
     */
    private val client = shadowOf(webView).webViewClient

    private fun button(id: Int) = activity.findViewById<ImageButton>(id)

    /**
     * The comparison relies on `PorterDuffColorFilter` equality by color and mode, so a matching
     * color with another mode still fails.
     */
    private fun assertTint(color: String, id: Int) =
        assertEquals(PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP), button(id).colorFilter)

    /**
     * Checks the star by the resource its drawable was inflated from, read through the shadow, and
     * by its tint.
     */
    private fun assertStar(drawable: Int, color: String) {
        assertEquals(drawable, shadowOf(button(R.id.bookmarkButton).drawable).createdFromResId)
        assertTint(color, R.id.bookmarkButton)
    }

    /**
     * Null when no dialog has been shown yet in this test.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * After setup the activity must be portrait, have requested the portal, and have inflated all
     * four toolbar buttons.
     */
    @Test
    fun startLoadsPortalInPortraitWithTheBrowserScreen() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(portal, shadowOf(webView).lastLoadedUrl)
        for (id in listOf(R.id.backButton, R.id.forwardButton, R.id.bookmarkButton, R.id.bookmarkManagerButton)) {
            assertNotNull(button(id))
        }
    }

    /**
     * The portal load adds no history entry here, so after two pushes the history holds only /1
     * and /2, with /1 at index 0.
     */
    @Test
    fun backAndForwardFollowTheHistory() {
        // The test calls `onPageFinished` after each history change before it checks the buttons,
        // since that is where their state is read from.
        client.onPageFinished(webView, portal)
        assertFalse(button(R.id.backButton).isEnabled || button(R.id.forwardButton).isEnabled)
        assertTint("#BDBDBD", R.id.backButton)

        shadowOf(webView).pushEntryToHistory("https://example.org/1")
        shadowOf(webView).pushEntryToHistory("https://example.org/2")
        client.onPageFinished(webView, "https://example.org/2")
        assertTrue(button(R.id.backButton).isEnabled)
        assertFalse(button(R.id.forwardButton).isEnabled)
        assertTint("#212121", R.id.backButton)
        assertTint("#BDBDBD", R.id.forwardButton)

        // Back moves to /1, which has nothing before it, so back turns off and forward turns on.
        button(R.id.backButton).performClick()
        assertEquals("https://example.org/1", webView.url)
        client.onPageFinished(webView, "https://example.org/1")
        assertFalse(button(R.id.backButton).isEnabled)
        assertTrue(button(R.id.forwardButton).isEnabled)
        assertTint("#212121", R.id.forwardButton)
        button(R.id.forwardButton).performClick()
        assertEquals("https://example.org/2", webView.url)

        // System back follows WebView history while it can go back; from /1 nothing is left, so
        // the activity finishes.
        activity.onBackPressed()
        assertEquals("https://example.org/1", webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun starAddsAndRemovesTheCurrentPage() {
        // Set up with a saved-state Bundle, this activity loads no URL, as
        // `webViewStateComesBackOnRecreation` also shows, so the star has no page to add and no
        // toast appears.
        val noUrlYet = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get()
        noUrlYet.findViewById<ImageButton>(R.id.bookmarkButton).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())

        // The first click on the portal adds it and shows the filled amber star; the second
        // removes it and restores the outlined grey one.
        button(R.id.bookmarkButton).performClick()
        assertEquals("已添加到书签", ShadowToast.getTextOfLatestToast())
        assertStar(R.drawable.ic_bookmark_filled, "#FFC107")

        button(R.id.bookmarkButton).performClick()
        assertEquals("已移除书签", ShadowToast.getTextOfLatestToast())
        assertStar(R.drawable.ic_bookmark_border, "#616161")
    }

    @Test
    fun bookmarkManagerListsOpensAndClears() {
        // With an empty list the manager only shows a toast and opens no dialog.
        button(R.id.bookmarkManagerButton).performClick()
        assertEquals("暂无书签", ShadowToast.getTextOfLatestToast())
        assertNull(latestDialog())

        button(R.id.bookmarkButton).performClick()
        // The address has no scheme, yet opening it yields an https URL; the test fixes only that
        // result, not whether the prefix is added on save or on open.
        webView.loadUrl("example.org/page")
        button(R.id.bookmarkButton).performClick()
        button(R.id.bookmarkManagerButton).performClick()
        val dialog = latestDialog()!!
        // The title embeds the bookmark count, here the portal plus the page.
        assertEquals("书签管理 (2个)", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Position 1 is the second bookmark added, so the list keeps insertion order.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)

        button(R.id.bookmarkManagerButton).performClick()
        // The negative button leads to a confirmation dialog; `idle()` runs the queued main-looper
        // work so it is showing before it is read.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val confirm = latestDialog()!!
        assertEquals("确认清空?", confirm.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        button(R.id.bookmarkManagerButton).performClick()
        assertEquals("暂无书签", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bookmarksPersistAcrossRestarts() {
        button(R.id.bookmarkButton).performClick()
        // Storage format: prefs file "BrowserPrefs", key "saved_bookmarks", value a JSON array of
        // URL strings.
        val json = activity.getSharedPreferences("BrowserPrefs", Context.MODE_PRIVATE).getString("saved_bookmarks", null)
        assertArrayEquals(arrayOf(portal), Gson().fromJson(json, Array<String>::class.java))

        // A new activity reads the same preferences; its star becomes filled once a page with the
        // bookmarked URL finishes.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val restartedWebView = restarted.findViewById<WebView>(R.id.webView)
        shadowOf(restartedWebView).webViewClient.onPageFinished(restartedWebView, portal)
        val star = restarted.findViewById<ImageButton>(R.id.bookmarkButton)
        assertEquals(R.drawable.ic_bookmark_filled, shadowOf(star.drawable).createdFromResId)
    }

    @Test
    fun qqGroupLinksGoToAnotherAppOrTheClipboard() {
        val link = "https://qm.qq.com/q/group"
        // Ordinary links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"))

        // The group link is intercepted. The WebView stays on the portal, and with no app able to
        // view https the link is copied to the clipboard, shown in a dialog and announced by a
        // toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        assertEquals(portal, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(link, latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("未找到浏览器应用，链接已复制", ShadowToast.getTextOfLatestToast())

        // Registering an activity that handles VIEW for https makes the same link start an
        // ACTION_VIEW intent carrying the link as data.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.dataString)
    }

    @Test
    fun lastPageIsSavedOnceTouchedAndLoadedAgainOnResume() {
        // No touch has happened yet, so pause stores nothing under "LAST_URL" and resume leaves
        // the portal as the last requested load.
        client.onPageFinished(webView, "https://example.org/untouched")
        controller.pause().resume()
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("LAST_URL", null))
        assertEquals(portal, shadowOf(webView).lastLoadedUrl)

        // A single ACTION_DOWN is enough; after it, the finished URL is saved on pause and loaded
        // again on resume.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        client.onPageFinished(webView, "https://example.org/last")
        controller.pause().resume()
        assertEquals("https://example.org/last", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webViewStateComesBackOnRecreation() {
        // Recreation with an empty history requests no URL, so the portal is not loaded when saved
        // state exists.
        controller.recreate()
        val recreated = controller.get().findViewById<WebView>(R.id.webView)
        assertNull(shadowOf(recreated).lastLoadedUrl)

        // With two entries, recreation restores the WebView's own state: it lands on /2 and can
        // still go back to /1.
        shadowOf(recreated).pushEntryToHistory("https://example.org/1")
        shadowOf(recreated).pushEntryToHistory("https://example.org/2")
        controller.recreate()
        val restored = controller.get().findViewById<WebView>(R.id.webView)
        assertEquals("https://example.org/2", restored.url)
        assertTrue(restored.canGoBack())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun traceWrappersCallThePlatformOnRealViews() {
        // Attaching the drawer to the window is needed because `rootWindowInsets` is null for a
        // detached view.
        val drawer = DrawerLayout(activity)
        activity.addContentView(drawer, DrawerLayout.LayoutParams(10, 10))
        assertNotNull(Trace.m(drawer))
        assertEquals(drawer.rootWindowInsets, Trace.m(drawer))

        val editorInfo = EditorInfo()
        // The assertions check each wrapper against the platform property it reads or writes on a
        // real view.
        Trace.m(editorInfo, arrayOf("image/png"))
        assertArrayEquals(arrayOf("image/png"), editorInfo.contentMimeTypes)

        val bottomAppBar = BottomAppBar(activity)
        // Per the assertions, `m$1` sets the spot shadow color and `m` the ambient one, so
        // swapping them fails here.
        Trace.`m$1`(bottomAppBar, Color.RED)
        Trace.m(bottomAppBar, Color.BLUE)
        assertEquals(Color.RED, bottomAppBar.outlineSpotShadowColor)
        assertEquals(Color.BLUE, bottomAppBar.outlineAmbientShadowColor)

        val appBarLayout = AppBarLayout(activity)
        val foreground = ColorDrawable(Color.GREEN)
        appBarLayout.foreground = foreground
        assertSame(foreground, Trace.m(appBarLayout))
        Trace.m(appBarLayout, false)
        assertFalse(appBarLayout.isKeyboardNavigationCluster)

        val region = Region(0, 0, 10, 10)
        // A one-entry map yields info with exactly that region at index 0.
        val info = Trace.m(mapOf(region to drawer))
        assertEquals(1, info.regionCount)
        assertEquals(region, info.getRegionAt(0))
    }
}
