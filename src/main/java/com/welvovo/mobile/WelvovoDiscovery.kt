/*
 * Finds a quiz server on the local network by reading the active Wi-Fi IPv4 address and default
 * gateway. It then sweeps the 254 host addresses of the gateway's /24 (or of our own address) on
 * one or two ports. The first reply with a 200-range status whose first 2048 bytes contain the
 * signature text is accepted. discover runs these probes in parallel batches of 64 under a
 * 12-second overall limit, while validate normalises a typed URL and runs the same probe. Both
 * share one lazily built HTTP client with short timeouts.
 */
package com.welvovo.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object WelvovoDiscovery {

    private const val SIGNATURE = "Welvovo Quiz System"
    const val DEFAULT_PORT = 5000

    // Fast, strict timeouts for LAN probing.
    private val http: OkHttpClient by lazy {
        // With a 180 ms connect limit and no retry, an unreachable host fails quickly instead of
        // stalling its batch.
        OkHttpClient.Builder()
            .connectTimeout(180, TimeUnit.MILLISECONDS)
            .readTimeout(350, TimeUnit.MILLISECONDS)
            .writeTimeout(350, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Fast discovery:
     * - detect current Wi-Fi IPv4
     * - brute force host octet in the /24 of the gateway (or of our own IP if there is no gateway)
     * - probe the requested port and the default port (5000)
     * - verify HTML contains "Welvovo Quiz System"
     */
    suspend fun discover(
        context: Context,
        port: Int = DEFAULT_PORT,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): String? {
        // Returns null when the active network is not Wi-Fi or has no IPv4 address; the prefix
        // length in the pair is never used below.
        val wifi = getWifiIpv4(context) ?: return null
        val ourIp = wifi.first
        val gatewayIp = getGatewayIpv4(context)

        // Scope probing to the /24 of the gateway, falling back to our own IP; the prefix length is not used.
        val network24 = (gatewayIp ?: ourIp) and 0xFFFFFF00.toInt()

        // Build candidate hosts 1..254 (skip .0 and .255-ish), prioritize gateway first if available.
        val hosts = LinkedHashSet<Int>(256)
        // Adding the gateway first makes it the first probe of the first batch; the set keeps
        // insertion order and drops the duplicate the loop would add.
        if (gatewayIp != null && gatewayIp != ourIp) hosts.add(gatewayIp)
        for (h in 1..254) {
            val candidate = network24 or h
            // Our own address is skipped, so with a gateway in our /24 there are 253 hosts.
            if (candidate == ourIp) continue
            hosts.add(candidate)
        }

        // distinct() avoids probing 5000 twice; requesting 8080 gives 2 ports and 253 × 2 = 506
        // probes.
        val ports = listOf(port, DEFAULT_PORT).distinct()
        val total = hosts.size * ports.size

        // Overall guard so the UI never hangs.
        return withTimeoutOrNull(12_000) {
            coroutineScope {
                var done = 0
                // Batches run one after another, and the requested port is swept fully before the
                // default port.
                for (p in ports) {
                    hosts.chunked(64).forEach { chunk ->
                        val results = chunk.map { h ->
                            async(Dispatchers.IO) {
                                val ip = intToIpv4(h)
                                val url = "http://$ip:$p/"
                                if (probe(url)) url else null
                            }
                        }.awaitAll()
                        // done counts probes, not hosts, so it reaches total only after the last
                        // batch of the last port.
                        done += chunk.size
                        onProgress?.invoke(done, total)
                        val found = results.firstOrNull { !it.isNullOrBlank() }
                        // A hit returns only once its whole batch has finished, and the earliest
                        // host in chunk order wins over faster replies later in that batch.
                        if (found != null) return@coroutineScope found
                    }
                }
                // If the 12-second limit expires first, withTimeoutOrNull also yields null.
                null
            }
        }
    }

    /**
     * The early returns inside runCatching leave validate directly with false for blank text, a
     * missing scheme or a missing host; parse errors become null and also give false.
     */
    suspend fun validate(url: String): Boolean {
        val candidate = runCatching {
            val trimmed = url.trim()
            if (trimmed.isEmpty()) return false
            val uri = URI(trimmed)
            if (uri.scheme.isNullOrBlank()) return false
            if (uri.host.isNullOrBlank()) return false
            val resolvedPort = if (uri.port > 0) uri.port else DEFAULT_PORT
            val path = if (uri.path.isNullOrBlank()) "/" else uri.path
            URI(uri.scheme, null, uri.host, resolvedPort, path, null, null).toString()
        }.getOrNull() ?: return false
        return probe(candidate)
    }

    private suspend fun probe(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("Cache-Control", "no-cache")
                .header("Range", "bytes=0-2047")
                .build()

            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                // peekBody reads at most 2048 bytes, so the signature must appear in that prefix;
                // a read failure counts as an empty body.
                val body = runCatching { resp.peekBody(2048).string() }.getOrDefault("")
                return@withContext body.contains(SIGNATURE, ignoreCase = true)
            }
        } catch (_: Throwable) {
            // Any exception, including a timeout or a malformed URL, is treated as no server.
            false
        }
    }

    private fun getWifiIpv4(context: Context): Pair<Int, Int>? {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val net = cm.activeNetwork ?: return null
            val caps = cm.getNetworkCapabilities(net) ?: return null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
            val lp = cm.getLinkProperties(net) ?: return null
            val la = lp.linkAddresses.firstOrNull { it.address is Inet4Address } ?: return null
            val ipv4 = la.address as Inet4Address
            val prefix = la.prefixLength
            ipv4ToInt(ipv4) to prefix
        } catch (_: Throwable) {
            null
        }
    }

    private fun getGatewayIpv4(context: Context): Int? {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val net = cm.activeNetwork ?: return null
            val caps = cm.getNetworkCapabilities(net) ?: return null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
            val lp = cm.getLinkProperties(net) ?: return null
            // Only a default route with an IPv4 gateway counts; without one, discover scans around
            // our own address.
            val gw = lp.routes.firstOrNull { it.isDefaultRoute && (it.gateway is Inet4Address) }?.gateway as? Inet4Address
                ?: return null
            ipv4ToInt(gw)
        } catch (_: Throwable) {
            null
        }
    }

    private fun ipv4ToInt(a: Inet4Address): Int {
        val b = a.address
        // Masking with 0xFF undoes byte sign extension, so 192 stays 192 rather than -64.
        return ((b[0].toInt() and 0xFF) shl 24) or
            ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or
            (b[3].toInt() and 0xFF)
    }

    private fun intToIpv4(v: Int): String {
        val b1 = (v ushr 24) and 0xFF
        val b2 = (v ushr 16) and 0xFF
        val b3 = (v ushr 8) and 0xFF
        val b4 = v and 0xFF
        return "$b1.$b2.$b3.$b4"
    }
}
