/*
 * Checks RowRaster's bitmaps by finding where runs of dark columns start within horizontal bands,
 * instead of comparing exact pixels.
 */
package com.tordevex.printer

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RowRasterTest {
  /**
   * A column counts as ink when any pixel in [top, bottom) has a red value below 128.
   */
  private fun inkColumns(bmp: Bitmap, top: Int, bottom: Int) =
    (0 until bmp.width).filter { x -> (top until bottom).any { Color.red(bmp.getPixel(x, it)) < 128 } }

  /** Where each run of ink starts across the band, runs being apart by 10 blank columns or more. */
  private fun columnStarts(bmp: Bitmap, top: Int, bottom: Int): List<Int> {
    val ink = inkColumns(bmp, top, bottom)
    // Ink at columns 3, 4 and 20 gives starts 3 and 20, since 20 - 4 > 10.
    return ink.filterIndexed { i, x -> i == 0 || x - ink[i - 1] > 10 }
  }

  @Test
  fun playsTableDrawsEachColumnOfTheHeaderAndRows() {
    val bmp = RowRaster.renderPlaysTable(
      listOf("Jugada", "Num", "Monto"),
      listOf(listOf("Quiniela", "12", "50.00"), listOf("Pale", "12-34", "25.00")),
      384, 30, 52,
    )
    // A 30-dot header band plus two 52-dot rows gives 30 + 2 × 52 = 134.
    assertEquals(384 to 134, bmp.width to bmp.height)
    for ((top, bottom) in listOf(0 to 30, 30 to 82, 82 to 134)) assertEquals(3, columnStarts(bmp, top, bottom).size)
  }

  @Test
  fun columnsLineUpAcrossRowsAndTextWiderThanThePaperIsCompressed() {
    val table = RowRaster.renderTable(listOf(listOf("0", "55", "99"), listOf("000000", "55", "99")), listOf(1, 1, 1), 384, 52)
    // Equal starts for "0" and "000000" show that column positions come from the weights, not from
    // the text.
    assertEquals(columnStarts(table, 0, 52), columnStarts(table, 52, 104))

    val wide = RowRaster.render(List(3) { "8".repeat(6) }, listOf(1, 1, 1), 384, 56)
    // The right margin starts at 378; text that is not compressed runs off the paper.
    val lastInk = inkColumns(wide, 0, 56).last()
    assertTrue("last ink at $lastInk", lastInk in 360..378)
  }
}
