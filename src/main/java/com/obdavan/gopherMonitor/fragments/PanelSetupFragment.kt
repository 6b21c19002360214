/*
 * Runs a full-screen dialog for editing panel signals over a camera image: a table of signal rows,
 * an editor for the selected signal, and coloured outline boxes drawn on a canvas above the image.
 * Touches, spinners, the toggle and the threshold text write through PanelSetup setters with
 * ACTOR_FRAGMENT_SETUP_SIGNALS, while rows and outlines are updated from SignalSetupChange events
 * that arrive over EventBus. selectedSignal is the shared state that decides which outline is
 * dashed, which row shows its indicator and which box the drag and pinch gestures move. The order
 * of calls is onViewCreated to bind views, onStart to register for events, and onResume to load
 * PanelSetup, start the 3 s autosave, request an image and rebuild the table. Outlines are drawn
 * only after the first Analysis ImageLoaded, and onPause saves, dismisses the dialog and reports
 * myResult to the parent.
 */
package com.obdavan.gopherMonitor.fragments

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment

import com.obdavan.gopherMonitor.DeleteSignalSetup
import com.obdavan.gopherMonitor.FocusChanged
import com.obdavan.gopherMonitor.GopherMonitorService
import com.obdavan.gopherMonitor.ImageBuilder
import com.obdavan.gopherMonitor.ImageLoaded
import com.obdavan.gopherMonitor.IndicatorBounds
import com.obdavan.gopherMonitor.InsertSignalSetup
import com.obdavan.gopherMonitor.InsertedSignalSetup
import com.obdavan.gopherMonitor.Measurement
import com.obdavan.gopherMonitor.PanelSetup
import com.obdavan.gopherMonitor.R
import com.obdavan.gopherMonitor.RequestAutoFocus
import com.obdavan.gopherMonitor.RequestSetFocus
import com.obdavan.gopherMonitor.SignalIndicatorCanvas
import com.obdavan.gopherMonitor.SignalSetup
import com.obdavan.gopherMonitor.SubDragHandler
import com.obdavan.gopherMonitor.SubscriptionManager
import com.obdavan.gopherMonitor.TouchImageView
import com.obdavan.gopherMonitor.UpdateSignalSetup
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.obdavan.gopherMonitor.utils.calibrateNavBar
import com.obdavan.gopherMonitor.utils.padVerticalWithSystemInsets

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PanelSetupFragment : DialogFragment() {

    companion object {
        /**
         * Argument key that onResume reads once and then removes, so a later resume does not
         * reopen bounds mode.
         */
        private const val ARG_BOUNDS_MODE = "startInBoundsMode"
        /**
         * Result code set by buttonFiller. onPause reports it to the parent in the same way as
         * RESULT_OK and RESULT_CANCELED.
         */
        const val RESULT_SCAN = 3
        const val TAG = "GopherMonitor-PanelSetu"

        /**
         * Keeps the flag in the fragment arguments so it survives the fragment being re-created.
         */
        fun newInstance(startInBoundsMode: Boolean = false): PanelSetupFragment =
            PanelSetupFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_BOUNDS_MODE, startInBoundsMode) }
            }
    }

    /**
     * True while setSelected pushes values into the spinners, toggle and threshold field, so their
     * listeners do not write those values back. It starts true so that nothing fires before the
     * first selection, and a posted runnable in setSelected clears it.
     */
    private var myIgnoreInputChanges: Boolean = true

    /**
     * Overlay whose drawables map is keyed by signal id; each entry is one outline built by
     * buildCanvasIndicatorBounds.
     */
    private lateinit var myCanvasIndicatorBounds: SignalIndicatorCanvas

    /**
     * Spins the level of a button's first compound drawable while a request is pending. It is
     * paused when the Analysis image arrives, or when FocusChanged reports that autofocus has
     * finished.
     */
    private var myRefreshAnimator: ObjectAnimator? = null
    private var myAutoFocusAnimator: ObjectAnimator? = null
    /**
     * Stays false until the first Analysis ImageLoaded arrives. Until then rebuildAllBounds and
     * rebuildSingleBounds do nothing, so no outline is placed against the placeholder bitmap.
     */
    private var imageLoaded = false
    private lateinit var myButtonClear: Button
    private lateinit var myButtonAdd: Button
    private lateinit var myButtonAdd2: Button
    private lateinit var myButtonMonitor: Button
    private lateinit var myButtonMonitor2: Button
    private lateinit var myButtonDelete: Button

    private lateinit var myButtonExit: Button
    private lateinit var myButtonExit2: Button
    private lateinit var myButtonRefreshCam: Button
    private lateinit var myButtonAutoFocus: Button
    /**
     * The last closest value from FocusChanged, used to turn seek bar progress into a diopter. It
     * is 0 before any event, so the seek bar would then request a focus of 0.
     */
    private var myFocusClosest: Float = 0.0F
    private lateinit var myImageViewCam: TouchImageView
    private var selectedSignal: SignalSetup? = null
    /**
     * Gates SignalSetupChange handling and the autosave runnable; set in onResume and cleared
     * first thing in onPause.
     */
    private var myIsResumed: Boolean = false
    private lateinit var myPanelSetup: PanelSetup
    private lateinit var myTableSignals: LinearLayout
    /**
     * True in bounds adjustment mode. In that mode setSelected leaves the selected-signal table
     * hidden, and FocusChanged may show the focus panel.
     */
    private var myShowingBounds = false
    private lateinit var myTableSelectedSignal: View
    private lateinit var mySignalNamePanel: View
    private lateinit var myShowBoundsAdjustmentView: View
    private lateinit var myFocusPanel: View
    private lateinit var container: ConstraintLayout
    private lateinit var myScrollViewSignals: ScrollView
    private lateinit var myThresholdMuteBarSpacer: android.widget.FrameLayout

    /**
     * Finds a row by the tag that buildTableRow stored, compared with ==, by a linear scan.
     * Returns null when no row holds that signal.
     */
    private fun getTableView(signal: SignalSetup) : View? {
        var foundView : View? = null
        for (child in myTableSignals.children) {
            if (child.tag == signal) {
                foundView = child
                break
            }
        }
        return foundView
    }

    /**
     * Rebuilds the whole table from the current signals on every resume, which also recovers any
     * changes ignored while paused. Outlines come from addSignal only once the image has loaded.
     */
    private fun loadServerPanelSetup() {
        resetUi()
        // Rows are added in signal order as the server's, so none of them gets selected.
        for (signal in myPanelSetup.signals) {
            addSignal(PanelSetup.ACTOR_SERVER, signal)
        }
    }

    /**
     * Deselects before rows and outlines are cleared, so that selectedSignal is null and the
     * editor panels are hidden before new rows arrive.
     */
    private fun resetUi() {

        if (selectedSignal != null) {
            setSelected(selectedSignal, false)
        }

        myCanvasIndicatorBounds.drawables.clear()
        myTableSignals.removeAllViews()
    }

    /**
     * Changes are ignored while paused, because onResume rebuilds everything from PanelSetup
     * anyway. Only the kind and what pairs listed here act; every other combination is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PanelSetup.SignalSetupChange) {
        if (!myIsResumed) {
            return
        }

        when (event.kind) {
            PanelSetup.KIND_ADD -> {   // insert
                if ( event.what == PanelSetup.WHAT_SIGNAL) {
                    addSignal(event.actor , event.signal)
                }
            }
            PanelSetup.KIND_REM -> {  // remove
                if ( event.what == PanelSetup.WHAT_SIGNAL) {
                    remSignal(event.signal)
                }
            }
            PanelSetup.KIND_CHANGE -> {
                when (event.what) {
                    PanelSetup.WHAT_NAME -> {
                        setName(event.signal)
                    }
                    PanelSetup.WHAT_ON_THRESHOLD -> {
                        setOnThreshold(event.signal)
                    }
                    PanelSetup.WHAT_BOUNDS -> {
                        setIndicatorBounds(event.signal)
                    }
                }
            }
        }
    }

    private fun addSignal(actor: Int, signal: SignalSetup) {

        // Any actor but the server also selects the new row; this fragment's setters pass
        // ACTOR_FRAGMENT_SETUP_SIGNALS.
        buildTableRow(signal, actor != PanelSetup.ACTOR_SERVER)
        // Has no effect before the first image; rebuildAllBounds in the ImageLoaded handler draws
        // the outline later.
        rebuildSingleBounds(signal)
    }

    /**
     * Deselects first while the row still exists, so its selection indicator and the editor panels
     * are hidden. Then the row and the outline are removed.
     */
    private fun remSignal(signal: SignalSetup) {
        if (selectedSignal == signal) {
            setSelected(signal, false)
        }
        getTableView(signal)?.let { myTableSignals.removeView(it) }
        myCanvasIndicatorBounds.drawables.remove(signal.id)
        myCanvasIndicatorBounds.invalidate()
    }

    /**
     * Updates only the checkbox label; does nothing if the signal has no row.
     */
    private fun setName(signal: SignalSetup) {
        getTableView(signal)?.apply {
            val box = findViewById<CheckBox>(R.id.checkboxSignal)
            box?.text = signal.name
        }
    }

    private fun setOnThreshold(signal: SignalSetup) {
        getTableView(signal)?.apply {
            val v = findViewById<TextView>(R.id.rOnThreshold)
            v?.text = signal.onThreshold.toString()
        }
    }

    private fun setIndicatorBounds(signal: SignalSetup) {
        rebuildSingleBounds(signal)
    }

    /**
     * The root of this layout must be a ConstraintLayout, because onViewCreated casts the view to
     * that type.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_panel_setup, container, false)
    }


    /**
     * Registers for events from onStart to onStop, so ImageLoaded, FocusChanged and Measurement
     * are handled even before onResume. The window is made full size and transparent, with no
     * window animations.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog?.window?.setWindowAnimations(0)
    }


    override fun onResume() {
        super.onResume()
        // Assigned before anything below reads the lateinit field. Every path that reads it, such
        // as autosave, the table rebuild and the listeners, depends on this line having run.
        myPanelSetup = GopherMonitorService.myData.panelSetup

        myIsResumed = true

        // Saves right away, then schedules the next save in 3 s.
        autoSave()  // start periodic saving

        requestNewImage()

        loadServerPanelSetup()

        // Subscribes to live measurements only while resumed; onPause turns the subscription off
        // again.
        GopherMonitorService.myData.subscriptionManager.setSubscribe(SubscriptionManager.MEASUREMENT, true)

        // Open directly into bounds adjustment mode when requested.
        if (arguments?.getBoolean(ARG_BOUNDS_MODE) == true) {
            arguments?.remove(ARG_BOUNDS_MODE)
            showBoundsAdjustmentView(true)
        }
    }

    /** Periodic background saver — runs every 3 s while the panel is open. */
    private val autoSaveRunnable: Runnable = Runnable {
        if (!myIsResumed) return@Runnable
        autoSave()
    }

    private fun autoSave() {
        saveIfChanged()
        // Removing before posting keeps at most one pending copy, so repeated autoSave calls do
        // not speed up the loop.
        container.removeCallbacks(autoSaveRunnable)
        container.postDelayed(autoSaveRunnable, 3_000)
    }

    /**
     * Posts one UpdateSignalSetup per dirty signal, and nothing at all when PanelSetup is not
     * dirty.
     */
    private fun saveIfChanged() {
        if (!myPanelSetup.isDirty()) return
        for (signal in myPanelSetup.getDirtySignals()) {
            EventBus.getDefault().post(UpdateSignalSetup(signal))
        }
    }



    /**
     * Each Analysis image replaces the bitmap. Only the first one sets imageLoaded and draws every
     * outline; after that, outlines follow matrix changes through the listener set in
     * onViewCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ImageLoaded) {
        // Only Analysis images belong to this panel, matching the request and the cached bitmap.
        if (event.imageType != ImageBuilder.Analysis) return
        myImageViewCam.setImageBitmap(event.bitmap)

        if (!imageLoaded) {
            imageLoaded = true
            rebuildAllBounds()
        }
        myRefreshAnimator?.pause()
    }



    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * The animator is started the first time and resumed after that, since the image handler
     * leaves it paused. If the button has no compound drawable, only the request is posted.
     */
    private fun requestNewImage() {
        EventBus.getDefault().post(RequestNewImage(ImageBuilder.Analysis))

        myRefreshAnimator?.let {
            if (!it.isStarted) {
                it.start()
            }
            else {
                it.resume()
            }
        }

    }

    /**
     * Same pattern as requestNewImage. The FocusChanged handler pauses this animator once
     * autofocus is no longer running.
     */
    private fun requestAutoFocus() {
        EventBus.getDefault().post(RequestAutoFocus())

        myAutoFocusAnimator?.let {
            if (!it.isStarted) {
                it.start()
            }
            else {
                it.resume()
            }
        }

    }

    /**
     * Names the newly inserted signal and places a small box at the centre of the current view,
     * then selects it. If the id is not found, nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: InsertedSignalSetup) {
        val signal = myPanelSetup.getSignalById(event.id) ?: return

        val choices = resources.getStringArray(R.array.signal_names)
        val firstChoice = choices[0]

        // assign a unique default name for the new signal
        val newName = myPanelSetup.getUniqueName(firstChoice, -1)

        myPanelSetup.setName(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, newName)

        // The view centre in view pixels, which screenToImage turns into image pixels. For
        // example, a centre that maps to (800, 600) in a 1600×1200 image becomes (0.5, 0.375) in
        // fractions.
        val w2 = 0.5F * myImageViewCam.width
        val h2 = 0.5F * myImageViewCam.height

        val imagePos = myImageViewCam.screenToImage(PointF(w2, h2))

        val d = myImageViewCam.drawable

        val fracPos = convertToImageFrac(d, imagePos)

        // left and top are the box centre here. A size of 0.02 is 2% of the image's longer side,
        // which is 32 px for a 1600 px wide image.
        val bounds = IndicatorBounds(fracPos.x, fracPos.y, 0.02F, 0.02F)

        myPanelSetup.setIndicatorBounds(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, bounds)

        // If the add event has already selected this signal, setSelected returns early.
        setSelected(signal, true)
    }

    /**
     * Stores closest for the seek bar. When autofocus is not running, the spinner stops and a new
     * image is fetched to show the new focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FocusChanged) {
        myFocusClosest = event.closest

        if (!event.isAutoFocusing) {
            myAutoFocusAnimator?.pause()
            requestNewImage()
        }

        if (myShowingBounds) {
            // The seek bar is inverted: progress = 100 − diopter / closest × 100. For example, a
            // diopter of 2.5 with closest 10 gives a fraction of 0.25 and progress 75, and a
            // diopter of 0 gives 100.
            val frac = event.diopter / event.closest
            mySeekBarFocus.progress = (100F - frac * 100F).roundToInt()
            myFocusPanel.visibility = VISIBLE
        }
    }

    private fun hideFocusPanel() {
        myFocusPanel.visibility = GONE
    }

    private lateinit var myEditTextOnThreshold: EditText
    private lateinit var mySpinnerNames: Spinner
    private lateinit var mySpinnerNames2: Spinner
    private lateinit var mySpinnerBuzzers: Spinner
    private lateinit var myToggleButtonBuzzerWhen: ToggleButton



    /**
     * Binds views and listeners before onResume has run. The listeners only reach myPanelSetup
     * when they fire later, once it has been assigned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        container = view as ConstraintLayout
        container.padVerticalWithSystemInsets()
        myImageViewCam = container.findViewById<TouchImageView>(R.id.imageViewCam)

        // Uses the cached Analysis bitmap, or the bundled icon, so the image view has a drawable
        // with an intrinsic size before the first ImageLoaded.
        val oldImage = GopherMonitorService.myData.bitmap[ImageBuilder.Analysis] ?: BitmapFactory.decodeResource(resources, R.raw.gopher_icon)
        myImageViewCam.setImageBitmap(oldImage)

        myCanvasIndicatorBounds =
            container.findViewById(R.id.canvasIndicatorBounds)
        myButtonRefreshCam = container.findViewById<Button>(R.id.buttonRefreshCam)
        myButtonRefreshCam.setOnClickListener{ requestNewImage() }

        // extract a Drawable from the button to animate
        // loop through each potential Drawable
        for (drawable in myButtonRefreshCam.compoundDrawables) {
            // if the Drawable exists
            if (drawable != null) {
                // construct and store the Animator
                // that animates the Drawable level attribute

                myRefreshAnimator =
                    ObjectAnimator.ofInt(drawable, "level", 0, 10000).apply {
                        duration = 1000 // milliseconds
                        repeatCount = ObjectAnimator.INFINITE
                    }

                break
            }
        }

        myButtonAutoFocus =
            container.findViewById<Button>(R.id.buttonAutoFocus)
        myButtonAutoFocus.setOnClickListener{ requestAutoFocus() }


        // extract a Drawable from the button to animate
        // loop through each potential Drawable
        for (drawable in myButtonAutoFocus.compoundDrawables) {
            // if the Drawable exists
            if (drawable != null) {
                // construct and store the Animator
                // that animates the Drawable level attribute

                myAutoFocusAnimator =
                    ObjectAnimator.ofInt(drawable, "level", 0, 10000).apply {
                        duration = 1000 // milliseconds
                        repeatCount = ObjectAnimator.INFINITE
                    }

                break
            }
        }

        myShowBoundsAdjustmentView = container.findViewById(R.id.boundsView)

        val buttonShowBounds = container.findViewById<Button>(R.id.buttonShowBounds)
        val buttonEditSignals = container.findViewById<Button>(R.id.buttonEditSignals)

        buttonShowBounds.setOnClickListener { showBoundsAdjustmentView(true) }
        buttonEditSignals.setOnClickListener { showBoundsAdjustmentView(false) }
        myFocusPanel = container.findViewById(R.id.layoutFocusPanel)

        myTableSelectedSignal = container.findViewById(R.id.tableSelectedSignal)
        mySignalNamePanel = container.findViewById(R.id.signalNamePanel)

        container.findViewById<Button>(R.id.buttonCloseSignalPanel).setOnClickListener {
            setSelected(selectedSignal, false)
        }
        mySpinnerNames = container.findViewById<Spinner>(R.id.spinnerNames)
        mySpinnerBuzzers = container.findViewById<Spinner>(R.id.spinnerBuzzer)
        myToggleButtonBuzzerWhen = container.findViewById<ToggleButton>(R.id.toggleButtonBuzzerWhen)
        myEditTextOnThreshold = container.findViewById<EditText>(R.id.editTextOnThreshold)
        myScrollViewSignals = container.findViewById<ScrollView>(R.id.scrollViewSignals)
        myThresholdMuteBarSpacer = container.findViewById<android.widget.FrameLayout>(R.id.thresholdMuteBarSpacer)
        buildThresholdMuteSpacer()

        // Posts the insert request and switches to bounds mode so the new box can be moved and
        // scaled at once. The InsertedSignalSetup handler then names, places and selects it.
        val addListener = View.OnClickListener {
            EventBus.getDefault().post(InsertSignalSetup())
            showBoundsAdjustmentView(true)
            // Reset zoom and pan to show the whole image.
            myImageViewCam.resetZoomAndPan()
        }

        myButtonAdd = container.findViewById<Button>(R.id.buttonAdd)
        myButtonAdd.setOnClickListener(addListener)
        myButtonAdd2 = container.findViewById<Button>(R.id.buttonAdd2)
        myButtonAdd2.setOnClickListener(addListener)

        myButtonClear = container.findViewById<Button>(R.id.buttonClear)
        // With no signals, the button does nothing; otherwise a confirmation dialog decides
        // through PanelSetupNewSetupCallback.
        myButtonClear.setOnClickListener {
            if (myPanelSetup.signals.size == 0) {
                return@setOnClickListener
            }
            DeanUtil.showSimpleDialog(requireContext(), "Delete all signals?", "Ok", "Cancel", PanelSetupNewSetupCallback)
        }
        myButtonMonitor = container.findViewById<Button>(R.id.buttonMonitor)
        // onPause reports the result, so myResult must be set before dismiss.
        myButtonMonitor.setOnClickListener { myResult = Activity.RESULT_OK; dismiss() }
        myButtonMonitor2 = container.findViewById<Button>(R.id.buttonMonitor2)
        myButtonMonitor2.setOnClickListener { myResult = Activity.RESULT_OK; dismiss() }
        myButtonDelete = container.findViewById<Button>(R.id.buttonDelete)
        // Only posts the request. The row and outline go away when a KIND_REM change arrives and
        // remSignal runs.
        myButtonDelete.setOnClickListener {
            val signal = selectedSignal ?: return@setOnClickListener
            EventBus.getDefault().post(DeleteSignalSetup(signal.id))
        }
        container.findViewById<Button>(R.id.buttonFiller).setOnClickListener {
            myResult = RESULT_SCAN; dismiss()
        }

        myButtonExit = container.findViewById<Button>(R.id.buttonExit)
        // Both exit buttons ask first; PanelSetupExitCallback receives this fragment.
        myButtonExit.setOnClickListener { DeanUtil.showSimpleDialog(requireContext(), "Exit?", "Ok", "Cancel", PanelSetupExitCallback(this)) }
        myButtonExit2 = container.findViewById<Button>(R.id.buttonExit2)
        myButtonExit2.setOnClickListener { DeanUtil.showSimpleDialog(requireContext(), "Exit?", "Ok", "Cancel", PanelSetupExitCallback(this)) }

        // Pixels per 1 sp on this display, passed to calibrateNavBar for both navigation bars.
        val spDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, resources.displayMetrics)
        val navBarMain : LinearLayout = container.findViewById<LinearLayout>(R.id.navBarMain)
        calibrateNavBar(navBarMain, setOf(), spDensity)

        val navBarBounds : LinearLayout = container.findViewById<LinearLayout>(R.id.navBarBounds)
        calibrateNavBar(navBarBounds, setOf(R.id.buttonEditSignals), spDensity)

        // With no selection yet, neither early return applies, so this reaches the hiding branch.
        // oldSelection is null, so the table, which is not bound yet, is never touched.
        setSelected(null, false) // hide the selected-signal panels

        myTableSignals = container.findViewById(R.id.tableSignals)

        val spinnerListener : AdapterView.OnItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                // nothing to do
            }

            // Shared by both name spinners. It is ignored during programmatic updates and when
            // nothing is selected. The chosen entry is made unique while excluding the signal's
            // own id, then written through PanelSetup.
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, p2: Int, p3: Long) {
                if (myIgnoreInputChanges) return
                val signal = selectedSignal ?: return

                val choice = p0.selectedItem.toString()
                // A spinner reports the entry that showing a selection set only on its next
                // layout, after the flag is cleared; only another entry is the user's own choice.
                if (SignalSetup.getStartsWithIndex(signal.name, resources.getStringArray(R.array.signal_names)) == p2) return

                val newName = myPanelSetup.getUniqueName(choice, signal.id)

                myPanelSetup.setName(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, newName)
            }
        }

        mySpinnerNames.setOnItemSelectedListener(spinnerListener)

        val choices = resources.getStringArray(R.array.signal_names)
        mySpinnerNames.setAdapter(ArrayAdapter(mySpinnerNames.getContext(), R.layout.spinner_item, choices))

        mySpinnerNames2 = container.findViewById<Spinner>(R.id.spinnerNames2)
        mySpinnerNames2.setOnItemSelectedListener(spinnerListener)
        mySpinnerNames2.setAdapter(ArrayAdapter(mySpinnerNames2.getContext(), R.layout.spinner_item, choices))

        // Spinner position 0 maps to soundId −1, the inverse of the +1 in setSelected; for
        // example, position 2 gives soundId 1. This writes localSettings directly, not through a
        // PanelSetup setter.
        val buzzerListener : AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

            override fun onItemSelected(p0: AdapterView<*>, p1: View?, p2: Int, p3: Long) {
                if (myIgnoreInputChanges) return
                val signal = selectedSignal ?: return
                val choiceIx = p0.selectedItemPosition
                signal.localSettings.soundId = choiceIx - 1
            }
        }

        mySpinnerBuzzers.setOnItemSelectedListener(buzzerListener)

        val buzzers = resources.getStringArray(R.array.buzzer_names)
        mySpinnerBuzzers.setAdapter(ArrayAdapter(mySpinnerBuzzers.getContext(), R.layout.spinner_item, buzzers))

        // Writes soundWhen directly on the selected signal, and only when the change comes from
        // the user.
        myToggleButtonBuzzerWhen.setOnCheckedChangeListener { _, isChecked ->
            if (myIgnoreInputChanges) return@setOnCheckedChangeListener
            val signal = selectedSignal ?: return@setOnCheckedChangeListener
            signal.localSettings.soundWhen = isChecked
        }

        val textListener : TextWatcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Parses the whole field on each change. Text that toFloat rejects, such as "", "-" or
            // "2.", throws, and the catch leaves the threshold at its last parsed value.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (myIgnoreInputChanges) return
                val signal = selectedSignal ?: return
                try {
                    val newString = myEditTextOnThreshold.text.toString()
                    val newOnThreshold = newString.toFloat()
                    myPanelSetup.setOnThreshold(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, newOnThreshold)
                }
                catch (ex: Throwable) {
                    // do nothing
                }
            }
        }

        myEditTextOnThreshold.addTextChangedListener(textListener)

        // Selects the signal whose box centre is nearest the tap, counting only centres closer
        // than the box's full diagonal. For example, a 0.02×0.02 box accepts taps within about
        // 0.028. Tapping the selected one again deselects it, and tapping empty image deselects.
        val imageClickListener  = object : TouchImageView.ImageClickListener {
            override fun imageClicked(src: TouchImageView, pos: PointF) {
                var signalClicked : SignalSetup? = null
                var signalClickedDist = Float.POSITIVE_INFINITY

                for (signal in myPanelSetup.signals) {
                    val b = signal.indicatorBounds

                    // pos is in image pixels; it becomes fractions here so it can be compared with
                    // the centres stored in indicatorBounds.
                    val down = convertToImageFrac(src.drawable, pos)
                    val dx = b.left - down.x
                    val dy = b.top - down.y
                    val dist = sqrt(dx*dx + dy*dy)

                    val maxDist = sqrt(b.height*b.height + b.width*b.width)

                    if (dist < maxDist && dist < signalClickedDist) {
                        signalClickedDist = dist
                        signalClicked = signal
                    }
                }

                if (signalClicked != null) {
                    setSelected(signalClicked, signalClicked != selectedSignal)
                }
                else {
                    if (selectedSignal != null) {
                        setSelected(selectedSignal, false)
                    }
                }
            }

        }

        myImageViewCam.setOnImageClickListener(imageClickListener)

        // Every zoom or pan moves the boxes on screen, so all outlines are rebuilt through
        // imageToScreen.
        val matrixChangedListener = object : TouchImageView.MatrixChangedListener {
            override fun matrixChanged(src: TouchImageView) {
                rebuildAllBounds()

            }
        }

        myImageViewCam.setOnMatrixChangedListener(matrixChangedListener)
        myImageViewCam.setSubScaleListener(ScaleListener())

        // Moves the selected box by dragging. Without a selection it declines the drag and
        // TouchImageView keeps the gesture.
        val subListener = object : SubDragHandler {
            private var myLastPoint = PointF(0.0F, 0.0F)
            private var minPos = PointF(0.0F, 0.0F)
            private var maxPos = PointF(0.0F, 0.0F)

            override fun GetWantDrag(src: TouchImageView, downPoint: PointF): Boolean {
                val signal = selectedSignal ?: return false

                myLastPoint = downPoint

                val d = src.drawable

                val wi =  d.intrinsicWidth.toFloat()
                val hi =  d.intrinsicHeight.toFloat()

                val wh = max(wi, hi)

                minPos = PointF(0.0F, 0.0F)
                // The image spans 0 to 1 on its longer side. For example, a 1600×1200 image gives
                // a maximum of (1.0, 0.75).
                maxPos = PointF(wi / wh, hi / wh) // bottom right in image fractional coordinates

                return true
            }

            // Adds the fractional delta since the last point to the box centre, then clamps the
            // centre so the whole box stays inside the image. A width of 0.02 keeps x within
            // [0.01, 0.99].
            override fun HandleDrag(src: TouchImageView, downPoint: PointF, currentPoint: PointF) {
                val signal = selectedSignal ?: return

                val b = signal.indicatorBounds

                val prev = convertToImageFrac(src.drawable, myLastPoint)
                val curr = convertToImageFrac(src.drawable, currentPoint)

                // Storing the current point makes each call apply only the movement since the
                // previous call.
                myLastPoint = currentPoint

                val halfW = 0.5F * b.width
                val halfH = 0.5F * b.height

                val newxc = (b.left + (curr.x - prev.x)).coerceIn(minPos.x + halfW, maxPos.x - halfW)
                val newyc = (b.top + (curr.y - prev.y)).coerceIn(minPos.y + halfH, maxPos.y - halfH)

                val newBounds = IndicatorBounds(newxc, newyc, b.width, b.height)

                // No redraw happens here; the outline moves when the WHAT_BOUNDS change is
                // handled.
                myPanelSetup.setIndicatorBounds(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, newBounds)
            }
        }

        myImageViewCam.setSubDragListener(subListener)

        mySeekBarFocus = container.findViewById<SeekBar>(R.id.seekBarFocus)
        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // nothing to do
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                // don't care
            }

            // Sends focus only when the finger lifts. Progress 75 with closest 10 gives frac 0.25
            // and a diopter of 2.5, and progress 100 gives 0.
            override fun onStopTrackingTouch(p0: SeekBar?) {
                val frac = (100 - mySeekBarFocus.progress) / 100.0F
                val diopter = myFocusClosest * frac
                EventBus.getDefault().post(RequestSetFocus(diopter))
            }

        }

        mySeekBarFocus.setOnSeekBarChangeListener(seekBarListener)

        val buttonCloseFocusPanel = container.findViewById<Button>(R.id.buttonCloseFocusPanel)
        buttonCloseFocusPanel.setOnClickListener {
            hideFocusPanel()
        }
    }

    /**
     * Pinch resizes the selected box. Returning false from onScaleBegin without a selection
     * declines the gesture.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val signal = selectedSignal ?: return false

            return true
        }

        /**
         * Keeps the box square by using the new width for the height, after
         * IndicatorBounds.constrainWidth has limited it. Then the centre is clamped so the resized
         * box stays inside the image, as in HandleDrag. For example, width 0.02 with scaleFactor
         * 1.5 becomes 0.03 before the constraint.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val signal = selectedSignal ?: return false

            val scaleFactor = detector.scaleFactor

            val wi = myImageViewCam.drawable.intrinsicWidth
            val hi = myImageViewCam.drawable.intrinsicHeight

            val wwi = max(wi, hi)

            val newWidth = IndicatorBounds.constrainWidth(signal.indicatorBounds.width * scaleFactor, wwi)

            val b = signal.indicatorBounds

            val maxX = wi.toFloat() / wwi
            val maxY = hi.toFloat() / wwi

            val halfW = 0.5F * newWidth
            val halfH = 0.5F * newWidth
            val newLeft = b.left.coerceIn(halfW , maxX - halfW)
            val newTop = b.top.coerceIn(halfH, maxY - halfH)

            val newBounds = IndicatorBounds(newLeft, newTop, newWidth, newWidth)

            myPanelSetup.setIndicatorBounds(PanelSetup.ACTOR_FRAGMENT_SETUP_SIGNALS, signal, newBounds)

            return true
        }
    }

    private lateinit var mySeekBarFocus: SeekBar
    /**
     * Defaults to cancelled and is changed by the Monitor buttons, the filler button and onCancel.
     * onPause is where it is read.
     */
    private var myResult = Activity.RESULT_CANCELED

    /** Builds the bar above the signal table: an app-wide Mute
     *  checkbox on the left and "Live" / "Threshold" column headers
     *  on the right. */
    private fun buildThresholdMuteSpacer() {
        // Clearing first means a second call replaces the bar instead of stacking another one. The
        // bar reuses the signal_view row layout for its Mute checkbox.
        myThresholdMuteBarSpacer.removeAllViews()
        val inflater = LayoutInflater.from(myThresholdMuteBarSpacer.context)
        val spacerRow = inflater.inflate(R.layout.signal_view, myThresholdMuteBarSpacer, false)
            as LinearLayout
        val cb = spacerRow.findViewById<CheckBox>(R.id.checkboxSignal)
        cb.text = "Mute"
        cb.textSize = 14f
        // Shift the mute row right by 6dp from the left edge.
        spacerRow.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            marginStart = (6 * resources.displayMetrics.density).roundToInt()
        }
        val data = GopherMonitorService.myData
        cb.isChecked = data.muteApp
        // Red when checked, pale when off.
        val muteTint = android.content.res.ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                android.graphics.Color.parseColor("#FF4444"),
                android.graphics.Color.parseColor("#EAF4FF")
            )
        )
        cb.buttonTintList = muteTint
        // Base shadow at r=3dp; once toggled the shadow becomes a 6dp
        // glow, red when checked and black when not.
        val baseRadiusPx = resources.displayMetrics.density * 3f
        cb.setShadowLayer(baseRadiusPx, 0f, 0f, android.graphics.Color.BLACK)
        cb.setOnCheckedChangeListener { _, isChecked ->
            cb.setShadowLayer(
                baseRadiusPx * 2f, 0f, 0f,
                if (isChecked) android.graphics.Color.parseColor("#FF4444") else android.graphics.Color.BLACK
            )
            // The app-wide mute flag follows the box, and unmutedOnce is set on every toggle in
            // either direction.
            data.muteApp = isChecked
            data.unmutedOnce = true
        }
        // Live + Threshold metric headers anchored to the right of
        // the spacer; text is centered over each of the live/threshold
        // signal cells below.
        val metricsHeader = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                marginEnd = (6 * resources.displayMetrics.density).roundToInt()
            }
        }
        // Live + Threshold labels share a gold accent colour.
        for ((label, widthDp) in listOf("Live" to 72, "Threshold" to 88)) {
            metricsHeader.addView(TextView(requireContext()).apply {
                text = label
                gravity = android.view.Gravity.CENTER
                setTextColor(android.graphics.Color.parseColor("#D3A64C"))
                textSize = 11f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    (widthDp * resources.displayMetrics.density).roundToInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })
        }

        // Wrap the spacer in a parent that also holds the "Live" +
        // "Threshold" header cells anchored to the far right.
        val container = ConstraintLayout(requireContext())
        container.addView(spacerRow)
        container.addView(metricsHeader)
        myThresholdMuteBarSpacer.addView(container)
    }

    /**
     * Leaving bounds mode also hides the focus panel. Entering it does not show the focus panel,
     * which only appears on a later FocusChanged.
     */
    private fun showBoundsAdjustmentView(showIt : Boolean) {
        if (showIt) {
            myShowingBounds = true
            myShowBoundsAdjustmentView.visibility = VISIBLE
        }
        else {
            myShowingBounds = false
            hideFocusPanel()
            myShowBoundsAdjustmentView.visibility = GONE
        }
    }


    /**
     * Divides both axes by the longer side, so fractions keep the aspect ratio. For example, (800,
     * 600) in a 1600×1200 image gives (0.5, 0.375), with y never above 0.75.
     */
    private fun convertToImageFrac(drawable: Drawable, point: PointF) : PointF {
        val wi = drawable.intrinsicWidth
        val hi = drawable.intrinsicHeight

        val wh = max(wi, hi).toFloat()

        return PointF(point.x / wh, point.y / wh)
    }

    /**
     * Stops the service and closes the task; does nothing if the fragment is no longer attached to
     * a context.
     */
    internal fun exit() {
        val context = context
        if (context != null) {
            GopherMonitorService.stop(context)
            this.activity?.finishAndRemoveTask()
        }
    }

    /**
     * Builds one row tagged with its signal for getTableView and inserts it at the signal's
     * position in PanelSetup, so the table order follows the signal order. An index of −1 would
     * make addView append it at the end.
     */
    private fun buildTableRow(signal: SignalSetup, select: Boolean) {
        val inflater = LayoutInflater.from(myTableSignals.context)
        val row = inflater.inflate(R.layout.signal_view, myTableSignals, false) as LinearLayout

        row.tag = signal

        val name = row.findViewById<CheckBox>(R.id.checkboxSignal)
        name.text = signal.name
        // Solid black 3dp shadow on the label.
        val shadowRadiusPx = resources.displayMetrics.density * 3f
        name.setShadowLayer(shadowRadiusPx, 0f, 0f, android.graphics.Color.BLACK)
        // Two-layer drawable: opaque grey base + signal colour on top,
        // anchored to the left as an accent stripe.
        val signalColor = MonitorFragment.getSignalColor(signal.id)
        val baseLayer = android.graphics.drawable.ColorDrawable(0xFF7F7F7F.toInt())
        val tintLayer = android.graphics.drawable.ColorDrawable(signalColor)
        val layered = LayerDrawable(arrayOf(baseLayer, tintLayer))
        // 100dp colour band; the rest of the row stays grey.
        val stripWidthPx = (100 * resources.displayMetrics.density).toInt()
        // Limits the signal-colour layer to a 100 dp stripe at the start of the row; the grey base
        // shows through the rest.
        layered.setLayerWidth(1, stripWidthPx)
        layered.setLayerGravity(1, android.view.Gravity.START or android.view.Gravity.FILL_VERTICAL)
        row.background = layered
        // Red when checked, pale when off.
        val tint = android.content.res.ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                android.graphics.Color.parseColor("#FF4444"),
                android.graphics.Color.parseColor("#EAF4FF")
            )
        )
        name.buttonTintList = tint
        // The checked state is set before the listener is attached, so filling in the row neither
        // changes the shadow nor writes mute back.
        name.isChecked = signal.localSettings.mute
        name.setOnCheckedChangeListener { _, isChecked ->
            name.setShadowLayer(
                shadowRadiusPx * 2f, 0f, 0f,
                if (isChecked) android.graphics.Color.parseColor("#FF4444") else android.graphics.Color.BLACK
            )
            signal.localSettings.mute = isChecked
        }
        // Touches within the checkbox button's width fall through to the normal toggle, which
        // changes mute. Touches further right are consumed and select on ACTION_UP. For example,
        // with a 48 px button a tap at x = 30 toggles mute and a tap at x = 120 selects the row.
        name.setOnTouchListener { _, event ->
            // Taps on the checkbox button toggle mute; taps on the
            // label itself select the row instead.
            val buttonWidthPx = name.buttonDrawable?.intrinsicWidth ?: 0
            if (event.x > buttonWidthPx) {
                if (event.action == MotionEvent.ACTION_UP) {
                    setSelected(signal, selectedSignal != signal)
                }
                true
            } else {
                false
            }
        }

        // Threshold and live measurement cells; their backgrounds are
        // tinted when measurements arrive.
        val threshold = row.findViewById<TextView>(R.id.rOnThreshold)
        threshold.text = signal.onThreshold.toString()
        threshold.visibility = View.VISIBLE

        val measure = row.findViewById<TextView>(R.id.rMeasurement)
        measure.visibility = View.VISIBLE

        // Handles taps on the parts of the row outside the checkbox, toggling selection in the
        // same way as the label.
        row.setOnClickListener {
            setSelected(signal, selectedSignal != signal)
        }

        val ix = myPanelSetup.indexOf(signal.id)

        myTableSignals.addView(row, ix)

        if (select) {
            setSelected(signal, true)
        }
    }

    /**
     * Reverses convertToImageFrac to get image pixels, then maps them to screen. For example,
     * (0.5, 0.375) on a 1600×1200 image becomes (800, 600) before imageToScreen.
     */
    private fun fractionImageToScreen(xf: Float, yf: Float) : PointF {
        val wi = myImageViewCam.drawable.intrinsicWidth
        val hi = myImageViewCam.drawable.intrinsicHeight

        val wh = max(wi, hi).toFloat()

        val x = wh * xf
        val y = wh * yf

        return myImageViewCam.imageToScreen(PointF(x, y))
    }

    /**
     * Clearing first removes outlines of signals that are gone. Does nothing until the first image
     * has loaded.
     */
    private fun rebuildAllBounds() {
        if (!imageLoaded) return
        myCanvasIndicatorBounds.drawables.clear()
        for (signal in myPanelSetup.signals) {
            myCanvasIndicatorBounds.drawables[signal.id] = buildCanvasIndicatorBounds(signal)
        }
        myCanvasIndicatorBounds.invalidate()
    }

    private fun rebuildSingleBounds(signal: SignalSetup)  {
        if (!imageLoaded) return

        val sd = buildCanvasIndicatorBounds(signal)
        myCanvasIndicatorBounds.drawables[signal.id] = sd
        myCanvasIndicatorBounds.invalidate()
    }

    /**
     * Treats left and top as the box centre and puts the corners at centre ± half the size; for
     * example, left 0.5 with width 0.02 spans 0.49 to 0.51. An unselected signal gets a single 6
     * px outline in its colour.
     */
    private fun buildCanvasIndicatorBounds(signal: SignalSetup) : Drawable {
        val b = signal.indicatorBounds

        val lb = b.left
        val tb = b.top

        val wb = 0.5F * b.width
        val hb = 0.5F * b.height

        val bounds0 = fractionImageToScreen(lb - wb, tb - hb)
        val bounds1 = fractionImageToScreen(lb + wb, tb + hb)

        val wStroke = 6.0F

        val sd = ShapeDrawable(RectShape())
        sd.paint.color = MonitorFragment.getSignalColor(signal.id)
        sd.paint.setStyle(Paint.Style.STROKE)
        sd.paint.strokeWidth = wStroke
        sd.paint.pathEffect = null
        sd.setBounds(bounds0.x.roundToInt(), bounds0.y.roundToInt(),
            bounds1.x.roundToInt(), bounds1.y.roundToInt())

        if (signal != selectedSignal) {
            return sd
        }
        else {
            // grow the outline outward by one stroke width
            val x0 = bounds0.x - wStroke
            val y0 = bounds0.y - wStroke
            val x1 = bounds1.x + wStroke
            val y1 = bounds1.y + wStroke

            val dashLength = 25.0F

            // flip style for selected - black then dashed white
            val sd0 = ShapeDrawable(RectShape())
            sd0.paint.color = android.graphics.Color.BLACK
            sd0.paint.setStyle(Paint.Style.STROKE)
            sd0.paint.strokeWidth = wStroke
            sd0.paint.pathEffect = null
            sd0.setBounds(x0.roundToInt(), y0.roundToInt(), x1.roundToInt(),
                y1.roundToInt())

            val sd1 = ShapeDrawable(RectShape())
            sd1.paint.color = android.graphics.Color.WHITE
            sd1.paint.setStyle(Paint.Style.STROKE)
            sd1.paint.strokeWidth = wStroke
            // Dashes of 25 px on and 25 px off, with a phase of 25.
            sd1.paint.pathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength),
                dashLength
            )
            sd1.setBounds(x0.roundToInt(), y0.roundToInt(), x1.roundToInt(),
                y1.roundToInt())

            // Layers draw in array order, so the coloured outline ends up on top of the black and
            // white frames.
            return LayerDrawable(arrayOf(sd0, sd1, sd))
        }
    }

    /**
     * (s, true) selects s and replaces any earlier selection. (s, false) deselects only when s is
     * the current selection. Repeating the current state does nothing. selectedSignal is set
     * before any outline is rebuilt, so the new and old signals are drawn in the right styles.
     */
    private fun setSelected(selSignal: SignalSetup?, isSelected: Boolean) {

        if (!isSelected && selSignal != selectedSignal) {
            return // already deselected
        }

        if (isSelected && selSignal == selectedSignal) {
            return // already selected
        }

        val oldSelection = selectedSignal
        selectedSignal = if (isSelected) selSignal else null

        if (selectedSignal != null && isSelected) {
            myIgnoreInputChanges = true

            val name = selectedSignal?.name
            val onThreshold = selectedSignal?.onThreshold

            // set spinner to what is selected
            val choices = resources.getStringArray(R.array.signal_names)

            // The spinners move only when the name starts with one of the choices; otherwise they
            // keep their previous positions.
            val choiceIx = SignalSetup.getStartsWithIndex(name!!, choices)

            if (choiceIx != -1) {
                mySpinnerNames.setSelection(choiceIx)
                mySpinnerNames2.setSelection(choiceIx)
            }

            // Adding 1 turns a soundId of −1 into spinner position 0, the inverse of the buzzer
            // listener.
            mySpinnerBuzzers.setSelection(selectedSignal?.localSettings?.soundId!! + 1)

            myToggleButtonBuzzerWhen.isChecked = selectedSignal?.localSettings?.soundWhen!!

            myEditTextOnThreshold.setText(onThreshold.toString())
            // Selecting all the text means typing replaces the old threshold.
            myEditTextOnThreshold.selectAll()
            if (!myShowingBounds) {
                // don't do when in bounds adjustment mode
                // we just scaled and moved stuff around
                DeanUtil.setViewAndChildrenEnabled(myTableSelectedSignal, true)
                myTableSelectedSignal.visibility = VISIBLE
            }
            mySignalNamePanel.visibility = VISIBLE

            rebuildSingleBounds(signal = selectedSignal!!)

            // Relies on the signal already having a row; buildTableRow adds the row before it
            // calls this method.
            val view = getTableView(selectedSignal!!)!!
            view.findViewById<View>(R.id.selectionIndicator)?.visibility = VISIBLE

            // Re-enable input handling once the programmatic changes
            // above have been dispatched.
            requireView().post {
                myIgnoreInputChanges = false
            }
        }
        else {
            DeanUtil.setViewAndChildrenEnabled(myTableSelectedSignal, false)
            myTableSelectedSignal.visibility = GONE
            mySignalNamePanel.visibility = GONE
        }

        // The old row's indicator is hidden and its outline redrawn in the unselected style. The
        // redraw is skipped for a signal no longer in PanelSetup, so a deleted signal's outline is
        // not recreated.
        if (oldSelection != null) {
            val view = getTableView(oldSelection)?.findViewById<View>(R.id.selectionIndicator)
            if (view != null) {
                view.visibility = GONE
            }

            if (myPanelSetup.signals.contains(oldSelection)) {
                rebuildSingleBounds(oldSelection)
            }
        }
    }

    /**
     * Cancelling the dialog, for example with back, reports RESULT_OK in the same way as the
     * Monitor buttons.
     */
    override fun onCancel(dialog: DialogInterface) {
        myResult = Activity.RESULT_OK
        super.onCancel(dialog)
    }

    /**
     * Values are rounded to one decimal for display, so 3.14159 becomes 31.4159, then 31, then
     * 3.1. The on state uses the unrounded value: 3.14 against a threshold of 3.1 is on while
     * showing 3.1. NaN compares false and shows the off colour. Unknown ids and signals without
     * rows are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Measurement) {
        for (entry in event.measurements) {
            val measurement = entry.value
            val signal = myPanelSetup.getSignalById(entry.key) ?: continue

            val on = measurement > signal.onThreshold
            val m = if (measurement.isNaN()) Double.NaN else (measurement * 10).roundToInt() / 10.0

            val row = getTableView(signal)
            if (row == null) {
                continue
            }

            val measText = row.findViewById<TextView>(R.id.rMeasurement)
            measText.text = m.toString()
            val onColor = 0xFF5FFA5F.toInt()
            val ofColor = 0xFF5F6F5F.toInt()
            val indicatorColor = if (on) onColor else ofColor
            measText.setBackgroundColor(indicatorColor)

            row.findViewById<TextView>(R.id.rOnThreshold)?.setBackgroundColor(indicatorColor)
        }
    }

    override fun onPause() {
        // Cleared before the final save, so a queued autosave run returns without doing anything.
        myIsResumed = false
        // Stops the 3 s loop, then saves any changes still dirty one last time.
        container.removeCallbacks(autoSaveRunnable)
        saveIfChanged()
        // The dialog closes whenever it is paused, and the parent receives myResult under
        // PANEL_SETUP. That result is RESULT_OK from Monitor or cancel, RESULT_SCAN from the filler
        // button, and RESULT_CANCELED otherwise.
        dismiss()
        parentFragmentManager.setFragmentResult(
            FragmentResultKeys.PANEL_SETUP,
            FragmentResultKeys.bundle(myResult)
        )
        super.onPause()
        // Runs after super.onPause and ends the measurement subscription that onResume started.
        GopherMonitorService.myData.subscriptionManager.setSubscribe(SubscriptionManager.MEASUREMENT, false)
    }
}
