package com.obdavan.gopherMonitor

import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example of the README, not a test: the app runs under Robolectric with Host playing
 * only the device's part, and what the screen shows is printed whenever it changes.
 *   -Ddomain=localhost:PORT  the server domain setting
 *   -Dqr=PAYLOAD             a session stored as an earlier scan of that QR payload would have
 *   -Dseconds=N              how long the app runs (default 20)
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @After
    fun newProcess() = resetProcess()

    @Test
    fun start() {
        System.getProperty("domain")?.let { GopherMonitorApplication.setServerDomainName(it) }
        System.getProperty("qr")?.let {
            val qr = JSONObject(it)
            PermissionsFragment.setGopherSessionPreferences(qr.getString("g"), qr.getString("n"), qr.getString("s"))
        }
        val host = Host()
        host.grantPermissions()
        println("splash: ${host.launch()}")
        var last = ""
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "20").toLong()
        while (System.currentTimeMillis() < end && !host.main.get().isFinishing) {
            host.run(100)
            val shown = "${host.screen()?.javaClass?.simpleName}: ${host.texts()}"
            if (shown != last) println(shown)
            last = shown
        }
    }
}
