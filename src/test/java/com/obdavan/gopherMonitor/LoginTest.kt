package com.obdavan.gopherMonitor

import android.widget.Button
import android.widget.TextView
import com.obdavan.gopherMonitor.fragments.MonitorFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var stub: stubs.GopherServer
    private val host = Host()

    @Before
    fun startServer() {
        stub = startStub()
        host.grantPermissions()
    }

    @After
    fun stopAll() {
        resetProcess()
        stub.stop()
    }

    private fun state() = host.find<TextView>(R.id.textViewState).text.toString()

    @Test
    fun monitorButtonStartsServiceAndShowsMonitorScreen() {
        storeSession(stub)
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Ready" })
        host.click(R.id.buttonMonitor)
        assertTrue(host.runUntil(10_000) { host.screen() is MonitorFragment })
        assertTrue(GopherMonitorService.isRunning)
    }
}
