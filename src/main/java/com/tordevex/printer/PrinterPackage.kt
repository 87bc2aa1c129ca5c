/*
 * Registers BtPrinterModule and PosPrinterModule with React Native, each built on the given
 * context, and supplies no view managers.
 */
package com.tordevex.printer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands React Native the two printer modules (`BtPrinter`, `PosPrinter`). */
class PrinterPackage : ReactPackage {
  /**
   * The order, BtPrinter then PosPrinter, is what PrinterPackageTest checks.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(BtPrinterModule(reactContext), PosPrinterModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
