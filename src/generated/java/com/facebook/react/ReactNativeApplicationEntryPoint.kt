/*
 * Starts React Native's native side: SoLoader is set up with the merged-library mapping first, so
 * that DefaultNewArchitectureEntryPoint.load() can then find the libraries it loads.
 */
package com.facebook.react

import android.content.Context

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * What React Native's Gradle plugin generates for Application.onCreate: loads the native
 * libraries, then the New Architecture.
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
