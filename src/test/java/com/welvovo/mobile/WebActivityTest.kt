/*
 * Starts WebActivity with an "extra_url" intent and checks what it does around its WebView: the
 * settings it loads pages with, locking the screen on exam pages, back handling, file inputs,
 * fullscreen video and audio focus. ShadowWebView gives the last loaded URL and the WebViewClient
 * and WebChromeClient the activity set, so a test can call those callbacks directly as the page
 * would. start returns the controller, so a test can also drive the lifecycle.
 */
package com.welvovo.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private fun start(url: String? = "http://127.0.0.1:5000/") = Robolectric.buildActivity(
        WebActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("extra_url", url)
    ).setup()

    private fun webView(a: Activity) = a.findViewById<WebView>(R.id.webView)

    /**
     * True only when all three hold: orientation locked, the window's FLAG_FULLSCREEN set, and the
     * decor view's IMMERSIVE_STICKY flag set; any one missing gives false.
     */
    private fun locked(a: Activity) = a.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED &&
        a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 &&
        @Suppress("DEPRECATION") a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0

    @Test
    fun loadsTheGivenUrlWithTheSettingsThePagesNeed() {
        val wv = webView(start("http://127.0.0.1:5000/home").get())
        assertEquals("http://127.0.0.1:5000/home", shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertTrue(wv.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        // The suffix has a leading space, so it is appended to the default user agent string.
        assertTrue(wv.settings.userAgentString.endsWith(" WelvovoMobileWebView"))
        assertTrue(CookieManager.getInstance().acceptCookie())

        assertEquals("http://127.0.0.1:5000/", shadowOf(webView(start(null).get())).lastLoadedUrl)
    }

    @Test
    fun examPagesLockTheScreenAndBack() {
        // The lock is expected from the start URL alone, before any page finishes loading.
        val a = start("http://127.0.0.1:5000/examination").get()
        assertTrue(locked(a))
        // Advances the main looper a second so work the activity posted runs before back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // During an exam, back only shows the toast and does not finish the activity.
        a.onBackPressed()
        assertEquals("Back is disabled during the exam", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        val client = shadowOf(webView(a)).webViewClient
        // The cases expect the exam match to ignore case, to need a segment after "exam", and not
        // to count "/examination/1"; a non-exam page must undo a lock set by an earlier one.
        for ((path, exam) in listOf(
            "/" to false, "/Student/Exam/4" to true, "/examination/1" to false,
            "/students/exam/9" to true, "/student/exam" to false
        )) {
            client.onPageFinished(webView(a), "http://127.0.0.1:5000$path")
            // The path is the assertion message, so a failure names the case.
            assertEquals(path, exam, locked(a))
        }
        // After the last non-exam page, orientation is back to unspecified and every system UI
        // flag is cleared.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        @Suppress("DEPRECATION") assertEquals(0, a.window.decorView.systemUiVisibility)
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        val a = start().get()
        shadowOf(webView(a)).setCanGoBack(true)
        a.onBackPressed()
        // With history, back calls goBack once and does not finish.
        assertEquals(1, shadowOf(webView(a)).goBackInvocations)
        assertFalse(a.isFinishing)

        shadowOf(webView(a)).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fileInputOpensAChooserAndHandsBackThePickedFiles() {
        val a = start().get()
        // Starts non-null, so the null after the cancel shows the callback was handed null.
        var picked: Array<Uri>? = emptyArray()
        fun choose(mode: Int, vararg accept: String): Intent {
            // createIntent returns null, so the intent checked below is the one the activity
            // builds from mode and accept types; the callback stores what the page would receive.
            shadowOf(webView(a)).webChromeClient.onShowFileChooser(webView(a), { picked = it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent(): Intent? = null
            })
            return shadowOf(a).nextStartedActivityForResult.intent
        }

        val images = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, image/jpeg")
        assertEquals("Select image", images.getStringExtra(Intent.EXTRA_TITLE))
        val getContent = images.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", getContent.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // The result has the first file as data and both files in clipData; expecting just [one,
        // two] means the first file must not be counted twice.
        val result = Intent().setData(one).apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        shadowOf(a).receiveResult(images, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(one, two), picked)

        val video = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "video/mp4")
        assertEquals("Select video", video.getStringExtra(Intent.EXTRA_TITLE))
        val single = video.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", single.type)
        // The default of true makes this check that the extra is set to false, not just missing.
        assertFalse(single.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A cancelled pick hands the page null, not an empty array.
        shadowOf(a).receiveResult(video, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun fullscreenVideoHidesTheWebViewUntilThePageOrBackEndsIt() {
        val a = start("http://127.0.0.1:5000/examination").get()
        val container = a.findViewById<View>(R.id.fullscreenContainer)
        val chrome = shadowOf(webView(a)).webChromeClient
        var hidden = 0
        // The callback counts calls, so the test sees when the activity ends the fullscreen view.
        chrome.onShowCustomView(View(a)) { hidden++ }
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, webView(a).visibility)

        // Back while a video is fullscreen ends that view and shows the WebView again but keeps
        // the exam lock on.
        a.onBackPressed()
        assertEquals(1, hidden)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, webView(a).visibility)
        assertTrue(locked(a))

        chrome.onShowCustomView(View(a)) { hidden++ }
        // The page ending fullscreen also calls the callback, bringing the count to 2.
        chrome.onHideCustomView()
        assertEquals(2, hidden)
        assertEquals(View.VISIBLE, webView(a).visibility)
    }

    @Test
    fun holdsMediaAudioFocusWhileOpen() {
        val controller = start()
        assertEquals(AudioManager.STREAM_MUSIC, controller.get().volumeControlStream)
        val audio = shadowOf(controller.get().getSystemService(AudioManager::class.java))
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.focusGain)
        // Destroy must abandon the very same request object that was granted.
        controller.destroy()
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }
}
