package com.obdavan.gopherMonitor

import org.greenrobot.eventbus.EventBus

/**
 * Robolectric keeps static state between tests, where a device would start a new process:
 * the application installs the default EventBus again on each start.
 */
fun resetProcess() {
    val field = EventBus::class.java.getDeclaredField("defaultInstance")
    field.isAccessible = true
    field.set(null, null)
}
