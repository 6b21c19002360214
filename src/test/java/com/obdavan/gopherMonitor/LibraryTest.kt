/*
 * Unit-tests helper code under Robolectric, one area at a time. The areas are IVF header encoding,
 * joining an image from requested pieces, and the hex and checksum helpers. Also covered are view
 * enabling, the main-thread check, panel-setup naming, dirty tracking and indicator width limits.
 * The last tests cover the two timing reporters, OutlinedTextView's paint and nav-bar font sizing.
 * Each test builds its own objects and checks them through return values, logs or view properties.
 */
package com.obdavan.gopherMonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.obdavan.gopherMonitor.utils.BottleneckFinder
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.obdavan.gopherMonitor.utils.Profiler
import com.obdavan.gopherMonitor.utils.calibrateNavBar
import com.obdavan.gophermonitor.IvfFileHeader
import com.obdavan.gophermonitor.IvfFrameHeader
import com.obdavan.gophermonitor.IvfHeaderIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * resetProcess runs after every test, so whatever it clears doesn't carry into the next test.
     */
    @After
    fun newProcess() = resetProcess()

    @Test
    fun ivfHeadersRoundTripAndForeignHeadersAreRefused() {
        // Four leading bytes before the 32-byte file header check that writing and reading both
        // honour the offset.
        val bytes = ByteArray(4 + 32)
        IvfHeaderIO.makeIvfHeader(bytes, 4, IvfFileHeader(120, 70000, 480, 1, -1))
        val header = IvfHeaderIO.readIvfHeader(bytes, 4)
        // Width 70000 reads back as 4464, which is 70000 − 65536, so the width survives only
        // modulo 2^16. The other fields round-trip unchanged, -1 included.
        assertEquals(listOf(120, 4464, 480, 1, -1),
            listOf(header.frameCount, header.width, header.height, header.scale, header.bitrate))

        val frame = ByteArray(12)
        // The 12-byte frame header keeps a timestamp wider than 32 bits: 0x123456789A needs 37.
        IvfHeaderIO.makeIvfFrameHeader(frame, 0, IvfFrameHeader(1500, 0x123456789AL))
        val back = IvfHeaderIO.readIvfFrameHeader(frame, 0)
        assertEquals(1500 to 0x123456789AL, back.size to back.timestamp)

        // The byte at header offset 0, 6 or 11 is bumped one at a time, each on a fresh copy. Each
        // change must make the reader refuse the header with the same message.
        for (at in listOf(4 + 0, 4 + 6, 4 + 11)) {
            val bad = bytes.copyOf()
            bad[at]++
            assertEquals("expected IVF VP80 header", runCatching { IvfHeaderIO.readIvfHeader(bad, 4) }.exceptionOrNull()?.message)
        }
    }

    /**
     * Builds a received piece: a 16-byte little-endian prefix holding int 1, the timestamp as a
     * long and the piece index as an int, followed by the piece data.
     */
    private fun piece(ts: Long, piece: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(16 + data.size).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putLong(ts).putInt(piece).put(data).array()

    @Test
    fun imagePiecesAreRequestedCheckedAndJoined() {
        // 70000 bytes split at 32768 give three pieces: 0 and 1 are full, and piece 2 holds the
        // last 4464 bytes. The modulo-251 pattern makes misplaced bytes show up in the comparison.
        val image = ByteArray(70000) { (it % 251).toByte() }
        val builder = ImageBuilder(ImageBuilder.Analysis, 7L, image.size)
        // Fresh requests hand out indexes 0, 1 and 2 in turn, then null once none are left
        // unrequested.
        assertEquals(listOf(0, 1, 2, null), List(4) { builder.trySetNextRequest(false) })
        // Once all are out, a rerequest picks one still outstanding.
        assertTrue(builder.trySetNextRequest(true) in 0..2)

        // Three inputs are ignored: a 10-byte buffer shorter than the prefix, index 3 beyond the
        // last piece, and piece 2 one byte short. Only piece 0 is accepted, leaving 1 and 2
        // outstanding.
        builder.pieceReceived(ByteArray(10))
        builder.pieceReceived(piece(7, 3, ByteArray(10)))
        builder.pieceReceived(piece(7, 2, image.copyOfRange(65536, 70000 - 1)))
        builder.pieceReceived(piece(7, 0, image.copyOfRange(0, 32768)))
        assertEquals(setOf(1, 2), builder.piecesRqtd.keys)
        // Null while any piece is still missing.
        assertNull(builder.buildResult())

        builder.pieceReceived(piece(7, 1, image.copyOfRange(32768, 65536)))
        // The full 4464-byte piece 2 is accepted where the short one was not.
        builder.pieceReceived(piece(7, 2, image.copyOfRange(65536, 70000)))
        assertTrue(builder.piecesRqtd.isEmpty())
        assertArrayEquals(image, builder.buildResult())
        assertEquals(listOf(2, 1, 0), listOf("Analysis", "Highres", "Other").map { ImageBuilder.StrToType(it) })
    }

    @Test
    fun hexConversionsAndChecksum() {
        // Negative bytes print as their unsigned value, with two lowercase digits each: -1 as ff
        // and -128 as 80.
        assertEquals("00ff7f80", DeanUtil.bytesToHex(byteArrayOf(0, -1, 127, -128)))
        // Longs are written as exactly 16 zero-padded hex digits, and -2 survives the round trip
        // through its two's-complement form.
        assertEquals("000000000000ff01", DeanUtil.longToHexstr(0xff01))
        assertEquals(-2L, DeanUtil.hexstrToLong(DeanUtil.longToHexstr(-2L)))
        // Parsing accepts upper case, but gives null for fewer than 16 digits or for any non-hex
        // character such as g.
        assertEquals(0xABCDEFL, DeanUtil.hexstrToLong("0000000000ABCDEF"))
        assertNull(DeanUtil.hexstrToLong("ff01"))
        assertNull(DeanUtil.hexstrToLong("000000000000fg01"))
        // The checksum is the SHA-256 digest of the stream in lowercase hex, paired with the
        // number of bytes read: 3 for abc.
        val (sum, length) = DeanUtil.generateChecksum("abc".byteInputStream())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" to 3L, sum to length)
    }

    @Test
    fun viewTreeEnablingAndMainThreadCheck() {
        val bar = LinearLayout(context)
        val inner = LinearLayout(context).apply { addView(Button(context)) }
        bar.addView(inner)
        // Disabling recurses through the nested group down to the inner Button.
        DeanUtil.setViewAndChildrenEnabled(bar, false)
        assertFalse(bar.isEnabled || inner.isEnabled || inner.getChildAt(0).isEnabled)
        // Passes on the test's own thread, which Robolectric runs as the main thread. From a new
        // thread it throws; the failure is captured there and read after join.
        DeanUtil.requireMainThread()
        var failure: Throwable? = null
        Thread { failure = runCatching { DeanUtil.requireMainThread() }.exceptionOrNull() }.apply { start(); join() }
        assertEquals("main thread required", failure?.message)
    }

    @Test
    fun uniqueNamesBoundsAndDirtyTracking() {
        val setup = PanelSetup(1)
        // Signals added as ACTOR_SERVER don't mark the setup dirty.
        for ((id, name) in listOf(1 to "Door", 2 to "Door1")) {
            setup.addSignal(PanelSetup.ACTOR_SERVER, SignalSetup(id, name, 0.5f, IndicatorBounds(0.5f, 0.5f, 0.02f, 0.02f)))
        }
        // Door and Door1 are taken, so the next free name is Door2. Passing 2 leaves signal 2 out
        // of the check, which frees its own name, Door1.
        assertEquals("Door2", setup.getUniqueName("Door", -1))
        assertEquals("Door1", setup.getUniqueName("Door", 2))
        assertFalse(setup.isDirty())
        setup.setOnThreshold(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, setup.signals[0], 0.6f)
        setup.setName(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, setup.signals[0], "Gate")
        // Two edits to signal 1 made as ACTOR_FRAGMENT_SETUP_SIGNALS list it once as dirty.
        assertEquals(listOf(1), setup.getDirtySignals().map { it.id })

        // At 400, 0.9 is clamped down to MAX_WIDTH, 0.001 is raised to 0.005, and 0.1 passes
        // unchanged.
        assertEquals(IndicatorBounds.MAX_WIDTH, IndicatorBounds.constrainWidth(0.9f, 400))
        assertEquals(0.005f, IndicatorBounds.constrainWidth(0.001f, 400))
        assertEquals(0.1f, IndicatorBounds.constrainWidth(0.1f, 400))
    }

    @Test
    fun profilerAndBottleneckFinderReportTheirTimes() {
        val profiler = Profiler()
        // The first run throws after sleeping 20 ms, and its time still counts. So the summed load
        // line reads at least 40 ms, in the report's second tab-separated field.
        runCatching { profiler.profile("load") { Thread.sleep(20); throw IllegalStateException() } }
        profiler.profile("load") { Thread.sleep(20) }
        profiler.printReport("prof")
        val load = ShadowLog.getLogsForTag("prof").map { it.msg }.single { it.endsWith("\tload") }
        assertTrue(load.split('\t')[1].toDouble() >= 40.0)

        val finder = BottleneckFinder()
        // Two loops of at least 15 ms each, tracked as decode, give a single report line whose
        // duration[0] total is at least 30.
        repeat(2) {
            finder.startLoop()
            Thread.sleep(15)
            finder.track("decode")
            finder.endLoop()
        }
        finder.printReport()
        val line = ShadowLog.getLogsForTag("GopherMonitor-VideoHand").map { it.msg }.single()
        assertTrue(line, line.startsWith("duration[0] = ") && line.substringAfter("= ").takeWhile { it.isDigit() }.toInt() >= 30)
    }

    @Test
    fun outlinedTextKeepsItsOwnPaint() {
        val text = OutlinedTextView(context)
        text.text = "Loading"
        text.setTextColor(0xFFFFFFFF.toInt())
        text.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        text.layout(0, 0, 300, 60)
        text.draw(Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)))
        // After drawing, the paint must still be FILL in the text color, however the outline is
        // drawn.
        assertEquals(Paint.Style.FILL, text.paint.style)
        assertEquals(0xFFFFFFFF.toInt(), text.paint.color)
    }

    @Test
    fun navBarButtonsShareOneFontSize() {
        val bar = LinearLayout(context)
        val ids = listOf(11, 12, 13)
        for ((ix, id) in ids.withIndex()) {
            bar.addView(Button(context).apply { this.id = id; text = listOf("Setup", "Panel Viewer", "Exit")[ix] },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        var size = 0f
        // Before its layout the bar waits for it.
        calibrateNavBar(bar, setOf(11), 1f) { size = it }
        assertEquals(0f, size)
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.AT_MOST))
        bar.layout(0, 0, 300, 80)
        // After layout the callback delivers one size between 6 and 22, and that size is set on
        // all three buttons. Buttons in the id set get maxLines 1; the rest get 2.
        assertTrue(size in 6f..22f)
        val buttons = ids.map { bar.findViewById<Button>(it) }
        assertEquals(listOf(size, size, size), buttons.map { it.textSize })
        assertEquals(listOf(1, 2, 2), buttons.map { it.maxLines })
    }
}
