/*
 * A view that draws every drawable in its map onto the canvas, in insertion order. It does not set
 * their bounds or redraw itself when the map changes.
 */
package com.obdavan.gopherMonitor

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class SignalIndicatorCanvas : View {

    val drawables: MutableMap<Int, Drawable> = LinkedHashMap()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        for (d in drawables.values) d.draw(canvas)
    }
}
