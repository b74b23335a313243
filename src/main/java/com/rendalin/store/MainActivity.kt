/*
 * Hosts the store website in one WebView and switches it between a customer entry and a staff
 * entry, persisting the chosen mode in shared preferences. The mode comes from the launching
 * intent, saved instance state or the stored preference, and load() is the single path that
 * records it and opens the matching URL. The page and native code talk both ways: the page calls
 * the StoreNative bridge to start barcode scans and report its scroll position, and native code
 * answers through evaluateJavascript calls to window.__onNativeScan and a 'dark' class on the root
 * element. File inputs go through one pending WebView callback that deliverFiles answers exactly
 * once, from either the gallery or the camera.
 */
package com.rendalin.store

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        // ===== 服务器地址 =====
        private const val SERVER_HOST = "203.0.113.10"
        private const val SERVER_PORT = 8088

        // ===== App 内部标记（一般不用改）=====
        private const val PREF = "store_app"
        /**
         * Used as the preference key, the saved-instance-state key and the intent extra name, so
         * all three stay in step.
         */
        private const val KEY_MODE = "mode"
        private const val KEY_SEEN_VER = "seen_version"
        private const val MODE_STAFF = "staff"
        private const val MODE_CUSTOMER = "customer"
        /**
         * onCreate compares the stored seen_version with this; a fresh install reads 0, and since
         * 0 < 180 the remembered mode is dropped once and 180 is written, so the reset does not
         * repeat.
         */
        private const val VER_DEFAULT_CUSTOMER = 180
        /**
         * Its host decides which links stay inside the WebView, and urlFor appends the path for
         * each mode.
         */
        private const val DEFAULT_BASE = "http://203.0.113.10:8088/store"

        /**
         * Actions that modeFromIntent maps straight to a mode, ahead of any extra.
         */
        const val ACTION_STAFF = "com.rendalin.store.OPEN_STAFF"
        const val ACTION_CUSTOMER = "com.rendalin.store.OPEN_CUSTOMER"
    }

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errBox: LinearLayout
    private lateinit var errTitle: TextView
    private lateinit var errMsg: TextView
    private lateinit var toolbar: Toolbar

    /**
     * Starts at 0, so the first back press at the root always shows the exit toast, because now -
     * 0 is far above 2000.
     */
    private var lastBackAt = 0L
    /**
     * Written by the bridge, whose methods WebView calls off the UI thread, and read by the swipe
     * callback on the UI thread.
     */
    @Volatile private var pageAtTop = true

    private var mode: String = MODE_CUSTOMER

    // 文件选择回调（<input type=file>）
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The camera target Uri is kept here between shootImage and the TakePicture result.
     */
    private var pendingShot: Uri? = null

    /**
     * The field is cleared before the callback runs, so each chooser request is answered once and
     * later calls do nothing; passing null tells the page that nothing was chosen.
     */
    private fun deliverFiles(uris: Array<Uri>?) {
        val cb = filePathCallback ?: return
        filePathCallback = null
        cb.onReceiveValue(uris)
    }

    /**
     * Without any camera the gallery opens directly; otherwise item 0 is the gallery and item 1
     * the camera, and cancelling the dialog answers null so the request does not stay open.
     */
    private fun chooseImageSource() {
        val hasCam = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (!hasCam) {
            pickImageLauncher.launch("image/*")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("选择图片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                if (which == 0) pickImageLauncher.launch("image/*") else shootImage()
            }
            .setOnCancelListener { deliverFiles(null) }
            .show()
    }

    /**
     * A new millisecond-stamped file under cache/images becomes the capture target; FileProvider
     * needs an authority that matches the app's provider declaration, and any failure here answers
     * null and shows a toast.
     */
    private fun shootImage() {
        try {
            val dir = File(cacheDir, "images").apply { mkdirs() }
            val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            pendingShot = uri
            shotLauncher.launch(uri)
        } catch (e: Throwable) {
            deliverFiles(null)
            Toast.makeText(this, "打不开相机，改用相册选图", Toast.LENGTH_SHORT).show()
        }
    }

    // 选图
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        deliverFiles(uris?.takeIf { it.isNotEmpty() }?.toTypedArray())
    }
    // 拍照
    private val shotLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pendingShot
        // Cleared before delivery so a later result cannot reuse an old Uri.
        pendingShot = null
        // A cancelled or failed capture delivers null even if the file was created.
        deliverFiles(if (ok && uri != null) arrayOf(uri) else null)
    }

    // 扫码
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val code = result.contents
        // JSONObject.quote turns the code into a quoted, escaped JS string, so the code A"1
        // becomes "A\"1"; a cancelled scan passes a bare JS null.
        val arg = if (code == null) "null" else JSONObject.quote(code)
        // The && guard makes this a no-op when the page has not defined the handler.
        web.evaluateJavascript(
            "window.__onNativeScan && window.__onNativeScan($arg);", null
        )
    }

    /**
     * If permission is denied, the page gets a null scan result and then StoreNative.onDenied, if
     * the page has defined it.
     */
    private val camPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchScan() else web.evaluateJavascript(
            "window.__onNativeScan && window.__onNativeScan(null);" +
            "window.StoreNative && window.StoreNative.onDenied && window.StoreNative.onDenied();", null
        )
    }

    /** 给 JS 暴露的手机能力 */
    inner class NativeBridge {
        @JavascriptInterface
        fun canScan(): Boolean = true
        /**
         * The hop to the UI thread is needed because runScan starts activities and permission
         * requests.
         */
        @JavascriptInterface
        fun scan() { runOnUiThread { runScan() } }
        /**
         * The page reports whether it is scrolled to the top; setupSwipe uses this to gate
         * pull-to-refresh.
         */
        @JavascriptInterface
        fun scrollState(atTop: Boolean) { pageAtTop = atTop }
    }

    /**
     * With camera permission the scan starts now; otherwise it continues in camPermLauncher after
     * the user answers.
     */
    fun runScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) launchScan()
        else camPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun launchScan() {
        val opts = ScanOptions().apply {
            setPrompt("将条码对准取景框，自动识别")
            setBeepEnabled(true)
            setOrientationLocked(true)
            setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
        }
        scanLauncher.launch(opts)
    }

    /**
     * Night mode is set before super.onCreate so it applies to this creation; applyChromeTheme
     * needs the toolbar, and the WebView is configured before any load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 跟随系统自动切换深浅色
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        applyChromeTheme()

        swipe = findViewById(R.id.swipe)
        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        errBox = findViewById(R.id.errBox)
        errTitle = findViewById(R.id.errTitle)
        errMsg = findViewById(R.id.errMsg)

        setupWebView()
        setupSwipe()

        // Retry reloads the current mode's entry URL instead of the failed one.
        findViewById<View>(R.id.btnRetry).setOnClickListener { load(mode) }

        // 清掉可能遗留的旧地址记录
        prefs().edit().remove("base").apply()

        // 版本记录低于 VER_DEFAULT_CUSTOMER 时，清掉上次记住的身份，重新按默认入口打开
        val prefs = prefs()
        // See VER_DEFAULT_CUSTOMER: this migration step only removes the remembered mode.
        if (prefs.getInt(KEY_SEEN_VER, 0) < VER_DEFAULT_CUSTOMER) {
            prefs.edit().putInt(KEY_SEEN_VER, VER_DEFAULT_CUSTOMER).remove(KEY_MODE).apply()
        }

        // Priority: an intent mode on a fresh start, then saved state, which restores history,
        // mode and title without reloading, then the stored mode, then customer; an intent mode is
        // ignored when saved state exists.
        val fromIntent = modeFromIntent(intent)
        if (fromIntent != null && savedInstanceState == null) {
            load(fromIntent)
        } else if (savedInstanceState != null) {
            mode = savedInstanceState.getString(KEY_MODE, MODE_CUSTOMER)
            web.restoreState(savedInstanceState)
            applyTitle()
        } else {
            // 首次：没选过就进顾客端；之后直接恢复上次选的身份。
            if (prefs().contains(KEY_MODE)) load(prefs().getString(KEY_MODE, MODE_CUSTOMER) ?: MODE_CUSTOMER)
            else load(MODE_CUSTOMER)
        }
    }

    /**
     * setIntent makes getIntent return the newest intent; only intents that carry a mode trigger a
     * load.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        modeFromIntent(intent)?.let { load(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyChromeTheme()
        // Guards against a configuration change arriving before the WebView field is assigned.
        if (::web.isInitialized) {
            val dark = isDark()
            // With a boolean second argument, toggle forces the class on or off instead of
            // flipping it.
            web.evaluateJavascript(
                "document.documentElement.classList.toggle('dark',$dark);", null
            )
        }
    }

    private fun isDark(): Boolean {
        // Only UI_MODE_NIGHT_YES counts as dark; NO and UNDEFINED both give light.
        val nm = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nm == Configuration.UI_MODE_NIGHT_YES
    }

    /** 深浅色切换时同步原生壳（标题栏 + 状态栏 + 导航栏） */
    @Suppress("DEPRECATION")
    private fun applyChromeTheme() {
        val dark = isDark()
        toolbar.setBackgroundResource(if (dark) R.drawable.bg_toolbar_dark else R.drawable.bg_toolbar)
        // One of two fixed colours, chosen by dark mode, is used for both the status bar and the
        // navigation bar.
        val bar = if (dark) 0xFF191D23.toInt() else 0xFFB33707.toInt()
        window.statusBarColor = bar
        window.navigationBarColor = bar
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView history and the mode are saved together; onCreate reads both back.
        web.saveState(outState)
        outState.putString(KEY_MODE, mode)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() { super.onPause(); web.onPause() }
    override fun onResume() { super.onResume(); web.onResume() }

    /**
     * A pending chooser is answered with null first; the WebView is detached only when its parent
     * is a FrameLayout, and errors during teardown are swallowed.
     */
    override fun onDestroy() {
        deliverFiles(null)
        try {
            (web.parent as? FrameLayout)?.removeView(web)
            web.destroy()
        } catch (_: Throwable) {}
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // The settings enable scripts and storage, fix text zoom at 100, and append
        // StoreAndroid/1.0 to the default user agent so the server can tell requests come from the
        // app.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // 固定字号，不跟随系统“字体大小”缩放
            textZoom = 100
            // UA 里带上 APP 标识
            userAgentString = "$userAgentString StoreAndroid/1.0"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        // Exposed to the page as window.StoreNative with canScan, scan and scrollState.
        web.addJavascriptInterface(NativeBridge(), "StoreNative")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // 拨号/短信/邮件/外链调起系统应用
                if (url.startsWith("tel:") || url.startsWith("mailto:") ||
                    url.startsWith("sms:") || url.startsWith("geo:") || url.startsWith("weixin:")) {
                    openExternal(url); return true
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // A null host never matches, so such links open externally.
                    val host = request.url.host
                    // 留在本服务内；其它域名用浏览器打开
                    if (host != null && host == Uri.parse(base()).host) return false
                    openExternal(url); return true
                }
                if (url.startsWith("intent://")) { openExternal(url); return true }
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                swipe.isRefreshing = true
                // Each new page clears any earlier error panel.
                showError(false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipe.isRefreshing = false
                progress.visibility = View.GONE
                // Every new document starts without the dark class, so it is applied again after
                // each load.
                val dark = isDark()
                view.evaluateJavascript(
                    "document.documentElement.classList.toggle('dark',$dark);", null
                )
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures replace the page; failed images or scripts are ignored.
                if (request.isForMainFrame) {
                    val code = error.errorCode
                    showError(true, "页面加载失败（$code）", request.url.toString())
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // Example: a main-frame 404 shows "服务器返回 404"; status codes below 400 are ignored.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    showError(true, "服务器返回 ${errorResponse.statusCode}", request.url.toString())
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar shows only from 1 to 99, so both 0 and 100 hide it.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            // Offers image sources whatever fileChooserParams asks for; returning true claims the
            // request, and on failure the callback is dropped and false is returned.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A request still pending is answered null before the new one replaces it.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    chooseImageSource()
                    true
                } catch (e: Throwable) {
                    this@MainActivity.filePathCallback = null
                    Toast.makeText(this@MainActivity, "这台设备不支持选图", Toast.LENGTH_SHORT).show()
                    false
                }
            }

            // Returning true tells WebView the app shows the dialog; OK confirms and cancel
            // cancels, so the script's result is always settled.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("确定") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            // OK gives the script true; Cancel or dismissing the dialog gives false.
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("请确认")
                    .setMessage(message)
                    .setPositiveButton("确定") { _, _ -> result.confirm() }
                    .setNegativeButton("取消") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }
    }

    /**
     * Refresh starts only when the child cannot scroll up, which means the page reported it is at
     * the top and the WebView's own scrollY is 0; any other state blocks the pull.
     */
    private fun setupSwipe() {
        swipe.setColorSchemeResources(R.color.brand, R.color.brand_dark)
        // 把下拉触发距离拉长
        swipe.setDistanceToTriggerSync(180)
        // Reloads the current page, not the mode's entry URL.
        swipe.setOnRefreshListener { web.reload() }
        // 只有页面本身已在顶部时才允许下拉起刷
        swipe.setOnChildScrollUpCallback { _, _ -> if (pageAtTop) web.scrollY > 0 else true }
    }

    private fun openExternal(url: String) {
        try {
            // intent: URLs are parsed with URI_INTENT_SCHEME, limited to BROWSABLE, and stripped
            // of component and selector; anything else becomes ACTION_VIEW, and any failure shows
            // a toast.
            startActivity(if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
            } else Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The action wins; otherwise extra "customer" gives customer, any other value gives staff
     * (e.g. "admin"), and no extra gives null.
     */
    private fun modeFromIntent(intent: Intent?): String? = when (intent?.action) {
        ACTION_STAFF -> MODE_STAFF
        ACTION_CUSTOMER -> MODE_CUSTOMER
        else -> intent?.getStringExtra(KEY_MODE)?.let { if (it == MODE_CUSTOMER) MODE_CUSTOMER else MODE_STAFF }
    }

    /**
     * Customer opens the base plus "/m/"; staff opens the base plus "/".
     */
    private fun urlFor(m: String): String =
        base() + if (m == MODE_CUSTOMER) "/m/" else "/"

    private fun load(m: String) {
        mode = m
        // Persisting the mode makes the next cold start reopen it.
        prefs().edit().putString(KEY_MODE, m).apply()
        applyTitle()
        showError(false)
        swipe.isRefreshing = true
        web.loadUrl(urlFor(m))
    }

    private fun applyTitle() {
        title = getString(if (mode == MODE_CUSTOMER) R.string.entry_customer else R.string.entry_staff)
    }

    private fun prefs() = getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 目标服务地址（写死在 DEFAULT_BASE；不提供图形化修改） */
    private fun base(): String = DEFAULT_BASE

    /**
     * Either way the spinner and progress bar stop; on error the WebView is hidden and the panel
     * shows the title and the failing URL.
     */
    private fun showError(on: Boolean, title: String = "", detail: String = "") {
        errBox.visibility = if (on) View.VISIBLE else View.GONE
        web.visibility = if (on) View.GONE else View.VISIBLE
        swipe.isRefreshing = false
        progress.visibility = View.GONE
        if (on) {
            errTitle.text = title
            errMsg.text = "地址：$detail\n请检查手机网络，或稍后重试。"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu); return true
    }

    // 当前在哪端，菜单只显示“另一个身份”
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Only the entry for the other mode stays visible.
        menu.findItem(R.id.action_staff)?.isVisible = (mode != MODE_STAFF)
        menu.findItem(R.id.action_customer)?.isVisible = (mode != MODE_CUSTOMER)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_staff -> load(MODE_STAFF)
            R.id.action_customer -> load(MODE_CUSTOMER)
            R.id.action_switch -> load(if (mode == MODE_STAFF) MODE_CUSTOMER else MODE_STAFF)
            R.id.action_reload -> { showError(false); web.reload() }
            // Clears cache, history and all cookies, then reopens the current mode's entry URL.
            R.id.action_clear -> {
                web.clearCache(true); web.clearHistory()
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
                load(mode)
            }
            R.id.action_exit -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // An error panel turns back into a reload, and history is walked next; at the root, a
        // press more than 2000 ms after the last shows the toast, while one within 2000 ms, e.g.
        // at 11500 after 10000, goes to super and exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (errBox.visibility == View.VISIBLE) { load(mode); return true }
            if (web.canGoBack()) { web.goBack(); return true }
            val now = System.currentTimeMillis()
            if (now - lastBackAt > 2000) {
                lastBackAt = now
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
