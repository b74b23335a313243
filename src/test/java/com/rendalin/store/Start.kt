package com.rendalin.store

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app, with Robolectric as its host: opens MainActivity as the launcher does
 * (or as a shortcut does, given -Daction=com.rendalin.store.OPEN_STAFF), prints the title and the
 * address that the WebView opened, and saves the window as target/start.png. Not in the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // -Daction picks the start, e.g. a shortcut action; otherwise it is a launcher start.
        val action = System.getProperty("action") ?: Intent.ACTION_MAIN
        val intent = Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Only a launcher start carries the launcher category.
        if (action == Intent.ACTION_MAIN) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("title: ${activity.title}")
        println("page: ${shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl}")
        val root = activity.window.decorView
        // The decor view has its size only after setup(); NATIVE graphics mode is what makes
        // draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist. PNG ignores the quality value.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/start.png")
    }
}
