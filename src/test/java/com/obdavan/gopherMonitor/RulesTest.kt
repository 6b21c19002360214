/*
 * Checks, under Robolectric, rules of the app's core: how ServiceData keeps and posts signal
 * changes, when SubscriptionManager resends subscriptions, how PanelSetup merges server setups
 * with pending edits, how the service picks its clock offset, and how CrashReporter reports a
 * crash. Posted events land in this instance's Collector. resetProcess after each test drops the
 * default EventBus, so the next instance registers on a fresh one.
 */
package com.obdavan.gopherMonitor

import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import com.obdavan.gopherMonitor.utils.CrashReporter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Keeps every SignalChange and SubscriptionMessage posted on the default EventBus, in posting
     * order; for a SubscriptionMessage only its JSON text is kept.
     */
    class Collector {
        val changes = mutableListOf<SignalChange>()
        val subscriptions = mutableListOf<String>()
        @Subscribe fun onEvent(change: SignalChange) { changes.add(change) }
        @Subscribe fun onEvent(message: SubscriptionMessage) { subscriptions.add(message.jsonMessage) }
    }

    private val posted = Collector().also { EventBus.getDefault().register(it) }

    @After
    fun newProcess() = resetProcess()

    /**
     * All signals share the same indicator bounds. The merge test passes a different threshold to
     * tell a server value from a local one.
     */
    private fun signal(id: Int, name: String, threshold: Float = 0.5f) =
        SignalSetup(id, name, threshold, IndicatorBounds(0.1f, 0.1f, 0.05f, 0.05f))

    @Test
    fun serviceDataOrdersChangesAndPostsOnlyRealTransitions() {
        val data = ServiceData()
        data.panelSetup.addSignal(PanelSetup.ACTOR_SERVER, signal(1, "Door"))
        data.panelSetup.addSignal(PanelSetup.ACTOR_SERVER, signal(2, "Gate"))
        val t0 = Instant.parse("2026-12-17T10:00:00Z")
        data.signalChangeReceived(SignalChange(1, true, t0.plusSeconds(10)))
        // A first "off" is recorded but not posted, and an earlier time goes before later ones.
        data.signalChangeReceived(SignalChange(2, false, t0.plusSeconds(5)))
        data.signalChangeReceived(SignalChange(1, false, t0.plusSeconds(20)))
        // A repeated state only moves the signal's time.
        data.signalChangeReceived(SignalChange(1, false, t0.plusSeconds(25)))
        // An unknown signal is dropped.
        data.signalChangeReceived(SignalChange(9, true, t0.plusSeconds(30)))

        // The kept list is sorted by time: signal 2's change at +5 s comes first though it arrived
        // second, while the +25 s repeat and unknown id 9 add no entry.
        assertEquals(listOf("2 false 5", "1 true 10", "1 false 20"),
            data.signalChanges.map { "${it.id} ${it.on} ${it.time.epochSecond - t0.epochSecond}" })
        assertEquals(listOf("1 true", "1 false"), posted.changes.map { "${it.id} ${it.on}" })
        // The +25 s repeat moved instantOff from +20 s to +25 s.
        assertEquals(t0.plusSeconds(25), data.panelSetup.getSignalById(1)!!.localSettings.instantOff)
    }

    @Test
    fun subscriptionsAreRenewedWhenDue() {
        val manager = SubscriptionManager()
        manager.setSubscribe("video", true)
        manager.setSubscribe("signal_change", true)
        // Each setSubscribe posts the whole map of enabled keys as one JSON message, not only the
        // key that changed.
        assertEquals("""{"enables":{"video":true,"signal_change":true}}""", posted.subscriptions.last())
        val count = posted.subscriptions.size
        manager.reSubscribe(false)
        assertEquals(count, posted.subscriptions.size)

        // 31 s later video (30 s) is due and renews all; signal_change alone (300 s) is not yet.
        val stamps = SubscriptionManager::class.java.getDeclaredField("subscriptions").apply { isAccessible = true }
            .get(manager) as MutableMap<String, Instant>
        stamps["video"] = Instant.now().minusSeconds(31)
        manager.reSubscribe(false)
        assertEquals(count + 1, posted.subscriptions.size)
        manager.setSubscribe("video", false)
        // Turning video off keeps it in the map as false, after signal_change, so it is still
        // sent.
        assertEquals("""{"enables":{"signal_change":true,"video":false}}""", posted.subscriptions.last())
        stamps["signal_change"] = Instant.now().minusSeconds(31)
        manager.reSubscribe(false)
        assertEquals(count + 2, posted.subscriptions.size)
    }

    @Test
    fun mergeKeepsPendingUserEditsAndTakesTheRestFromTheServer() {
        val local = PanelSetup(1)
        local.addSignal(PanelSetup.ACTOR_SERVER, signal(1, "Door"))
        local.addSignal(PanelSetup.ACTOR_SERVER, signal(2, "Gate"))
        assertFalse(local.isDirty())
        // An edit made as ACTOR_FRAGMENT_SETUP_SIGNALS marks just that signal as pending.
        local.setName(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, local.getSignalById(1)!!, "Fire")
        assertEquals(setOf(local.getSignalById(1)), local.getDirtySignals())

        // Version 2 from the server: signal 1 with threshold 0.7 and its old name, signal 2
        // removed, signal 3 added.
        val server = PanelSetup(2)
        server.signals.add(signal(1, "Door", 0.7f))
        server.signals.add(signal(3, "Lamp"))
        local.mergeServerSetup(server)
        // Signal 1 keeps the pending name Fire but takes 0.7; Gate goes because the server dropped
        // it; Lamp comes in with 0.5, in the server's order.
        assertEquals(listOf("1 Fire 0.7", "3 Lamp 0.5"), local.signals.map { "${it.id} ${it.name} ${it.onThreshold}" })
        assertEquals(2, local.version)
        assertTrue(local.isDirty())

        // Once the server holds the user's value, the edit is no longer pending.
        val saved = PanelSetup(3)
        saved.signals.add(signal(1, "Fire", 0.7f))
        saved.signals.add(signal(3, "Lamp"))
        local.mergeServerSetup(saved)
        assertFalse(local.isDirty())

        // A signal the user added keeps its place until it is saved.
        local.addSignal(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal(4, "Bell"))
        // Signal 4 is absent from the server setup but is not dropped, and stays after the
        // server's signals.
        local.mergeServerSetup(saved)
        assertEquals(listOf(1, 3, 4), local.signals.map { it.id })
        assertTrue(local.isDirty())
    }

    @Test
    fun nowOffsetIsTakenFromTheRoundWithTheShortestLoop() {
        val service = Robolectric.buildService(GopherMonitorService::class.java).get()
        val calculate = GopherMonitorService::class.java.getDeclaredMethod("calculateServerTimeOffset", LongArray::class.java)
        calculate.isAccessible = true
        // Round 0: sent at 1000, 100 ns each way, the server held it 100 ns and is 4500 ns ahead.
        // Round 1: a slower round (600 ns each way) that would give another offset.
        val times = longArrayOf(1000, 5600, 5700, 1300, 2000, 7100, 7200, 2800) + LongArray(8)
        // Round 0 gives loop (1300−1000)−(5700−5600) = 200 ns and offset
        // ((5600−1000)+(5700−1300))/2 = 4500 ns. Round 1 gives loop 700 ns and offset 4750 ns, so
        // 4500 is kept.
        calculate.invoke(service, times)
        val mono = android.os.SystemClock.elapsedRealtimeNanos()
        val now = GopherMonitorService.serverNow()
        // serverNow is the monotonic clock plus the offset. Robolectric's clock does not move
        // between the two calls, so the difference is exactly 4500.
        assertEquals(4500L, now.epochSecond * 1_000_000_000L + now.nano - mono)
    }

    @Test
    fun uncaughtExceptionIsReportedToTheServerAndTheLocalFile() {
        val stub = startStub()
        try {
            storeSession(stub)
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            assertTrue(handler is CrashReporter)
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            // Delivered before the handler returns and the process would end.
            val report = synchronized(stub) { stub.crashReports.single() }
            assertTrue(report.getString("stack_trace").startsWith("java.lang.IllegalStateException: boom"))
            assertEquals(PermissionsFragment.getGopherSessionPreferences().sessionId, report.getString("id_session"))

            val dir = Files.createTempDirectory("crash").toFile()
            CrashReporter(dir.path).uncaughtException(Thread.currentThread(), IllegalStateException("bang"))
            val file = dir.listFiles()!!.single()
            assertTrue(file.name.endsWith(".stacktrace"))
            assertTrue(file.readText().startsWith("java.lang.IllegalStateException: bang"))
        } finally {
            stub.stop()
        }
    }
}
