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
    private val base = "http://203.0.113.10:8088/store"
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    private val MainActivity.page get() = web.url
    private val MainActivity.js get() = shadowOf(web).lastEvaluatedJavascript
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.chrome get() = shadowOf(web).webChromeClient
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("StoreNative") as MainActivity.NativeBridge
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun back(a: MainActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startOpensCustomerAndForgetsIdentityOnFirstStart() {
        app.getSharedPreferences("store_app", Context.MODE_PRIVATE).edit().putString("mode", "staff").commit()
        val a = start().get()
        assertEquals("顾客端", a.title)
        assertEquals("$base/m/", a.page)
    }

    @Test
    fun chosenStaffOpensAtNextStart() {
        val first = start()
        shadowOf(first.get()).clickMenuItem(R.id.action_staff)
        first.pause().stop().destroy()
        val a = start().get()
        assertEquals("员工端", a.title)
        assertEquals("$base/", a.page)
    }

    @Test
    fun actionsAndModeExtraOpenTheirSide() {
        val c = start(Intent(MainActivity.ACTION_STAFF))
        assertEquals("$base/", c.get().page)
        c.newIntent(Intent(MainActivity.ACTION_CUSTOMER))
        assertEquals("$base/m/", c.get().page)
        c.newIntent(Intent().putExtra("mode", "staff"))
        assertEquals("员工端", c.get().title)
        assertEquals("$base/", c.get().page)
    }

    @Test
    fun menuOffersTheOtherSideAndRunsEachAction() {
        val a = start().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_staff).isVisible)
        assertFalse(menu.findItem(R.id.action_customer).isVisible)
        shadowOf(a).clickMenuItem(R.id.action_staff)
        assertEquals("$base/", a.page)
        a.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(menu.findItem(R.id.action_staff).isVisible)
        assertTrue(menu.findItem(R.id.action_customer).isVisible)
        shadowOf(a).clickMenuItem(R.id.action_switch)
        assertEquals("顾客端", a.title)
        assertEquals("$base/m/", a.page)
        shadowOf(a).clickMenuItem(R.id.action_customer)
        shadowOf(a).clickMenuItem(R.id.action_reload)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.web.loadUrl("about:blank")
        shadowOf(a).clickMenuItem(R.id.action_clear)
        assertTrue(shadowOf(a.web).wasClearCacheCalled())
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        assertEquals("$base/m/", a.page)
        shadowOf(a).clickMenuItem(R.id.action_exit)
        assertTrue(a.isFinishing)
    }

    @Test
    fun recreatedActivityKeepsItsIdentityAndPage() {
        val c = start(Intent(MainActivity.ACTION_STAFF))
        shadowOf(c.get()).clickMenuItem(R.id.action_customer)
        shadowOf(c.get().web).pushEntryToHistory(c.get().page) // the page's history, as the WebView keeps it
        val a = c.recreate().get()
        assertEquals("顾客端", a.title)
        assertEquals("$base/m/", a.page)
    }
}
