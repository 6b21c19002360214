/*
 * Immutable holder for the file header fields IvfHeaderIO writes and reads.
 */
package com.obdavan.gophermonitor

class IvfFileHeader (val frameCount: Int, val width: Int, val height: Int,
                     val scale: Int, val bitrate: Int) {

}
