/*
 * Gives React Native this app's two native modules and no view managers. Each createNativeModules
 * call builds fresh module instances bound to the given context, always ScreenCaptureModule first
 * and WebRTCLiveModule second, which is the order the tests index by.
 */
package com.pelledex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers this app's native modules, so JavaScript can reach ScreenCaptureModule and
 * WebRTCLiveModule.
 */
class ScreenCapturePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ScreenCaptureModule(reactContext), WebRTCLiveModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
