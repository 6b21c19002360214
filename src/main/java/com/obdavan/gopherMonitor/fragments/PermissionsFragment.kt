/*
 * Takes the startup screen through a chain of step methods: the camera permission, then special
 * settings prompts one at a time, then an update check against the HTTP server, then a check of
 * the stored Gopher session, and finally the Monitor button, which starts the service and
 * navigates on. Each settings prompt leaves the app, and the next onResume enters
 * continuePostPermissions again, where flags choose the next prompt. Server calls run on plain
 * threads and return through runOnUiThread; an error retries the version check after 10 seconds.
 * An update download is tracked by a watcher kept in the companion object, which reattaches to
 * whichever instance is resumed.
 */
package com.obdavan.gopherMonitor.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.obdavan.gopherMonitor.BuildConfig
import com.obdavan.gopherMonitor.GopherMonitorApplication
import com.obdavan.gopherMonitor.GopherMonitorApplication.Companion.KEY_GOPHER_USERNAME
import com.obdavan.gopherMonitor.GopherMonitorApplication.Companion.KEY_ID_GOPHER
import com.obdavan.gopherMonitor.GopherMonitorApplication.Companion.KEY_ID_SESSION
import com.obdavan.gopherMonitor.GopherMonitorService
import com.obdavan.gopherMonitor.GopherMonitorServiceStarted
import com.obdavan.gopherMonitor.GopherMonitorServiceStopped
import com.obdavan.gopherMonitor.R
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.obdavan.gopherMonitor.utils.padTopWithSystemInset
import com.google.zxing.integration.android.IntentIntegrator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.atan2

/**
 * All of these must be granted before anything else runs; only the camera is listed.
 */
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

class PermissionsFragment : Fragment() {
    // Raw text of the last QR scan, consumed once by continuePostPermissions. Null means no result
    // is waiting, which is also what a cancelled scan leaves.
    private var qrCodeScanResult: String? = null
    private lateinit var container: ConstraintLayout
    private lateinit var myTextViewErrorMessage: TextView
    private lateinit var myButtonExit: Button
    private lateinit var myButtonMonitor: Button
    private lateinit var myProgressBarDownload: ProgressBar
    private lateinit var myButtonScanGopher: Button
    private lateinit var myButtonChooseGopher: Button
    private lateinit var myTextViewState: TextView

    // Runs the delayed retry of the version check on the main thread. onPause and onStop clear it,
    // and handleServerError clears it before each post, so at most one retry is pending.
    private val retryHandler = Handler(Looper.getMainLooper())

    // Each flag is set before its prompt opens and is never cleared, so each special prompt is
    // shown at most once per fragment instance, even if the user leaves the setting unchanged. A
    // new instance asks again.
    private var installUnknownAppsAsked = false
    private var notificationPermissionAsked = false
    private var batteryOptimizationAsked  = false
    private var backgroundDataAsked = false

