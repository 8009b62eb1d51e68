/*
 * Runs a single-screen browser: a WebView opens a fixed start page, and toolbar buttons move back
 * and forward, toggle a bookmark for the current page, and open a bookmark list. After each page
 * load the WebView client refreshes the button states and, once the user has touched the page,
 * stores the URL. Bookmarks live in an in-memory list that is written to the "BrowserPrefs" store
 * as a Gson JSON array on every change. The last URL goes to a separate activity-private
 * preference store and is reloaded on resume. URLs with a certain prefix are handed to an outside
 * app instead of the WebView.
 */
package com.example.sanguoxiaoxiong

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Owns the WebView, the four toolbar buttons and the bookmark list; every view field is lateinit
 * and must be assigned by initViews before any listener or update method touches it.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var bookmarkButton: ImageButton
    private lateinit var bookmarkManagerButton: ImageButton
    /**
     * Holds URLs in insertion order without duplicates, because addBookmark checks before adding;
     * it is the single source for the star icon and the list dialog.
     */
    private val bookmarks = mutableListOf<String>()
    private lateinit var sharedPreferences: SharedPreferences
    private val BOOKMARKS_KEY = "saved_bookmarks"
    /**
     * Becomes true on the first touch of the WebView or after a restore; until then, finished
     * pages are not stored as the last URL and onResume reloads nothing.
     */
    private var hasUserNavigated = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 锁定方向为竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The layout must be set before initViews looks up views; loadBookmarks only reads
        // preferences, so it can safely run before that.
        setContentView(R.layout.activity_main)

        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences("BrowserPrefs", MODE_PRIVATE)

        // 加载保存的书签
        loadBookmarks()

        initViews()
        setupWebView()
        initWebView()
        setupButtonListeners()

        // 初次加载指定网址
        if (savedInstanceState == null) {
            webView.loadUrl("http://portal.example?from=hykb")
        }
    }

    private fun initViews() {
        webView = findViewById(R.id.webView)
        backButton = findViewById(R.id.backButton)
        forwardButton = findViewById(R.id.forwardButton)
        bookmarkButton = findViewById(R.id.bookmarkButton)
        bookmarkManagerButton = findViewById(R.id.bookmarkManagerButton)

        // 设置图标颜色
        bookmarkManagerButton.setColorFilter(Color.parseColor("#616161"))
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL itself after it has been
            // passed to openQQGroup.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // 拦截QQ群链接
                if (url.startsWith("https://qm.qq.com/q/")) {
                    openQQGroup(url)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // 页面加载完成且用户已主动操作后保存URL
                if (hasUserNavigated) {
                    saveCurrentUrl(url)
                }
                if (url != null) {
                    updateNavigationButtons()
                    updateBookmarkButtonState(url)
                }
            }
        }
    }

    // 打开QQ群链接
    private fun openQQGroup(groupUrl: String) {
        // Handles both failure paths the same way: when no app can resolve the intent, or when
        // anything throws, the link is copied and a toast is shown.
        try {
            // 尝试用浏览器打开链接
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(groupUrl)).apply {
                // 以新任务方式启动
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // 不限定处理应用的包名
                setPackage(null)
            }

            // 检查是否有应用可以处理这个Intent
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // 如果没有浏览器应用，尝试其他方式
                copyToClipboard(groupUrl)
                showToast("未找到浏览器应用，链接已复制")
            }
        } catch (e: Exception) {
            // 捕获所有异常，确保不闪退
            copyToClipboard(groupUrl)
            showToast("跳转失败，链接已复制到剪贴板\n$groupUrl")
        }
    }

    // 复制链接到剪贴板
    private fun copyToClipboard(text: String) {
        // When the copy succeeds the user sees both this dialog and the caller's toast; a failure
        // shows only the long toast here.
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("QQ群链接", text)
            clipboard.setPrimaryClip(clip)

            // 显示提示框
            AlertDialog.Builder(this)
                .setTitle("链接已复制")
                .setMessage(text)
                .setPositiveButton("确定", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(this, "复制失败，请手动保存链接", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupButtonListeners() {
        backButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        forwardButton.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }

        bookmarkButton.setOnClickListener {
            // A null URL (no page yet) becomes empty and is ignored, so the empty string is never
            // bookmarked.
            val currentUrl = webView.url ?: ""
            if (currentUrl.isNotEmpty()) {
                toggleBookmark(currentUrl)
            }
        }

        bookmarkManagerButton.setOnClickListener {
            showBookmarksDialog()
        }
    }

    private fun loadUrl(url: String) {
        val formattedUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "https://$url"
        }
        webView.loadUrl(formattedUrl)
    }

    private fun updateNavigationButtons() {
        // A disabled button is also drawn in the lighter grey, so its look matches whether the
        // history allows that step.
        backButton.isEnabled = webView.canGoBack()
        forwardButton.isEnabled = webView.canGoForward()

        backButton.setColorFilter(
            Color.parseColor(if (webView.canGoBack()) "#212121" else "#BDBDBD")
        )
        forwardButton.setColorFilter(
            Color.parseColor(if (webView.canGoForward()) "#212121" else "#BDBDBD")
        )
    }

    private fun updateBookmarkButtonState(url: String) {
        val isBookmarked = bookmarks.contains(url)
        bookmarkButton.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isBookmarked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark_border
            )
        )
        bookmarkButton.setColorFilter(Color.parseColor(if (isBookmarked) "#FFC107" else "#616161"))
    }

    private fun toggleBookmark(url: String) {
        // The duplicate check in addBookmark only matters for direct calls, because this branch
        // already excludes existing URLs.
        if (bookmarks.contains(url)) {
            removeBookmark(url)
        } else {
            addBookmark(url)
        }
    }

    private fun addBookmark(url: String) {
        if (!bookmarks.contains(url)) {
            bookmarks.add(url)
            saveBookmarks()
            updateBookmarkButtonState(url)
            showToast("已添加到书签")
        }
    }

    private fun removeBookmark(url: String) {
        // Persists and repaints even if the URL was absent, which leaves the state unchanged.
        bookmarks.remove(url)
        saveBookmarks()
        updateBookmarkButtonState(url)
        showToast("已移除书签")
    }

    private fun showBookmarksDialog() {
        if (bookmarks.isEmpty()) {
            showToast("暂无书签")
            return
        }

        AlertDialog.Builder(this)
            .setTitle("书签管理 (${bookmarks.size}个)")
            .setItems(bookmarks.toTypedArray<CharSequence>()) { _, which ->
                loadUrl(bookmarks[which])
            }
            .setPositiveButton("关闭", null)
            .setNegativeButton("清空书签") { _, _ ->
                confirmClearBookmarks()
            }
            .show()
    }

    private fun confirmClearBookmarks() {
        AlertDialog.Builder(this)
            .setTitle("确认清空?")
            .setMessage("将删除所有收藏的网址")
            .setPositiveButton("确定") { _, _ ->
                bookmarks.clear()
                saveBookmarks()
                // The list is empty at this point, so any argument shows the unbookmarked icon.
                updateBookmarkButtonState("")
                showToast("已清空所有书签")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveBookmarks() {
        // Rewrites the whole list on every change; apply() writes asynchronously.
        sharedPreferences.edit().putString(BOOKMARKS_KEY, Gson().toJson(bookmarks)).apply()
    }

    private fun loadBookmarks() {
        // If nothing has been saved yet the list stays empty; otherwise it is replaced with the
        // stored array.
        val bookmarksJson = sharedPreferences.getString(BOOKMARKS_KEY, null)
        if (bookmarksJson != null) {
            bookmarks.clear()
            val type = object : TypeToken<MutableList<String>>() {}.type
            bookmarks.addAll(Gson().fromJson(bookmarksJson, type))
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // The system back key walks through web history first and only leaves the activity when
        // none is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // 初始化WebView并设置监听器
    private fun initWebView() {
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true

        // 监听用户触摸操作，标记已进行导航
        webView.setOnTouchListener { _, _ ->
            hasUserNavigated = true
            false
        }
    }

    // 保存当前URL
    private fun saveCurrentUrl(url: String?) {
        url?.let {
            // Uses the activity's own preference file, separate from "BrowserPrefs" where
            // bookmarks are kept.
            val prefs = getPreferences(Context.MODE_PRIVATE)
            prefs.edit().putString("LAST_URL", it).apply()
        }
    }

    // 恢复URL
    private fun restoreUrl() {
        val prefs = getPreferences(Context.MODE_PRIVATE)
        val lastUrl = prefs.getString("LAST_URL", null)

        // Setting the flag here keeps later page loads saving the URL.
        if (!lastUrl.isNullOrEmpty()) {
            webView.loadUrl(lastUrl)
            hasUserNavigated = true
        }
    }

    // 生命周期回调
    override fun onResume() {
        super.onResume()
        // 只有用户操作过才恢复URL
        if (hasUserNavigated) {
            restoreUrl()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 保存WebView状态
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // 恢复WebView状态
        webView.restoreState(savedInstanceState)
    }
}
