package com.obdavan.gopherMonitor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Custom TextView that draws text with a solid black outline
 */
class OutlinedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * The stroke is 1.5 dp, which is 3 px at density 2.
     */
    private val outlineWidth = resources.displayMetrics.density * 1.5f

    override fun onDraw(canvas: Canvas) {
        // Save the original paint properties
        val origStyle = paint.style
        val origWidth = paint.strokeWidth
        val origColor = paint.color

        // Draw outline
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineWidth
        paint.color = android.graphics.Color.BLACK
        
        // Draw the text outline
        canvas.save()
        // Uses the same offset TextView applies to its layout, so the outline lines up under the
        // fill.
        canvas.translate((totalPaddingLeft - scrollX).toFloat(), (totalPaddingTop - scrollY).toFloat())
        layout?.draw(canvas)
        canvas.restore()

        // Reset paint properties to original
        paint.style = origStyle
        paint.strokeWidth = origWidth
        paint.color = origColor

        // Draw the text on top
        super.onDraw(canvas)
    }
}
