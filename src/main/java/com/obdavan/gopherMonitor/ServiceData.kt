/*
 * Holds state shared across the service: the panel setup, sound and subscription handlers,
 * bitmaps, and a time-ordered log of signal changes with the last known on/off state per id.
 * signalChangeReceived lifts the start-up mute once, then drops changes for unknown or ignored
 * signals, logs real state flips in time order, updates the signal's instants and posts the
 * change. measurementReceived passes measurements straight to the EventBus.
 */
package com.obdavan.gopherMonitor

import android.graphics.Bitmap
import java.time.Duration
import java.time.Instant
import org.greenrobot.eventbus.EventBus

class ServiceData {
    var bitmap: Array<Bitmap?> = arrayOfNulls(3)
    var panelSetup: PanelSetup = PanelSetup(0)
    val soundHandler: SoundHandler = SoundHandler()

    val subscriptionManager: SubscriptionManager = SubscriptionManager()

    var unmutedOnce: Boolean = false
    var startingTime: Instant = Instant.now()
    var verPanelSetup: Int = 0

    fun clearInterfaceData() {
        signalChanges.clear()
        signalStates.clear()
    }

    val signalChanges: MutableList<SignalChange> = ArrayList()
    private val signalStates: MutableMap<Int, Boolean> = LinkedHashMap()

    var muteApp: Boolean = false

    fun signalChangeReceived(change: SignalChange) {
        if (!unmutedOnce) {
            val now: Instant = Instant.now()

            // The mute is lifted only when a change arrives more than 1000 ms after startingTime,
            // so it lasts until such a change comes in.
            if (Duration.between(startingTime, now).toMillis() > START_MUTE_TIME_MS) {
                muteApp = false
                unmutedOnce = true

                EventBus.getDefault().post(ServiceChangedAppMute())
            }
        }

        val signal = panelSetup.getSignalById(change.id) ?: return
        val settings = signal.localSettings
        if (settings.ignore) return

        // put returns the previous state; null means this is the first report for the id.
        val previousState = signalStates.put(change.id, change.on)
        val isInitialState = (previousState == null)

        // A repeat of the current state only refreshes its timestamp, with no log entry and no
        // event.
        if (previousState == change.on) {
            if (change.on) {
                settings.instantOn = change.time
            } else {
                settings.instantOff = change.time
            }

            return
        }

        var added = false

        // Scans from newest to oldest and inserts after the last entry not later than the change,
        // which keeps times ascending; with times 1, 3 and 5, a change at 4 lands at index 2,
        // giving 1, 3, 4, 5.
        for (ix in signalChanges.indices.reversed()) {
            val cur = signalChanges[ix]

            if (cur.time > change.time) {
                continue
            }

            if (
                cur.time == change.time
                        && cur.id == change.id
                        && cur.on == change.on
            ) {
                return
            }

            signalChanges.add(ix + 1, change)
            added = true
            break
        }

        // A change earlier than every logged entry goes to the front.
        if (!added) {
            signalChanges.add(0, change)
        }

        if (change.on) {
            settings.instantOn = change.time
        } else {
            settings.instantOff = change.time
        }

        // The first report for a signal is announced only when it is on.
        if (!isInitialState || change.on) {
            EventBus.getDefault().post(change)
        }
    }

    fun measurementReceived(measurement: Measurement) {
        EventBus.getDefault().post(measurement)
    }

    companion object {
        private const val START_MUTE_TIME_MS = 1000

        const val TAG: String = "GopherMonitor-ServiceData"
    }
}
