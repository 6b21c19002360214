/*
 * Wraps one byte array, exposed read-only as bytes, without checks.
 */
package com.obdavan.gopherMonitor

class IvfFileHeaderReceived(val bytes: ByteArray)
