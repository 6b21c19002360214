/*
 * Holds an Instant, the verPanelSetup integer and an Int-to-Float map.
 */
package com.obdavan.gopherMonitor

import java.time.Instant

class Measurement(
    val dtMeasure: Instant,
    val verPanelSetup: Int,
    val measurements : Map<Int, Float>,
){
}
