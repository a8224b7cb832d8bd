package com.welvovo.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host, Robolectric, against the quiz server on 127.0.0.1:5000
 * (stubs/WelvovoServer.java). It does the host's part only: a device on Wi-Fi, the launcher start
 * of ConnectActivity, the main looper's turns, and starting the WebActivity the app asked for.
 * Run with `mvn test -Dtest=StartApp`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        standInWifi()
        val connect = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        val status = connect.findViewById<TextView>(R.id.statusText)
        var shown = ""
        fun report() {
            if (status.text.toString() != shown) {
                shown = status.text.toString()
                println("ConnectActivity status: $shown")
            }
        }
        report()
        idleUntil(30) {
            report()
            shadowOf(connect).peekNextStartedActivity() != null || shown.startsWith("Auto-detect failed")
        }
        println("ConnectActivity screenshot: ${screenshot(connect, "connect")}")

        val intent = shadowOf(connect).nextStartedActivity ?: return
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        println("WebActivity loaded: ${shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println("WebActivity screenshot: ${screenshot(web, "web")}")
    }

    private fun screenshot(activity: Activity, name: String): String {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
