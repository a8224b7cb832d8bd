/*
 * Hosts one WebView that loads a URL from the launching intent and switches into an exam lock
 * whenever the current page path looks like an exam page. The WebViewClient sends each intercepted
 * navigation and each finished page through updateLockForUrl, which uses isExamUrl to decide and
 * setExamLockEnabled to apply or undo the lock. The lock pins orientation, hides system bars and
 * blocks back navigation. The WebChromeClient passes HTML file inputs to a system chooser through
 * fileChooserLauncher and the fileChooserCallback field, and moves fullscreen video views into
 * fullscreenContainer. Lifecycle hooks re-apply immersive mode while locked or fullscreen, and
 * onDestroy releases pending callbacks, the WebView and audio focus.
 */
package com.welvovo.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.welvovo.mobile.databinding.ActivityWebBinding
import okhttp3.OkHttpClient

class WebActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key for the URL to open; onCreate reads it as a String.
         */
        const val EXTRA_URL = "extra_url"
    }

    private lateinit var binding: ActivityWebBinding

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().retryOnConnectionFailure(false).build()
    }

    /**
     * The page's pending file-input callback, at most one at a time; every path that drops it
     * first answers it with URIs or null so the page is not left waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private fun buildFileChooserIntent(params: WebChromeClient.FileChooserParams?): Intent {
        val acceptTypes = params?.acceptTypes?.flatMap { it.split(',') }?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct() ?: emptyList()

        val getContent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Multiple selection only when the page asked for MODE_OPEN_MULTIPLE; null params give
            // false.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)

            if (acceptTypes.size == 1) {
                type = acceptTypes.first()
            } else {
                type = "*/*"
                if (acceptTypes.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                }
            }
        }

        return Intent.createChooser(getContent, chooserTitleFor(acceptTypes))
    }

    /**
     * Prefixes are checked in the order image, video, audio, so a mixed list such as video/mp4
     * plus image/png is titled "Select image".
     */
    private fun chooserTitleFor(acceptTypes: List<String>): String {
        return when {
            acceptTypes.any { it.startsWith("image/", ignoreCase = true) } -> "Select image"
            acceptTypes.any { it.startsWith("video/", ignoreCase = true) } -> "Select video"
            acceptTypes.any { it.startsWith("audio/", ignoreCase = true) } -> "Select audio"
            else -> "Select file"
        }
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback
        // Cleared before answering so neither a later onShowFileChooser nor onDestroy answers the
        // same callback a second time.
        fileChooserCallback = null
        if (callback == null) return@registerForActivityResult

        val uris = if (result.resultCode != RESULT_OK) {
            emptyArray()
        } else {
            extractSelectedUris(result.data)
        }

        // A cancelled result, a missing data intent and an empty selection all reach the page as
        // null.
        callback.onReceiveValue(if (uris.isNotEmpty()) uris else null)
    }

    /**
     * Merges the single data URI and every clipData item into an insertion-ordered set, so a URI
     * reported in both places appears once and the first pick stays first.
     */
    private fun extractSelectedUris(data: Intent?): Array<Uri> {
        if (data == null) return emptyArray()

        val uris = linkedSetOf<Uri>()
        data.data?.let { uris.add(it) }

        val clipData = data.clipData
        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                val uri = clipData.getItemAt(index)?.uri
                if (uri != null) {
                    uris.add(uri)
                }
            }
        }

        return uris.toTypedArray()
    }

    // Anti-cheat / UI modes
    private var lastBackToastAt: Long = 0L
    /**
     * True while the current URL is an exam path; only setExamLockEnabled changes it.
     */
    private var examLockEnabled: Boolean = false
    /**
     * Orientation requested before the lock, kept so unlocking can restore it; null whenever the
     * lock is off.
     */
    private var preLockOrientation: Int? = null
    private var lastKnownUrl: String? = null

    // Fullscreen (HTML5 video) support
    private var customView: View? = null
    /**
     * WebView's callback for the current fullscreen view; it is told onCustomViewHidden whenever
     * fullscreen ends or the activity is destroyed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var audioManager: AudioManager? = null
    /**
     * Holds an AudioFocusRequest only when focus was requested on API 26 or later; otherwise it
     * stays null. onDestroy casts it back before abandoning focus.
     */
    private var audioFocusRequest: Any? = null

    /**
     * Order matters here: the binding is inflated before the clients that use it, the clients and
     * settings are set before loading, and the lock is judged before loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on while in-app
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Ensure media (HTML5 video / audio) uses the app's media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Request audio focus for reliable in-app playback
        audioManager = getSystemService(AudioManager::class.java)
        val am = audioManager
        if (am != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                    val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener { /* no-op */ }
                        .build()
                    audioFocusRequest = req
                    // The grant result is not checked, and any exception from the request is
                    // swallowed, so playback never depends on getting focus.
                    am.requestAudioFocus(req)
                } else {
                    @Suppress("DEPRECATION")
                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                }
            } catch (_: Throwable) {
                // ignore
            }
        }

        // A fixed local address is used when the extra is missing; this URL is also the first one
        // the lock is judged from.
        val url = intent.getStringExtra(EXTRA_URL) ?: "http://127.0.0.1:5000/"
        lastKnownUrl = url

        // Force-enable cookies early (some WebViews are conservative depending on OEM/ROM)
        try {
            CookieManager.getInstance().setAcceptCookie(true)
        } catch (_: Throwable) {}

        val wv = binding.webView

        wv.webViewClient = object : WebViewClient() {
            // Returns false so the WebView itself loads every link; the only side effect is
            // updating the lock from the target URL. onPageFinished checks again, which covers
            // loads that do not pass through here, such as loadUrl.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                try {
                    updateLockForUrl(request?.url?.toString())
                } catch (_: Throwable) {}
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    updateLockForUrl(url)
                } catch (_: Throwable) {}
                super.onPageFinished(view, url)
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A new request first cancels any earlier unanswered one with null.
                fileChooserCallback?.onReceiveValue(null)
                if (filePathCallback == null) {
                    fileChooserCallback = null
                    return false
                }

                fileChooserCallback = filePathCallback
                return try {
                    fileChooserLauncher.launch(buildFileChooserIntent(fileChooserParams))
                    true
                } catch (_: Throwable) {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                    false
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Enter fullscreen (video player)
                if (view == null) {
                    callback?.onCustomViewHidden()
                    return
                }

                // Only one fullscreen view at a time; a second request is refused at once by
                // telling its callback the view is hidden.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback

                binding.fullscreenContainer.visibility = View.VISIBLE
                binding.fullscreenContainer.addView(
                    view,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )

                // Hide WebView while a custom view is in fullscreen
                binding.webView.visibility = View.GONE

                // Hide system bars for immersive playback
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                applyImmersive()
            }

            // Undoes onShowCustomView: views are swapped back first, then WebView's callback is
            // notified and cleared.
            override fun onHideCustomView() {
                // Exit fullscreen
                customView?.let { v ->
                    binding.fullscreenContainer.removeView(v)
                }
                binding.fullscreenContainer.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE

                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                // Restore non-fullscreen window flags and (if locked) re-apply immersive mode.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                // FLAG_FULLSCREEN was just cleared, so it is added again when locked; this keeps
                // the exam with hidden bars after a video closes.
                if (examLockEnabled) {
                    // Re-apply lock flags + immersive mode during exams.
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    applyImmersive()
                } else {
                    // Fully restore system UI.
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = 0
                }
            }
        }

        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = false
        s.allowContentAccess = true
        s.cacheMode = WebSettings.LOAD_DEFAULT

        // HTTPS pages may not load HTTP content.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        s.loadsImagesAutomatically = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.javaScriptCanOpenWindowsAutomatically = true
        // Keep a recognizable UA
        s.userAgentString = s.userAgentString + " WelvovoMobileWebView"
        // Let web content start media automatically.
        s.mediaPlaybackRequiresUserGesture = false
        // Enable third-party cookies for embedded streams
        try {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        } catch (_: Throwable) {}

        // Hardware-accelerated rendering for media.
        try { wv.setLayerType(View.LAYER_TYPE_HARDWARE, null) } catch (_: Throwable) {}
        // This is a static setting, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        try {
            // Judging the start URL before loadUrl locks the screen before an exam page first
            // appears.
            updateLockForUrl(url)
        } catch (_: Throwable) {}
        wv.loadUrl(url)
    }

    @Suppress("DEPRECATION")
    private fun applyImmersive() {
        // Sticky immersive with status and navigation bars hidden: a swipe shows the bars briefly
        // and they hide again.
        val flags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        window.decorView.systemUiVisibility = flags
    }

    /**
     * Only the lowercased path counts; host and query are ignored. Example: path
     * "/Student/Exam/42" becomes "/student/exam/42" and locks. "/examination/" does not lock
     * because the first test is exact equality, and "/student/exam" without the trailing slash
     * fails the prefix test.
     */
    private fun isExamUrl(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        return try {
            val u = Uri.parse(raw)
            val path = (u.path ?: "").lowercase()
            path == "/examination" ||
                path.startsWith("/student/exam/") ||
                path.startsWith("/students/exam/")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The early return makes repeated calls with the same value free, which matters since every
     * navigation and page finish calls this. Example: entering an exam saves the prior request,
     * say UNSPECIFIED, and LOCKED freezes the current orientation. Leaving the exam restores the
     * saved value and clears the bars.
     */
    private fun setExamLockEnabled(enabled: Boolean) {
        if (examLockEnabled == enabled) return
        examLockEnabled = enabled

        if (enabled) {
            // Save previous orientation once.
            if (preLockOrientation == null) preLockOrientation = requestedOrientation
            // Lock the current orientation during the exam.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            // Hide system bars during the exam.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            applyImmersive()
        } else {
            // Restore orientation + system UI.
            val prev = preLockOrientation
            preLockOrientation = null
            requestedOrientation = prev ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = 0
        }
    }

    /**
     * The lock follows the latest URL alone: a null or non-exam URL unlocks immediately, and an
     * exam URL locks.
     */
    private fun updateLockForUrl(raw: String?) {
        try {
            if (!raw.isNullOrBlank()) lastKnownUrl = raw
        } catch (_: Throwable) {}

        val shouldLock = isExamUrl(raw)
        setExamLockEnabled(shouldLock)
    }

    /**
     * Re-applies immersive mode on return, because the flags set while locked or fullscreen are
     * not re-sent on their own.
     */
    override fun onResume() {
        super.onResume()
        try { binding.webView.onResume() } catch (_: Throwable) {}

        // If lock is enabled (or a custom view/fullscreen is active), keep immersive mode sticky.
        if (examLockEnabled || customView != null) {
            try { applyImmersive() } catch (_: Throwable) {}
        }
    }

    /**
     * The WebView is paused before the super call.
     */
    override fun onPause() {
        try { binding.webView.onPause() } catch (_: Throwable) {}
        try { maybeReportViolation("WINDOW_BLUR") } catch (_: Throwable) {}
        super.onPause()
    }

    /**
     * Leaving the app can reach onUserLeaveHint, onPause and onStop in turn, so one departure can
     * make up to three WINDOW_BLUR calls.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/Recents/App switch
        try { maybeReportViolation("WINDOW_BLUR") } catch (_: Throwable) {}
    }

    override fun onStop() {
        try {
            // Ignore stops caused by configuration changes such as rotation.
            if (!isChangingConfigurations) {
                maybeReportViolation("WINDOW_BLUR")
            }
        } catch (_: Throwable) {}
        super.onStop()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // Split-screen means the app is not focused
        if (isInMultiWindowMode) {
            try { maybeReportViolation("GENERIC") } catch (_: Throwable) {}
        }
    }

    /**
     * Back is handled in priority order: first close fullscreen video, then block while locked,
     * then step back in web history, and otherwise fall back to the default back action.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (customView != null) {
            // Back exits fullscreen video first
            try {
                // Same cleanup as onHideCustomView, except that all children of the container are
                // removed rather than just customView.
                binding.fullscreenContainer.removeAllViews()
                binding.fullscreenContainer.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE

                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                // Restore flags, then (if locked) re-apply immersive mode.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                if (examLockEnabled) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    applyImmersive()
                } else {
                    // Outside exam URLs, fully restore system UI.
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = 0
                }
            } catch (_: Throwable) {}
            return
        }
        if (examLockEnabled) {
            // Lock users to WebView: disable back navigation.
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime is in milliseconds. Example: presses at 1000 and 1500 differ by 500,
            // which is not more than 900, so only the first press shows the toast; the press is
            // still swallowed either way.
            if (now - lastBackToastAt > 900) {
                lastBackToastAt = now
                try {
                    Toast.makeText(this, "Back is disabled during the exam", Toast.LENGTH_SHORT).show()
                } catch (_: Throwable) {}
            }
            return
        }
        val wv = binding.webView
        if (wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }

    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Route the back key through onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the back key only ever takes the onBackPressed
            // path.
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs, the notification shade and similar, which is when
        // immersive mode needs to be set again.
        if (hasFocus && (examLockEnabled || customView != null)) {
            try { applyImmersive() } catch (_: Throwable) {}
        }
    }

    /**
     * Pending callbacks are answered before the WebView is destroyed, and stopLoading runs before
     * destroy; a failure in one of these steps skips the rest of that block but not the audio
     * release.
     */
    override fun onDestroy() {
        try {
            // Ensure callbacks are released
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            customView = null

            // Remove fullscreen container references
            try {
                binding.fullscreenContainer.removeAllViews()
                binding.fullscreenContainer.visibility = View.GONE
            } catch (_: Throwable) {}

            binding.webView.stopLoading()
            binding.webView.destroy()
        } catch (_: Throwable) {}

        // Release audio focus (if we held it)
        try {
            val am = audioManager
            val req = audioFocusRequest
            if (am != null) {
                // Focus is abandoned only if a request object was built; before O,
                // abandonAudioFocus gets the same null listener that requestAudioFocus used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (req as? AudioFocusRequest)?.let { am.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION") am.abandonAudioFocus(null)
                }
            }
        } catch (_: Throwable) {}

        super.onDestroy()
    }

    private fun maybeReportViolation(code: String) {
        // Violation reporting is disabled.
    }

    private fun postExamViolation(code: String) {
        // Violation reporting is disabled.
    }
}
