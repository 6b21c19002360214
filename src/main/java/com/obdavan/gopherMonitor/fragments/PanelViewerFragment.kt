/*
 * Shows a zoomable camera image with a stroked rectangle over it for each signal of the service's
 * panel setup. While resumed, it asks for a new image about every five seconds. Images are
 * requested and received over EventBus, and so are signal add, remove and change messages; each of
 * these rebuilds one or all outline drawables on the indicator canvas, keyed by signal id.
 * Outlines appear only after the first Analysis image arrives, and all of them are recomputed
 * whenever the image view's zoom or pan matrix changes, because their screen positions follow that
 * matrix. onResume loads the setup and starts the refresh loop, and onPause stops it, dismisses
 * the dialog and sends the result.
 */
package com.obdavan.gopherMonitor.fragments

import android.app.Activity
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import com.obdavan.gopherMonitor.GopherMonitorService
import com.obdavan.gopherMonitor.ImageBuilder
import com.obdavan.gopherMonitor.ImageLoaded
import com.obdavan.gopherMonitor.PanelSetup
import com.obdavan.gopherMonitor.R
import com.obdavan.gopherMonitor.SignalIndicatorCanvas
import com.obdavan.gopherMonitor.SignalSetup
import com.obdavan.gopherMonitor.TouchImageView
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.obdavan.gopherMonitor.utils.calibrateNavBar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Full-screen dialog that shows the Analysis camera image with a coloured outline per signal
 * drawn over it. The button pressed is reported as a fragment result when it pauses.
 */
class PanelViewerFragment : DialogFragment() {

    /**
     * Each button and cancel overwrites this, so the last press before the pause is what gets
     * sent. The custom codes 2 to 4 stay clear of RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private var myResult: Int = Activity.RESULT_CANCELED
    private lateinit var myImageViewCam: TouchImageView
    /**
     * Set by the first Analysis ImageLoaded and never reset. Until then every bounds rebuild
     * returns early, so the cached or fallback bitmap shown at start gets no outlines.
     */
    private var imageLoaded: Boolean = false

    private lateinit var myButtonMonitor: Button
    private lateinit var myButtonSetup: Button
    private lateinit var myButtonRefreshCam: Button
    private lateinit var myButtonExit: Button

    private lateinit var container: View
    private lateinit var myPanelSetup: PanelSetup
    /**
     * True between onResume and onPause. It ends the refresh loop and makes signal change events
     * be dropped; onResume makes up for dropped events by rebuilding everything from the panel
     * setup.
     */
    private var myIsResumed: Boolean = false
    /**
     * Holds the outlines in a map keyed by signal id, so a second outline for the same id replaces
     * the first.
     */
    private lateinit var myCanvasIndicatorBounds: SignalIndicatorCanvas


    /**
     * Clears every outline and adds one per signal. Each add returns without drawing while
     * imageLoaded is false; in that case the first image draws them all through rebuildAllBounds.
     */
    private fun loadServerPanelSetup() {
        resetUi()
        for (s in myPanelSetup.signals) {
            addSignal(PanelSetup.ACTOR_SERVER, s)
        }
    }

    private fun resetUi() {
        myCanvasIndicatorBounds.drawables.clear()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: PanelSetup.SignalSetupChange) {
        if (!myIsResumed) return
        when (it.kind) {
            PanelSetup.KIND_ADD -> {            // add signal
                if (it.what == PanelSetup.WHAT_SIGNAL) addSignal(it.actor, it.signal)
            }

            PanelSetup.KIND_REM -> {            // delete signal
                if (it.what == PanelSetup.WHAT_SIGNAL) remSignal(it.signal)
            }

            PanelSetup.KIND_CHANGE -> {            // edit properties of a signal
                when (it.what) {
                    PanelSetup.WHAT_NAME -> setName(it.signal)
                    PanelSetup.WHAT_ON_THRESHOLD -> setOnThreshold(it.signal)
                    PanelSetup.WHAT_BOUNDS -> setIndicatorBounds(it.signal)
                }
            }
        }
    }

    private fun addSignal(
        actor: Int,
        signal: SignalSetup
    ) {
        // Builds the outline, or replaces an existing one with the same id.
        rebuildSingleBounds(signal)
    }

    private fun remSignal(
        signal: SignalSetup
    ) {
        myCanvasIndicatorBounds.drawables.remove(signal.id)
        // Invalidates so the canvas redraws without the removed outline.
        myCanvasIndicatorBounds.invalidate()
    }

