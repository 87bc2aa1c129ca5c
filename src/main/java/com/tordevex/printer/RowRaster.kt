/*
 * Draws rows of text columns into one white ARGB bitmap for the printer. render and renderTable
 * both delegate to renderPlaysTable with no header. renderPlaysTable measures every header and row
 * cell in a condensed bold face to find each column's widest entry. When the total is too wide it
 * shrinks and squeezes the text, then spreads any leftover space as equal gaps. Header and rows
 * share the same column x positions, and each line is drawn vertically centred in its band.
 */
package com.tordevex.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.max

/**
 * 각 열을 셀(cell) 안에서 가운데(수직) 정렬해 한 비트맵으로 그리는 래스터 렌더러.
 */
object RowRaster {
    /**
     * Blank dots kept at both the left and right edges.
     */
    private const val MARGIN = 6f
    /**
     * Fixed space between adjacent columns, added on top of the shared gap.
     */
    private const val GUTTER = 14f
    /**
     * Lowest factor the text size is reduced by; any further overflow is absorbed by textScaleX
     * instead.
     */
    private const val MIN_SCALE_X = 0.7f
    private val CONDENSED: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    fun render(
        cols: List<String>,
        weights: List<Int>,
        widthDots: Int,
        heightDots: Int,
    ): Bitmap = renderPlaysTable(null, listOf(cols), widthDots, 0, heightDots)

    fun renderTable(
        rows: List<List<String>>,
        weights: List<Int>,
        widthDots: Int,
        rowHeight: Int,
    ): Bitmap = renderPlaysTable(null, rows, widthDots, 0, rowHeight)

    fun renderPlaysTable(
        header: List<String>?,
        rows: List<List<String>>,
        widthDots: Int,
        headerHeight: Int,
        rowHeight: Int,
    ): Bitmap {
        // The column count is taken from the widest row or the header, with a minimum of 1 so the
        // arrays are non-empty and the gap division is defined.
        val colCount = (rows.maxOfOrNull(List<String>::size) ?: 0)
            .coerceAtLeast(header?.size ?: 0)
            .coerceAtLeast(1)
        // Row text is 80% of the band height and header text 78%, leaving room for the glyphs'
        // ascent and descent.
        val rowTextSize = rowHeight * 0.8f
        val headerTextSize = headerHeight * 0.78f
        val measure = Paint().apply { typeface = CONDENSED }
        val colWidths = FloatArray(colCount)
        header?.forEachIndexed { idx, h ->
            if (h.isNotEmpty()) {
                measure.textSize = headerTextSize
                colWidths[idx] = max(colWidths[idx], measure.measureText(h))
            }
        }
        measure.textSize = rowTextSize
        rows.forEach { row ->
            row.forEachIndexed { idx, value ->
                if (value.isNotEmpty()) colWidths[idx] = max(colWidths[idx], measure.measureText(value))
            }
        }
        // For example, 384 dots and 3 columns leave 384 − (2×14 + 2×6) = 344.
        val usableWidth = (widthDots.toFloat() - (GUTTER * (colCount - 1) + MARGIN * 2)).coerceAtLeast(1f)
        val totalWidth = colWidths.sum()
        var globalScaleX = 1f
        var compressX = 1f
        // For example, if the columns total 688 against 344 usable, fit is 0.5, globalScaleX
        // clamps to 0.7 and compressX is 0.5/0.7 ≈ 0.714, giving an effective width factor of 0.5.
        if (totalWidth > usableWidth) {
            val fit = usableWidth / totalWidth
            // 글자 크기는 MIN_SCALE_X까지만 줄이고, 남은 초과분은 가로 압축(textScaleX)으로
            // 흡수하며, 열 너비는 비례 축소한다.
            globalScaleX = fit.coerceAtLeast(MIN_SCALE_X)
            compressX = (fit / globalScaleX).coerceAtMost(1f)
            for (i in 0 until colCount) colWidths[i] *= fit
        }
        val fixedWidth = colWidths.sum()
        val freeSpace = (usableWidth - fixedWidth).coerceAtLeast(0f)
        // Free space is split into colCount + 1 equal slots: before the first column, between
        // columns and after the last.
        val gap = freeSpace / (colCount + 1)

        // At least 1 dot high, so an empty table still produces a valid bitmap.
        val totalHeight = (rows.size * rowHeight + if (header != null) headerHeight else 0)
            .coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(widthDots.coerceAtLeast(1), totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val colX = FloatArray(colCount)
        var cursor = gap + MARGIN
        for (i in 0 until colCount) {
            colX[i] = cursor
            cursor += colWidths[i] + GUTTER + gap
        }

        fun drawLine(values: List<String>, rowTop: Int, lineHeight: Int, textSize: Float) {
            val p = Paint().apply {
                typeface = CONDENSED
                color = Color.BLACK
                this.textSize = textSize * globalScaleX
                textScaleX = compressX
            }
            // 행 픽셀의 정중앙과 글자의 시각적 세로 중심을 맞춘다.
            val fm = p.fontMetrics
            // Ascent is negative and descent positive, so their mean is the offset of the glyph
            // centre from the baseline. With a 52-dot band, ascent −40 and descent 10, the
            // baseline falls at 26 + 15 = 41.
            val baseline = rowTop + lineHeight / 2f - (fm.ascent + fm.descent) / 2f
            values.forEachIndexed { idx, value ->
                if (value.isNotEmpty() && idx < colCount) {
                    canvas.drawText(value, colX[idx], baseline, p)
                }
            }
        }

        if (header != null) {
            drawLine(header, 0, headerHeight, headerTextSize)
        }
        rows.forEachIndexed { idx, row ->
            drawLine(row, (header?.let { headerHeight } ?: 0) + idx * rowHeight, rowHeight, rowTextSize)
        }
        return bmp
    }
}
