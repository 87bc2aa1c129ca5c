// Plays React Native's part for one receipt under Robolectric (the JS engine only runs on a device):
//   mvn -B -q test -Dtest=ReceiptExample -Dreceipt=example/pos-receipt.json
// The input is {"module": "PosPrinter" | "BtPrinter", "address", "paperDots", "commands": [...]}.
package com.tordevex.printer.example

import android.graphics.Bitmap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableArray
import com.tordevex.printer.BtPrinterModule
import com.tordevex.printer.PRINTER_SERVICE
import com.tordevex.printer.PosPrinterModule
import com.tordevex.printer.SPP
import com.tordevex.printer.call
import com.tordevex.printer.drain
import com.tordevex.printer.nativeModule
import com.tordevex.printer.pairDevice
import com.tordevex.printer.stubs.RecordingPromise
import com.tordevex.printer.stubs.ShadowArguments
import com.tordevex.printer.stubs.StubPrinterService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric runs this as a test. ShadowArguments is applied to the instrumented bridge package,
 * so Arguments hands out JavaOnly arrays and maps. Native graphics mode draws real pixels into the
 * bitmaps saved below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiptExample {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The path is relative to the working directory, and files written here are replaced on each
   * run.
   */
  private val out = File("target/example").apply { mkdirs() }

  @Test
  fun run() {
    val input = JSONObject(File(System.getProperty("receipt") ?: "example/pos-receipt.json").readText())
    // As JS does with NativeModules: the module registered under the given name.
    val module = nativeModule<NativeModule>(input.getString("module"))
    // getJSONArray throws if commands is missing or is not an array. After that the cast holds,
    // because toJs turns a JSONArray into a JavaOnlyArray.
    val commands = toJs(input.getJSONArray("commands")) as ReadableArray
    // A name that PrinterPackage does not register already throws in nativeModule. The address is
    // required only for BtPrinter, and paperDots defaults to 384 dots.
    when (module) {
      is PosPrinterModule -> pos(module, commands)
      is BtPrinterModule -> bt(module, input.getString("address"), input.optInt("paperDots", 384), commands)
    }
  }

  private fun pos(module: PosPrinterModule, commands: ReadableArray) {
    val service = StubPrinterService().apply { version = "stand-in 1.0" }
    // This must come before the first module call. Robolectric connects the module's bind of
    // PRINTER_SERVICE to this service object when call() idles the main looper.
    shadowOf(app).setComponentNameAndServiceForBindService(PRINTER_SERVICE, service)
    // isBound runs before anything has bound the service, and PosPrinterModuleTest expects false
    // at that point.
    call("isBound") { module.isBound(it) }
    call("getServiceVersion") { module.getServiceVersion(it) }
    call("getScannerStatus") { module.getScannerStatus(it) }
    call("printReceipt") { module.printReceipt(commands, it) }
    println("printer service calls:")
    service.calls.forEach { println("  $it") }
    service.bitmaps.forEachIndexed { i, bmp ->
      val file = File(out, "pos-bitmap-$i.png")
      file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("bitmap $i: ${bmp.width}x${bmp.height} -> $file")
    }
  }

  private fun bt(module: BtPrinterModule, address: String, paperDots: Int, commands: ReadableArray) {
    val device = pairDevice(address)
    call("listPaired") { module.listPaired(it) }

    // The sink is taken before printReceipt starts writing, because the device hands out one
    // socket whose sink collects the module's bytes.
    val sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
    val promise = RecordingPromise()
    // This is not wrapped in call(). The module writes on its own thread, and idling the looper
    // does not wait for that thread, so drain polls the sink until the promise settles.
    module.printReceipt(address, paperDots, commands, promise)
    val bytes = drain(sink, promise)
    println("printReceipt: ${outcome(promise)}")
    val file = File(out, "bt-receipt.bin").apply { writeBytes(bytes) }
    println("${bytes.size} bytes sent -> $file")
  }

  /**
   * The inner call(method) has one argument, so it resolves to the top-level helper in TestSupport
   * rather than to this member.
   */
  private fun call(name: String, method: (RecordingPromise) -> Unit) = println("$name: ${outcome(call(method))}")

  private fun outcome(p: RecordingPromise) = when {
    !p.settled -> "pending"
    p.code != null -> "rejected ${p.code}: ${p.message}"
    else -> "resolved ${p.value}"
  }

  /** JSON to the bridge's arrays and maps; JS numbers arrive as doubles. */
  private fun toJs(v: Any?): Any? = when (v) {
    is JSONObject -> JavaOnlyMap.of(*v.keys().asSequence().flatMap { sequenceOf(it, toJs(v.get(it))) }.toList().toTypedArray())
    is JSONArray -> JavaOnlyArray.from((0 until v.length()).map { toJs(v.get(it)) })
    is Number -> v.toDouble()
    // JSONObject.NULL is a sentinel object, so a JSON null has to be mapped to Kotlin null here.
    JSONObject.NULL -> null
    else -> v
  }
}
