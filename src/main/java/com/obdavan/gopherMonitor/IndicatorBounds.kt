package com.obdavan.gopherMonitor

/**
 * Represents the bounds of an indicator with normalized coordinates.
 *
 * @property left Left edge position (0-1, normalized to square frame)
 * @property top Top edge position (0-1, normalized to square frame)
 * @property width Width (0-1, normalized to square frame)
 * @property height Height (0-1, normalized to square frame)
 */
class IndicatorBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    companion object {
        val MAX_WIDTH = 0.25f
        
        /**
         * Clamps between two pixels of the square image and a quarter of it; at 400 px wide the
         * minimum is 0.005.
         */
        fun constrainWidth(w0 : Float, squareImageWidth : Int): Float {
            val MIN_WIDTH = 2f / squareImageWidth
            return if (w0 > MAX_WIDTH) {
                MAX_WIDTH
            } else if (w0 < MIN_WIDTH) {
                MIN_WIDTH
            } else {
                w0
            }
        }
        
    }

    fun clone() : IndicatorBounds {
        return IndicatorBounds(left, top, width, height)
    }
    override fun equals(other: Any?): Boolean {
        // Requires the exact class, so a subclass instance never compares equal.
        if (other != null && other.javaClass == IndicatorBounds::class.java) {
            val b = other as IndicatorBounds
            return left == b.left
                    && top == b.top
                    && width == b.width
                    && height == b.height
        } else {
            return false
        }
    }
}
