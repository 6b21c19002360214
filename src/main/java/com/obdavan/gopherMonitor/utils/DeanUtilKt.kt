package com.obdavan.gopherMonitor.utils

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the view's top by the system bars' inset, on top of the padding its layout gives it.
 */
fun padTopWithSystemInset(view: View) {
    val top = view.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, v.paddingBottom)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

/**
 * Pads the view's top and bottom by the system bars' insets, on top of its layout's padding.
 */
fun View.padVerticalWithSystemInsets() {
    val top = paddingTop
    val bottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, bottom + bars.bottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
