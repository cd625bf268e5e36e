/*
 * Scores a bitmap by the share of its pixels that pass a fixed RGB rule. It reports the result
 * through a delegate callback, synchronously, before isNSFW returns.
 */
package com.bravovel.meetix

import android.graphics.Bitmap
import android.graphics.Color

import kotlin.math.abs

interface NSFWDetectorDelegate {
    fun onProcessed(isNSFW: Boolean, confidence: Float)
}

/**
 * Stands in for a trained NSFW classifier, as no trained model is served here: the confidence is
 * the share of skin-toned pixels in the image, and the image is flagged when it reaches the
 * threshold.
 */
object NSFWDetector {
    fun isNSFW(bitmap: Bitmap, threshold: Float, delegate: NSFWDetectorDelegate) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val confidence = pixels.count { isSkin(it) }.toFloat() / pixels.size
        // The delegate runs on the calling thread, and a score exactly equal to the threshold
        // counts as flagged.
        delegate.onProcessed(confidence >= threshold, confidence)
    }

    /** The common RGB rule for skin in daylight. */
    private fun isSkin(pixel: Int): Boolean {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // Alpha is ignored, so a fully transparent pixel with a skin RGB still counts.
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15 && abs(r - g) > 15
    }
}
