/*
 * Exposes a receipt printer to React Native as the "PosPrinter" module by binding to a separate
 * Android service and talking to it through the PrinterInterface binder. Each JS call goes through
 * whenBound, which runs its action at once when connected, or else queues it in pending and calls
 * bindService; onServiceConnected stores the binder and drains the queue. printReceipt wraps a
 * list of command maps in beginWork/endWork, and execOp turns each map's "op" into printer calls,
 * drawing images and tables into PAPER_DOTS-wide bitmaps through cropWhitespace and RowRaster.
 * printer and bound are shared between binder callbacks and JS calls, and the pending list is
 * their lock.
 */
package com.tordevex.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.IBinder
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import recieptservice.com.recieptservice.PrinterInterface

/** Paper width in printer dots */
private const val PAPER_DOTS = 384

class PosPrinterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Null until onServiceConnected and again after a disconnect; queued actions read it when they
     * run, not when they are queued.
     */
    private var printer: PrinterInterface? = null
    private var bound = false
    /**
     * Actions waiting for a connection; every read and write happens while synchronized on this
     * list.
     */
    private val pending = mutableListOf<() -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Snapshot and clear before running, so an action that queues another one does not
            // change the list being iterated, and each queued action runs only once. The lock is
            // the one whenBound checks and queues under, so no action is queued after this drain.
            val q = synchronized(pending) {
                printer = PrinterInterface.Stub.asInterface(service)
                bound = true
                ArrayList(pending).also { pending.clear() }
            }
            // Runs outside the lock, on the thread that delivers the connection callback, so a
            // slow print does not block new calls from queueing or checking.
            q.forEach { it.invoke() }
        }
        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing both makes the next whenBound call queue its action and bind again.
            printer = null; bound = false
        }
    }

    override fun getName() = "PosPrinter"

    /** Releases the binding when React tears the module down, so reloads do not pile them up. */
    override fun invalidate() {
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // teardown still reaches super.invalidate.
        try { reactApplicationContext.unbindService(connection) } catch (_: IllegalArgumentException) {}
        super.invalidate()
    }

    /**
     * Explicit intent by package and class name; returns false when the system finds no such
     * service to bind.
     */
    private fun bind(): Boolean {
        val intent = Intent().apply {
            setClassName(
                "recieptservice.com.recieptservice",
                "recieptservice.com.recieptservice.service.PrinterService"
            )
        }
        return reactApplicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun whenBound(reject: (String) -> Unit, action: () -> Unit) {
        // The readiness check and the enqueue share one critical section, so a drain cannot slip
        // between them and leave the action stranded.
        val ready = synchronized(pending) { (bound && printer != null).also { if (!it) pending.add(action) } }
        if (ready) { action(); return }
        // The action is queued before binding so it runs from onServiceConnected; every call made
        // while unbound calls bindService again. A bind that throws or finds no service drops the
        // action and rejects the caller's promise.
        val failure = try { if (bind()) null else "printer service not found" }
            catch (e: Exception) { "bind failed: ${e.message}" }
        // Removal uses the lambda's identity, so only this call's own action is taken back out of
        // the queue.
        if (failure != null) { synchronized(pending) { pending.remove(action) }; reject(failure) }
    }

    // ===== JS-visible methods =====

    @ReactMethod
    fun isBound(promise: Promise) = promise.resolve(bound && printer != null)

    @ReactMethod
    fun getServiceVersion(promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            // The property read is a binder call; "" is returned when the binder was lost before
            // the action ran.
            try { promise.resolve(printer?.serviceVersion ?: "") }
            catch (e: Exception) { promise.reject("E_PRINTER", e.message, e) }
        }
    }

    @ReactMethod
    fun getScannerStatus(promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            try { promise.resolve(printer?.scannerStatus ?: false) }
            catch (e: Exception) { promise.reject("E_PRINTER", e.message, e) }
        }
    }

    @ReactMethod
    fun printReceipt(commands: ReadableArray, promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            // The printer can drop between the drain and this action, so it is read again and the
            // promise is rejected if it is gone.
            val p = printer ?: return@whenBound promise.reject("E_PRINTER", "printer not connected")
            try {
                // An exception from any op skips the rest of the commands and endWork, and rejects
                // the promise with that message.
                p.beginWork()
                for (i in 0 until commands.size()) {
                    // getMap can return null; execOp ignores null entries and maps without an "op"
                    // string.
                    execOp(p, commands.getMap(i))
                }
                p.nextLine(2)   // trailing feed
                p.endWork()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_PRINTER", e.message, e)
            }
        }
    }

    // ===== op dispatch =====
    private fun execOp(p: PrinterInterface, cmd: ReadableMap?) {
        cmd ?: return
        // An unknown op matches no branch and prints nothing.
        when (cmd.getString("op") ?: return) {
            "text" -> p.printText(cmd.getString("value") ?: "")
            "align" -> p.setAlignment(cmd.getInt("value"))
            "bold" -> p.setTextBold(cmd.getBoolean("value"))
            "size" -> {
                // Sizes of 30 and above are clamped to 26.
                val v = cmd.getDouble("value").toFloat()
                // For example 32 becomes 26, and 29.5 passes through unchanged.
                p.setTextSize(if (v >= 30f) 26f else v)
            }
            "feed" -> p.nextLine(if (cmd.hasKey("value")) cmd.getInt("value") else 1)
            "divider" -> {
                val ch = cmd.getString("ch") ?: "-"
                // The whole ch string is repeated 32 times, so a two-character ch gives a
                // 64-character line.
                p.printText(ch.repeat(32) + "\n")
            }
            "barcode128" -> {
                val data = cmd.getString("data") ?: ""
                val h = if (cmd.hasKey("height")) cmd.getInt("height") else 80
                val w = if (cmd.hasKey("width")) cmd.getInt("width") else 2
                // With "symbology" the generic barcode call is used; otherwise print128BarCode
                // gets "type", defaulting to 3, with height 80 and width 2 by default.
                if (cmd.hasKey("symbology")) {
                    p.printBarCode(data, cmd.getInt("symbology"), h, w)
                } else {
                    val t = if (cmd.hasKey("type")) cmd.getInt("type") else 3
                    p.print128BarCode(data, t, h, w)
                }
            }
            "qrcode" -> {
                // Defaults of 4 and 3 are passed as they are; the service interprets them.
                val size = if (cmd.hasKey("size")) cmd.getInt("size") else 4
                val level = if (cmd.hasKey("level")) cmd.getInt("level") else 3
                p.printQRCode(cmd.getString("data") ?: "", size, level)
            }
            "bitmapBase64" -> {
                val b64 = cmd.getString("data") ?: return
                // Text that is not valid Base64 throws and fails the whole receipt, while bytes
                // that do not decode to an image only skip this op.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                // Crop to the ink bounding box.
                var bmp = cropWhitespace(raw)
                // Scale down to maxWidth when the bitmap is wider than that.
                val maxWidth = if (cmd.hasKey("maxWidth")) cmd.getInt("maxWidth") else 0
                // Only shrinks: a maxWidth of 0 or at least the current width skips scaling. A
                // 600×200 image with maxWidth 384 becomes 384×128; the Long product avoids Int
                // overflow.
                if (maxWidth in 1..bmp.width - 1) {
                    val newH = (bmp.height.toLong() * maxWidth / bmp.width).toInt().coerceAtLeast(1)
                    bmp = Bitmap.createScaledBitmap(bmp, maxWidth, newH, true)
                }
                // Center horizontally on the full paper width.
                if (bmp.width < PAPER_DOTS) {
                    // Images already at or above PAPER_DOTS are printed unchanged; a 200-dot-wide
                    // image is placed at x = (384 − 200) / 2 = 92 on a white band.
                    val centered = Bitmap.createBitmap(PAPER_DOTS, bmp.height, Bitmap.Config.ARGB_8888)
                    val c = Canvas(centered)
                    c.drawColor(Color.WHITE)
                    c.drawBitmap(bmp, ((PAPER_DOTS - bmp.width) / 2).toFloat(), 0f, null)
                    bmp = centered
                }
                p.printBitmap(bmp)
            }
            /** Pre-rendered raster row */
            "textRow" -> {
                val cols = cmd.getArray("cols") ?: return
                val weights = cmd.getArray("weights")
                val colList = (0 until cols.size()).map { cols.getString(it) ?: "" }
                // Without "weights" every column gets weight 1; RowRaster lays out columns by
                // measured text width.
                val weightList = weights?.let { w -> (0 until w.size()).map { w.getInt(it) } }
                    ?: List(colList.size) { 1 }
                val height = if (cmd.hasKey("height")) cmd.getInt("height") else 56
                p.printBitmap(RowRaster.render(colList, weightList, PAPER_DOTS, height))
            }
            /**
             * 복권 영수증 표 — 헤더와 행들을 한 장의 래스터로 출력.
             * 열 너비는 헤더와 전체 행을 보고 가장 긴 값 기준이라 모든 행의 열이 정렬됨.
             * spec: { header: [...], rows: [[...], [...], ...], headerHeight, rowHeight }
             */
            "playsTable" -> {
                val rowsArr = cmd.getArray("rows") ?: return
                // A null inner array becomes an empty row, which still takes a rowHeight band in
                // the output.
                val rows = (0 until rowsArr.size()).map { r ->
                    val rowArr = rowsArr.getArray(r) ?: return@map emptyList<String>()
                    (0 until rowArr.size()).map { c -> rowArr.getString(c) ?: "" }
                }
                val header = cmd.getArray("header")?.let { h ->
                    (0 until h.size()).map { h.getString(it) ?: "" }
                }
                val headerHeight = if (cmd.hasKey("headerHeight")) cmd.getInt("headerHeight") else 30
                val rowHeight = if (cmd.hasKey("rowHeight")) cmd.getInt("rowHeight") else 52
                p.printBitmap(
                    RowRaster.renderPlaysTable(header, rows, PAPER_DOTS, headerHeight, rowHeight)
                )
            }
            "tableText" -> {
                // cols, weights, aligns 모두 String[]/int[] 형태로 전달
                val cols = cmd.getArray("cols") ?: return
                // All three arrays are required; if any is missing, nothing is printed for this
                // op.
                val weights = cmd.getArray("weights") ?: return
                val aligns = cmd.getArray("aligns") ?: return
                val colArr = Array(cols.size()) { cols.getString(it) ?: "" }
                val wArr = IntArray(weights.size()) { weights.getInt(it) }
                val aArr = IntArray(aligns.size()) { aligns.getInt(it) }
                // The three arrays are passed as read, with no check that their lengths match.
                p.printTableText(colArr, wArr, aArr)
            }
        }
    }

    /**
     * Crop fully-transparent / near-white margins so only the drawn ink
     * (logo) remains.
     */
    private fun cropWhitespace(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Min bounds start past the far edge and max bounds at -1, so the first ink pixel sets
        // both and an image with no ink leaves max below min.
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        val alphaThreshold = 20   // ignore near-transparent
        val whiteThreshold = 250  // ignore near-pure-white canvas fill (luminance)

        for (y in 0 until h) {
            var rowHasInk = false
            for (x in 0 until w) {
                val px = pixels[y * w + x]
                // Pixels are packed ARGB ints; ushr keeps alpha positive despite the sign bit.
                val a = (px ushr 24) and 0xFF
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                // Integer luminance with weights of 0.299, 0.587 and 0.114. Pure white gives 255,
                // which is not ink; mid-gray 200 is ink; alpha of 20 or less is never ink,
                // whatever the colour.
                val isInk = a > alphaThreshold && (r * 299 + g * 587 + b * 114) / 1000 < whiteThreshold
                if (isInk) {
                    rowHasInk = true
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                }
            }
            if (rowHasInk) {
                // Rows are scanned top-down, so minY is set by the first ink row and maxY by the
                // last.
                if (minY > y) minY = y
                maxY = y
            }
        }

        // Nothing meaningful found → return unchanged.
        if (maxX < minX || maxY < minY) return src
        // Bounds are inclusive: minX 10 and maxX 19 give a width of 10.
        return Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1)
    }
}
