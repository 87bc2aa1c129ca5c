/*
 * Checks that PrinterPackage yields exactly the BtPrinter and PosPrinter modules, in that order
 * and of the matching classes.
 */
package com.tordevex.printer

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterPackageTest {
  @Test
  fun handsReactNativeBothModules() {
    // A BridgeReactContext over the Robolectric application is enough to build both modules here.
    val modules = PrinterPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
    assertEquals(listOf("BtPrinter", "PosPrinter"), modules.map { it.name })
    assertTrue(modules[0] is BtPrinterModule && modules[1] is PosPrinterModule)
  }
}
