package com.obdavan.gopherMonitor

/**
 * All three values are fixed at construction and read-only afterwards.
 */
class FocusChanged (dioptar: Float, closestVal: Float, auto: Boolean) {
    val diopter = dioptar
    val closest = closestVal
    val isAutoFocusing = auto

}
