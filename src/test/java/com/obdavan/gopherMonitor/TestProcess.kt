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

/** Starts the server stand-in on a free port and points the app's domain setting at it. */
fun startStub(): stubs.GopherServer {
    val stub = stubs.GopherServer(System.getProperty("javax.net.ssl.trustStore")).start(0)
    GopherMonitorApplication.setServerDomainName("localhost:${stub.port}")
    return stub
}
