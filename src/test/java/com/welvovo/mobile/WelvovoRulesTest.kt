/*
 * Tests the rules behind finding a server: WelvovoUrl.parse turning scanned text into a server
 * URL, WelvovoDiscovery.validate accepting only a server whose page carries the quiz signature,
 * and discover picking among servers on the subnet. The discovery calls run inside runBlocking
 * against servers from quizServer.
 */
package com.welvovo.mobile

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WelvovoRulesTest {
    @Test
    fun parseTurnsScannedTextIntoTheServerUrl() {
        // Expected: any scheme becomes http, the path is dropped, port 5000 is added when none is
        // given, and only a full dotted IPv4 with octets up to 255 passes.
        val cases = mapOf(
            "http://192.168.1.12:5000/" to "http://192.168.1.12:5000/",
            "http://192.168.1.12/quiz" to "http://192.168.1.12:5000/",
            "HTTPS://10.0.0.7:8443/exam" to "http://10.0.0.7:8443/",
            "  192.168.1.12 " to "http://192.168.1.12:5000/",
            "http://192.168.1.256:5000/" to null,
            "192.168.1" to null,
            "http://quiz.local:5000/" to null,
            "hello" to null
        )
        for ((input, url) in cases) assertEquals(input, url, WelvovoUrl.parse(input, defaultPort = 5000))
    }

    @Test
    fun validateAcceptsOnlyAWelvovoServer() = runBlocking {
        quizServer().use {
            // No port is given, yet the server on 5000 is expected to pass.
            assertTrue(WelvovoDiscovery.validate("http://127.0.0.1"))
            assertFalse(WelvovoDiscovery.validate("  "))
            assertFalse(WelvovoDiscovery.validate("//127.0.0.1:5000/"))
            assertFalse(WelvovoDiscovery.validate("http:/examination"))
            // A 404 fails even with the signature in its body.
            assertFalse(WelvovoDiscovery.validate("http://127.0.0.1:5000/missing"))
            assertFalse(WelvovoDiscovery.validate("http://127.0.0.1:5000/plain"))
        }
    }

    @Test
    fun discoverPrefersTheGatewayOverALowerHostInTheSameChunk() = runBlocking {
        // Both hosts answer; the gateway at .9 is expected to win over .3.
        standInWifi(gateway = "127.0.0.9")
        quizServer("127.0.0.3").use {
            quizServer("127.0.0.9").use {
                assertEquals("http://127.0.0.9:5000/", WelvovoDiscovery.discover(RuntimeEnvironment.getApplication()))
            }
        }
    }
}
