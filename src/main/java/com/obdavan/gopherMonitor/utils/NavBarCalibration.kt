package com.obdavan.gopherMonitor.utils

import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.ViewCompat

/**
 * Calibrate a nav bar so all buttons share one font size.
 * The size is the largest that fits the label "Threshold" into the first button with a non-zero width.
 *
 * @param navBar          The LinearLayout containing the nav buttons.
 * @param singleLineIds   View IDs that should have maxLines=1 (one-word labels); all others get maxLines=2.
 * @param density         Factor converting sp to px.
 * @param onDone          Optional callback with (font sizePx) after calibration.
 */
fun calibrateNavBar(
    navBar: ViewGroup,
    singleLineIds: Set<Int>,
    density: Float,
    onDone: ((Float) -> Unit)? = null
) {
    fun doSize() {
        val buttons = (0 until navBar.childCount)
            .mapNotNull { navBar.getChildAt(it) as? Button }
        // Width is zero until the button has been laid out. If no button has one yet, nothing is
        // sized and onDone is not called.
        val sample = buttons.firstOrNull { it.width > 0 } ?: return
        val btnW = sample.width
        val pL = sample.paddingLeft
        val pR = sample.paddingRight
        val avail = (btnW - pL - pR).toFloat()
        // When padding fills the whole width, the method returns without sizing or calling onDone.
        if (avail <= 0) return

        val modelText = "Threshold"
        // Work on a copy, because the search changes textSize and the button's own paint must not
        // be touched.
        val tp = TextPaint(sample.paint)
        val fontPx = maxNavTextSizeFor(modelText, avail, tp, 6f, 22f, density)

        for (btn in buttons) {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
            btn.maxLines = if (btn.id in singleLineIds) 1 else 2
        }
        onDone?.invoke(fontPx)
    }

    // A pending layout request means the current widths may be stale, so wait for the next pass.
    if (ViewCompat.isLaidOut(navBar) && !navBar.isLayoutRequested) {
        doSize()
    } else {
        // Size once after the next layout pass, then stop listening
        navBar.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Remove before sizing, so the text-size change, which asks for another
                    // layout, does not run this again.
                    v.removeOnLayoutChangeListener(this)
                    doSize()
                }
            })
    }
}

/** Binary search for the largest text size (in px) at which [text] fits into [availPx]. */
private fun maxNavTextSizeFor(
    text: String, availPx: Float, paint: TextPaint,
    minSp: Float, maxSp: Float, density: Float
): Float {
    // If the text does not fit even at minSp, minSp is still returned.
    var lo = minSp; var hi = maxSp; var best = minSp * density
    // Eight halvings of the 6–22 sp range narrow it to 16/256 = 0.0625 sp.
    repeat(8) {
        val mid = (lo + hi) / 2f
        val midPx = mid * density
        paint.textSize = midPx
        if (paint.measureText(text) <= availPx) { best = midPx; lo = mid } else hi = mid
    }
    return best
}
