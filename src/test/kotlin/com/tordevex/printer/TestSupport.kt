package com.tordevex.printer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.tordevex.printer.stubs.RecordingPromise
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The serial port profile UUID that BtPrinter opens its socket on. */
val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** The POS terminal's printer service, which PosPrinter binds. */
val PRINTER_SERVICE =
  ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService")

/** The module that React Native gets from the project's package under [name]. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> nativeModule(name: String): T =
  PrinterPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
    .first { it.name == name } as T

/** Grants BLUETOOTH_CONNECT, turns the adapter on and pairs the device at [address]. */
fun pairDevice(address: String): BluetoothDevice {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  shadowOf(adapter).setEnabled(true)
  return adapter.getRemoteDevice(address).also { shadowOf(adapter).setBondedDevices(setOf(it)) }
}

fun cmd(vararg keysAndValues: Any?) = JavaOnlyMap.of(*keysAndValues)

fun cmds(vararg values: Any?) = JavaOnlyArray.of(*values)

/** Calls a module's method with a new promise, then lets the main looper run (the service binds there). */
fun call(method: (RecordingPromise) -> Unit) =
  RecordingPromise().also { method(it); shadowOf(Looper.getMainLooper()).idle() }

/** Reads the socket's sink while the module writes on its own thread, until the promise settles. */
fun drain(sink: InputStream, promise: RecordingPromise): ByteArray {
  val bytes = ByteArrayOutputStream()
  val buf = ByteArray(4096)
  while (!promise.settled || sink.available() > 0) {
    val n = sink.available()
    if (n > 0) bytes.write(buf, 0, sink.read(buf, 0, minOf(n, buf.size))) else Thread.sleep(5)
  }
  return bytes.toByteArray()
}
