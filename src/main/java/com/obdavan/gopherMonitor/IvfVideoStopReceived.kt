/*
 * Declares an empty class with no fields or methods.
 */
package com.obdavan.gopherMonitor

class IvfVideoStopReceived {
}
