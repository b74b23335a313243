/*
 * Robolectric tests that start MainActivity through an ActivityController and check its results
 * from the outside. The shadow of the WebView gives the loaded address, the last evaluated script,
 * the installed WebViewClient and WebChromeClient, and the registered bridge object, and the tests
 * call those directly in place of real page events. Work the activity posts, such as menu rebuilds
 * and dialog button handlers, only runs after idle() drains the main looper. Tests that press back
 * or pick from a chooser dialog read the newest dialog or started activity, so their steps must
 * stay in order.
 */
package com.rendalin.store

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Base address of the store pages: the customer side loads base plus "/m/" and the staff side
     * loads base plus "/".
     */
    private val base = "http://203.0.113.10:8088/store"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Defaults to a launcher intent. setClass always points the intent at MainActivity, so callers
     * can pass a bare action or extra. setup() runs create, start and resume, and the page load
     * has been issued by the time it returns.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    private val MainActivity.page get() = web.url
    private val MainActivity.js get() = shadowOf(web).lastEvaluatedJavascript
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.chrome get() = shadowOf(web).webChromeClient
    /**
     * The page reaches the activity through the interface registered under this name, so tests
     * call its methods as page script would.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("StoreNative") as MainActivity.NativeBridge
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds a fake GET request with a gesture. mainFrame decides whether the client treats a
     * failure as the page's own or as a subresource's.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs the tasks queued on the main looper, such as menu invalidation and dialog click
     * handlers, before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Sends both the down and the up event, so the test passes whichever of the two the activity
     * acts on.
     */
    private fun back(a: MainActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startOpensCustomerAndForgetsIdentityOnFirstStart() {
        // Seeds the stored mode with staff, yet the first start still opens the customer title and
        // /m/. A stored mode alone does not decide the first start.
        app.getSharedPreferences("store_app", Context.MODE_PRIVATE).edit().putString("mode", "staff").commit()
        val a = start().get()
        assertEquals("顾客端", a.title)
        assertEquals("$base/m/", a.page)
    }

    @Test
    fun chosenStaffOpensAtNextStart() {
        val first = start()
        shadowOf(first.get()).clickMenuItem(R.id.action_staff)
        // Destroys the first activity, so the second start can only learn staff from what the menu
        // choice persisted.
        first.pause().stop().destroy()
        val a = start().get()
        assertEquals("员工端", a.title)
        assertEquals("$base/", a.page)
    }

    @Test
    fun actionsAndModeExtraOpenTheirSide() {
        val c = start(Intent(MainActivity.ACTION_STAFF))
        assertEquals("$base/", c.get().page)
        // newIntent delivers to the running instance. Each action, and then a bare "mode" extra,
        // must switch both the title and the page without a new activity.
        c.newIntent(Intent(MainActivity.ACTION_CUSTOMER))
        assertEquals("$base/m/", c.get().page)
        c.newIntent(Intent().putExtra("mode", "staff"))
        assertEquals("员工端", c.get().title)
        assertEquals("$base/", c.get().page)
    }

    @Test
    fun menuOffersTheOtherSideAndRunsEachAction() {
        val a = start().get()
        // The toolbar menu is filled by posted work, so item visibility is read only after idling.
        idle()
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_staff).isVisible)
        assertFalse(menu.findItem(R.id.action_customer).isVisible)
        shadowOf(a).clickMenuItem(R.id.action_staff)
        assertEquals("$base/", a.page)
        // The menu shows only the side not in use. It must be invalidated and idled before the
        // swapped visibility shows.
        a.invalidateOptionsMenu()
        idle()
        assertFalse(menu.findItem(R.id.action_staff).isVisible)
        assertTrue(menu.findItem(R.id.action_customer).isVisible)
        shadowOf(a).clickMenuItem(R.id.action_customer)
        assertEquals("$base/m/", a.page)
        // The switch item toggles sides: from customer it lands on the staff title and the base
        // plus "/" page.
        shadowOf(a).clickMenuItem(R.id.action_switch)
        assertEquals("员工端", a.title)
        assertEquals("$base/", a.page)
        shadowOf(a).clickMenuItem(R.id.action_reload)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        // Blanking the page first shows that clearing the cache also loads the staff page again,
        // rather than leaving the current one.
        a.web.loadUrl("about:blank")
        shadowOf(a).clickMenuItem(R.id.action_clear)
        assertTrue(shadowOf(a.web).wasClearCacheCalled())
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        assertEquals("$base/", a.page)
        shadowOf(a).clickMenuItem(R.id.action_exit)
        assertTrue(a.isFinishing)
    }

    @Test
    fun recreatedActivityKeepsItsIdentityAndPage() {
        val c = start(Intent(MainActivity.ACTION_STAFF))
        // The side is changed after a staff start, so recreate() must keep the later customer
        // choice and not the starting intent's action.
        shadowOf(c.get()).clickMenuItem(R.id.action_customer)
        shadowOf(c.get().web).pushEntryToHistory(c.get().page) // the page's history, as the WebView keeps it
        val a = c.recreate().get()
        assertEquals("顾客端", a.title)
        assertEquals("$base/m/", a.page)
    }

    @Test
    fun outsideLinksOpenOutsideAndStoreLinksStay() {
        val a = start().get()
        // Non-web schemes and an outside https host each return true and go to the system as
        // ACTION_VIEW with the same data string.
        for (url in listOf("tel:10086", "mailto:a@b.cn", "sms:10086", "geo:0,0", "weixin://dl", "https://example.com/")) {
            assertTrue(url, a.client.shouldOverrideUrlLoading(a.web, request(url)))
            val sent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, request("intent://pay#Intent;scheme=weixin;package=com.tencent.mm;end")))
        val sent = shadowOf(a).nextStartedActivity
        assertEquals("weixin://pay", sent.dataString)
        assertEquals("com.tencent.mm", sent.`package`)
        // A link under base returns false so the WebView loads it itself, and no activity is
        // started.
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, request("$base/goods/1")))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun scanAsksForCameraThenHandsTheCodeToThePage() {
        val a = start().get()
        a.bridge.scan()
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions.single())
        // Denying the camera still answers the page, with a null result in the same call form used
        // after a cancelled scan.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.js.startsWith("window.__onNativeScan && window.__onNativeScan(null);"))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a.bridge.scan()
        var scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.component?.className)
        assertEquals("将条码对准取景框，自动识别", scan.getStringExtra("PROMPT_MESSAGE"))
        assertTrue(scan.getBooleanExtra("BEEP_ENABLED", false))
        // A quote in the scanned text comes back escaped: 69"01 is passed to the page as the
        // string literal "69\"01".
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "69\"01"))
        assertEquals("window.__onNativeScan && window.__onNativeScan(\"69\\\"01\");", a.js)

        a.bridge.scan()
        scan = shadowOf(a).nextStartedActivityForResult.intent
        // A cancelled scan with no data gives the page null, just as a denial does.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertEquals("window.__onNativeScan && window.__onNativeScan(null);", a.js)
    }

    /**
     * Asks for several images with capture off. The assertions only involve mode and accept types
     * through the activity's handling.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooserHandsBackAlbumOrCameraImages() {
        val a = start().get()
        val got = mutableListOf<List<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got.add(it?.toList()) }
        val pm = shadowOf(app.packageManager)

        // With no camera feature the chooser skips the dialog and starts ACTION_GET_CONTENT
        // directly.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        assertTrue(a.chrome.onShowFileChooser(a.web, cb, params))
        var sent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, sent.action)
        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Two picks arrive as ClipData items and come back to the callback in that order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, result)
        assertEquals(picked, got.removeAt(0))
        a.chrome.onShowFileChooser(a.web, cb, params)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, got.removeAt(0))

        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        a.chrome.onShowFileChooser(a.web, cb, params)
        assertEquals("选择图片", dialogTitle())
        // Cancelling the source dialog answers the pending callback with null, so the page is not
        // left waiting.
        dialog().cancel().also { idle() }
        assertEquals(null, got.removeAt(0))
        a.chrome.onShowFileChooser(a.web, cb, params)
        // A second chooser while one is pending answers the first callback with null before taking
        // the new one.
        a.chrome.onShowFileChooser(a.web, cb, params)
        assertEquals(null, got.removeAt(0))
        // Position 1 in the source list leads to camera capture. Its intent carries an output Uri
        // from the app's FileProvider under images/shot_.
        dialog().listView.performItemClick(null, 1, 1)
        sent = shadowOf(a).nextStartedActivityForResult.intent
        val shot = sent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.rendalin.store.fileprovider", shot.authority)
        assertTrue(shot.path!!.startsWith("/images/shot_"))
        // The camera returns no data, so the result is the prepared output Uri and not anything
        // read from the intent.
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null)
        assertEquals(listOf(shot), got.removeAt(0))
        a.chrome.onShowFileChooser(a.web, cb, params)
        dialog().listView.performItemClick(null, 1, 1)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, got.removeAt(0))
        // Each chooser call was answered exactly once, with nothing left over.
        assertTrue(got.isEmpty())
    }

    @Test
    fun alertAndConfirmShowNativeDialogs() {
        val a = start().get()
        val confirmed = mutableListOf<JsResult>()
        // Each result built here appends itself to the list when its receiver is notified. The
        // assertions show that a confirmed result appears there and a cancelled one does not.
        fun result() = JsResult { confirmed.add(it) }
        fun press(button: Int) = dialog().getButton(button).performClick().also { idle() }

        val alert = result()
        assertTrue(a.chrome.onJsAlert(a.web, base, "已保存", alert))
        assertEquals("提示", dialogTitle())
        assertEquals("已保存", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(alert), confirmed)

        val no = result()
        assertTrue(a.chrome.onJsConfirm(a.web, base, "删除？", no))
        assertEquals("请确认", dialogTitle())
        // The negative button cancels the confirm result rather than confirming it.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(no).wasCancelled())
        val yes = result()
        a.chrome.onJsConfirm(a.web, base, "删除？", yes)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(alert, yes), confirmed)

        val dismissed = result()
        a.chrome.onJsAlert(a.web, base, "已保存", dismissed)
        // Dismissing an alert without a button cancels its result, so page script is never left
        // blocked.
        dialog().cancel().also { idle() }
        assertTrue(shadowOf(dismissed).wasCancelled())
    }

    @Test
    fun failedPageShowsErrorBoxAndRetryOrBackLoadsAgain() {
        val a = start().get()
        val error = object : WebResourceError() {
            // The code reappears in the error title, inside the parentheses.
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)
        // Failures of non-main-frame requests, and a 204 status on the main frame, leave the error
        // box hidden.
        a.client.onReceivedError(a.web, request("$base/a.png", mainFrame = false), error)
        a.client.onReceivedHttpError(a.web, request("$base/a.png", mainFrame = false), status(404))
        a.client.onReceivedHttpError(a.web, request("$base/m/"), status(204))
        assertFalse(a.shown(R.id.errBox))
        // A main-frame error hides the WebView and shows the box, with the failed address on the
        // first line of the message.
        a.client.onReceivedError(a.web, request("$base/m/"), error)
        assertTrue(a.shown(R.id.errBox))
        assertFalse(a.shown(R.id.web))
        assertEquals("页面加载失败（-2）", a.text(R.id.errTitle))
        assertTrue(a.text(R.id.errMsg).startsWith("地址：$base/m/\n"))
        // Blanking the page shows that retry loads the failed address again, not whatever is
        // current.
        a.web.loadUrl("about:blank")
        a.findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(a.shown(R.id.web) && !a.shown(R.id.errBox))
        assertEquals("$base/m/", a.page)

        // HTTP failures use a different title format carrying the status code, here 502.
        a.client.onReceivedHttpError(a.web, request("$base/m/"), status(502))
        assertEquals("服务器返回 502", a.text(R.id.errTitle))
        a.web.loadUrl("about:blank")
        // While the error box is shown, back loads the failed page again instead of going back or
        // leaving.
        back(a)
        assertTrue(a.shown(R.id.web) && !a.shown(R.id.errBox))
        assertEquals("$base/m/", a.page)
    }

    @Test
    fun backGoesBackThenLeavesOnASecondPressWithinTwoSeconds() {
        val a = start().get()
        // With history, back goes back in the WebView. Without it, the first press only shows the
        // toast and arms the exit.
        shadowOf(a.web).setCanGoBack(true)
        back(a)
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false)
        back(a)
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // MainActivity reads the wall clock
        // More than two seconds after the toast, a press only arms again. The next immediate press
        // finishes the activity.
        back(a)
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun nightModeDarkensChromeAndPage() {
        // Night qualifiers before start. The toolbar background, status bar and navigation bar all
        // take the same dark color.
        RuntimeEnvironment.setQualifiers("+night")
        val c = start()
        val a = c.get()
        fun colors() = listOf((a.findViewById<Toolbar>(R.id.toolbar).background as GradientDrawable).color!!.defaultColor,
            a.window.statusBarColor, a.window.navigationBarColor)
        assertEquals(List(3) { 0xFF191D23.toInt() }, colors())
        // Once a page finishes, the activity toggles the page's dark class to match the current
        // mode.
        a.client.onPageFinished(a.web, "$base/m/")
        assertEquals("document.documentElement.classList.toggle('dark',true);", a.js)
        RuntimeEnvironment.setQualifiers("+notnight")
        // The assertions run on the same instance, so the activity applies the uiMode change in
        // place and re-sends the class toggle.
        c.configurationChange()
        assertEquals(List(3) { 0xFFB33707.toInt() }, colors())
        assertEquals("document.documentElement.classList.toggle('dark',false);", a.js)
    }

    @Test
    fun pullReloadsOnlyAtTopAndProgressShowsWhileLoading() {
        val a = start().get()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Pull-to-refresh is allowed only while the page reports it is at top and the WebView
        // itself is not scrolled. Either one blocks it.
        assertFalse(swipe.canChildScrollUp())
        a.bridge.scrollState(false)
        assertTrue(swipe.canChildScrollUp())
        a.bridge.scrollState(true)
        a.web.scrollTo(0, 40)
        assertTrue(swipe.canChildScrollUp())
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection to trigger a refresh as a pull would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (pull as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(a.web).reloadInvocations)

        // The bar is visible while progress is below 100 and is hidden once it reaches 100.
        a.chrome.onProgressChanged(a.web, 40)
        assertTrue(a.shown(R.id.progress))
        assertEquals(40, a.findViewById<ProgressBar>(R.id.progress).progress)
        a.chrome.onProgressChanged(a.web, 100)
        assertFalse(a.shown(R.id.progress))
    }
}
