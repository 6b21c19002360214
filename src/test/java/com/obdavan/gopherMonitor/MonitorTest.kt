/*
 * Drives the monitoring service and its monitor screen under Robolectric against a stub gopher
 * server, one behaviour per test. Each test gets a fresh stub whose clock runs ahead and starts
 * monitoring through a Host. It then changes the stub (levels, dropped connections, ended
 * sessions) or the views, and waits with host.runUntil until GopherMonitorService.myData,
 * isRunning or the views show the result. Private helpers find signal rows and log lines by their
 * text and press dialog buttons. They also use reflection to read private chart paths and looping
 * sound state.
 */
package com.obdavan.gopherMonitor

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.flexbox.FlexboxLayout
import com.obdavan.gopherMonitor.fragments.MonitorFragment
import com.obdavan.gopherMonitor.fragments.PanelSetupFragment
import com.obdavan.gopherMonitor.fragments.PanelViewerFragment
import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/**
 * JUnit makes a new instance for each test, so host and stub are never shared between tests.
 */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    /**
     * Set in startMonitoring before any test body runs.
     */
    private lateinit var stub: stubs.GopherServer
    private val host = Host()
    /**
     * Id of the stub's gopher that every subscription, level change and push in these tests is
     * aimed at.
     */
    private val gopher = "gopher-1"

    @Before
    fun startMonitoring() {
        stub = startStub()
        // 3_600_000_000_000 ns is 3 600 s. It must be set before startMonitoring so that the first
        // clock sync already sees the offset.
        stub.clockAheadNanos = 3_600_000_000_000L
        host.startMonitoring(stub)
    }

    /**
     * JUnit runs this after every test, including one that fails. Process state is reset before
     * the stub stops.
     */
    @After
    fun stopAll() {
        resetProcess()
        stub.stop()
    }

    /**
     * Matches the row whose checkbox label equals name; first() throws if no row matches, which
     * fails the test.
     */
    private fun row(name: String): CheckBox {
        val list = host.find<LinearLayout>(R.id.viewSignalList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<CheckBox>(R.id.checkboxSignal) }.first { it.text == name }
    }

    /**
     * Reads every log child as a TextView in child order, trims it and drops blank lines, so
     * spacer entries are never compared.
     */
    private fun logLines(): List<String> {
        val log = host.find<FlexboxLayout>(R.id.linearLayoutSignalLog)
        return (0 until log.childCount).map { (log.getChildAt(it) as TextView).text.toString().trim() }.filter { it.isNotEmpty() }
    }

    /**
     * The !! fails the test at once if the panel has no signal with that id.
     */
    private fun signal(id: Int) = GopherMonitorService.myData.panelSetup.getSignalById(id)!!

    /**
     * Clicks the given button of the most recent AlertDialog, then runs the host 100 ms so the
     * click's effects land before the caller asserts.
     */
    private fun okOrCancel(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        host.run(100)
    }

    // ---- the service ----------------------------------------------------------------------------

    @Test
    fun serviceNotifiesAndSubscribesWithTheSession() {
        val service = host.service!!.get()
        // Right after start, the foreground notification still shows the connecting text.
        assertEquals("Connecting to gopher...", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val manager = host.app.getSystemService(NotificationManager::class.java)
        // Waits up to 5 s for notification id 1. Its text reads 0 minutes because the test has
        // only just started.
        assertTrue(host.runUntil(5_000) { shadowOf(manager).getNotification(1) != null })
        assertEquals("Monitoring signals for 0 minutes", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        // Exactly one subscription is expected, and it is to the signal_change set alone.
        assertEquals(listOf(setOf("signal_change")), stub.subscriptionsOf(gopher))
        // The panel version the service holds must equal the stub's ver_panel_setup.
        assertEquals(stub.panelSetup(gopher).getInt("ver_panel_setup"), GopherMonitorService.myData.panelSetup.version)
        // Each signal's present state, sent on subscribing, finds its signal.
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size == 5 })
    }

    @Test
    fun refusedSessionStopsServiceAndReturnsToPermissions() {
        // Ends the session whose id the permissions screen stored, so the stub refuses it on the
        // next use.
        stub.endSession(PermissionsFragment.getGopherSessionPreferences().sessionId!!)
        // Both conditions must hold together: back on the permissions screen and the service no
        // longer running.
        assertTrue(host.runUntil(10_000) { host.screen() is PermissionsFragment && !GopherMonitorService.isRunning })
        assertTrue(host.runUntil(10_000) { host.texts().contains("Gopher Session Required") })
    }

    @Test
    fun droppedConnectionReconnectsAfterFiveSeconds() {
        stub.dropConnections()
        // A dropped socket is reported to the user as this exact toast text.
        assertTrue(host.runUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Server error: websocket disconnected" })
        val dropped = Instant.now()
        assertTrue(host.runUntil(10_000) { stub.subscriptionsOf(gopher).isNotEmpty() })
        // The bound is 4 s, not 5, because dropped is taken when the toast is seen, which can be
        // after the actual drop.
        assertTrue(Duration.between(dropped, Instant.now()).toMillis() >= 4_000)
        assertTrue(GopherMonitorService.isRunning)
    }

    @Test
    fun clockSyncFollowsTheServersClock() {
        // The server's clock is an hour ahead (set before the start); the device's clock here
        // moves in the host's steps, so the match is to within a second.
        val ahead = Duration.between(Instant.now(), GopherMonitorService.serverNow()).toMillis()
        // 3_600_000 ms is the 3_600_000_000_000 ns set at start. For example, an ahead of
        // 3_600_400 gives 400, which is under 1 000 and passes.
        assertTrue("ahead by $ahead ms", Math.abs(ahead - 3_600_000L) < 1_000)
    }

    // ---- the monitor screen ---------------------------------------------------------------------

    @Test
    fun signalRowsMutesLogAndCharts() {
        // The loading panel is hidden once the panel setup has arrived.
        assertEquals(View.GONE, host.find<View>(R.id.monitorLoadingPanel).visibility)
        // One row per stub signal.
        assertEquals(5, host.find<LinearLayout>(R.id.viewSignalList).childCount)
        // Clicking the Trouble row's checkbox mutes signal 2.
        row("Trouble").performClick()
        assertTrue(signal(2).localSettings.mute)

        // A level of 0.9 on signal 1 turns Alarm on. The log line is matched as hh:mm:ss - Alarm
        // on.
        stub.setLevel(gopher, 1, 0.9)
        assertTrue(host.runUntil(5_000) { logLines().lastOrNull()?.matches(Regex("\\d\\d:\\d\\d:\\d\\d - Alarm on")) == true })
        // After 400 ms the rows have redrawn, and Alarm's background is then its ShapeDrawable
        // chart.
        host.run(400)
        assertTrue(row("Alarm").background is ShapeDrawable)
    }

    @Test
    fun chartOfASignalNeverOnShowsNoOnStep() {
        // Trouble's one recorded state, off, is not the oldest change of all: Alarm's is.
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size == 5 })
        host.run(400)
        val chart = row("Trouble")
        // 100 dp in pixels, for example 200 px at density 2.
        val time0 = 100f * chart.resources.displayMetrics.density
        val points = chartPoints(chart)
        // More than one (fraction, x, y) triple, and a chart wider than the strip.
        assertTrue(points.size > 3 && chart.width > time0)
        // Right of the solid strip the chart stays at the "off" level.
        for (i in points.indices step 3) {
            // Index i+1 is x and i+2 is y. Because y grows downward, y at or below 90 % of the
            // height is the off level, with a 0.01 px float margin.
            if (points[i + 1] > time0) assertTrue(points[i + 2] >= 0.9f * chart.height - 0.01f)
        }
    }

    @Test
    fun chartOfASignalOnFromItsFirstStateStaysOnUntilItGoesOff() {
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size == 5 })
        // Three seconds pass so that AC Power's first state lies well before the change that
        // follows.
        host.run(3_000)
        stub.setLevel(gopher, 4, 0.1) // AC Power, on since the connection, goes off
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size == 6 })
        host.run(400)
        // The first entry is the state sent on subscribing; the second is the off just sent.
        val acPower = GopherMonitorService.myData.signalChanges.filter { it.id == 4 }
        val chart = row("AC Power")
        val points = chartPoints(chart)
        // From the right edge the chart runs "off" to the step down, then "on" back to the first state.
        val xStep = points[7]
        // Maps the time between the two changes onto the width right of the strip, which spans 30
        // 000 ms. For example, a 1 200 px chart with a 200 px strip and 3 000 ms apart gives 1 000
        // * 3 000 / 30 000 = 100 px.
        val stretch = (chart.width - 100f * chart.resources.displayMetrics.density) *
            Duration.between(acPower[0].time, acPower[1].time).toMillis() / 30_000f
        // Half the on stretch to the left of the step, at 45 % of the height, must fall inside the
        // filled outline.
        assertTrue(stretch > 10f && filled(points, xStep - stretch / 2, 0.45f * chart.height))
    }

    // Path.approximate gives (fraction, x, y) per point; whether (x, y) lies inside the outline.
    private fun chartPoints(chart: CheckBox): FloatArray =
        (PathShape::class.java.getDeclaredField("mPath").apply { isAccessible = true }
            .get((chart.background as ShapeDrawable).shape) as Path).approximate(0.5f)

    /**
     * Ray casting: toggles inside for each edge between consecutive points that a rightward
     * horizontal ray from (x, y) crosses, so an odd count means inside.
     */
    private fun filled(points: FloatArray, x: Float, y: Float): Boolean {
        var inside = false
        for (i in 3 until points.size step 3) {
            val (x1, y1, x2, y2) = listOf(points[i - 2], points[i - 1], points[i + 1], points[i + 2])
            // The edge must straddle y. Its crossing x is interpolated: the edge (0,0)-(10,10) at
            // y 5 crosses at 5, which counts only if it lies right of x.
            if ((y1 > y) != (y2 > y) && x1 + (y - y1) / (y2 - y1) * (x2 - x1) > x) inside = !inside
        }
        return inside
    }

    @Test
    fun appMuteCheckboxMutesTheApp() {
        // The mute bar reuses the signal row layout, so its checkbox has the same id.
        val mute = host.find<FrameLayout>(R.id.muteBar).findViewById<CheckBox>(R.id.checkboxSignal)
        assertEquals("Mute", mute.text)
        // The test only checks that the value flips, so it holds whatever the starting value is.
        val before = GopherMonitorService.myData.muteApp
        mute.performClick()
        assertEquals(!before, GopherMonitorService.myData.muteApp)
    }

    @Test
    fun draggingTheLogShowsOlderChanges() {
        // Six alternating levels 150 ms apart: on, off, on, off, on, off.
        for (i in 0 until 6) {
            stub.setLevel(gopher, 1, if (i % 2 == 0) 0.9 else 0.1)
            host.run(150)
        }
        // 5 initial states plus 6 changes make 11.
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size >= 11 })
        host.run(400)
        val newest = logLines().last()
        val log = host.find<View>(R.id.linearLayoutSignalLog)
        val t = android.os.SystemClock.uptimeMillis()
        // A 60 px downward drag from y 10 to y 70, sent as down, move and up.
        log.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        log.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 70f, 0))
        log.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 70f, 0))
        host.run(400)
        val monitor = host.screen() as MonitorFragment
        assertTrue(monitor.signalLogScrollFraction > 0f)
        // After the drag, the last visible line is an older one.
        assertFalse(logLines().last() == newest)
        // New changes leave the rows being read in place.
        val shown = logLines()
        for (i in 0 until 6) {
            stub.setLevel(gopher, 2, if (i % 2 == 0) 0.9 else 0.1)
            host.run(150)
        }
        // 6 more changes on signal 2 bring the total to 17.
        assertTrue(host.runUntil(5_000) { GopherMonitorService.myData.signalChanges.size >= 17 })
        host.run(400)
        assertEquals(shown, logLines())
    }

    @Test
    fun serverErrorsShowAsToasts() {
        stub.dropConnections()
        assertTrue(host.runUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Server error: websocket disconnected" })
    }

    @Test
    fun pushButtonsAreNamedByTheServer() {
        val bar = host.find<FrameLayout>(R.id.muteBar)
        val buttons = mutableListOf<Button>()
        // CheckBox is a subclass of Button, so it is excluded to keep the mute checkbox out of the
        // list.
        fun walk(v: View) {
            if (v is Button && v !is CheckBox) buttons.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // The list is cleared on each poll so that repeated walks don't collect duplicates.
        assertTrue(host.runUntil(5_000) { buttons.clear(); walk(bar); buttons.isNotEmpty() })
        // Order follows the view tree.
        assertEquals(listOf("Drill", "Reset", "Silence"), buttons.map { it.text.toString() })
        // Index 1 is Reset; the stub records the name of each push it receives.
        buttons[1].performClick()
        assertTrue(host.runUntil(5_000) { stub.gophers[gopher]!!.pushed == listOf("Reset") })
    }

    @Test
    fun navigationButtons() {
        host.click(R.id.buttonSetup)
        assertTrue(host.dialog() is PanelSetupFragment)
        // Monitor in the setup dialog closes it and leaves the monitor screen.
        host.click(R.id.buttonMonitor)
        assertTrue(host.screen() is MonitorFragment && host.dialog() == null)
        // With no dialog open, this id opens setup again.
        host.click(R.id.buttonMonitor)
        assertTrue(host.dialog() is PanelSetupFragment)
        host.click(R.id.buttonMonitor)
        host.click(R.id.buttonPanelViewer)
        assertTrue(host.dialog() is PanelViewerFragment)
        host.click(R.id.buttonMonitor)
        assertTrue(host.dialog() == null)
        // Scan new leaves monitoring and stops the service.
        host.click(R.id.buttonScanNew)
        assertTrue(host.runUntil(10_000) { host.screen() is PermissionsFragment && !GopherMonitorService.isRunning })
    }

    @Test
    fun setupClosedAfterTheScreenIsRecreatedUnmutesTheApp() {
        host.click(R.id.buttonSetup)
        // Opening setup mutes the app.
        assertTrue(GopherMonitorService.myData.muteApp)
        // After recreation the setup dialog is restored, and closing it must still unmute.
        host.main.recreate()
        host.run(300)
        assertTrue(host.dialog() is PanelSetupFragment)
        host.click(R.id.buttonMonitor)
        assertFalse(GopherMonitorService.myData.muteApp)
    }

    @Test
    fun exitAsksAndOnlyOkExits() {
        host.click(R.id.buttonExit)
        okOrCancel(DialogInterface.BUTTON_NEGATIVE)
        // Cancel leaves the activity running and the service up.
        assertFalse(host.main.get().isFinishing)
        assertTrue(GopherMonitorService.isRunning)
        host.click(R.id.buttonExit)
        okOrCancel(DialogInterface.BUTTON_POSITIVE)
        // OK finishes the activity, and the service stops within 5 s.
        assertTrue(host.main.get().isFinishing)
        assertTrue(host.runUntil(5_000) { !GopherMonitorService.isRunning })
    }

    // ---- sounds ---------------------------------------------------------------------------------

    @Test
    fun voiceAnnouncesOnOffAndBlinking() {
        // The first change more than a second after the start unmutes the app.
        host.run(1_200)
        stub.setLevel(gopher, 1, 0.9)
        assertTrue(host.runUntil(5_000) { "voice_alarm_on" in host.played })
        stub.setLevel(gopher, 1, 0.1)
        assertTrue(host.runUntil(5_000) { "voice_alarm_off" in host.played })
        // On, off, on again: the second on is announced as blinking rather than on.
        stub.setLevel(gopher, 1, 0.9)
        assertTrue(host.runUntil(5_000) { "voice_alarm_blinking" in host.played })
    }

    @Test
    fun voicesGoOnAfterASpeakingVoiceIsReleased() {
        host.run(1_200)
        stub.setLevel(gopher, 1, 0.9)
        assertTrue(host.runUntil(5_000) { "voice_alarm_on" in host.played })
        // Alarm's voice set changes while it speaks, which releases its players.
        signal(1).localSettings.changeSoundId = 1
        // Gives the release 500 ms before another voice is needed.
        host.run(500)
        // Signal 3's voice is the supervisory one.
        stub.setLevel(gopher, 3, 0.9)
        assertTrue(host.runUntil(5_000) { "voice_supervisory_on" in host.played })
    }

    @Test
    fun mutedSignalAndMutedAppStaySilent() {
        host.run(1_200)
        // toList keeps a copy, so later plays cannot change the snapshot.
        val before = host.played.toList()
        signal(1).localSettings.mute = true
        stub.setLevel(gopher, 1, 0.9)
        host.run(1_000)
        // The app mute is set only after the signal-muted change has had its second.
        GopherMonitorService.myData.muteApp = true
        stub.setLevel(gopher, 2, 0.9)
        host.run(1_000)
        assertEquals(before, host.played)
    }

    @Test
    fun buzzerLoopsWhileItsSignalIsOn() {
        host.run(1_200)
        val trouble = signal(2).localSettings
        // Buzzer 0 is the key read back by buzzerPlaying, and soundWhen true sounds while the
        // signal is on.
        trouble.soundId = 0
        trouble.soundWhen = true
        stub.setLevel(gopher, 2, 0.9)
        assertTrue(host.runUntil(5_000) { buzzerPlaying(0) })
        stub.setLevel(gopher, 2, 0.1)
        assertTrue(host.runUntil(5_000) { !buzzerPlaying(0) })
        // A signal with its own buzzer gets no voice.
        assertFalse("voice_trouble_on" in host.played)
    }

    /**
     * Reads SoundHandler's private loopingSounds map by id, then that entry's private playing
     * flag. The !! fails if no looping sound exists for the id.
     */
    private fun buzzerPlaying(soundId: Int): Boolean {
        val handler = GopherMonitorService.myData.soundHandler
        val sounds = SoundHandler::class.java.getDeclaredField("loopingSounds").apply { isAccessible = true }.get(handler) as Map<*, *>
        val sound = sounds[soundId]!!
        return sound.javaClass.getDeclaredField("playing").apply { isAccessible = true }.getBoolean(sound)
    }
}