    private fun setName(signal: SignalSetup) {

    }

    private fun setOnThreshold(signal: SignalSetup
    ) {
    }

    private fun setIndicatorBounds(
        signal: SignalSetup
    ) {
        rebuildSingleBounds(signal)
    }

    /**
     * Result codes sent under FragmentResultKeys.PANEL_VIEWER: buttonSetup gives
     * RESULT_SHOW_SETUP, buttonCamView gives RESULT_SCAN and buttonRefreshCam gives
     * RESULT_SHOW_SETUP_BOUNDS.
     */
    companion object {
        const val TAG = "GopherMonitor-PanelViewer"
        const val RESULT_SHOW_SETUP = 2
        const val RESULT_SCAN = 3
        const val RESULT_SHOW_SETUP_BOUNDS = 4
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_panel_viewer, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Registered from onStart to onStop, so events can arrive outside the resumed window as
        // well; the myIsResumed and imageLoaded checks decide what is acted on.
        EventBus.getDefault().register(this)
        // Makes the dialog fill the screen. The transparent background leaves only the layout
        // visible, and animation 0 stops the window from sliding in.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setWindowAnimations(0)
    }

    override fun onResume() {
        super.onResume()
        // Read again on every resume, so it follows whatever the service holds at that moment.
        myPanelSetup =
            GopherMonitorService.myData.panelSetup
        myIsResumed = true
        autoRefreshImage()
        loadServerPanelSetup()
    }


