/*
 * Drives ConnectActivity under Robolectric through each way it reaches a quiz server: a saved URL,
 * the subnet search, a Wi-Fi retry and a QR scan. standInWifi must run before the activity starts
 * for the search to see Wi-Fi, and quizServer must already listen for it to be found. Each test
 * turns the looper with idleUntil, then reads the status text, the progress bar, the saved URL and
 * any started activity.
 */
package com.welvovo.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {
    /**
     * Tests seed "last_url" in this file before starting the activity and read it afterwards to
     * see what ConnectActivity kept.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("welvovo_mobile", 0)

    /**
     * setup() takes the activity through to resumed, so whatever the activity starts on launch is
     * already under way when this returns.
     */
    private fun start() = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()

    private fun status(a: ConnectActivity) = a.findViewById<android.widget.TextView>(R.id.statusText).text.toString()

    private fun progress(a: ConnectActivity) = a.findViewById<android.widget.ProgressBar>(R.id.progress)

    /** Runs the looper until the app starts an activity, and returns the URL it hands to WebActivity. */
    private fun openedUrl(a: ConnectActivity): String? {
        // Peeking leaves the intent queued, so the next line still gets it; after the default 15
        // seconds with nothing started, the next line yields null.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity ?: return null
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        // "extra_url" is the same key that WebActivityTest puts the page address under.
        return intent.getStringExtra("extra_url")
    }

    @Test
    fun savedServerThatAnswersOpensWebActivity() {
        // The padding spaces are there to show the opened URL comes back trimmed.
        prefs.edit().putString("last_url", " http://127.0.0.1:5000/home ").commit()
        standInWifi()
        quizServer().use {
            val c = Robolectric.buildActivity(ConnectActivity::class.java).setup()
            assertEquals("http://127.0.0.1:5000/home", openedUrl(c.get()))
            // Back from WebActivity resumes this screen, which must not open it again.
            c.pause().stop().restart().start().resume()
            // idleUntil returns false once 2 seconds pass with no new activity started.
            assertFalse(idleUntil(2) { shadowOf(c.get()).peekNextStartedActivity() != null })
        }
    }

    @Test
    fun savedServerThatFailsIsKeptAndTheScanReportsFailure() {
        // No server listens on port 5001, so the saved address fails.
        prefs.edit().putString("last_url", "http://127.0.0.1:5001/").commit()
        standInWifi()
        val a = start()
        // The search runs after the saved address fails, and with no quiz server up it ends in the
        // failure message.
        assertTrue(idleUntil { status(a).startsWith("Auto-detect failed. Tap 'Scan QR Code'") })
        assertFalse(progress(a).isIndeterminate)
        // A failed check leaves the saved address in place.
        assertEquals("http://127.0.0.1:5001/", prefs.getString("last_url", null))
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun scanFindsTheServerSavesAndOpensIt() {
        standInWifi()
        quizServer().use {
            val a = start()
            assertEquals("http://127.0.0.1:5000/", openedUrl(a))
            // The status still reads the search's last progress text when WebActivity opens.
            assertEquals("Auto-detect: scanned 64 / 253", status(a))
            assertEquals("http://127.0.0.1:5000/", prefs.getString("last_url", null))
        }
    }

    @Test
    fun offWifiAsksForWifiAndRetrySearchesAgain() {
        // Without standInWifi there is no active Wi-Fi network.
        val a = start()
        assertTrue(status(a).startsWith("Not connected to Wi"))
        assertFalse(progress(a).isIndeterminate)
        assertEquals(0, progress(a).progress)

        standInWifi()
        a.findViewById<android.view.View>(R.id.btnRetry).performClick()
        // Checked right after the click and before any idling, so the bar turns indeterminate at
        // once; the status text is the assertion message.
        assertTrue(status(a), progress(a).isIndeterminate)
        assertTrue(idleUntil { status(a).startsWith("Auto-detect failed") })
    }

    @Test
    fun qrScanOpensTheScannedServerOrSaysWhyNot() {
        val a = start()
        // Clicks Scan QR, waits for the zxing CaptureActivity to be started for a result, then
        // answers it with resultCode and contents under the Intents.Scan.RESULT extra.
        fun scan(resultCode: Int, contents: String?) {
            a.findViewById<android.view.View>(R.id.btnScanQr).performClick()
            idleUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
            val scanner = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
            shadowOf(a).receiveResult(scanner, resultCode, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
        // With the permission granted, a click goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        scan(Activity.RESULT_OK, "http://192.168.1.12:5000/")
        assertEquals("http://192.168.1.12:5000/", openedUrl(a))
        scan(Activity.RESULT_OK, "not a server")
        assertEquals("Invalid QR code. Please scan the Welvovo IP QR.", status(a))
        scan(Activity.RESULT_CANCELED, null)
        assertEquals("QR scan cancelled.", status(a))

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // With the permission denied, the click requests it; the test answers with the recorded
        // request code and PERMISSION_DENIED.
        a.findViewById<android.view.View>(R.id.btnScanQr).performClick()
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied. Cannot scan QR.", status(a))
    }
}
