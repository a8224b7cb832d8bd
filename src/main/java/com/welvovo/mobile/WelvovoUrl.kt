package com.welvovo.mobile

import java.util.regex.Pattern

object WelvovoUrl {

  /**
   * Each of four octets must be 0-255, followed by a dot or a word boundary (the end of input, a port's
   * colon, a slash).
   */
  private val IPV4: Pattern = Pattern.compile(
    "\\b((25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.|\\b)){4}\\b"
  )

  /**
   * Parse various inputs into a full URL like: http://192.168.1.12:5000/
   * - If input already contains http(s):// and IP, it will normalize to http://IP:port/
   * - Supports raw IP
   */
  fun parse(input: String, defaultPort: Int): String? {
    val s = input.trim()

    // If user scanned a full URL
    if (s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true)) {
      val m = IPV4.matcher(s)
      if (!m.find()) return null
      val ip = m.group()
      val port = extractPort(s) ?: defaultPort
      // The scheme and path are dropped; the result is always http with a trailing slash.
      return "http://$ip:$port/"
    }

    // Raw IP
    val m = IPV4.matcher(s)
    if (m.find()) {
      val ip = m.group()
      return "http://$ip:$defaultPort/"
    }

    return null
  }

  private fun extractPort(url: String): Int? {
    return try {
      val after = url.substringAfter("://")
      val hostPort = after.substringBefore('/')
      val portStr = hostPort.substringAfter(':', missingDelimiterValue = "").trim()
      if (portStr.isBlank()) null else portStr.toIntOrNull()
    } catch (_: Throwable) {
      null
    }
  }
}
