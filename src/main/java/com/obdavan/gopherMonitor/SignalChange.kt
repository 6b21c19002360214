/*
 * Holds one on/off report for a signal id at an instant, with fields fixed at construction.
 */
package com.obdavan.gopherMonitor

import java.time.Instant

class SignalChange(val id: Int, val on: Boolean, val time: Instant)
