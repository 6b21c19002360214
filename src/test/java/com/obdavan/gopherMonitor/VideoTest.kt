package com.obdavan.gopherMonitor

import android.view.MotionEvent
import com.obdavan.gopherMonitor.fragments.GopherCamFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The live video, opened with the monitor screen's "Live Video" button. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private lateinit var stub: stubs.GopherServer
    private val host = Host()
    private val gopher = "gopher-1"

    @Before
    fun startMonitoring() {
        stub = startStub()
        host.startMonitoring(stub)
    }

    @After
    fun stopAll() {
        resetProcess()
        stub.stop()
    }

    private fun openLiveVideo() {
        host.click(R.id.buttonCamView)
        host.run(200)
        assertTrue(host.dialog() is GopherCamFragment)
    }

    private fun field(obj: Any, name: String) = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)

    private fun queuedFrames(): Int {
        val handler = field(host.dialog()!!, "videoHandler") ?: return 0
        val decoder = field(handler, "myDecoder") ?: return 0
        return (field(field(decoder, "decodeQueue")!!, "queue") as List<*>).size
    }

    @Test
    fun videoFramesReachTheDecoderAndATapClosesForGood() {
        host.installVp8Decoder()
        openLiveVideo()
        assertTrue(host.runUntil(5_000) { stub.subscriptionsOf(gopher).single().contains("video") })
        // The header is read and the frames are queued for the decoder (Robolectric's codec gives
        // no output image, so it takes no more than its first input).
        assertTrue(host.runUntil(5_000) { queuedFrames() >= 3 })

        val view = host.dialog()!!.requireView()
        val t = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50f, 50f, 0))
        host.run(300)
        assertEquals(null, host.dialog())
        assertTrue(host.runUntil(5_000) { "video" !in stub.subscriptionsOf(gopher).single() })
        // Closed by the user, it does not reopen when the monitor screen resumes.
        host.main.pause().resume()
        host.run(300)
        assertEquals(null, host.dialog())
    }

    @Test
    fun videoStopsWithAToastWhenTheDecoderFallsBehind() {
        // Robolectric's codec stalls after its first input: frames pile up until 60 wait.
        host.installVp8Decoder()
        openLiveVideo()
        assertTrue(host.runUntil(12_000) { host.dialog() == null })
        assertEquals("Video decoder too slow... stopping video.", ShadowToast.getTextOfLatestToast())
    }
}
