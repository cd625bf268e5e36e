/*
 * Image view that clips its drawing to a rounded rectangle covering the canvas clip bounds.
 */
package com.bravovel.meetix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class RoundedImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    init {
        // Makes sure onDraw runs so the clip below applies.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val path = Path()
        val rect = RectF(canvas.clipBounds)
        // Fixed radius in pixels, regardless of view size or density.
        val cornerRadius = 300f
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }

}
