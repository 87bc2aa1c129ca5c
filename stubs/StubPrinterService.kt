// Stand-in for the POS terminal's built-in printer service (a device that is not here): it keeps a
// record of each call it gets, with its arguments, and the bitmaps it is given.
package com.tordevex.printer.stubs

import android.graphics.Bitmap
import recieptservice.com.recieptservice.PrinterInterface

class StubPrinterService : PrinterInterface.Stub() {
  val calls = mutableListOf<String>()
  val bitmaps = mutableListOf<Bitmap>()
  var version = ""
  var scanner = false

  override fun beginWork() { calls += "beginWork()" }
  override fun endWork() { calls += "endWork()" }
  override fun getServiceVersion(): String { calls += "getServiceVersion()"; return version }
  override fun getScannerStatus(): Boolean { calls += "getScannerStatus()"; return scanner }
  override fun printText(text: String) { calls += "printText($text)" }
  override fun setAlignment(alignment: Int) { calls += "setAlignment($alignment)" }
  override fun setTextBold(bold: Boolean) { calls += "setTextBold($bold)" }
  override fun setTextSize(size: Float) { calls += "setTextSize($size)" }
  override fun nextLine(lines: Int) { calls += "nextLine($lines)" }
  override fun printBarCode(data: String, symbology: Int, height: Int, width: Int) {
    calls += "printBarCode($data, $symbology, $height, $width)"
  }
  override fun print128BarCode(data: String, type: Int, height: Int, width: Int) {
    calls += "print128BarCode($data, $type, $height, $width)"
  }
  override fun printQRCode(data: String, size: Int, level: Int) { calls += "printQRCode($data, $size, $level)" }
  override fun printBitmap(bitmap: Bitmap) {
    calls += "printBitmap(${bitmap.width}x${bitmap.height})"
    bitmaps += bitmap
  }
  override fun printTableText(text: Array<String>, weight: IntArray, align: IntArray) {
    calls += "printTableText(${text.toList()}, ${weight.toList()}, ${align.toList()})"
  }
}
