// Stand-in for React Native's native maps: Arguments.createMap() builds a map in C++, which
// cannot load on a desktop JVM, so under Robolectric it gives a Java-only map instead.
package com.pelledex.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
