/*
 * Holds one value, diopter, fixed at construction, and no other state.
 */
package com.obdavan.gopherMonitor

class RequestSetFocus(val diopter:Float)
