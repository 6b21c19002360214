/*
 * Shows a live monitor screen for the signals kept in GopherMonitorService.myData: a mute bar, one
 * checkbox per signal with a 30-second chart drawn as its background, and a scrollable log of
 * recent signal changes. A main-thread Handler reruns drawSignalCharts and updateSignalLog every
 * mInterval ms between onStart and onStop, while EventBus events rebuild or patch the signal list,
 * fill the push-button row and send the screen back to the permissions destination when the
 * service stops. The camera, panel viewer and panel setup dialogs are child fragments whose
 * results come back through listeners set up in onCreate. Flags in the companion object reopen the
 * last dialog in onResume until that dialog returns a closing result.
 */
package com.obdavan.gopherMonitor.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.obdavan.gopherMonitor.GopherMonitorService
import com.obdavan.gopherMonitor.GopherMonitorServiceServerError
import com.obdavan.gopherMonitor.GopherMonitorServiceStopped
import com.obdavan.gopherMonitor.PanelSetup
import com.obdavan.gopherMonitor.R
import com.obdavan.gopherMonitor.ServiceChangedAppMute
import com.obdavan.gopherMonitor.SignalChange
import com.obdavan.gopherMonitor.SignalSetup
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.obdavan.gopherMonitor.utils.calibrateNavBar
import com.obdavan.gopherMonitor.utils.padVerticalWithSystemInsets
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlin.math.max
import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("PrivatePropertyName")
class MonitorFragment : Fragment() {

