package com.welvovo.mobile

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Looper
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

// The host's part, for the tests and the start: a device on Wi-Fi and the main looper's turns.

/** Makes the device's active network Wi-Fi at 127.0.0.2/24, with [gateway] as default route. */
fun standInWifi(gateway: String = "127.0.0.1") {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
    )
    val net = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
        addLinkAddress(LinkAddress("127.0.0.2/24"))
        addRoute(RouteInfo(InetAddress.getByName(gateway)))
    })
}

/** Runs the main looper while background work goes on, until [done] or [seconds] pass. */
fun idleUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * A quiz server on [host]:5000: `/` has the signature, `/missing` is a 404, `/plain` lacks it.
 * It closes each connection, so no client keeps one to a server that a later test replaces.
 */
fun quizServer(host: String = "127.0.0.1") = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = when (request.path) {
            "/missing" -> MockResponse().setResponseCode(404).setBody("Welvovo Quiz System")
            "/plain" -> MockResponse().setBody("<h1>Some other server</h1>")
            else -> MockResponse().setBody("<title>Welvovo Quiz System</title>")
        }.setHeader("Connection", "close")
    }
    start(InetAddress.getByName(host), 5000)
}
