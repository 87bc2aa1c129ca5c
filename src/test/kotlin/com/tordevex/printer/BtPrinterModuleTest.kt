/*
 * Drives BtPrinterModule under Robolectric against a device paired at a fixed address, and checks
 * both promise outcomes and the ESC/POS bytes that reach the device's RFCOMM socket. pairPrinter
 * runs before each test to grant the permission, enable the adapter and bond the device. print()
 * then runs printReceipt, drains the socket until the promise settles, and compares the bytes as
 * ISO-8859-1 text.
 */
package com.tordevex.printer

import android.Manifest
import android.bluetooth.BluetoothManager
import com.facebook.react.bridge.JavaOnlyMap
import com.tordevex.printer.stubs.RecordingPromise
import com.tordevex.printer.stubs.ShadowArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BtPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val module = nativeModule<BtPrinterModule>("BtPrinter")
  /**
   * Two cells weighted 1:1, the first left-aligned (0) and the second right-aligned (2), reused at
   * both 384 and 576 dots.
   */
  private val table = cmd("type", "tableText", "cols", cmds("Ticket", "12"), "weights", cmds(1, 1), "aligns", cmds(0, 2))

  @Before
  fun pairPrinter() {
    shadowOf(pairDevice(ADDRESS)).setName("Ticket printer")
  }

  /** What the printer receives: every device hands out the same socket. */
  private fun sink() = shadowOf(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP)).outputStreamSink

  /** Prints [commands] and returns the bytes the socket received, one char per byte. */
  private fun print(paperDots: Int, vararg commands: JavaOnlyMap): String {
    val sink = sink()
    val promise = RecordingPromise()
    module.printReceipt(ADDRESS, paperDots, cmds(*commands), promise)
    val bytes = drain(sink, promise)
    // A rejection fails the test here, before any byte comparison.
    assertEquals(true, promise.value)
    return String(bytes, Charsets.ISO_8859_1)
  }

  @Test
  fun listPairedResolvesNameAndAddress() {
    assertEquals("[{address=$ADDRESS, name=Ticket printer}]", call { module.listPaired(it) }.value.toString())
  }

  @Test
  fun printReceiptSendsEscPosOverTheSocket() {
    val sent = print(
      384,
      cmd("type", "bold", "value", true),
      cmd("type", "align", "value", 1),
      cmd("type", "text", "value", "Hola"),
      cmd("type", "divider", "char", "="),
      cmd("type", "barcode128", "data", "AB12", "height", 60),
    )
    // GS H 2 prints the digits below the bars, GS h 60 is the given height and GS w 2 is the width
    // used when none is given. GS k 73 takes 6 bytes: code set B's {B plus AB12.
    val barcode = "\u001DH\u0002\u001Dh\u003C\u001Dw\u0002\u001DkI\u0006{BAB12\n"
    // ESC @ resets, ESC E 1 turns bold on and ESC a 1 centres the text. The divider fills 32
    // columns at 384 dots, and ESC d 2 feeds two lines to close the receipt.
    assertEquals("\u001B@\u001BE\u0001\u001Ba\u0001Hola\n${"=".repeat(32)}\n$barcode\u001Bd\u0002\n", sent)
  }

  @Test
  fun rejectsWithoutPermissionWithBluetoothOffAndOnDataThatIsNotBase64() {
    val badImage = cmds(cmd("type", "bitmapBase64", "data", "not*base64!"))
    assertEquals("BT_ENCODE", call { module.printReceipt(ADDRESS, 384, badImage, it) }.code)
    // Bad image data is rejected before any byte is sent.
    assertEquals(0, sink().available())

    shadowOf(adapter).setEnabled(false)
    assertEquals("BT_OFF", call { module.listPaired(it) }.code)
    assertEquals("BT_OFF", call { module.printReceipt(ADDRESS, 384, cmds(), it) }.code)

    // The adapter is still off here, yet the code is BT_PERMISSION, so the permission check comes
    // before the adapter check.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals("BT_PERMISSION", call { module.listPaired(it) }.code)
    assertEquals("BT_PERMISSION", call { module.printReceipt(ADDRESS, 384, cmds(), it) }.code)
  }

  @Test
  fun encodeTransliteratesPadsTableAt32ColumnsMapsSizesAndClampsFeeds() {
    val narrow = print(
      384,
      cmd("type", "text", "value", "Año ¿€?"),
      table,
      cmd("type", "size", "value", 22), cmd("type", "size", "value", 26), cmd("type", "size", "value", 30),
      cmd("type", "feed", "value", 20), cmd("type", "feed", "value", -3),
    )
    val sizes = "\u001D!\u0000\u001D!\u0001\u001D!\u0002"
    // ñ prints as n, while ¿ and € both become ?. Sizes 22, 26 and 30 give GS ! 0, 1 and 2. A feed
    // of 20 is held to 10 newlines, and a feed of -3 sends nothing.
    assertEquals("\u001B@Ano ???\n Ticket${" ".repeat(22)}12\n$sizes${"\n".repeat(10)}\u001Bd\u0002\n", narrow)
  }

  @Test
  fun encodePadsTableAt48ColumnsAndFramesRasterRows() {
    val wide = print(576, table, cmd("type", "textRow", "cols", cmds("A", "B"), "height", 20), cmd("type", "text", "value", "END"))
    assertTrue(wide.startsWith("\u001B@   Ticket${" ".repeat(34)}12\n"))
    // GS v 0, mode 0, then width in bytes and height, low byte first; the rows follow.
    val raster = wide.indexOf("\u001Dv0\u0000")
    val width = wide[raster + 4].code + wide[raster + 5].code * 256
    val height = wide[raster + 6].code + wide[raster + 7].code * 256
    // 576 dots make 72 bytes per row, and the given height of 20 makes 20 rows.
    assertEquals(72 to 20, width to height)
    // Skipping the 8 header bytes and the 72 × 20 = 1440 raster bytes lands exactly on the next
    // text command.
    assertTrue(wide.substring(raster + 8 + width * height).startsWith("END\n"))
  }

  companion object {
    private const val ADDRESS = "00:11:22:33:44:55"
  }
}
