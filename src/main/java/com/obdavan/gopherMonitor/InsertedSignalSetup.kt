/*
 * Holds a single read-only integer id set at construction.
 */
package com.obdavan.gopherMonitor

class InsertedSignalSetup(
    val id : Int
) {
}