    /**
     * Created again in every onStart, so it must exist before startRepeatingTask, and
     * mStatusChecker's postDelayed always goes to the Handler of the current start.
     */
    private lateinit var mHandler: Handler
    private val mInterval = 333 // 333 ms = 3.003 Hz
    /**
     * Polling loop: each run redraws charts and the log from the shared service data, then
     * schedules itself again. The repost sits in finally, so it is queued even when drawing
     * throws.
     */
    private val mStatusChecker: Runnable = object : Runnable {
        override fun run() {
            try {
                drawSignalCharts()
                updateSignalLog()
            } finally {
                mHandler.postDelayed(this, mInterval.toLong())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Must be assigned before startRepeatingTask, because the first run calls
        // mHandler.postDelayed.
        mHandler = Handler(Looper.getMainLooper())
        startRepeatingTask()
    }

    override fun onStop() {
        // Unregistering and removing the pending runnable stop both event delivery and redraws
        // while the fragment is stopped, so neither touches views after that.
        EventBus.getDefault().unregister(this)
        stopRepeatingTask()
        super.onStop()
    }

    private fun startRepeatingTask() {
        // Runs the first tick at once on the calling thread; every later tick comes from the
        // Handler.
        mStatusChecker.run()
    }

    private fun stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_monitor, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listeners are tied to this fragment's lifecycle. A result that clears a myReshow flag
        // keeps onResume from reopening that dialog.
        childFragmentManager.setFragmentResultListener(
            FragmentResultKeys.GOPHER_CAM,
            this
        ) { _, bundle ->
            if (FragmentResultKeys.readResultCode(bundle) == Activity.RESULT_OK) {
                myReshowCam = false
            }
        }
        childFragmentManager.setFragmentResultListener(
            FragmentResultKeys.PANEL_VIEWER,
            this
        ) { _, bundle ->
            val resultCode = FragmentResultKeys.readResultCode(bundle)
            // Any of these codes clears the reopen flag. Other codes leave it set, so the viewer
            // comes back on the next onResume.
            when (resultCode) {
                Activity.RESULT_OK, PanelViewerFragment.RESULT_SHOW_SETUP, PanelViewerFragment.RESULT_SCAN,
                PanelViewerFragment.RESULT_SHOW_SETUP_BOUNDS -> myReshowPanelViewer = false
            }
            if (resultCode == PanelViewerFragment.RESULT_SHOW_SETUP) {
                // go to panel setup
                showPanelSetup()
            }
            if (resultCode == PanelViewerFragment.RESULT_SHOW_SETUP_BOUNDS) {
                // go to panel setup (bounds mode)
                showPanelSetup(startInBoundsMode = true)
            }
            if (resultCode == PanelViewerFragment.RESULT_SCAN) {
                // return to rescan
                scanGopher()
            }
            // otherwise, just go back to monitor
        }
        childFragmentManager.setFragmentResultListener(
            FragmentResultKeys.PANEL_SETUP,
            this
        ) { _, bundle ->
            when (FragmentResultKeys.readResultCode(bundle)) {
                // Only an OK result undoes the temporary mute that showPanelSetup applied, and
                // only if showPanelSetup itself set that mute.
                Activity.RESULT_OK -> {
                    myReshowPanelSetup = false
                    if (unmuteOnResume) {
                        unmuteOnResume = false
                        GopherMonitorService.myData.muteApp = false
                        updateAppMuteCheckbox()
                    }
                }
                // RESULT_SCAN closes setup and stops the service to rescan.
                PanelSetupFragment.RESULT_SCAN -> {
                    myReshowPanelSetup = false
                    scanGopher()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout root is expected to be a FlexboxLayout; the cast throws otherwise.
        container = view as FlexboxLayout
        container.padVerticalWithSystemInsets()
        myButtonSetup = container.findViewById<Button>(R.id.buttonSetup)
        myButtonSetup.setOnClickListener {
            showPanelSetup()
        }
        container.findViewById<Button>(R.id.buttonMonitor).setOnClickListener {
            // Despite its id, this button opens panel setup in bounds mode, as the bounds viewer
            // result does.
            showPanelSetup(startInBoundsMode = true)
        }
        myButtonScanNew = container.findViewById<Button>(R.id.buttonScanNew).also { btn ->
            btn.setOnClickListener { scanGopher() }
        }
        myButtonPanelViewer = container.findViewById<Button>(R.id.buttonPanelViewer).also { btn ->
            btn.setOnClickListener { showPanelViewer() }
        }
        container.findViewById<Button>(R.id.buttonCamView).setOnClickListener { showCam() }
        myButtonExit = container.findViewById<Button>(R.id.buttonExit)
        myButtonExit.setOnClickListener {
            DeanUtil.showSimpleDialog(
                requireContext(),
                "Exit?", "Ok", "Cancel"
            ) { which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) exit()
            }
        }
        val navBarPortrait = container.findViewById<LinearLayout>(R.id.navBarPortrait)
        // Size in pixels of one sp at the current font scale, passed to calibrateNavBar.
        val spDensity = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics
        )
        calibrateNavBar(navBarPortrait, setOf(R.id.buttonSetup), spDensity)

        myViewSignalList = container.findViewById<LinearLayout>(R.id.viewSignalList)
        myMuteBar = container.findViewById<FrameLayout>(R.id.muteBar)
        myLoadingPanel = container.findViewById<View>(R.id.monitorLoadingPanel)
        myViewSignalLog = container.findViewById<FlexboxLayout>(R.id.linearLayoutSignalLog)
        // Runs once after the first layout and then removes itself. It uses the log's height to
        // add enough blank lines to fill the area.
        myViewSignalLog.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {

                // Removed first so that the lines added below, which cause another layout, do not
                // fire this listener again.
                view.removeOnLayoutChangeListener(this)

                val h = myViewSignalLog.height
                val firstLine = myViewSignalLog.getChildAt(0)

                // fill the log with as many lines as fit its height
                myViewSignalLog.post {
                    // Read inside post so the first line has been measured. Example: log height
                    // 400 px and line height 20 px gives 400 / 20 - 1 = 19 extra lines, 20 in
                    // total with the one added just below.
                    val itemHeight = firstLine.height
                    if (itemHeight > 0) {
                        addLogLines(h / itemHeight - 1)
                    }
                }
            }
        })
        // Added synchronously before the listener can fire, so getChildAt(0) in the listener finds
        // a line to measure.
        addLogLines(1)
        mySignalLogScroller = container.findViewById(R.id.linearLayoutSignalLogScroller)
        myFlexSignalLogScrollbar = container.findViewById(R.id.flexSignalLogScrollbar)
        // Once the scrollbar track has a size, the thumb is placed at the bottom, the live end of
        // the log.
        myFlexSignalLogScrollbar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                view.removeOnLayoutChangeListener(this)
                setLogScrollToBottom()
            }
        })

        addTouchListenerToScroller()
        addTouchListenerToLogView()

        myPusherList = createPusherList()
    }

    /**
     * Dragging over the log text moves the scrollbar thumb and keeps it clamped on every move. It
     * works opposite to addTouchListenerToScroller, because distanceY is added to the margin here
     * and subtracted there.
     */
    private fun addTouchListenerToLogView() {
        var startMove = 0
        var totalMove = 0F
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Each gesture starts from the thumb's current margin, and totalMove adds up
                // distanceY from that point on.
                startMove = (mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams).topMargin
                totalMove = 0F
                return true
            }

            override fun onScroll(
                e1: MotionEvent?, e2: MotionEvent,
                distanceX: Float, distanceY: Float
            ): Boolean {
                // dragging the log down moves the scroller up, towards older entries
                totalMove += distanceY
                val maxMargin = getLogScrollMaxMargin()
                val lp = mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams
                // Clamped to [0, maxMargin] so the thumb never leaves the track during a log drag.
                lp.topMargin = (startMove + totalMove.roundToInt()).coerceAtMost(maxMargin).coerceAtLeast(0)
                mySignalLogScroller.layoutParams = lp
                // Fraction 0 means the thumb is at the bottom (newest). Example: maxMargin 240 and
                // topMargin 120 give (240 - 120) / 240 = 0.5.
                signalLogScrollFraction =
                    if (maxMargin > 0) (maxMargin - lp.topMargin).toFloat() / maxMargin else 0.0F
                return true
            }
        }
        val mDetector = GestureDetectorCompat(
            requireContext(),
            gestureListener
        )
        val mOnTouchListener = View.OnTouchListener { _, event ->
            mDetector.onTouchEvent(event)
        }
        myViewSignalLog.setOnTouchListener(mOnTouchListener)
    }

    /**
     * Dragging the scrollbar track moves the thumb with the finger without clamping during the
     * drag. The stored fraction always uses the clamped margin, and the thumb is pulled back into
     * range when the finger lifts.
     */
    private fun addTouchListenerToScroller() {
        var startMove = 0
        var totalMove = 0F
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                startMove = (mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams).topMargin
                totalMove = 0F
                return true
            }

            override fun onScroll(
                e1: MotionEvent?, e2: MotionEvent,
                distanceX: Float, distanceY: Float
            ): Boolean {
                // the scroller follows the finger; it is clamped again on release
                totalMove += distanceY
                val maxMargin = getLogScrollMaxMargin()
                val lp = mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams
                // Subtracting distanceY makes the thumb follow the finger: a downward drag gives
                // negative distanceY and a larger margin.
                lp.topMargin = startMove - totalMove.roundToInt()
                mySignalLogScroller.layoutParams = lp
                val margin = lp.topMargin.coerceAtMost(maxMargin).coerceAtLeast(0)
                signalLogScrollFraction =
                    if (maxMargin > 0) (maxMargin - margin).toFloat() / maxMargin else 0.0F
                return true
            }
        }
        val mDetector = GestureDetectorCompat(
            requireContext(),
            gestureListener
        )
        val mOnTouchListener = View.OnTouchListener { _, event ->
            val res =  mDetector.onTouchEvent(event)
            // The gesture detector does not report the lift, so the raw ACTION_UP is checked here
            // to snap an overshooting thumb back to 0 or maxMargin.
            if (event.action == MotionEvent.ACTION_UP) {
                val lp = mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams
                val maxMargin = getLogScrollMaxMargin()
                if (lp.topMargin <= 0) {
                    lp.topMargin = 0
                    mySignalLogScroller.layoutParams = lp
                }
                else if (lp.topMargin > maxMargin) {
                    lp.topMargin = maxMargin
                    mySignalLogScroller.layoutParams = lp
                }
            }
            res
        }
        myFlexSignalLogScrollbar.setOnTouchListener(mOnTouchListener)
    }

    /**
     * Track height minus thumb height, the largest top margin at which the thumb still fits. It is
     * 0 or negative before layout or when the thumb fills the track, and callers treat that as
     * fraction 0.
     */
    internal fun getLogScrollMaxMargin(): Int =
        myFlexSignalLogScrollbar.height - mySignalLogScroller.height

    private fun setLogScrollToBottom() {
        val lp = mySignalLogScroller.layoutParams as FlexboxLayout.LayoutParams
        lp.topMargin = getLogScrollMaxMargin()
        mySignalLogScroller.layoutParams = lp

        // Fraction 0 puts updateSignalLog back into following the newest entries live.
        signalLogScrollFraction = 0.0F
    }

    /**
     * Adds n blank one-line rows. updateSignalLog shows exactly as many entries as there are rows.
     */
    internal fun addLogLines(n: Int) {
        for (i in 0 until n) {
            val lv = TextView(myViewSignalLog.context)
            // A single space gives the row a real text height, so it can be measured before any
            // log text arrives.
            lv.text = " "
            lv.maxLines = 1
            lv.setTextColor(0xFFE9F4FF.toInt())
            val lp = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.MATCH_PARENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            )
            // flexShrink 0 keeps each row at its natural height instead of letting the flexbox
            // squeeze rows to fit.
            lp.flexShrink = 0F
            lv.layoutParams = lp
            myViewSignalLog.addView(lv)
        }
    }

    private fun showCam() {
        // Any dialog still showing under this tag is dismissed first, so at most one copy exists
        // per tag. The same applies in showPanelViewer and showPanelSetup.
        val tag = "camDialog"
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
        val dialog = GopherCamFragment()
        // Set before show so that, until a closing result clears it, onResume reopens the dialog
        // after the fragment comes back.
        myReshowCam = true
        dialog.show(childFragmentManager, tag)
    }

    private fun showPanelViewer() {
        val tag = "panelViewerDialog"
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
        val dialog = PanelViewerFragment()
        myReshowPanelViewer = true
        dialog.show(childFragmentManager, tag)
    }

    private fun showPanelSetup(startInBoundsMode: Boolean = false) {
        val tag = "panelSetupDialog"
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
        val dialog = PanelSetupFragment.newInstance(startInBoundsMode)
        myReshowPanelSetup = true

        val data = GopherMonitorService.myData
        // Mutes the app while setup is open and sets unmuteOnResume so RESULT_OK unmutes it. The
        // first time (unmutedOnce false) this also happens when already muted; after that, a mute
        // the user set is left alone.
        if (!data.muteApp || !data.unmutedOnce) {
            data.unmutedOnce = true
            data.muteApp = true
            unmuteOnResume = true
        }
        dialog.show(childFragmentManager, tag)
    }

    /**
     * Fills the fixed set of log rows from myData.signalChanges, read from the end as newest.
     * signalLogScrollLock freezes the base index while the user is scrolled away from the bottom,
     * so new changes do not shift the visible window.
     */
    internal fun updateSignalLog() {
        val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
        val countLines = myViewSignalLog.childCount
        val lines = ArrayList<String>()
        val data = GopherMonitorService.myData
        val panelSetup = data.panelSetup
        // At the bottom the lock is released (-1). On the first update after leaving the bottom,
        // it records the current list size as the base.
        if (signalLogScrollFraction == 0.0f) {
            signalLogScrollLock = -1
        }
        else if (signalLogScrollLock == -1) {
            signalLogScrollLock = data.signalChanges.size
        }
        // Never smaller than the row count, so the scroll offset stays meaningful even when there
        // are fewer changes than rows.
        signalLogLineCount = max(if (signalLogScrollLock != -1) signalLogScrollLock else data.signalChanges.size, countLines)
        for (i in 0 until countLines) {
            // Example: base 50, 10 rows, fraction 0.5 gives an offset of 25, so row i reads index
            // k = 50 - (26 + i) = 24 - i. At fraction 0, row 0 reads index 49, the newest.
            val iScroll = (signalLogLineCount * signalLogScrollFraction).toInt() + i
            val iScrollFrom = if (signalLogScrollLock != -1)
                signalLogScrollLock
            else
                data.signalChanges.size
            val k = iScrollFrom - (iScroll + 1)
            // Indices outside the list, before the start or beyond the end, show as blank rows.
            if (k < 0 || k >= data.signalChanges.size) {
                lines.add(" ")
            }
            else {
                val change = data.signalChanges[k]
                val timeDT = LocalDateTime.ofInstant(change.time, ZoneOffset.systemDefault())
                val timeStr = timeDT.toLocalTime().format(timeFormat)
                // A change whose id has no signal in the current panel setup prints as null.
                val name = panelSetup.getSignalById(change.id)?.name
                val on = if (change.on) "on" else "off"
                val line = "$timeStr - $name $on\r\n"
                lines.add(line)
            }
        }
        // Newest entries at the bottom
        for (i in 0 until countLines) {
            val lv = myViewSignalLog.getChildAt(i) as TextView
            // lines[0] holds the newest entry, so the order is reversed when writing the rows,
            // putting the newest in the last row.
            lv.text = lines[countLines - (i + 1)]
        }
        myViewSignalLog.invalidate()
    }

    /**
     * Builds one filled path per shown signal and sets it as its checkbox background. Coordinates
     * run from 0 at the top to h at the bottom: "on" is drawn at y0 (top) and "off" at y1 (90%
     * down), and the filled area lies between the trace and the bottom edge. Everything left of
     * time0 is filled at full height. Signals without a checkbox in signalCheckboxes, such as
     * ignored ones, are skipped.
     */
    private fun drawSignalCharts() {
        val now = GopherMonitorService.serverNow()
        val panelSetup = GopherMonitorService.myData.panelSetup
        val changes = GopherMonitorService.myData.signalChanges
        // When there are no changes at all, nothing is redrawn, so existing backgrounds stay as
        // they are.
        if (changes.isEmpty()) return
        for (sig in panelSetup.signals) {
            val id = sig.id
            val le = signalCheckboxes[id] ?: continue
            val cb = le.findViewById<CheckBox>(R.id.checkboxSignal)
            val w = cb.width.toFloat()
            val h = cb.height.toFloat()
            val y0 = 0.0F
            val y1 = 9.0F * h / 10.0F

            // Index in the whole list of this signal's oldest stored change; the drawing loop
            // stops there.
            val oldestIx = changes.indexOfFirst { it.id == id }
            var prevState: SignalChange? = null
            // find the most recent state of the signal of interest
            for (i in changes.indices) {
                val change = changes[changes.size - (i + 1)]
                if (change.id == id) {
                    prevState = change
                    break
                }
            }
            if (prevState == null) continue // no recorded change for this signal yet

            val path = Path()
            // The path starts at the bottom-right corner and rises to the current level at "now",
            // the right edge.
            path.moveTo(w, h)
            var y = if (prevState.on) y0 else y1
            path.lineTo(w, y)

            // left edge of the chart area, in dp
            val time0dp = 100.0F

            // Converts the dp offset to pixels. At density 2 this is 200 px.
            val time0 = time0dp * resources.displayMetrics.density

            // work left from now through the changes of this signal, up to the left edge;
            // the chart spans the last 30 seconds
            var firstX = 0.0f
            var reachedTime0 = false
            for (i in changes.indices) {
                val change = changes[changes.size - (i + 1)]
                if (change.id == id) {
                    val time = change.time
                    val on = change.on
                    val dt = Duration.between(time, now).toMillis()
                    // Maps age to x linearly, with 0 ms at w and 30000 ms at time0. Example: w
                    // 600, time0 200, dt 15000 gives 600 - 400 * 0.5 = 400.
                    val x = w - (w - time0) * dt / 30000.0F
                    // A change older than the window ends the walk. The level reached so far is
                    // then extended to time0 below.
                    if (x <= time0) {
                        reachedTime0 = true
                        break
                    }
                    path.lineTo(x, y) // progress closer to time 0
                    // This is the signal's own oldest change, so the level before it is unknown
                    // and no step is drawn.
                    if (changes.size - (i + 1) == oldestIx) { // no state known before the oldest change
                        firstX = x
                        break
                    }
                    // Going back in time past this change, the level becomes the opposite of the
                    // state the change set.
                    y = if (on) y1 else y0
                    path.lineTo(x, y) // step up or down
                    firstX = x
                }
            }
            // history does not reach the left edge: drop to "off" shortly before the oldest step
            if (!reachedTime0) {
                // Stays 10 px left of the signal's oldest change, but never left of time0.
                val x0 = max(time0, firstX - 10)
                // Example: firstX 350 and time0 200 give x0 340. If firstX is 205, x0 is clamped
                // to 200.
                path.lineTo(x0, y)
                y = y1
                path.lineTo(x0, y)
            }
            // Closes the outline: along the current level to time0, up to the top, across to the
            // top-left corner (y0 is 0 and serves as the x here), and down to the bottom-left.
            path.lineTo(time0, y)
            path.lineTo(time0, y0)
            path.lineTo(y0, y0)
            path.lineTo(y0, h)
            path.close()
            // The shape's viewport is the checkbox's measured size, so path units map one-to-one
            // onto the drawable bounds.
            val shape = PathShape(path, w, h)
            val sd = ShapeDrawable(shape)
            sd.paint.color = getSignalColor(sig.id)
            sd.setBounds(0, 0, w.toInt(), h.toInt())
            cb.background = sd
        }
    }

    /**
     * Goes to the permissions destination through the activity's nav host. It is used both for a
     * stopped service and for a rescan.
     */
    private fun navigateLogin() {
        val activity = requireActivity()
        val navController = Navigation.findNavController(activity, R.id.fragment_container)
        val action = MonitorFragmentDirections.actionMonitorToPermissions()
        navController.navigate(action)
    }

    override fun onResume() {
        super.onResume()
        // Without a running service there is no data to show, so the screen leaves at once and
        // nothing else is restored.
        if (!GopherMonitorService.isRunning) {
            navigateLogin()
            return
        }
        // Only one dialog is reopened, checked in order: camera, panel viewer, panel setup.
        if (myReshowCam) {
            showCam()
        } else if (myReshowPanelViewer) {
            showPanelViewer()
        } else if (myReshowPanelSetup) {
            showPanelSetup()
        }
        val data = GopherMonitorService.myData
        val panelSetup = data.panelSetup
        // A version of 0 is treated as "setup not loaded yet". The lists stay empty and the
        // loading panel shows until PanelSetupLoaded arrives.
        val loaded = panelSetup.version > 0
        if (loaded) {
            rebuildSignalList(panelSetup)
        } else {
            myViewSignalList.removeAllViews()
            myMuteBar.removeAllViews()
        }
        setMonitorLoading(!loaded)
        // Requests the push-button names; the reply comes back as ReceiveButtonNames.
        EventBus.getDefault().post(RequestButtonNames())
    }

    private fun setMonitorLoading(isLoading: Boolean) {
        myLoadingPanel.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ReceiveButtonNames) {
        // Replaces the whole row each time, so repeated replies do not add duplicates. names is
        // sorted in place.
        myPusherList.removeAllViews()
        val names = event.names
        names.sort()
        for (name in names) {
            val button = Button(requireContext())
            button.text = name
            // Each button is 60 dp wide with 2 dp margins on both sides, converted with the
            // current display density.
            val lp = FlexboxLayout.LayoutParams(
                (60 * resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val n = (2 * resources.displayMetrics.density).roundToInt()
            lp.marginStart = n
            lp.marginEnd = n
            button.layoutParams = lp
            button.setOnClickListener {
                // The clicked name is sent back over EventBus as a RequestPushButton for whoever
                // handles the press.
                EventBus.getDefault().post(RequestPushButton(name))
            }
            myPusherList.addView(button)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GopherMonitorServiceServerError) {
        Log.i(TAG, "service reported server error: " + event.message)
        Toast.makeText(context, "Server error: " + event.message, Toast.LENGTH_LONG).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GopherMonitorServiceStopped) {
        navigateLogin()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(setupChange: PanelSetup.SignalSetupChange) {
        // A whole signal is added or removed, or a signal is renamed.
        if (setupChange.what == PanelSetup.WHAT_SIGNAL) {
            if (setupChange.kind == PanelSetup.KIND_ADD) {
                // Added signals go to the end of the list. addSignalView skips ignored signals.
                addSignalView(setupChange.signal)
            }
            else if (setupChange.kind == PanelSetup.KIND_REM) {
                // Rows are found by their tag, the SignalSetup object that addSignalView stored.
                val v = getTableView(setupChange.signal)
                myViewSignalList.removeView(v)
            }
        }
        else if (setupChange.what == PanelSetup.WHAT_NAME) {
            // A rename for a signal without a row, for example an ignored one, is dropped.
            val v = getTableView(setupChange.signal) ?: return
            val cb = v.findViewById<CheckBox>(R.id.checkboxSignal)
            cb.text = setupChange.signal.name
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: PanelSetupLoaded) {
        Log.i(TAG, "PanelSetupLoaded received: version=${msg.version}")
        val data = GopherMonitorService.myData
        val panelSetup = data.panelSetup
        // Same steps as the loaded branch of onResume, for when the setup arrives while the screen
        // is open.
        rebuildSignalList(panelSetup)
        setMonitorLoading(false)
        EventBus.getDefault().post(RequestButtonNames())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(change: ServiceChangedAppMute) {
        updateAppMuteCheckbox()
    }

    // Sync the bar checkbox to reflect the current myMuteApp value.
    private fun updateAppMuteCheckbox() {
        // Null before the first rebuildSignalList, and then this does nothing. Setting isChecked
        // also fires the listener from applyMuteStyle, which writes the same value back to
        // muteApp.
        myAppMuteCheckbox?.isChecked = GopherMonitorService.myData.muteApp
    }

    // Red tint when checked; scale bounce on press; glow matches state.
    private fun applyMuteStyle(cb: CheckBox, onChecked: (Boolean) -> Unit) {
        val d = resources.displayMetrics.density
        val shadow = 3f * d

        cb.buttonTintList = muteTint
        cb.setShadowLayer(shadow, 0f, 0f, Color.BLACK)

        cb.setOnCheckedChangeListener { _, checked ->
            if (cb.isPressed) {
                // press feedback: quick squeeze then spring back
                cb.animate().scaleX(0.82f).scaleY(0.82f).setDuration(80)
                    .withEndAction {
                        cb.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                    }.start()
            } else {
                // A programmatic change stops any running bounce and resets the scale, so the box
                // is never left shrunk.
                cb.animate().cancel()
                cb.scaleX = 1f
                cb.scaleY = 1f
            }
            val glow = if (checked) Color.parseColor("#FF4444") else Color.BLACK
            cb.setShadowLayer(shadow * 2f, 0f, 0f, glow)
            onChecked(checked)
        }
    }

    /**
     * Rebuilds the mute bar and the signal rows from scratch. The pusher row is created again
     * because the old one belonged to the ConstraintLayout that is now removed.
     */
    private fun rebuildSignalList(panelSetup: PanelSetup) {
        myViewSignalList.removeAllViews()
        myMuteBar.removeAllViews()
        myPusherList = createPusherList()
        
        val data = GopherMonitorService.myData
        val context = myViewSignalList.context
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.signal_view, myViewSignalList, false) as LinearLayout
        // The mute bar reuses the signal row layout with its own label and size; the same checkbox
        // is looked up again just below.
        layout.findViewById<CheckBox>(R.id.checkboxSignal).let { cb ->
            cb.text = "Mute"
            cb.textSize = 14f
        }
        layout.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                marginStart = (6 * resources.displayMetrics.density).roundToInt()
            }
        val cb = layout.findViewById<CheckBox>(R.id.checkboxSignal)
        // The initial state is set before applyMuteStyle adds the listener, so setting it does not
        // write back to muteApp.
        cb.isChecked = data.muteApp
        applyMuteStyle(cb) { checked -> data.muteApp = checked }
        myAppMuteCheckbox = cb

        val gv = ConstraintLayout(requireContext())
        // In one ConstraintLayout, the mute checkbox is held to the start edge and the pusher row
        // to the end edge, so they share a line.
        gv.addView(layout)
        gv.addView(myPusherList)

        prevButtonListContainer = gv
        myMuteBar.addView(gv)

        for (signal in panelSetup.signals) {
            addSignalView(signal)
        }
    }

    /**
     * A horizontal, end-aligned flex row with a 6 dp end margin, placed at the parent's end by its
     * ConstraintLayout params. It is also built in onViewCreated, so myPusherList exists before
     * any ReceiveButtonNames event.
     */
    private fun createPusherList(): FlexboxLayout {
        val view = FlexboxLayout(requireContext())
        view.flexDirection = FlexDirection.ROW // horizontal
        view.justifyContent = JustifyContent.FLEX_END
        val lp = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        lp.marginEnd = (6 * resources.displayMetrics.density).roundToInt()
        view.layoutParams = lp
        return view
    }

    private fun addSignalView(signal: SignalSetup) {
        val name = signal.name
        val id = signal.id
        val data = signal.localSettings
        // Ignored signals get no row and no entry in signalCheckboxes, so they have no chart
        // either.
        if (data.ignore) return
        val context = myViewSignalList.context
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.signal_view, myViewSignalList, false) as LinearLayout
        // The tag lets getTableView find this row later through the signal object.
        layout.tag = signal
        layout.setBackgroundColor(0xFF7F7F7Fu.toInt())
        val cb = layout.findViewById<CheckBox>(R.id.checkboxSignal)
        cb.text = name
        // Set before the listener, as for the app mute box, so the initial value does not trigger
        // a write.
        cb.isChecked = data.mute
        applyMuteStyle(cb) { checked -> data.mute = checked }
        // Registers the row under the signal id for drawSignalCharts. An existing entry for the
        // same id is replaced.
        signalCheckboxes[id] = layout
        myViewSignalList.addView(layout)
    }

    /**
     * Linear search comparing each child's tag to the signal with ==. Returns null when no row
     * matches.
     */
    private fun getTableView(s: SignalSetup): View? {
        for (view in myViewSignalList.children) {
            if (view.tag == s) {
                return view
            }
        }
        return null
    }

    private fun scanGopher() {
        // Stop the service and go back to the permissions screen to scan again.
        val ctxt = context ?: return
        GopherMonitorService.stop(ctxt)
        navigateLogin()
    }

    /**
     * Stops the service, finishes the activity and then ends the whole process, so nothing of the
     * app keeps running.
     */
    fun exit() {
        val ctxt = context ?: return
        GopherMonitorService.stop(ctxt)

        activity?.finish()

        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Log rows container; its child count sets how many entries updateSignalLog shows.
     */
    internal lateinit var myViewSignalLog: FlexboxLayout

    private lateinit var container: FlexboxLayout
    private lateinit var myViewSignalList: LinearLayout
    private lateinit var myMuteBar: FrameLayout
    private lateinit var myLoadingPanel: View
    /**
     * Nullable because it exists only after rebuildSignalList has run.
     */
    private var myAppMuteCheckbox: CheckBox? = null
    private lateinit var myButtonScanNew: Button
    private lateinit var myButtonPanelViewer: Button
    private lateinit var myButtonSetup: Button
    private lateinit var myButtonExit: Button
    private lateinit var myPusherList: FlexboxLayout

    private var prevButtonListContainer: ConstraintLayout? = null

    internal lateinit var mySignalLogScroller: LinearLayout
    private lateinit var myFlexSignalLogScrollbar: FlexboxLayout

    /**
     * Total length used to turn the scroll fraction into a row offset; never below the row count.
     */
    internal var signalLogLineCount = 0
    /**
     * 0 at the bottom (newest, live) up to 1 at the top (oldest), from the thumb's clamped margin.
     */
    internal var signalLogScrollFraction = 0.0F
    /**
     * -1 while following live. Otherwise it holds the size of signalChanges when scrolling away
     * from the bottom began, and updateSignalLog uses it as the base index.
     */
    private var signalLogScrollLock = -1

    /**
     * The checked state is matched first. The empty state set matches everything else, so
     * unchecked boxes get the second color.
     */
    private val muteTint = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(Color.parseColor("#FF4444"), Color.parseColor("#EAF4FF"))
    )

    @Suppress("PrivatePropertyName", "MemberVisibilityCanBePrivate")
    companion object {
        private val TAG = "GopherMonitor-Monitor"

        // Kept in the companion object, so they outlive this fragment instance and let onResume of
        // a new instance reopen a dialog.
        private var myReshowCam = false
        private var myReshowPanelViewer = false
        private var myReshowPanelSetup = false
        // Set only by showPanelSetup when it muted the app. The first OK result from setup clears
        // it and unmutes the app.
        private var unmuteOnResume = false

        private val signalColors = arrayOf(
            0x000066FF,
            0x0000CC00,
            0x00CCCC00,
            0x00FF9900,
            0x00996600,
            0x00CC0000,
            0x009933FF,
            0x0000FFFF
        )

        // Each table entry has a zero alpha byte; OR-ing in 0xFF000000 once at class load makes
        // all eight colors fully opaque.
        init {
            val alpha = 0xFF000000.toInt()
            for (i in signalColors.indices) signalColors[i] = signalColors[i] or alpha
        }

        // Wraps the signal id modulo the table size. Example: id 9 with 8 colors uses index 1.
        fun getSignalColor(i: Int): Int {
            return signalColors[i % signalColors.size]
        }
    }

    /**
     * Maps a signal id to its row layout. addSignalView fills it and drawSignalCharts reads it.
     */
    private val signalCheckboxes = mutableMapOf<Int, LinearLayout>()
}