    // On denial only a toast is shown and the buttons stay disabled from onResume; the next
    // onResume checks hasPermissions and asks again.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results[Manifest.permission.CAMERA] == true) {
            continuePostPermissions()
        } else {
            Toast.makeText(context, "Camera permission is required to use this app.", Toast.LENGTH_LONG).show()
        }
    }

    // Prompts for POST_NOTIFICATIONS on API 33+. On older APIs this launcher is never used.
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Notifications are best-effort; proceed regardless of the result.
        continuePostPermissions()
    }

    // contents is null for a cancelled scan. A result that arrives while not resumed is only
    // stored, because onResume later calls continuePostPermissions, which reads it.
    private val qrScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val result = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        qrCodeScanResult = result?.contents
        if (myResumed) {
            continuePostPermissions()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Results from either dialog restart the version check.
        childFragmentManager.setFragmentResultListener(
            FragmentResultKeys.CHOOSE_GOPHER, this
        ) { _, _ -> step0GetGopherVersionOnServer() }
        childFragmentManager.setFragmentResultListener(
            FragmentResultKeys.SET_DOMAIN_NAME, this
        ) { _, _ -> step0GetGopherVersionOnServer() }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout root must be a ConstraintLayout or this cast throws. The root also receives
        // the hidden gesture listener.
        this.container = view as ConstraintLayout
        padTopWithSystemInset(container)

        myTextViewState = container.findViewById<TextView>(R.id.textViewState)
        myTextViewErrorMessage = container.findViewById<TextView>(R.id.textViewErrorMessage)
        myProgressBarDownload = container.findViewById<ProgressBar>(R.id.progressBarDownload)
        myButtonMonitor = container.findViewById<Button>(R.id.buttonMonitor)
        // Asks the server again at click time, even though step3 has already confirmed the
        // session; a failed check clears the session and returns to the scan state.
        myButtonMonitor.setOnClickListener() {
            checkSession(object : CheckSessionResultHandler {
                override fun checkSessionResult(success: Boolean) {
                    if (success) {
                        step4ProceedToNextActivity()
                    }
                    else {
                        Toast.makeText(context, "Invalid Gopher Session", Toast.LENGTH_LONG).show()
                        PermissionsFragment.clearGopherSession()
                        step2WaitForGoToScan()
                    }
                }
            })
        }
        GopherMonitorApplication.improveBackground(myButtonMonitor)

        myButtonScanGopher = container.findViewById<Button>(R.id.buttonScanGopher)
        myButtonScanGopher.setOnClickListener() {
            // Disabled at once so a second tap cannot launch a second scanner;
            // step2WaitForGoToScan or step3WaitForGoToMonitor enables it again.
            myButtonScanGopher.isEnabled = false
            // The old session is cleared before scanning, so a cancelled scan ends in
            // step2WaitForGoToScan because step1 then finds no session id.
            PermissionsFragment.clearGopherSession()
            step2ScanSessionBarcode()
        }
        GopherMonitorApplication.improveBackground(myButtonScanGopher)

        myButtonChooseGopher = container.findViewById<Button>(R.id.buttonChooseGopher)
        myButtonChooseGopher.setOnClickListener() {
            PermissionsFragment.clearGopherSession()
            step2ShowChooseGopher()
        }
        GopherMonitorApplication.improveBackground(myButtonChooseGopher)

        myButtonExit = container.findViewById<Button>(R.id.buttonExit)
        myButtonExit.setOnClickListener() {
            // Disabled so it cannot run twice while the task closes.
            myButtonExit.isEnabled = false
            GopherMonitorService.stop(requireContext())
            activity?.finishAndRemoveTask()
        }
        GopherMonitorApplication.improveBackground(myButtonExit)
        myButtonExit.isEnabled = true
        addCheatCodeListener()
    }

    // One recorded gesture: a tap, with LEFT or RIGHT for the half of the screen it landed on, or
    // a fling in one of four directions. toString pads the labels to fixed widths, and any
    // direction other than UP, DOWN or LEFT prints as "righ".
    private class CodeItem(val codeType: Int, val codeDirection: Int) {
        companion object {
            const val TYPE_TAP = 0
            const val TYPE_FLING = 1
            const val DIRECTION_UP = 0
            const val DIRECTION_DOWN = 1
            const val DIRECTION_LEFT = 2
            const val DIRECTION_RIGHT = 3
        }

        override fun toString(): String {
            var type = if (codeType == TYPE_FLING) "fling" else "tap__"
            var dir = ""
            if (codeDirection == DIRECTION_UP) {
                dir = "up__"
            } else if (codeDirection == DIRECTION_DOWN) {
                dir = "down"
            } else if (codeDirection == DIRECTION_LEFT) {
                dir = "left"
            } else  {
                dir = "righ"
            }

            return "($type $dir)"
        }
    }

    // Target sequence of ten gestures: flings up, up, down, down, left, right, left, right, then a
    // tap on the left half and a tap on the right half.
    private val codeUrl = LinkedList<CodeItem>()
    // Gestures in the order they were recorded, trimmed by testCode to the last ten.
    private val codeInput = LinkedList<CodeItem>()
    init {
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_UP))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_UP))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_DOWN))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_DOWN))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_LEFT))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_RIGHT))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_LEFT))
        codeUrl.add(CodeItem(CodeItem.TYPE_FLING, CodeItem.DIRECTION_RIGHT))
        codeUrl.add(CodeItem(CodeItem.TYPE_TAP, CodeItem.DIRECTION_LEFT))
        codeUrl.add(CodeItem(CodeItem.TYPE_TAP, CodeItem.DIRECTION_RIGHT))
    }

    // Drops the oldest entries until codeInput is no longer than codeUrl, returns while fewer than
    // ten are recorded, then compares both lists item by item in order. Example: after eleven
    // gestures the first is dropped, and gestures two to eleven must equal codeUrl exactly. The
    // input is not cleared after a match.
    private fun testCode() {
        while (codeInput.size > codeUrl.size) {
            codeInput.removeFirst()
        }
        if (codeInput.size != codeUrl.size) {
            return
        }

        val itrInput = codeInput.iterator()
        val itrUrl = codeUrl.iterator()
        var isSame = true
        for (i in 0..<codeUrl.size) {
            val curInput = itrInput.next()
            val curUrl = itrUrl.next()
            if ((curInput.codeType != curUrl.codeType) || (curInput.codeDirection != curUrl.codeDirection)) {
                isSame = false
                break
            }
        }
        if (isSame) {
            showSetDomainName()
        }
    }

    // Any dialog already shown under this tag is dismissed first, so repeated matches leave only
    // one on screen.
    private fun showSetDomainName() {
        val tagName = "setDomainNameDialog"
        val fragmentManager = this.childFragmentManager
        var bottomSheet = fragmentManager.findFragmentByTag(tagName) as? DialogFragment
        if (null != bottomSheet) {
            bottomSheet.dismissAllowingStateLoss()
        }
        bottomSheet = SetDomainNameFragment()
        bottomSheet.show(fragmentManager, tagName)
    }

    /*
     * Records flings and taps on the layout. When the latest inputs match
     * the sequence in codeUrl, the SetDomainName dialog is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addCheatCodeListener() {
        val gestureListener = object : GestureDetector.OnGestureListener {
            lateinit var source: View

            override fun onDown(e: MotionEvent): Boolean {
                // Returning true for the down event lets the touch listener claim the gesture, so
                // the later move and up events reach the detector and flings and taps can be
                // recognised.
                return true
            }

            override fun onShowPress(e: MotionEvent) {
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Compared with half the root's width, using integer division. On a layout 1080 px
                // wide, a tap at x = 400 records LEFT and a tap at x = 540 records RIGHT.
                if (e.getX() < (container.width / 2)) {
                    codeInput.add(CodeItem(CodeItem.TYPE_TAP, CodeItem.DIRECTION_LEFT))
                } else {
                    codeInput.add(CodeItem(CodeItem.TYPE_TAP, CodeItem.DIRECTION_RIGHT))
                }
                testCode()
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Drags are not recorded; a drag that ends fast enough still arrives as a fling.
                return false
            }

            override fun onLongPress(e: MotionEvent) {
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // With no start event there is no direction to compute, so the fling is consumed
                // but not recorded.
                if (e1 == null) {
                    return true
                }

                val dx = e2.getX() - e1.getX()
                val dy = e2.getY() - e1.getY()
                // y is negated because screen y grows downward, which makes an upward swipe give a
                // positive angle. Example: dx = 0 and dy = -300 give atan2(300, 0) = π/2, which is
                // positive and within ±3π/4 but outside ±π/4, so UP. dx = -200 and dy = 10 give
                // about -3.09, which is below -3π/4, so LEFT.
                val angle = atan2(-dy.toDouble(), dx.toDouble())
                val pi4 = Math.PI / 4.0
                val pi2 = Math.PI / 2.0
                val pos045 = pi4
                val neg045 = -pi4
                val pos135 = pi2 + pi4
                val neg135 = -pos135
                var dir: Int;
                // Each sector is 90 degrees wide and centred on an axis. An angle exactly on a
                // diagonal, such as π/4 or -3π/4, falls through to UP or DOWN according to its
                // sign.
                if ((angle > neg045) and (angle < pos045)) {
                    dir = CodeItem.DIRECTION_RIGHT
                } else if ((angle < neg135) or (angle > pos135)) {
                    dir = CodeItem.DIRECTION_LEFT
                } else if (angle < 0.0) {
                    dir = CodeItem.DIRECTION_DOWN
                } else {
                    dir = CodeItem.DIRECTION_UP
                }
                codeInput.add(CodeItem(CodeItem.TYPE_FLING, dir))
                testCode()
                return true
            }
        }

        val mDetector = GestureDetectorCompat(requireContext(), gestureListener)

        val onTouch: View.OnTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                gestureListener.source = v
                // Only touches that no child view consumed reach the root, so taps on the buttons
                // never count.
                return mDetector.onTouchEvent(event);
            }
        }

        container.setOnTouchListener(onTouch)
    }

    /**
     * Issues the next not-yet-granted special permission request and returns true,
     * or returns false once all special permissions have been asked.
     */
    private fun checkAndRequestNextSpecialPermission(): Boolean {
        val ctx = requireContext()
        val pkg = ctx.packageName

        // Asked through notificationPermissionLauncher, whose callback continues the flow
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !notificationPermissionAsked
            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionAsked = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return true
        }

        // Opens the system request to exempt this package from battery optimisation; the flow
        // continues on the next onResume after the user returns.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!batteryOptimizationAsked && !pm.isIgnoringBatteryOptimizations(pkg)) {
            batteryOptimizationAsked = true
            Toast.makeText(ctx, "Set battery to Unrestricted so the monitor runs in the background.", Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$pkg"))
            )
            return true
        }

        // canRequestPackageInstalls exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !installUnknownAppsAsked
            && !ctx.packageManager.canRequestPackageInstalls()
        ) {
            installUnknownAppsAsked = true
            Toast.makeText(ctx, "Enable 'Install unknown apps' so the app can receive updates.", Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:$pkg"))
            )
            return true
        }

        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Prompts only when Data Saver restricts this app's background data, which is what
        // RESTRICT_BACKGROUND_STATUS_ENABLED reports.
        if (!backgroundDataAsked
            && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        ) {
            backgroundDataAsked = true
            Toast.makeText(ctx, "Allow unrestricted mobile data so the monitor stays connected.", Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                    .setData(Uri.parse("package:$pkg"))
            )
            return true
        }

        // False lets continuePostPermissions go on to the version check.
        return false
    }

    override fun onResume() {
        super.onResume()

        // Buttons start disabled on every resume and are enabled only by step2WaitForGoToScan or
        // step3WaitForGoToMonitor, so none can be pressed while a check is still running.
        myButtonMonitor.isEnabled = false
        myButtonScanGopher.isEnabled = false
        myButtonChooseGopher.isEnabled = false
        myResumed = true

        if (!hasPermissions(requireContext())) {
            // The launcher's callback continues the flow, but only when the camera is granted.
            permissionLauncher.launch(requiredPermissions())
            return
        }
        continuePostPermissions()
    }

    // Applies a pending QR result first, then opens one special prompt if any is left, and
    // otherwise starts the version check. It is reached from onResume, from both permission
    // launchers and from the scan callback.
    private fun continuePostPermissions() {
        if (qrCodeScanResult != null) {
            try {
                val scanResult = qrCodeScanResult
                qrCodeScanResult = null // Clear to prevent re-reading, also when it does not parse.
                // The QR text must be a JSON object with string fields g, n and s, stored as
                // gopher id, username and session id. A missing field or text that is not JSON
                // throws and lands in the catch.
                val root = JSONObject(scanResult)
                val gopherId = root.getString("g")
                val gopherUsername = root.getString("n")
                val sessionId = root.getString("s")

                PermissionsFragment.setGopherSessionPreferences(gopherId, gopherUsername, sessionId)
            } catch (e: Throwable) {
                // The QR code could not be read as a Gopher session.
                Toast.makeText(context, "Invalid Gopher Session", Toast.LENGTH_LONG).show()
                PermissionsFragment.clearGopherSession()
            }
        }

        if (checkAndRequestNextSpecialPermission()) {
            // A prompt was opened; the flow picks up again when the user comes back or the
            // launcher calls back.
            return
        }

        step0GetGopherVersionOnServer()
    }

    // Guards the version check, the download callbacks and the scan callback, all of which stop
    // while this is false.
    private var myResumed = false;

    override fun onPause() {
        myResumed = false
        // Detaching lets the download thread keep going while its posts to this paused fragment
        // stop; step0GetGopherVersionOnServer reattaches on the next resume.
        downloadProgressWatcher?.setCurrentFragment(null)
        retryHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    private fun step0GetGopherVersionOnServer() {
        // Callers include the retry handler, both dialog results and EventBus; none of them
        // proceed unless the fragment is resumed.
        if (!myResumed) {
            return
        }

        // Reattaching also hands over a completion that happened while no fragment was attached.
        if (downloadProgressWatcher != null) {
            // A download is in progress, so reattach to it instead of checking the version.
            downloadProgressWatcher!!.setCurrentFragment(this)
            return
        }

        myTextViewState.text = "checking for newer version..."
        myTextViewErrorMessage.text = "server message:"

        // The reply arrives on the worker thread of getLatestAppVersion, so the view work below
        // moves to the UI thread; a detached fragment drops the reply.
        getLatestAppVersion(object : IReceiveAppVersionCode {
            override fun serverError(message: String) {
                handleServerError(message)
            }

            override fun receiveAppVersionCode(versionCode: Int, fileSize: Long, sha256sum: String, filename: String) {
                val a = activity ?: return
                a.runOnUiThread {
                    val context = context
                    if (context == null) {
                        Log.i(TAG, "Strange, context was null... how?")
                        return@runOnUiThread
                    }
                    // Anything not newer than this build goes on to the session check.
                    if (versionCode > BuildConfig.VERSION_CODE) {
                        // If the new version is more recent than the current running version...

                        if (filename.isEmpty() || filename == "." || filename == ".."
                            || filename.contains('/') || filename.contains(File.separatorChar)
                        ) {
                            // The name is joined to filesDir and to the server URL, so a name that
                            // is empty, a dot entry or contains a separator is refused and goes
                            // through the retry path instead.
                            handleServerError("invalid update filename: $filename")
                            return@runOnUiThread
                        }

                        var hasAlready = false

                        val newFile = File(context.filesDir, filename)
                        if (newFile.exists()) {
                            // Make sure it's the same checksum
                            context.openFileInput(filename).use { stream ->
                                val metadata = DeanUtil.generateChecksum(stream)
                                val oldSum = metadata.first
                                val oldSize = metadata.second
                                // The pair's first value is compared with sha256sum and its second
                                // with fileSize, and both must match before the existing file is
                                // reused.
                                hasAlready = ((oldSize == fileSize) && (oldSum == sha256sum))
                            }

                            if (!hasAlready) {
                                // If there's no match between local APK and latest APK, delete it and start over.
                                newFile.delete()
                            }
                        }

                        // getUriForFile throws IllegalArgumentException if the file is not under a
                        // path configured for this authority. The content URI is what the
                        // installer later reads through the granted permission.
                        val saveUri = FileProvider.getUriForFile(
                            context, "com.obdavan.gopherMonitor.provider", newFile
                        )
                        // A matching local file is installed at once; otherwise a fresh download
                        // starts and overwrites any file with that name.
                        if (hasAlready) {
                            step0OptionInstall(context, saveUri)
                        } else {
                            step0OptionDownloadAndInstallUpdate(context, saveUri, fileSize, filename)
                            // matchesDownloadedFile compares the finished file with this value,
                            // and the match fails while it is empty.
                            downloadProgressWatcher?.expectedSha256sum = sha256sum
                        }
                    } else {
                        step1CheckOldSession();
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun onDownloadProgress(byteReadCount: Int, fileSize: Long) {
        if (!myResumed) {
            // No updates if the fragment isn't resumed.
            return
        }

        myTextViewState.text = "downloading newer version..."

        val pb = container.findViewById<ProgressBar>(R.id.progressBarDownload)
        if (pb.max != fileSize.toInt()) {
            pb.max = fileSize.toInt()
        }
        pb.progress = byteReadCount
    }

    // Fills the bar, then takes the watcher out of the companion, so a second delivery of the same
    // completion stops at the null check. The file is installed only if its size and checksum
    // match what the server announced.
    private fun onDownloadComplete(saveUri: Uri): Boolean {
        if (!myResumed) {
            // Nobody is listening; the install is offered once a fragment attaches again.
            return true
        }

        val context = getContext() ?: return true
        val pb = container.findViewById<ProgressBar>(R.id.progressBarDownload)
        pb.progress = pb.max

        val watcher = downloadProgressWatcher
        downloadProgressWatcher = null

        if (watcher == null) {
            return false
        }
        // On a mismatch the retry runs the version check again; there the file on disk fails the
        // checksum comparison, is deleted and is downloaded again.
        if (!watcher.matchesDownloadedFile(context)) {
            handleServerError("downloaded update does not match the expected checksum")
            return false
        }

        step0OptionInstall(context, saveUri);

        return false
    }

    // Results of getLatestAppVersion, delivered on its worker thread.
    private interface IReceiveAppVersionCode : IReceiveServerError {
        fun receiveAppVersionCode(versionCode: Int, fileSize: Long, sha256sum: String, filename: String)
    }

    // Error callback shared by the server interfaces; every message built in this file starts with
    // the API path or with downloadFile.
    interface IReceiveServerError {
        fun serverError(message: String)
    }
    // receiveSessionId gets the value field of a successful getGopherSession reply.
    interface IReceiveGopherSession : IReceiveServerError {
        fun receiveSessionId(sessionId: String)
    }

    interface IReceiveDownloadComplete : IReceiveServerError {
        fun downloadProgress(byteReadCount: Int)
        fun downloadComplete(byteReadCount: Int)
    }

    // Tracks one download of the update file. It lives in the companion object so it survives
    // fragment recreation, and it holds the current fragment only weakly so a destroyed fragment
    // can still be collected. lock guards isComplete together with that reference.
    private class DownloadProgressWatcher(val fileSize: Long, val saveUri: Uri) {
        var expectedSha256sum = ""
        var filename = ""
        /**
         * Starting at the epoch lets the first progress report pass the 100 ms throttle.
         */
        private var lastTime = Instant.EPOCH
        var isComplete = false
            private set
        private var currentFragmentRef: WeakReference<PermissionsFragment>? = null
        private val lock = ReentrantLock()

        private fun currentFragment(): PermissionsFragment? {
            return currentFragmentRef?.get()
        }

        /**
         * Reads the saved file back and checks its size and checksum. Returns false when filename
         * or the expected checksum is unset, or when the file cannot be read.
         */
        fun matchesDownloadedFile(context: Context): Boolean {
            if (filename.isEmpty() || expectedSha256sum.isEmpty()) {
                return false
            }
            return try {
                context.openFileInput(filename).use { stream ->
                    val metadata = DeanUtil.generateChecksum(stream)
                    (metadata.second == fileSize) && (metadata.first == expectedSha256sum)
                }
            } catch (e: Exception) {
                false
            }
        }

        fun serverError(message: String) {
            // A failed download releases the watcher, so the retry checks the version again.
            downloadProgressWatcher = null
            // handleServerError switches to the UI thread itself, so it is called here straight
            // from the download thread.
            currentFragment()?.handleServerError(message)
        }

        fun downloadProgress(byteReadCount: Int) {
            // Only update once every 100ms, so we don't update the progress bar super fast.
            val nowTime = Instant.now()
            // Example: with reports 0, 50 and 120 ms after the last accepted one, the 50 ms report
            // is dropped and the 120 ms report is shown. A dropped final report is made up for,
            // because onDownloadComplete sets the bar to its maximum.
            if (Duration.between(lastTime, nowTime).toMillis() < 100) {
                return
            }
            lastTime = nowTime
            val fragment = currentFragment() ?: return
            fragment.container.post {
                // The fragment is looked up again inside the post, because it may detach before
                // the UI thread runs this.
                currentFragment()?.onDownloadProgress(byteReadCount, fileSize)
            }
        }

        fun downloadComplete(byteReadCount: Int) {
            lock.lock()
            // Set before the fragment reference is read, which is the order the pairing in
            // setCurrentFragment depends on.
            isComplete = true
            lock.unlock()
            val fragment = currentFragment() ?: return
            fragment.container.post {
                currentFragment()?.onDownloadComplete(saveUri)
            }
        }

        fun setCurrentFragment(frag: PermissionsFragment?) {
            lock.lock()
            currentFragmentRef = if (frag != null) WeakReference(frag) else null
            // isComplete is read under the same lock that swaps the fragment, so downloadComplete
            // and this method cannot both miss a completion. If both deliver it, the second
            // onDownloadComplete finds the watcher already cleared.
            val myComplete = isComplete
            lock.unlock()
            // All download operations occur on a different thread.
            // We hand the new fragment any relevant information from that thread
            // that has occurred while there was no fragment registered.
            if ((myComplete) && (null != frag)) {
                // Called directly on the caller's thread; setCurrentFragment is only called on the
                // UI thread in this file.
                frag.onDownloadComplete(saveUri)
            }
        }

        /**
         * Streams the body into saveToStream on a new thread, reporting the running total after
         * each read. A non-2xx status or an exception goes to serverError. The stream is always
         * flushed and closed, and downloadComplete follows only a complete read.
         */
        fun downloadFile(downloadUrl: String, saveToStream: OutputStream) {
            val thread = Thread {
                var isSuccess = false
                var totalSize = 0
                try {
                    val url = URL(downloadUrl)
                    with(url.openConnection() as HttpURLConnection) {
                        requestMethod = "GET"
                        doOutput = false
                        doInput = true

                        val rCode = responseCode
                        val rMessage = responseMessage

                        if (rCode in 200..<300) {
                            val buffer = ByteArray(1024)
                            while (true) {
                                // A read may return fewer bytes than the buffer holds, and -1
                                // marks the end. For a 2500-byte body, reported totals could be
                                // 1024, 2048 and 2500.
                                val readCount = inputStream.read(buffer, 0, buffer.size)
                                if (readCount < 0) {
                                    break
                                }
                                totalSize += readCount
                                saveToStream.write(buffer, 0, readCount)
                                downloadProgress(totalSize)
                            }
                            isSuccess = true
                        } else {
                            serverError("downloadFile: server responded with $rMessage")
                        }
                        disconnect()
                    }
                } catch (e: Exception) {
                    serverError("downloadFile: exception thrown: $e")
                } finally {
                    // Closed before downloadComplete, so the checksum read in
                    // matchesDownloadedFile sees the whole file.
                    saveToStream.flush()
                    saveToStream.close()
                    Log.i(TAG, "Downloaded a total of $totalSize bytes in the apk file.")
                    if (isSuccess) {
                        downloadComplete(totalSize)
                    }
                }
            }
            thread.start()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleServerError(message: String) {
        // Can be called from any thread. It shows the message, then schedules one version-check
        // retry 10 s later. Any earlier pending retry is removed first, so a burst of errors leads
        // to a single retry.
        activity?.runOnUiThread {
            // A detached fragment gets no message and no retry.
            if (context != null) {
                val ctx = requireContext()
                myTextViewErrorMessage.text = "server message: $message"
                Toast.makeText(ctx, ctx.getString(R.string.server_error_retrying), Toast.LENGTH_LONG).show()
                retryHandler.removeCallbacksAndMessages(null)
                retryHandler.postDelayed({ step0GetGopherVersionOnServer() }, 10000)
            }
        }
    }

    // Downloads the server base URL plus /filename into a private file of that name;
    // openFileOutput with MODE_PRIVATE truncates any old content. The watcher is stored and
    // attached before the thread starts, so early progress has a fragment to reach.
    private fun step0OptionDownloadAndInstallUpdate(context: Context, saveUri: Uri, fileSize: Long, filename: String) {
        val requestUrlString = "${GopherMonitorApplication.getHttpServerUrl()}/$filename"

        val saveStream = context.openFileOutput(filename, Context.MODE_PRIVATE)
        Toast.makeText(context, context.getString(R.string.downloading_update), Toast.LENGTH_LONG).show()
        downloadProgressWatcher = DownloadProgressWatcher(fileSize, saveUri)
        downloadProgressWatcher!!.filename = filename
        downloadProgressWatcher!!.setCurrentFragment(this)
        downloadProgressWatcher!!.downloadFile(requestUrlString, saveStream)
    }

    // Hands the saved APK to the system installer by content URI. FLAG_GRANT_READ_URI_PERMISSION
    // lets the installer read the file behind the FileProvider URI, and FLAG_ACTIVITY_NEW_TASK
    // allows the start from a non-activity context.
    private fun step0OptionInstall(context: Context, saveUri: Uri) {
        val install = Intent(Intent.ACTION_VIEW)
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        install.setDataAndType(saveUri, "application/vnd.android.package-archive");
        context.startActivity(install);
    }

    // With no stored session id, goes straight to the scan state. Otherwise the server must
    // confirm the session before Monitor is offered, and a rejected session is cleared.
    private fun step1CheckOldSession() {
        val sp = PermissionsFragment.getGopherSessionPreferences();

        val sessionId = sp.sessionId
        if (sessionId == null) {
            step2WaitForGoToScan()
        } else {
            checkSession(object : CheckSessionResultHandler {
                override fun checkSessionResult(success: Boolean) {
                    if (success) {
                        step3WaitForGoToMonitor()
                    } else {
                        Toast.makeText(context, "Invalid Gopher Session", Toast.LENGTH_LONG).show()
                        PermissionsFragment.clearGopherSession()
                        step2WaitForGoToScan()
                    }
                }
            })
        }
    }
    @SuppressLint("SetTextI18n")
    internal fun step2WaitForGoToScan() {
        myTextViewErrorMessage.text = ""
        myTextViewState.text = "Gopher Session Required"
        // A half-full bar marks the session stage. Monitor stays disabled from onResume, while
        // scan and choose are enabled.
        myProgressBarDownload.progress = myProgressBarDownload.max / 2
        myButtonScanGopher.isEnabled = true
        myButtonChooseGopher.isEnabled = true
    }

    private fun step2ScanSessionBarcode() {
        qrCodeScanResult = null
        // The integrator only builds the scan intent; launching it through qrScanLauncher returns
        // the result to that launcher's callback.
        val integrator = IntentIntegrator(requireActivity())
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setPrompt("Scan Gopher Session QR Code")
        integrator.setCameraId(0) // Use a specific camera of the device
        integrator.setBeepEnabled(false)

        qrScanLauncher.launch(integrator.createScanIntent())
    }

    private fun step2ShowChooseGopher() {
        val tagName = "chooseGopherDialog"
        val fragmentManager = this.childFragmentManager
        // Replaces any chooser already shown under the same tag.
        var bottomSheet = fragmentManager.findFragmentByTag(tagName) as? DialogFragment
        if (null != bottomSheet) {
            bottomSheet.dismissAllowingStateLoss()
        }
        bottomSheet = ChooseGopherFragment()
        bottomSheet.show(fragmentManager, tagName)
    }

    @SuppressLint("SetTextI18n")
    private fun step3WaitForGoToMonitor() {
        val sp = PermissionsFragment.getGopherSessionPreferences();
        // The session id is cut to its first 8 characters for display.
        myTextViewErrorMessage.text = "gopher: ${sp.username} session: ${sp.sessionId?.substring(0, 8)}..."

        myTextViewState.text = "Ready"

        myProgressBarDownload.progress = myProgressBarDownload.max

        myButtonMonitor.isEnabled = true
        myButtonScanGopher.isEnabled = true
        myButtonChooseGopher.isEnabled = true
    }

    internal interface CheckSessionResultHandler {
        fun checkSessionResult(success: Boolean)
    }
    @SuppressLint("SetTextI18n")
    private fun checkSession(resultHandler: CheckSessionResultHandler) {
        myTextViewState.text = "checking gopher session..."
        myTextViewErrorMessage.text = "server message:"
        loadGopherSession(object : IReceiveGopherSession {
            override fun receiveSessionId(sessionId: String) {
                (activity ?: return).runOnUiThread {
                    resultHandler.checkSessionResult(true)
                }
            }

            override fun serverError(message: String) {
                (activity ?: return).runOnUiThread {
                    resultHandler.checkSessionResult(false)
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    internal fun step4ProceedToNextActivity() {
        myTextViewState.text = "Starting monitor service..."
        myTextViewErrorMessage.text = ""
        myButtonMonitor.isEnabled = false
        myButtonScanGopher.isEnabled = false
        myButtonChooseGopher.isEnabled = false

        GopherMonitorService.startOnce(requireContext())

        if (GopherMonitorService.isLooping) {
            val controller = Navigation.findNavController(requireActivity(), R.id.fragment_container)
            val directions = PermissionsFragmentDirections.actionPermissionsToMonitor()
            controller.navigate(directions)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GopherMonitorServiceStopped) {
        // A stopped service sends the screen back to the version check, which returns at once
        // unless the fragment is resumed.
        step0GetGopherVersionOnServer()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GopherMonitorServiceStarted) {
        step4ProceedToNextActivity()
    }

    override fun onStart() {
        super.onStart()
        // Events are received only from onStart to onStop. The isRunning check covers a service
        // that started while nothing was registered.
        EventBus.getDefault().register(this)
        if ((GopherMonitorService.isRunning) && !GopherMonitorService.shuttingDown) {
            step4ProceedToNextActivity()
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        // Cancels any pending retry, so it cannot run after the fragment stops.
        retryHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    // Stored session values; each is null when it is not set in preferences.
    class GopherSessionValues(val idGopher: String?, val username: String?, val sessionId: String?)

    companion object {
        const val TAG = "Gopher-Permissions"

        /**
         * Non-null from the start of a download until a server error or onDownloadComplete clears
         * it.
         */
        private var downloadProgressWatcher : DownloadProgressWatcher? = null // shared across fragment instances

        fun requiredPermissions() : Array<String> {
            return PERMISSIONS_REQUIRED
        }

        /**
         * True only when every entry of requiredPermissions is granted.
         */
        fun hasPermissions(context: Context) : Boolean {
            return requiredPermissions().all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Posts client and version as JSON on a new thread. A 2xx reply must carry success: when
         * true, value holds version_code, sha256sum, file_length and filename; when false, message
         * goes to serverError. Callbacks run on that thread.
         */
        private fun getLatestAppVersion(receiver: IReceiveAppVersionCode) {
            val thread = Thread {
                var isSuccess = false
                var latestVersionCode = 0
                var fileSize = 0L
                var sha256sum = ""
                var filename = ""
                val apiFunction = "/api/getGopherAppVersion"
                try {
                    val url = URL("${GopherMonitorApplication.getHttpServerUrl()}$apiFunction")
                    with(url.openConnection() as HttpURLConnection) {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        doInput = true

                        val jsonParam = JSONObject()
                        jsonParam.put("client", GopherMonitorApplication.CLIENT_NAME)
                        jsonParam.put("version", BuildConfig.VERSION_CODE)

                        // use closes the request body before responseCode is read, which sends the
                        // request and waits for the status.
                        DataOutputStream(outputStream).use { os ->
                            os.writeBytes(jsonParam.toString())
                            os.flush()
                        }

                        val rCode = responseCode
                        val rMessage = responseMessage
                        if (rCode in 200..<300) {
                            InputStreamReader(inputStream).use { isr ->
                                val responseStr = isr.readText()
                                val jsonResult = JSONObject(responseStr)
                                isSuccess = jsonResult.getBoolean("success")
                                if (isSuccess) {
                                    val value = jsonResult.getJSONObject("value")

                                    latestVersionCode = value.getInt("version_code")
                                    sha256sum = value.getString("sha256sum")
                                    fileSize = value.getLong("file_length")
                                    filename = value.getString("filename")
                                } else {
                                    val message = jsonResult.getString("message")
                                    receiver.serverError("$apiFunction: server responded with $message")
                                }
                            }
                        } else {
                            receiver.serverError("$apiFunction: server responded with $rMessage")
                        }
                        disconnect()
                    }
                } catch (e: Exception) {
                    receiver.serverError("$apiFunction: exception thrown: $e")
                }
                if (isSuccess) {
                    receiver.receiveAppVersionCode(latestVersionCode, fileSize, sha256sum, filename)
                }
            }
            thread.start()
        }
        /**
         * Posts the stored gopher and session ids. org.json's put drops a key whose value is null,
         * so unset ids are left out of the body.
         */
        private fun loadGopherSession(receiver: IReceiveGopherSession) {
            val thread = Thread {
                val apiFunction = "/api/getGopherSession"
                try {
                    val url = URL("${GopherMonitorApplication.getHttpServerUrl()}$apiFunction")
                    with(url.openConnection() as HttpURLConnection) {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        doInput = true

                        val jsonParam = JSONObject()
                        jsonParam.put("client", GopherMonitorApplication.CLIENT_NAME)
                        jsonParam.put("version", BuildConfig.VERSION_CODE)
                        val sp = getGopherSessionPreferences()
                        jsonParam.put("id_gopher", sp.idGopher)
                        jsonParam.put("id_session", sp.sessionId)

                        DataOutputStream(outputStream).use { os ->
                            os.writeBytes(jsonParam.toString())
                            os.flush()
                        }

                        val rCode = responseCode
                        val rMessage = responseMessage
                        if (rCode in 200..<300) {
                            InputStreamReader(inputStream).use { isr ->
                                val responseStr = isr.readText()
                                val jsonResult = JSONObject(responseStr)
                                val isSuccess = jsonResult.getBoolean("success")
                                if (isSuccess) {
                                    // The value field is passed on as the session id; checkSession
                                    // only uses the fact that it arrived.
                                    val sessionId = jsonResult.getString("value")
                                    receiver.receiveSessionId(sessionId)
                                } else {
                                    val message = jsonResult.getString("message")
                                    receiver.serverError("$apiFunction: server responded with $message")
                                }
                            }
                        } else {
                            receiver.serverError("$apiFunction: server responded with $rMessage")
                        }
                        disconnect()
                    }
                } catch (e: Exception) {
                    receiver.serverError("$apiFunction: exception thrown: $e")
                }
            }
            thread.start()
        }

        fun clearGopherSession() {
            // Besides the three preference keys, the service's interface data is cleared as well.
            GopherMonitorApplication.clearPreferences(listOf(KEY_ID_GOPHER, KEY_GOPHER_USERNAME, KEY_ID_SESSION));
            GopherMonitorService.myData.clearInterfaceData();
        }
        fun setGopherSessionPreferences(idGopher: String, username: String, sessionId: String) {
            GopherMonitorApplication.setPreferences(mapOf(KEY_ID_GOPHER to idGopher, KEY_GOPHER_USERNAME to username, KEY_ID_SESSION to sessionId))
        }

        /**
         * Each key starts as null, and the values are read back from the same map after
         * getPreferences, so a key with no stored value comes back null.
         */
        fun getGopherSessionPreferences(): GopherSessionValues {
            val kvp = mutableMapOf<String, String?>(
                KEY_ID_GOPHER to null,
                KEY_GOPHER_USERNAME to null,
                KEY_ID_SESSION to null
                )
            GopherMonitorApplication.getPreferences(kvp)
            return GopherSessionValues(kvp[KEY_ID_GOPHER], kvp[KEY_GOPHER_USERNAME], kvp[KEY_ID_SESSION])
        }

    }
}
