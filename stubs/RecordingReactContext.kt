// Stand-in for the JavaScript end of events: with no React instance on a desktop JVM,
// getJSModule records each emit here instead of sending it to JavaScript.
package com.pelledex.stubs

import android.content.Context
import android.os.Looper

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

import org.robolectric.Shadows.shadowOf

class RecordingReactContext(base: Context) : BridgeReactContext(base) {

    /** Each emitted event as its name and its map, from any thread. */
    val events = CopyOnWriteArrayList<Pair<String, ReadableMap?>>()

    /**
     * Every call on the returned module returns null and only emit is recorded; React Native's own
     * getJSModule instead forwards each call to JavaScript.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") events.add(args[0] as String to args.getOrNull(1) as ReadableMap?)
            null
        })

    /** Waits for the first event of that name, running the main looper meanwhile. */
    fun awaitEvent(name: String): ReadableMap? = awaitValue { events.firstOrNull { it.first == name } }.second
}

/**
 * Runs Robolectric's main looper until [value] gives non-null, for work that other threads post to
 * it; fails after ten seconds.
 */
fun <T : Any> awaitValue(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting")
}
