/*
 * Drives PosPrinterModule against a recording printer service, which Robolectric connects to any
 * bind of PRINTER_SERVICE, so binds complete when the main looper idles. Tests compare promise
 * outcomes with the service's call log. print() requires the receipt to resolve true and returns
 * that log. The log keeps growing for the whole test, so later checks look only at its tail.
 */
package com.tordevex.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.tordevex.printer.stubs.RecordingPromise
import com.tordevex.printer.stubs.ShadowArguments
import com.tordevex.printer.stubs.StubPrinterService
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PosPrinterModuleTest {
  private val service = StubPrinterService().apply { version = "3.1"; scanner = true }
  private val module = nativeModule<PosPrinterModule>("PosPrinter")

  @Before
  fun registerService() {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(PRINTER_SERVICE, service)
  }

  /** Prints [commands] and returns the calls the service got. */
  private fun print(vararg commands: JavaOnlyMap): List<String> {
    assertEquals(true, call { module.printReceipt(cmds(*commands), it) }.value)
    return service.calls
  }

  @Test
  fun answersFromTheBoundServiceAndRunsCallsMadeBeforeTheBindOnce() {
    // Nothing has bound yet, so isBound answers false.
    assertEquals(false, call { module.isBound(it) }.value)
    val version = RecordingPromise()
    val scanner = RecordingPromise()
    // These are called without call(), so the looper does not run and the bind cannot finish, and
    // both promises are held.
    module.getServiceVersion(version)
    module.getScannerStatus(scanner)
    assertFalse(version.settled)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("3.1" to true, version.value to scanner.value)
    // After the idle, each held call reached the service once, in the order it was made.
    assertEquals(listOf("getServiceVersion()", "getScannerStatus()"), service.calls)
    assertEquals(true, call { module.isBound(it) }.value)
  }

  @Test
  fun rejectsWhenThePrinterServiceIsNotInstalled() {
    // With the component unbindable, the bind fails and queries reject with E_PRINTER.
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(PRINTER_SERVICE)
    assertEquals("E_PRINTER", call { module.getServiceVersion(it) }.code)
  }

  @Test
  fun printReceiptSendsEachOpBetweenBeginWorkAndEndWork() {
    val calls = print(
      cmd("op", "align", "value", 1),
      cmd("op", "bold", "value", true),
      cmd("op", "text", "value", "Hola"),
      cmd("op", "feed", "value", 3),
      cmd("op", "divider", "ch", "="),
      cmd("op", "qrcode", "data", "T-1"),
      cmd("op", "tableText", "cols", cmds("A", "B"), "weights", cmds(1, 2), "aligns", cmds(0, 2)),
      cmd("op", "textRow", "cols", cmds("A", "B")),
      cmd("op", "playsTable", "header", cmds("N"), "rows", cmds(cmds("1"))),
    )
    // Each op maps to one service call. The divider becomes 32 = signs plus a newline, and qrcode
    // gets size 4 and level 3 by default. textRow and playsTable arrive as 384-wide bitmaps, and
    // nextLine(2) comes before endWork.
    assertEquals(
      listOf(
        "beginWork()", "setAlignment(1)", "setTextBold(true)", "printText(Hola)", "nextLine(3)",
        "printText(${"=".repeat(32)}\n)", "printQRCode(T-1, 4, 3)", "printTableText([A, B], [1, 2], [0, 2])",
        "printBitmap(384x56)", "printBitmap(384x82)", "nextLine(2)", "endWork()",
      ),
      calls,
    )
  }

  @Test
  fun clampsSizePicksTheBarcodeCallAndSkipsIncompleteTablesAndUnknownOps() {
    val calls = print(
      cmd("op", "size", "value", 29),
      cmd("op", "size", "value", 30),
      cmd("op", "barcode128", "data", "X1", "symbology", 8),
      cmd("op", "barcode128", "data", "X1", "height", 60, "width", 3),
      cmd("op", "tableText", "cols", cmds("A"), "aligns", cmds(0)),
      cmd("op", "tableText", "cols", cmds("A"), "weights", cmds(1)),
      cmd("op", "cut"),
    )
    // Size 29 passes through as 29.0, but 30 comes out as 26.0. Giving a symbology picks
    // printBarCode with default height 80 and width 2; without one, print128BarCode is called with
    // type 3. Tables lacking weights or aligns, and the unknown cut op, make no call, yet the
    // receipt still resolves.
    assertEquals(
      listOf(
        "beginWork()", "setTextSize(29.0)", "setTextSize(26.0)", "printBarCode(X1, 8, 80, 2)",
        "print128BarCode(X1, 3, 60, 3)", "nextLine(2)", "endWork()",
      ),
      calls,
    )
  }

  @Test
  fun bitmapIsCroppedScaledAndCentredAndDataThatIsNotBase64RejectsTheReceipt() {
    // 600x300 of ink inside white margins, scaled to 200 wide.
    val src = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)
    Canvas(src).apply { drawColor(Color.WHITE); drawRect(50f, 50f, 650f, 350f, Paint().apply { color = Color.BLACK }) }
    val png = ByteArrayOutputStream().also { src.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    print(cmd("op", "bitmapBase64", "data", Base64.encodeToString(png, Base64.NO_WRAP), "maxWidth", 200))
    val bmp = service.bitmaps.single()
    // The ink is a 600x300 rectangle. Cropped to that rectangle and scaled to 200 wide, it becomes
    // 200x100 and is centred on 384 dots, starting at x = (384 - 200) / 2 = 92.
    assertEquals(384 to 100, bmp.width to bmp.height)
    val row = (90..293).map { bmp.getPixel(it, 50) }
    // Columns 90 to 293 on the middle row read two white, then black from 92 to 291, then two
    // white.
    assertEquals(listOf(Color.WHITE, Color.WHITE) + List(200) { Color.BLACK } + listOf(Color.WHITE, Color.WHITE), row)

    val rejected = call { module.printReceipt(cmds(cmd("op", "text", "value", "x"), cmd("op", "bitmapBase64", "data", "not*base64!")), it) }
    assertEquals("E_PRINTER", rejected.code)
    // The log after printText(x) holds no endWork, because the failed bitmap stopped the receipt
    // before endWork was sent.
    assertFalse(service.calls.takeLastWhile { it != "printText(x)" }.contains("endWork()"))
  }
}
