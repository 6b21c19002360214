/*
 * Event carrying diopter, closest and auto-focus values from /focusChanged.
 */
package com.obdavan.gopherMonitor

class FocusChanged (val diopter: Float, val closest: Float, val isAutoFocusing: Boolean)
