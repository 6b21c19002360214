/*
 * Holds a frame's payload size and timestamp from its 12-byte header.
 */
package com.obdavan.gophermonitor

class IvfFrameHeader(
    val size: Int,
    val timestamp: Long
)
