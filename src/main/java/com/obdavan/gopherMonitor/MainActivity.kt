package com.obdavan.gopherMonitor

/**
 * Private to this file, so only code in this file can read it.
 */
private const val IMMERSIVE_FLAG_TIMEOUT = 500L
