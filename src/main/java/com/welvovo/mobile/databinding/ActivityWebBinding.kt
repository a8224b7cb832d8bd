package com.welvovo.mobile.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import com.welvovo.mobile.R

/**
 * View binding for res/layout/activity_web.xml, written by hand since the Maven build has no
 * Android Gradle plugin to generate it.
 */
class ActivityWebBinding private constructor(
  val root: FrameLayout,
  val webView: WebView,
  val fullscreenContainer: FrameLayout
) {
  companion object {
    fun inflate(inflater: LayoutInflater): ActivityWebBinding {
      val root = inflater.inflate(R.layout.activity_web, null, false) as FrameLayout
      return ActivityWebBinding(
        root,
        root.findViewById(R.id.webView),
        root.findViewById(R.id.fullscreenContainer)
      )
    }
  }
}
