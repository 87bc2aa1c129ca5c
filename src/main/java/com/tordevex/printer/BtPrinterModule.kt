package com.tordevex.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Emisión directa por Bluetooth (SPP) de comandos ESC/POS, en un hilo nativo.
 *
 * El JS manda COMANDOS de alto nivel; esta clase arma el stream ESC/POS y lo envía en
 * bloques con pausa, esperando al final antes de cerrar el socket.
 *
 * Comandos (cada uno: {type, ...}):
 *   bold {value}                 · text {value}        · divider {char?}
 *   size {value?}                · align {value}       (0=izq,1=centro,2=der)
 *   barcode128 {data, height?}   (Code128 code-set B)
 *   feed {value}                 (saltos de línea, 0–10)
 *   tableText {cols[], weights[], aligns[](0=izq,1=centro,2=der)}  (texto alineado a columnas)
 *   textRow {cols[], weights[]?, height?}                          (fila como imagen)
 *   playsTable {header[], rows[][], headerHeight?, rowHeight?}     (tabla como imagen)
 *   bitmapBase64 {data, maxWidth?}                                 (imagen como raster)
 * Requiere BLUETOOTH_CONNECT en runtime.
 */
@ReactModule(name = BtPrinterModule.NAME)
class BtPrinterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "BtPrinter"
  }

  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  override fun getName() = NAME

  private fun adapter(): BluetoothAdapter? =
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  private fun hasConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED

  /** Dispositivos emparejados -> { name, address }. */
  @ReactMethod
  fun listPaired(promise: Promise) {
    try {
      if (!hasConnectPermission()) { promise.reject("BT_PERMISSION", "Falta permiso BLUETOOTH_CONNECT"); return }
      val a = adapter()
      if (a == null) { promise.reject("BT_UNAVAILABLE", "Bluetooth no disponible en este equipo"); return }
      if (!a.isEnabled) { promise.reject("BT_OFF", "Bluetooth apagado"); return }
      val arr = Arguments.createArray()
      for (d in a.bondedDevices) {
        val m = Arguments.createMap()
        m.putString("name", d.name ?: d.address)
        m.putString("address", d.address)
        arr.pushMap(m)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("BT_ERROR", e.message, e)
    }
  }

  /** Emite los comandos ESC/POS al dispositivo `address`. */
  @ReactMethod
  fun printReceipt(address: String, paperDots: Int, commands: ReadableArray, promise: Promise) {
    if (!hasConnectPermission()) { promise.reject("BT_PERMISSION", "Falta permiso BLUETOOTH_CONNECT"); return }
    val a = adapter()
    if (a == null || !a.isEnabled) { promise.reject("BT_OFF", "Bluetooth apagado o no disponible"); return }

    val bytes = try {
      encode(commands, paperDots)
    } catch (e: Exception) {
      promise.reject("BT_ENCODE", e.message, e); return
    }

    thread {
      try {
        val device = a.getRemoteDevice(address)
        try { a.cancelDiscovery() } catch (_: SecurityException) {}
        device.createRfcommSocketToServiceRecord(sppUuid).use { socket ->
          socket.connect()
          val os = socket.outputStream
          // Envío en bloques de 1024 bytes con una pausa de 15 ms entre cada uno.
          val chunk = 1024
          var off = 0
          while (off < bytes.size) {
            val n = minOf(chunk, bytes.size - off)
            os.write(bytes, off, n)
            os.flush()
            off += n
            Thread.sleep(15)
          }
          // Espera antes de cerrar el socket, escalada con el tamaño del ticket (1,2–6 s).
          Thread.sleep((bytes.size / 12L).coerceIn(1200, 6000))
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("BT_PRINT", e.message ?: "No se pudo imprimir", e)
      }
    }
  }

  // --- Encoder: comandos -> bytes ESC/POS ---

  private fun encode(commands: ReadableArray, paperDots: Int): ByteArray {
    val out = ByteArrayOutputStream()
    // 80mm ≈ 48 cols; 58mm ≈ 32 cols.
    val charsPerLine = if (paperDots >= 576) 48 else 32

    out.write(byteArrayOf(0x1B, 0x40))

    for (i in 0 until commands.size()) {
      val cmd = commands.getMap(i) ?: continue
      when (cmd.getString("type") ?: continue) {
        "bold" -> out.write(byteArrayOf(0x1B, 0x45, if (cmd.getBoolean("value")) 1 else 0))
        "text" -> out.write(textBytes(cmd.getString("value") ?: ""))
        "divider" -> {
          val ch = cmd.getString("char") ?: "-"
          out.write(textBytes(ch.repeat(charsPerLine)))
        }
        "feed" -> {
          val n = if (cmd.hasKey("value")) cmd.getInt("value") else 1
          repeat(n.coerceIn(0, 10)) { out.write(0x0A) }
        }
        "size" -> {
          // GS ! n: el tamaño en puntos del JS se mapea a 0, 1 o 2.
          val pt = if (cmd.hasKey("value")) cmd.getInt("value") else 22
          val gs = if (pt >= 30) 0x02 else if (pt >= 26) 0x01 else 0x00
          out.write(byteArrayOf(0x1D, 0x21, gs.toByte()))
        }
        "align" -> out.write(byteArrayOf(0x1B, 0x61, cmd.getInt("value").coerceIn(0, 2).toByte()))
        "textRow" -> {
          // Fila renderizada como imagen con RowRaster y emitida como raster.
          val cols = cmd.getArray("cols") ?: continue
          val weightsArr = cmd.getArray("weights")
          val colsList = (0 until cols.size()).map { idx -> cols.getString(idx) ?: "" }
          val weightsList = if (weightsArr != null)
            (0 until weightsArr.size()).map { idx -> weightsArr.getInt(idx) }
          else MutableList(colsList.size) { 1 }
          val height = if (cmd.hasKey("height")) cmd.getInt("height") else 56
          val bmp = RowRaster.render(colsList, weightsList, paperDots, height)
          out.write(bitmapRaster(bmp, paperDots, crop = false))
        }
        "playsTable" -> {
          // Tabla de jugadas: recibe header + rows y los dibuja como imagen.
          val rowsArr = cmd.getArray("rows") ?: continue
          val rows = (0 until rowsArr.size()).map { idx ->
            val r = rowsArr.getArray(idx)
            if (r == null) listOf() else (0 until r.size()).map { j -> r.getString(j) ?: "" }
          }
          val header = cmd.getArray("header")?.let { h -> (0 until h.size()).map { j -> h.getString(j) ?: "" } }
          val headerHeight = if (cmd.hasKey("headerHeight")) cmd.getInt("headerHeight") else 30
          val rowHeight = if (cmd.hasKey("rowHeight")) cmd.getInt("rowHeight") else 52
          val bmp = RowRaster.renderPlaysTable(header, rows, paperDots, headerHeight, rowHeight)
          out.write(bitmapRaster(bmp, paperDots, crop = false))
        }
        "tableText" -> {
          // Texto en una fila alineada a la grilla de caracteres.
          out.write(tableBytes(cmd, charsPerLine))
        }
        "barcode128" -> out.write(barcodeBytes(cmd))
        "bitmapBase64" -> {
          // Imagen en base64 {data, maxWidth?} emitida como raster.
          val maxWidth = if (cmd.hasKey("maxWidth")) minOf(cmd.getInt("maxWidth"), paperDots) else paperDots
          out.write(rasterBytes(cmd.getString("data") ?: "", maxWidth))
        }
      }
    }

    out.write(byteArrayOf(0x1B, 0x64, 2))
    out.write(0x0A)
    return out.toByteArray()
  }

  private fun textBytes(s: String): ByteArray {
    // Transliterar acentos/ñ y símbolos comunes a ASCII; lo que quede fuera de ASCII imprimible pasa a '?'.
    val map = mapOf(
      'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n',
      'Á' to 'A', 'É' to 'E', 'Í' to 'I', 'Ó' to 'O', 'Ú' to 'U', 'Ü' to 'U', 'Ñ' to 'N',
      '¿' to '?', '¡' to '!', '·' to '-', '—' to '-', '…' to '.'
    )
    val sb = StringBuilder(s.length)
    for (ch0 in s) {
      var ch = map[ch0] ?: ch0
      if (ch < ' ' || ch >= '\u007F') { if (ch != '\n') ch = '?' }
      sb.append(ch)
    }
    val text = if (sb.endsWith("\n")) sb.toString() else "$sb\n"
    return text.toByteArray(Charsets.US_ASCII)
  }

  // Fila de tabla en texto: columnas proporcionales a `weights`, alineadas según `aligns`.
  // `chars` = caracteres por línea según el ancho de papel.
  private fun tableBytes(cmd: ReadableMap, chars: Int): ByteArray {
    // Margen a cada lado según el ancho de línea.
    val margin = if (chars >= 48) 3 else if (chars <= 16) 0 else 1
    val lineW = chars - margin * 2
    val cols = cmd.getArray("cols") ?: return ByteArray(0)
    val weightsArr = cmd.getArray("weights")
    val alignsArr = cmd.getArray("aligns")
    val n = cols.size()
    var total = 0
    for (j in 0 until n) total += if (weightsArr != null) weightsArr.getInt(j) else 1
    if (total <= 0) total = n
    val sb = StringBuilder()
    sb.append(" ".repeat(margin))
    var used = 0
    for (j in 0 until n) {
      val weight = if (weightsArr != null) weightsArr.getInt(j) else 1
      val colW = if (j == n - 1) lineW - used else (weight * lineW) / total
      used += colW
      var c = cols.getString(j) ?: ""
      if (c.length > colW) c = c.substring(0, colW)
      val pad = colW - c.length
      when (if (alignsArr != null) alignsArr.getInt(j) else 0) {
        1 -> { val l = pad / 2; sb.append(" ".repeat(l)).append(c).append(" ".repeat(pad - l)) }
        2 -> sb.append(" ".repeat(pad)).append(c)
        else -> sb.append(c).append(" ".repeat(pad))
      }
    }
    return textBytes(sb.toString())
  }

  // Código de barras Code128, code set B ({B ...) vía GS k.
  private fun barcodeBytes(cmd: ReadableMap): ByteArray {
    val data = cmd.getString("data") ?: return ByteArray(0)
    val height = (if (cmd.hasKey("height")) cmd.getInt("height") else 80).coerceIn(1, 255)
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1D, 0x48, 2))
    out.write(byteArrayOf(0x1D, 0x68, height.toByte())) // altura
    out.write(byteArrayOf(0x1D, 0x77, 2))
    // GS k 73 = Code128 con longitud explícita: {B + el código
    val payload = byteArrayOf(0x7B, 0x42) + data.toByteArray(Charsets.US_ASCII)
    out.write(byteArrayOf(0x1D, 0x6B, 73, payload.size.toByte()))
    out.write(payload)
    out.write(0x0A) // salto de línea
    return out.toByteArray()
  }

  private fun rasterBytes(base64: String, paperDots: Int): ByteArray {
    val data = Base64.decode(base64, Base64.DEFAULT)
    val src = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return ByteArray(0)
    return bitmapRaster(src, paperDots, crop = true)
  }

  private fun bitmapRaster(bmpIn: Bitmap, paperDots: Int, crop: Boolean): ByteArray {
    // Escalado al ancho de papel y centrado sobre fondo blanco.
    val bmp = if (bmpIn.width > paperDots) {
      val h = (bmpIn.height.toLong() * paperDots / bmpIn.width).toInt().coerceAtLeast(1)
      Bitmap.createScaledBitmap(bmpIn, paperDots, h, true)
    } else bmpIn

    val padded = if (bmp.width < paperDots) {
      val p = Bitmap.createBitmap(paperDots, bmp.height, Bitmap.Config.ARGB_8888)
      Canvas(p).apply { drawColor(Color.WHITE); drawBitmap(bmp, ((paperDots - bmp.width) / 2).toFloat(), 0f, null) }
      p
    } else bmp

    val bytesPerRow = (padded.width + 7) / 8
    var top = -1
    var bottom = -1
    val rows = ArrayList<ByteArray>(padded.height)
    val pixels = IntArray(padded.width)
    for (y in 0 until padded.height) {
      val line = ByteArray(bytesPerRow)
      var hasInk = false
      padded.getPixels(pixels, 0, padded.width, 0, y, padded.width, 1)
      for (x in 0 until padded.width) {
        val c = pixels[x]
        val lum = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
        val alpha = (c shr 24) and 0xFF
        if (alpha > 128 && lum < 128) {
          line[x / 8] = (line[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
          hasInk = true
        }
      }
      rows.add(line)
      if (hasInk) { if (top < 0) top = y; bottom = y }
    }
    val startRow = if (crop) { if (top < 0) return ByteArray(0); top } else 0
    val endRow = if (crop) bottom else padded.height - 1
    val height = endRow - startRow + 1

    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
    out.write(byteArrayOf((bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte()))
    out.write(byteArrayOf((height and 0xFF).toByte(), (height shr 8).toByte()))
    for (y in startRow..endRow) out.write(rows[y])
    if (crop) out.write(0x0A) // solo la imagen recortada (crop=true) lleva salto final
    return out.toByteArray()
  }
}
