/*
 * Draws two equal vertical bars centered in the canvas, sized as fractions of its width and
 * height.
 */
package com.ixrera.ktalk

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws two centered vertical bars.
internal object InlineAudioWaveform : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val barWidth = canvas.size.width * 0.20f
        val gap = canvas.size.width * 0.16f
        val totalWidth = barWidth * 2 + gap
        // For a 100×100 canvas, bars are 20 wide with a gap of 16, total 56, so left is 22 and the
        // bars span 22 to 78.
        val left = (canvas.size.width - totalWidth) / 2f
        // Top 18 plus height 64 leaves 18 below, so the bars are centered vertically.
        val top = canvas.size.height * 0.18f
        val height = canvas.size.height * 0.64f
        canvas.drawRect(
            color = kakaoInk,
            topLeft = Offset(left, top),
            size = Size(barWidth, height),
        )
        canvas.drawRect(
            color = kakaoInk,
            topLeft = Offset(left + barWidth + gap, top),
            size = Size(barWidth, height),
        )
    }
}
