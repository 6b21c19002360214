/*
 * Per-signal settings kept on the device; the instants stay at EPOCH until a change for that state
 * arrives.
 */
package com.obdavan.gopherMonitor

import java.time.Instant

class SignalInterfaceSettings {
    var mute: Boolean = false
    var instantOn: Instant = Instant.EPOCH
    var instantOff: Instant = Instant.EPOCH
    var ignore: Boolean = false
    var soundWhen: Boolean = true
    var soundId: Int = -1
    var changeSoundId: Int = 0
}