    /**
     * Requests an image now and queues itself 5000 ms later on the root view. The chain ends at
     * the first run that finds the fragment paused. Example: resuming at 0 s gives requests at 0,
     * 5 and 10 s, and so on, until a pause.
     */
    private fun autoRefreshImage() {
        requestNewImage()
        container.postDelayed({
            if (myIsResumed) {
                autoRefreshImage()
            }
        }, 5000L)
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: ImageLoaded) {
        // Only Analysis images belong here, matching the request.
        if (it.imageType != ImageBuilder.Analysis) return
        // Every Analysis image replaces the bitmap, but only the first one triggers a full
        // rebuild; later images only swap the bitmap here.
        myImageViewCam.setImageBitmap(it.bitmap)
        if (!imageLoaded) {
            imageLoaded = true
            rebuildAllBounds()
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun requestNewImage() {
        EventBus.getDefault().post(RequestNewImage(ImageBuilder.Analysis))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept for the view lookups below and as the queue autoRefreshImage posts to.
        container = view

        myImageViewCam = container.findViewById(R.id.imageViewCam)
        // Falls back to the bundled icon when no Analysis image is cached yet.
        var oldImage = GopherMonitorService.myData.bitmap[ImageBuilder.Analysis]
        if (oldImage == null) {
            oldImage = BitmapFactory.decodeResource(resources, R.raw.gopher_icon)
        }
        // Stays on screen until the first ImageLoaded of type Analysis replaces it.
        myImageViewCam.setImageBitmap(oldImage)

        myCanvasIndicatorBounds = container.findViewById(R.id.canvasIndicatorBounds)

        myButtonMonitor = container.findViewById(R.id.buttonMonitor)
        myButtonMonitor.setOnClickListener {
            myResult = Activity.RESULT_OK
            dismiss()
        }
        myButtonSetup = container.findViewById(R.id.buttonSetup)
        myButtonSetup.setOnClickListener {
            myResult = RESULT_SHOW_SETUP
            dismiss()
        }
        myButtonRefreshCam = container.findViewById(R.id.buttonRefreshCam)
        myButtonRefreshCam.setOnClickListener {
            myResult = RESULT_SHOW_SETUP_BOUNDS
            dismiss()
        }

        val buttonView = container.findViewById<Button>(R.id.buttonCamView)
        buttonView.setOnClickListener {
            myResult = RESULT_SCAN
            dismiss()
        }

        myButtonExit = container.findViewById(R.id.buttonExit)
        myButtonExit.setOnClickListener {
            val c = requireContext()
            // The callback receives the pressed button; only BUTTON_POSITIVE acts.
            DeanUtil.showSimpleDialog(c, "Exit?", "Ok", "Cancel") {
                if (it == DialogInterface.BUTTON_POSITIVE) {
                    // The service is stopped before the task is finished and removed, so leaving
                    // from here also ends monitoring.
                    GopherMonitorService.stop(requireContext())
                    activity?.finishAndRemoveTask()
                }
            }
        }

        val myNavBarFooter =
            container.findViewById<LinearLayout>(R.id.navBarPanelViewer)
        val units = TypedValue.COMPLEX_UNIT_SP
        // Pixels in one sp; for example, with a display density of 3 and a font scale of 1.0 this
        // is 3.0.
        val spDensity = TypedValue.applyDimension(units, 1.0F, resources.displayMetrics)
        calibrateNavBar(myNavBarFooter, setOf(R.id.buttonSetup), spDensity)

        // Outline positions are screen coordinates taken through the image matrix, so every zoom
        // or pan has to rebuild all of them.
        myImageViewCam.setOnMatrixChangedListener(object : TouchImageView.MatrixChangedListener {
            override fun matrixChanged(src: TouchImageView) {
                rebuildAllBounds()
            }
        })

    }

    /**
     * Scales both fractions by the longer image side, then maps through the view's matrix.
     * Example: for a 640x480 image, (0.5, 0.5) becomes image point (320, 320), so a y fraction of
     * 0.75 already reaches the bottom edge.
     */
    private fun fractionImageToScreen(xf: Float, yf: Float): PointF {
        val wi = myImageViewCam.drawable.intrinsicWidth
        val hi = myImageViewCam.drawable.intrinsicHeight
        val wh = max(wi, hi).toFloat()
        val x = wh * xf
        val y = wh * yf
        return myImageViewCam.imageToScreen(
            PointF(x, y)
        )
    }

    /**
     * Clears the map before refilling it, so the outlines of signals that are no longer in the
     * setup disappear.
     */
    private fun rebuildAllBounds() {
        if (!imageLoaded) return
        myCanvasIndicatorBounds.drawables.clear()
        for (signal in myPanelSetup.signals) {
            myCanvasIndicatorBounds.drawables[signal.id] = buildCanvasIndicatorBounds(signal)
        }
        myCanvasIndicatorBounds.invalidate()
    }

    private fun rebuildSingleBounds(signal: SignalSetup) {
        if (!imageLoaded) return
        val sd = buildCanvasIndicatorBounds(signal)
        myCanvasIndicatorBounds.drawables[signal.id] = sd
        myCanvasIndicatorBounds.invalidate()
    }

    private fun buildCanvasIndicatorBounds(signal: SignalSetup): Drawable {
        // Uses b.left and b.top as the centre and width and height as the full size. Example: left
        // 0.5, top 0.4, width 0.2 and height 0.1 give corners (0.4, 0.35) and (0.6, 0.45) before
        // they are mapped to the screen.
        val b = signal.indicatorBounds
        val lb = b.left
        val tb = b.top
        val wb = 0.5f * b.width
        val hb = 0.5f * b.height
        val bounds0 = fractionImageToScreen(lb - wb, tb - hb)
        val bounds1 = fractionImageToScreen(lb + wb, tb + hb)
        // The stroke of 6 px is centred on the rectangle edge, so half of it falls outside the
        // bounds.
        val wStroke = 6f
        val sd = ShapeDrawable(RectShape())
        sd.paint.color = MonitorFragment.getSignalColor(signal.id)
        sd.paint.style = Paint.Style.STROKE
        sd.paint.strokeWidth = wStroke
        sd.paint.pathEffect = null
        sd.setBounds(
            bounds0.x.roundToInt(), bounds0.y.roundToInt(),
            bounds1.x.roundToInt(), bounds1.y.roundToInt()
        )
        return sd
    }


    override fun onCancel(dialog: DialogInterface) {
        // Cancelling, for example with back, reports RESULT_OK, the same as the Monitor button.
        myResult = Activity.RESULT_OK
        super.onCancel(dialog)
    }

    /**
     * The result is sent on every pause, so it carries the last button pressed. It is RESULT_OK
     * after Monitor or cancel, or RESULT_CANCELED when nothing was pressed.
     */
    override fun onPause() {
        // Cleared first, so the next queued refresh finds it false and stops the loop.
        myIsResumed = false
        // Because of this dismiss, the dialog closes whenever its host pauses, not only when a
        // button is pressed.
        dismiss()
        parentFragmentManager
            .setFragmentResult(
                FragmentResultKeys.PANEL_VIEWER,
                FragmentResultKeys.bundle(myResult)
            )
        super.onPause()
    }


}
