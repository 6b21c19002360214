/*
 * Exercises the panel viewer and panel setup dialogs against a stub gopher. It covers image
 * fetching and fitting, adding, editing, deleting and clearing signals, selecting by tap, dragging
 * and pinching outlines, focus control, live measurement colours, and saving. Each test starts
 * monitoring afresh and opens a dialog through the Host. It then clicks views or sends built
 * MotionEvents, and waits until both the app's panelSetup and the stub's stored signals agree.
 * Reads of the stub's gopher state take the stub's monitor with synchronized(stub).
 */
package com.obdavan.gopherMonitor

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private lateinit var stub: stubs.GopherServer
    private val host = Host()
    /**
     * Looks up the stub's map on every use, so it always sees the gopher as it currently is; the
     * !! fails if gopher-1 is absent.
     */
    private val gopher get() = stub.gophers["gopher-1"]!!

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

    private fun panel() = GopherMonitorService.myData.panelSetup
    /**
     * Returns null once the stub no longer holds the id, which the tests use to detect a saved
     * deletion.
     */
    private fun stubSignal(id: Int) = synchronized(stub) { gopher.signals.firstOrNull { it.id == id } }

    /**
     * The image counts as loaded once the drawable's intrinsic width equals the stub's
     * IMAGE_WIDTH.
     */
    private fun imageLoaded() = host.find<TouchImageView>(R.id.imageViewCam).drawable.intrinsicWidth == stubs.GopherServer.IMAGE_WIDTH

    /**
     * Waits up to 10 s for the image, so that later touches and imageToScreen map onto the real
     * picture.
     */
    private fun openSetup() {
        host.click(R.id.buttonSetup)
        assertTrue(host.dialog() is PanelSetupFragment)
        assertTrue(host.runUntil(10_000) { imageLoaded() })
    }

    /**
     * Every table child is cast to LinearLayout and matched by its checkbox label; first() throws
     * if there is no match.
     */
    private fun row(name: String): LinearLayout {
        val table = host.find<LinearLayout>(R.id.tableSignals)
        return (0 until table.childCount).map { table.getChildAt(it) as LinearLayout }
            .first { it.findViewById<CheckBox>(R.id.checkboxSignal).text == name }
    }

    /**
     * Clicks the latest dialog's button and runs 100 ms so the result lands before the caller
     * asserts.
     */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        host.run(100)
    }

    // ---- panel viewer ---------------------------------------------------------------------------

    @Test
    fun viewerShowsTheImageFetchedInPiecesWithEachOutline() {
        // Taken before the viewer opens, so the later count is measured from this point.
        val requests = gopher.imageRequests
        host.click(R.id.buttonPanelViewer)
        assertTrue(host.dialog() is PanelViewerFragment)
        assertTrue(host.runUntil(10_000) { imageLoaded() })
        assertTrue(synchronized(stub) { gopher.images.values.last().size } > 32768)
        // The image that arrives after the view was measured is fitted and centred.
        host.run(100)
        val image = host.find<TouchImageView>(R.id.imageViewCam)
        val d = image.drawable
        // Maps the image's centre to screen coordinates; it must land within 1 px of the view's
        // centre.
        val centre = image.imageToScreen(android.graphics.PointF(d.intrinsicWidth / 2f, d.intrinsicHeight / 2f))
        assertEquals(image.width / 2f, centre.x, 1f)
        assertEquals(image.height / 2f, centre.y, 1f)
        val canvas = host.find<SignalIndicatorCanvas>(R.id.canvasIndicatorBounds)
        // One outline drawable per signal id, 1 to 5.
        assertEquals(setOf(1, 2, 3, 4, 5), canvas.drawables.keys)
        // It asks for a new image every 5 s.
        assertTrue(host.runUntil(8_000) { gopher.imageRequests >= requests + 2 })
    }

    @Test
    fun viewerButtonsReportBackToTheMonitor() {
        host.click(R.id.buttonPanelViewer)
        host.click(R.id.buttonSetup)
        assertTrue(host.dialog() is PanelSetupFragment)
        host.click(R.id.buttonMonitor)
        host.click(R.id.buttonPanelViewer)
        // From the viewer, the refresh button leads to setup with the bounds view shown.
        host.click(R.id.buttonRefreshCam)
        assertTrue(host.dialog() is PanelSetupFragment)
        assertEquals(View.VISIBLE, host.find<View>(R.id.boundsView).visibility)
        host.click(R.id.buttonMonitor2)
        host.click(R.id.buttonPanelViewer)
        host.click(R.id.buttonExit)
        // Cancelling exit leaves the viewer open.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(host.dialog() is PanelViewerFragment)
        // The cam view button returns to permissions and stops the service.
        host.click(R.id.buttonCamView)
        assertTrue(host.runUntil(10_000) { host.screen() is PermissionsFragment && !GopherMonitorService.isRunning })
    }

    // ---- panel setup ----------------------------------------------------------------------------

    @Test
    fun addInsertsNamesPlacesSelectsAndSaves() {
        openSetup()
        host.click(R.id.buttonAdd)
        // The added signal gets id 6 and the name Alarm1.
        assertTrue(host.runUntil(5_000) { panel().getSignalById(6)?.name == "Alarm1" })
        val added = panel().getSignalById(6)!!
        // A new outline starts 0.02 of the image wide.
        assertEquals(0.02f, added.indicatorBounds.width)
        assertEquals(View.VISIBLE, host.find<View>(R.id.boundsView).visibility)
        assertEquals(View.VISIBLE, host.find<View>(R.id.signalNamePanel).visibility)
        // Saved within 3 s.
        assertTrue(host.runUntil(5_000) { stubSignal(6)?.name == "Alarm1" })
        // The saved left matches within 1e-6 after the float-to-double conversion.
        assertEquals(added.indicatorBounds.left.toDouble(), stubSignal(6)!!.left, 1e-6)
    }

    @Test
    fun selectedSignalIsRenamedThresholdedBuzzedMutedAndDeleted() {
        openSetup()
        row("Trouble").performClick()
        host.run(100)
        assertEquals(View.VISIBLE, row("Trouble").findViewById<View>(R.id.selectionIndicator).visibility)
        assertEquals(View.VISIBLE, host.find<View>(R.id.tableSelectedSignal).visibility)
        val trouble = panel().getSignalById(2)!!

        // Name spinner index 0 is Alarm1.
        host.find<Spinner>(R.id.spinnerNames).setSelection(0)
        host.run(100)
        assertEquals("Alarm1", trouble.name)
        host.find<EditText>(R.id.editTextOnThreshold).setText("0.75")
        // 0.7x does not parse, so the last valid value, 0.75, stays.
        host.find<EditText>(R.id.editTextOnThreshold).setText("0.7x")
        assertEquals(0.75f, trouble.onThreshold)
        host.find<Spinner>(R.id.spinnerBuzzer).setSelection(3)
        host.run(100)
        // Buzzer spinner index 3 gives soundId 2, one less than the index.
        assertEquals(2, trouble.localSettings.soundId)
        // "Sound when on" is the default; the toggle makes it "sound when off".
        host.find<ToggleButton>(R.id.toggleButtonBuzzerWhen).performClick()
        assertFalse(trouble.localSettings.soundWhen)
        // After the rename, the row is found as Alarm1, and its checkbox mutes the signal.
        row("Alarm1").findViewById<CheckBox>(R.id.checkboxSignal).performClick()
        assertTrue(trouble.localSettings.mute)
        assertTrue(host.runUntil(5_000) { stubSignal(2)?.name == "Alarm1" && stubSignal(2)?.onThreshold == 0.75 })

        host.click(R.id.buttonDelete)
        assertTrue(host.runUntil(5_000) { stubSignal(2) == null && panel().getSignalById(2) == null })
        // Five rows minus the deleted one leaves 4.
        assertEquals(4, host.find<LinearLayout>(R.id.tableSignals).childCount)
    }

    @Test
    fun selectingASignalSavesNothing() {
        openSetup()
        val version = synchronized(stub) { gopher.version }
        row("Trouble").performClick()
        // Longer than the 3 s between saves.
        host.run(4_000)
        // Selecting alone must not bump the stub's panel version.
        assertEquals(version, synchronized(stub) { gopher.version })
    }

    @Test
    fun deletedSignalLeavesNoEditToSave() {
        openSetup()
        row("Alarm").performClick()
        host.run(100)
        host.find<EditText>(R.id.editTextOnThreshold).setText("0.25")
        host.click(R.id.buttonDelete)
        assertTrue(host.runUntil(5_000) { panel().getSignalById(1) == null })
        // The unsaved threshold edit goes with the deleted signal, so nothing is left dirty.
        assertFalse(panel().isDirty())
    }

    @Test
    fun imageTapSelectsTheSignalUnderIt() {
        openSetup()
        val image = host.find<TouchImageView>(R.id.imageViewCam)
        val b = panel().getSignalById(3)!!.indicatorBounds
        val wh = stubs.GopherServer.IMAGE_WIDTH.toFloat()
        // left and top act as the outline's centre; both are scaled by IMAGE_WIDTH.
        val p = image.imageToScreen(android.graphics.PointF(b.left * wh, b.top * wh))
        val t = android.os.SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p.x, p.y, 0))
        host.run(500)
        assertEquals(View.VISIBLE, row("Supervisory").findViewById<View>(R.id.selectionIndicator).visibility)
    }

    /**
     * Builds one event holding every point as a finger pointer, with ids 0 to n-1, pressure and
     * size 1, and downTime equal to eventTime.
     */
    private fun touch(view: View, action: Int, t: Long, vararg points: android.graphics.PointF) {
        val ids = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points.size, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun boundsModeDragsAndPinchesTheSelectedSignalInsideTheImage() {
        openSetup()
        host.click(R.id.buttonShowBounds)
        row("Supervisory").performClick()
        host.run(100)
        val signal = panel().getSignalById(3)!!
        val image = host.find<TouchImageView>(R.id.imageViewCam)
        val wh = stubs.GopherServer.IMAGE_WIDTH.toFloat()
        val centre = image.imageToScreen(android.graphics.PointF(signal.indicatorBounds.left * wh, signal.indicatorBounds.top * wh))
        // Screen pixels per whole image width; bounds are fractions of that width.
        val scale = image.imageToScreen(android.graphics.PointF(wh, 0f)).x - image.imageToScreen(android.graphics.PointF(0f, 0f)).x
        val left0 = signal.indicatorBounds.left
        var t = android.os.SystemClock.uptimeMillis()
        fun at(dx: Float) = android.graphics.PointF(centre.x + dx, centre.y)
        touch(image, MotionEvent.ACTION_DOWN, t, at(0f))
        touch(image, MotionEvent.ACTION_MOVE, t + 20, at(40f))
        touch(image, MotionEvent.ACTION_UP, t + 40, at(40f))
        // A 40 px drag moves the centre by 40 / scale. For example, at a scale of 800 it moves by
        // 0.05.
        assertEquals(left0 + 40f / scale, signal.indicatorBounds.left, 1e-3f)
        // Dragged far past the edge, the box stops inside the image.
        t += 100
        touch(image, MotionEvent.ACTION_DOWN, t, at(0f))
        touch(image, MotionEvent.ACTION_MOVE, t + 20, at(2000f))
        touch(image, MotionEvent.ACTION_UP, t + 40, at(2000f))
        // The centre is clamped so that the right edge sits at 1: left = 1 - width / 2.
        assertEquals(1f - signal.indicatorBounds.width / 2, signal.indicatorBounds.left, 1e-4f)

        val width0 = signal.indicatorBounds.width
        val c = image.imageToScreen(android.graphics.PointF(signal.indicatorBounds.left * wh, signal.indicatorBounds.top * wh))
        // Two points, each d to one side of the outline's centre.
        fun pair(d: Float) = arrayOf(android.graphics.PointF(c.x - d, c.y), android.graphics.PointF(c.x + d, c.y))
        t += 100
        // Fingers wider apart than the smallest span a pinch needs.
        touch(image, MotionEvent.ACTION_DOWN, t, pair(100f)[0])
        // Second finger down at pointer index 1.
        touch(image, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 10, *pair(100f))
        // Each finger moves from 100 to 200 px from the centre in five 20 px steps.
        for (i in 1..5) touch(image, MotionEvent.ACTION_MOVE, t + 10 + 20L * i, *pair(100f + 20f * i))
        touch(image, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 130, *pair(200f))
        touch(image, MotionEvent.ACTION_UP, t + 140, pair(200f)[0])
        assertTrue("width $width0 -> ${signal.indicatorBounds.width}", signal.indicatorBounds.width > 1.5f * width0)
        // The pinch keeps the outline square.
        assertEquals(signal.indicatorBounds.width, signal.indicatorBounds.height)
        // The stub's saved width must catch up to within 1e-6.
        assertTrue(host.runUntil(5_000) { Math.abs(stubSignal(3)!!.width - signal.indicatorBounds.width) < 1e-6 })
    }

    @Test
    fun clearAllAsksAndOnlyOkClears() {
        openSetup()
        host.click(R.id.buttonClear)
        answer(DialogInterface.BUTTON_NEGATIVE)
        host.run(300)
        // Cancelled, so after 300 ms the stub still holds all 5 signals.
        assertEquals(5, synchronized(stub) { gopher.signals.size })
        host.click(R.id.buttonClear)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.runUntil(5_000) { synchronized(stub) { gopher.signals.isEmpty() } && panel().signals.isEmpty() })
        // Clearing also empties the table.
        assertEquals(0, host.find<LinearLayout>(R.id.tableSignals).childCount)
    }

    @Test
    fun focusPanelFollowsAutoFocusAndSetsFocusBySeekBar() {
        openSetup()
        host.click(R.id.buttonShowBounds)
        host.click(R.id.buttonAutoFocus)
        assertTrue(host.runUntil(5_000) { host.find<View>(R.id.layoutFocusPanel).visibility == View.VISIBLE })
        val seek = host.find<SeekBar>(R.id.seekBarFocus)
        // Auto focus settled at 3.5 diopters of 10.
        assertEquals(65, seek.progress)
        val y = seek.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        // Three quarters along the track, between the paddings.
        val x = seek.paddingLeft + 0.75f * (seek.width - seek.paddingLeft - seek.paddingRight)
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0))
        // The stub's diopter must equal 10 * (100 - progress) / 100. For example, progress 75
        // gives 2.5.
        assertTrue(host.runUntil(5_000) { synchronized(stub) { gopher.diopter } == 10.0 * (100 - seek.progress) / 100 })
        host.run(500)
        host.click(R.id.buttonCloseFocusPanel)
        assertEquals(View.GONE, host.find<View>(R.id.layoutFocusPanel).visibility)
    }

    @Test
    fun refreshAsksForANewImage() {
        openSetup()
        val requests = gopher.imageRequests
        host.click(R.id.buttonShowBounds)
        host.click(R.id.buttonRefreshCam)
        // Exactly one new request per refresh.
        assertTrue(host.runUntil(5_000) { gopher.imageRequests == requests + 1 })
        // Its icon turns while the image is awaited.
        assertTrue(host.runUntil(5_000) { host.find<android.widget.Button>(R.id.buttonRefreshCam).compoundDrawables[1].level > 0 })
    }

    @Test
    fun liveMeasurementsAreColouredAgainstTheThreshold() {
        openSetup()
        // Waits until AC Power's measurement shows 0.9.
        assertTrue(host.runUntil(5_000) { row("AC Power").findViewById<TextView>(R.id.rMeasurement).text == "0.9" })
        fun colour(name: String) = (row(name).findViewById<TextView>(R.id.rMeasurement).background as ColorDrawable).color
        assertEquals(0xFF5FFA5F.toInt(), colour("AC Power"))
        assertEquals(0xFF5F6F5F.toInt(), colour("Alarm"))
        stub.setLevel("gopher-1", 1, 0.6)
        // Raising Alarm to 0.6 turns its measurement to the colour AC Power showed.
        assertTrue(host.runUntil(5_000) { colour("Alarm") == 0xFF5FFA5F.toInt() })
    }

    @Test
    fun editsAreSavedOnLeaving() {
        openSetup()
        row("Alarm").performClick()
        host.run(100)
        host.find<EditText>(R.id.editTextOnThreshold).setText("0.25")
        host.click(R.id.buttonMonitor)
        // Leaving with Monitor saves the pending threshold edit and closes the dialog.
        assertTrue(host.runUntil(5_000) { host.dialog() == null && stubSignal(1)?.onThreshold == 0.25 })
    }

    @Test
    fun exitAsksAndOnlyOkExits() {
        openSetup()
        host.click(R.id.buttonExit)
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling exit from setup keeps the activity running.
        assertFalse(host.main.get().isFinishing)
        host.click(R.id.buttonExit)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.main.get().isFinishing)
    }
}
