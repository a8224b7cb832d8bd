package com.welvovo.mobile.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.welvovo.mobile.R

/**
 * View binding for res/layout/activity_connect.xml, written by hand since the Maven build has no
 * Android Gradle plugin to generate it.
 */
class ActivityConnectBinding private constructor(
  val root: LinearLayout,
  val progress: ProgressBar,
  val statusText: TextView,
  val btnRetry: Button,
  val btnScanQr: Button
) {
  companion object {
    fun inflate(inflater: LayoutInflater): ActivityConnectBinding {
      val root = inflater.inflate(R.layout.activity_connect, null, false) as LinearLayout
      return ActivityConnectBinding(
        root,
        root.findViewById(R.id.progress),
        root.findViewById(R.id.statusText),
        root.findViewById(R.id.btnRetry),
        root.findViewById(R.id.btnScanQr)
      )
    }
  }
}
