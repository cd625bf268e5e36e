/*
 * Stateless bitmap helpers.
 */
package com.bravovel.meetix

import android.graphics.Bitmap

object Helpers {
    /** Scales the bitmap down so that its longer side is at most maxSide, keeping its aspect ratio. */
    fun resizeBitmap(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        // Smaller images come back as the same object and are never scaled up.
        if (longer <= maxSide) {
            return bitmap
        }
        // Division rounds down and maxOf keeps each side at least 1: 2048x1024 at 1024 gives
        // 1024x512, and 3000x2 gives 1024x1.
        val width = maxOf(1, bitmap.width * maxSide / longer)
        val height = maxOf(1, bitmap.height * maxSide / longer)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
