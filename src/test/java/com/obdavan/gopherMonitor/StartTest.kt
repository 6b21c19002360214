/*
 * Runs the app's start under Robolectric. The splash hands over to the main screen, and a launch
 * through Host with a stored session reaches Ready against the stub server. resetProcess after
 * each test stops the service and clears static state, as a new process would.
 */
package com.obdavan.gopherMonitor

import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun newProcess() = resetProcess()

    @Test
    fun splashShowsVersionThenMainShowsPermissionsScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("v0.0.70", splash.findViewById<TextView>(R.id.textVersion).text.toString())

        // Runs the splash's delayed work; the hand-off must come within 2.2 s.
        ShadowLooper.idleMainLooper(2200, java.util.concurrent.TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Built from the splash's intent, as the system would start it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val host = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
        assertEquals(R.id.permissions_fragment, host.navController.currentDestination!!.id)
        assertTrue(host.childFragmentManager.primaryNavigationFragment is PermissionsFragment)
    }

    @Test
    fun storedSessionThatTheServerKnowsIsReady() {
        val stub = startStub()
        try {
            val qr = JSONObject(stub.qrPayload())
            PermissionsFragment.setGopherSessionPreferences(qr.getString("g"), qr.getString("n"), qr.getString("s"))
            val host = Host()
            host.grantPermissions()
            host.launch()
            // The session stored from the stub's QR payload stands in for a scan. The state must
            // reach Ready before runUntil's 10_000 limit.
            assertTrue(host.runUntil(10_000) { host.find<TextView>(R.id.textViewState).text == "Ready" })
            assertTrue(host.find<Button>(R.id.buttonMonitor).isEnabled)
        } finally {
            stub.stop()
        }
    }
}
