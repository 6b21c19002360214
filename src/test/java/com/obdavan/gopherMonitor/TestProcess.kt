package com.obdavan.gopherMonitor

import org.greenrobot.eventbus.EventBus

/**
 * Robolectric keeps static state between tests, where a device would start a new process:
 * the application installs the default EventBus again on each start.
 */
fun resetProcess() {
    // The monitor service of this "process" ends with it.
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    GopherMonitorService.stop(app)
    val end = System.currentTimeMillis() + 5000
    while (GopherMonitorService.isRunning && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }
    val field = EventBus::class.java.getDeclaredField("defaultInstance")
    field.isAccessible = true
    field.set(null, null)
    // A new process shows no dialog again.
    for (name in listOf("myReshowCam", "myReshowPanelViewer", "myReshowPanelSetup", "unmuteOnResume")) {
        com.obdavan.gopherMonitor.fragments.MonitorFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
    }
    // FileProvider keeps its paths per process; each test has a new data directory.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Starts the server stand-in on a free port and points the app's domain setting at it. */
fun startStub(): stubs.GopherServer {
    val stub = stubs.GopherServer(System.getProperty("javax.net.ssl.trustStore")).start(0)
    GopherMonitorApplication.setServerDomainName("localhost:${stub.port}")
    return stub
}

/** Stores the stand-in's known session, as an earlier scan of its QR code would have. */
fun storeSession(stub: stubs.GopherServer) {
    val qr = org.json.JSONObject(stub.qrPayload())
    com.obdavan.gopherMonitor.fragments.PermissionsFragment.setGopherSessionPreferences(qr.getString("g"), qr.getString("n"), qr.getString("s"))
}

/** From the start to the monitor screen with the stand-in's session and panel setup loaded. */
fun Host.startMonitoring(stub: stubs.GopherServer) {
    storeSession(stub)
    grantPermissions()
    launch()
    org.junit.Assert.assertTrue(runUntil(10_000) { texts().contains("Ready") })
    click(R.id.buttonMonitor)
    org.junit.Assert.assertTrue(runUntil(10_000) {
        screen() is com.obdavan.gopherMonitor.fragments.MonitorFragment && GopherMonitorService.myData.panelSetup.version > 0
    })
}
