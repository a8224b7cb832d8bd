/*
 * Finds a Welvovo server on the local Wi‑Fi and hands its URL to WebActivity. Each search first
 * tries the URL saved in shared preferences, then runs the WelvovoDiscovery LAN scan, showing
 * scanned/total counts in the status text. A QR scan, started only once camera permission is
 * granted, is the manual fallback. Every path that yields a URL ends in openWelvovo, which stops
 * the search, saves the URL and starts WebActivity. startDiscovery cancels any previous job before
 * launching a new one and clears webOpened, which decides whether a resume searches again.
 */
package com.welvovo.mobile

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welvovo.mobile.databinding.ActivityConnectBinding
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConnectActivity : AppCompatActivity() {

  companion object {
    private const val PREFS_NAME = "welvovo_mobile"
    private const val PREF_LAST_URL = "last_url"
  }

  private lateinit var binding: ActivityConnectBinding
  private var discoveryJob: Job? = null
  // Set once this screen opens WebActivity: the resumes that follow (the scanner's result, back from
  // WebActivity) don't search again until a search is started here.
  private var webOpened = false

  private val qrLauncher = registerForActivityResult(ScanContract()) { result ->
    val contents = result.contents
    if (!contents.isNullOrBlank()) {
      val url = WelvovoUrl.parse(contents, defaultPort = WelvovoDiscovery.DEFAULT_PORT)
      if (url == null) {
        setStatus("Invalid QR code. Please scan the Welvovo IP QR.")
      } else {
        openWelvovo(url)
      }
    } else {
      setStatus("QR scan cancelled.")
    }
  }

  private val requestCameraPermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    if (granted) {
      startQrScan()
    } else {
      setStatus("Camera permission denied. Cannot scan QR.")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the display awake so the screen does not sleep during a long LAN scan.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    binding = ActivityConnectBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.btnRetry.setOnClickListener { startDiscovery() }
    binding.btnScanQr.setOnClickListener { requestCameraPermission.launch(Manifest.permission.CAMERA) }

    startDiscovery()
  }

  override fun onResume() {
    super.onResume()
    // onResume also runs right after onCreate, so startDiscovery is called twice at launch; the
    // second call cancels the job the first one launched.
    if (!webOpened) startDiscovery()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    startDiscovery()
  }

  override fun onDestroy() {
    discoveryJob?.cancel()
    super.onDestroy()
  }

  private fun startQrScan() {
    // Stops any running search so it cannot open WebActivity while the scanner is on screen.
    discoveryJob?.cancel()
    val options = ScanOptions()
      .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
      .setPrompt("Scan Welvovo IP QR")
      .setBeepEnabled(true)
      .setOrientationLocked(true)
    qrLauncher.launch(options)
  }

  private fun startDiscovery() {
    discoveryJob?.cancel()
    webOpened = false

    // Without Wi‑Fi no scan is launched, and the bar is switched to a determinate, empty state so
    // it no longer animates.
    if (!isOnWifi()) {
      binding.progress.isIndeterminate = false
      binding.progress.progress = 0
      setStatus("Not connected to Wi‑Fi. Connect to the same Wi‑Fi as the Welvovo server, then retry.")
      return
    }

    binding.progress.isIndeterminate = true
    setStatus("Searching for Welvovo server on Wi‑Fi...")

    discoveryJob = lifecycleScope.launch {
      // 1) Try last saved URL
      val last = lastSavedUrl()
      if (!last.isNullOrBlank()) {
        runOnUiThread { setStatus("Trying previous Welvovo server...") }
        if (WelvovoDiscovery.validate(last)) {
          openWelvovo(last)
          return@launch
        }
      }

      // 2) Auto-discover on LAN
      runOnUiThread { setStatus("Searching for Welvovo server on Wi‑Fi...") }
      val found = WelvovoDiscovery.discover(
        this@ConnectActivity,
        onProgress = { scanned, total ->
          runOnUiThread {
            // keep indeterminate but show counts
            binding.statusText.text = "Auto-detect: scanned $scanned / $total"
          }
        }
      )

      if (found != null) {
        openWelvovo(found)
      } else {
        runOnUiThread {
          binding.progress.isIndeterminate = false
          binding.progress.progress = 0
          setStatus("Auto-detect failed. Tap 'Scan QR Code' to connect.")
        }
      }
    }
  }

  private fun openWelvovo(url: String) {
    // When called from inside the discovery coroutine, this cancels that same job. startActivity
    // still runs because openWelvovo never suspends, and cancellation only takes effect at a
    // suspension point.
    discoveryJob?.cancel()
    webOpened = true
    saveLastUrl(url)

    val intent = Intent(this, WebActivity::class.java)
    intent.putExtra(WebActivity.EXTRA_URL, url)
    startActivity(intent)
  }

  private fun saveLastUrl(url: String) {
    // Preference failures are swallowed; apply() writes asynchronously, so losing the saved URL
    // only costs the fast path on the next search.
    runCatching {
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .edit()
        .putString(PREF_LAST_URL, url)
        .apply()
    }
  }

  private fun lastSavedUrl(): String? {
    return runCatching {
      // A stored value that is blank or only whitespace comes back as null, so step 1 is skipped.
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .getString(PREF_LAST_URL, null)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    }.getOrNull()
  }

  private fun setStatus(msg: String) {
    binding.statusText.text = msg
  }

  private fun isOnWifi(): Boolean {
    return runCatching {
      val cm = getSystemService(ConnectivityManager::class.java)
      // runCatching is inline, so this return exits isOnWifi itself; no active network or no
      // capabilities means not on Wi‑Fi.
      val net = cm.activeNetwork ?: return false
      val caps = cm.getNetworkCapabilities(net) ?: return false
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }.getOrDefault(false)
  }
}
