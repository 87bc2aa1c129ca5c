// Stand-in for React Native's native (JNI) arrays and maps, which only load on a device: a
// Robolectric shadow of Arguments whose createArray/createMap hand out JavaOnlyArray/JavaOnlyMap.
package com.tordevex.printer.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
object ShadowArguments {
  @Implementation @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
  @Implementation @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
