/*
 * Runs the app end to end under Robolectric through Host, with a stub Gopher server started before
 * every test and stopped after it. Tests read the app's state and error text views, the stored
 * gopher session and toasts. They steer the app by clicking, typing, scanning through the scanned
 * field and dispatching touch gestures. Groups cover the permission chain, the update check and
 * download, stored and scanned sessions, choosing a gopher by login, the domain-name gesture, and
 * starting the monitor or exiting.
 */
package com.obdavan.gopherMonitor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.obdavan.gopherMonitor.fragments.ChooseGopherFragment
import com.obdavan.gopherMonitor.fragments.MonitorFragment
import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import com.obdavan.gopherMonitor.fragments.SetDomainNameFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A fresh stub for each test, so offers, ended sessions and a stopped server don't leak into
     * another test.
     */
    private lateinit var stub: stubs.GopherServer
    private var scanned: String? = null
    /**
     * Host calls the lambda at each scan, so it reads scanned at that moment. A test sets it
     * before clicking scan, and null makes Host report the scanner as cancelled.
     */
    private val host = Host { scanned }

    @Before
    fun startServer() {
        stub = startStub()
    }

    @After
    fun stopAll() {
        resetProcess()
        stub.stop()
    }

    /**
     * Each reads the view that Host.find reaches first: the top dialog's view, else the current
     * screen's.
     */
    private fun state() = host.find<TextView>(R.id.textViewState).text.toString()
    private fun message() = host.find<TextView>(R.id.textViewErrorMessage).text.toString()
    private fun session() = PermissionsFragment.getGopherSessionPreferences()

    /**
     * A valid stub session and granted permissions let the app reach Ready without a scan or
     * prompts. The test fails if Ready isn't shown within 10 s.
     */
    private fun launchReady() {
        storeSession(stub)
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Ready" })
    }

    // ---- permissions ---------------------------------------------------------------------------

    @Test
    fun refusedCameraPermissionShowsToastAndIsAskedAgain() {
        // Without grantPermissions, the camera is the first runtime request.
        host.launch()
        val activity = host.main.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.run(50)
        assertEquals("Camera permission is required to use this app.", ShadowToast.getTextOfLatestToast())
        // A refused camera stops the chain before any state text is shown.
        assertEquals("", state())

        // Returning to the activity asks again, with a new request object rather than the refused
        // one.
        host.main.pause().resume()
        assertTrue(shadowOf(activity).lastRequestedPermission !== request)
    }

    @Test
    fun specialPermissionsAreEachAskedOnceInOrder() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        val cm = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With the camera pre-granted, notifications are requested first. The restricted
        // background data adds its settings screen to the chain.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        host.launch()
        val activity = host.main.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Notifications are best effort: a refusal goes on with the chain.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        // A pause and resume after reaching the state must not restart the chain. Each settings
        // screen is started once, in the listed order, and no permission request follows the
        // refused one.
        host.main.pause().resume()
        host.run(200)
        assertEquals(
            listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS),
            host.startedActivities.map { it.action })
        assertTrue(shadowOf(activity).lastRequestedPermission === request)
    }

    // ---- update check --------------------------------------------------------------------------

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        // The stub offers version 71. The app downloads it into filesDir, checks it and hands it
        // to the installer through its content-provider URI, with the progress bar full.
        stub.offerUpdate(71)
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(15_000) { host.startedActivities.any { it.action == Intent.ACTION_VIEW } })
        val install = host.startedActivities.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.obdavan.gopherMonitor.provider/updates/gopherMonitor-71.apk", install.data.toString())
        assertTrue(File(host.app.filesDir, "gopherMonitor-71.apk").readBytes().contentEquals(stub.updateBytes))
        val bar = host.find<ProgressBar>(R.id.progressBarDownload)
        assertEquals(bar.max, bar.progress)
    }

    @Test
    fun badUpdateFilenameShowsServerMessage() {
        // A filename with a parent-directory part is refused before any install and shown as a
        // server message. The retry toast follows, and no installer is started.
        stub.offerUpdate(71, "../gopherMonitor-71.apk")
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { message() == "server message: invalid update filename: ../gopherMonitor-71.apk" })
        assertEquals("Server error, retrying in 10 seconds", ShadowToast.getTextOfLatestToast())
        assertTrue(host.startedActivities.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun checksumMismatchIsNotInstalled() {
        stub.offerUpdate(71)
        // The file changes on the server after its checksum was given out.
        stub.updateBytes[0]++
        host.grantPermissions()
        host.launch()
        // The checksum mismatch is reported instead of installing the file.
        assertTrue(host.runUntil(15_000) { message() == "server message: downloaded update does not match the expected checksum" })
        assertTrue(host.startedActivities.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun unreachableServerIsRetriedAfterTenSeconds() {
        // With the stub stopped, the first call, the version check, fails with an exception.
        stub.stop()
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { message().contains("/api/getGopherAppVersion: exception thrown") })
        assertEquals("Server error, retrying in 10 seconds", ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // Looper time, not real time: after 9 s no new toast has appeared. The 10th second
        // triggers the retry, whose failure shows exactly one more toast.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(toasts, ShadowToast.shownToastCount())
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(host.runUntil(10_000) { ShadowToast.shownToastCount() == toasts + 1 })
    }

    @Test
    fun failedDownloadIsRetriedWithAFreshVersionCheck() {
        stub.offerUpdate(71)
        host.grantPermissions()
        host.launch()
        // The version check is sent; once its answer (71) waits on the main thread, 72 replaces it.
        assertTrue(host.runUntil(10_000) { state() == "checking for newer version..." })
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s for work to be queued on the main looper, which nothing idles here; that
        // work is the pending answer with 71. Offering 72 now makes the download of 71 fail with
        // Not Found.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        stub.offerUpdate(72)
        assertTrue(host.runUntil(10_000) { message() == "server message: downloadFile: server responded with Not Found" })
        // Idles through the 10 s retry delay. The retry's fresh version check sees 72, and that
        // version is installed.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(host.runUntil(15_000) { host.startedActivities.any { it.action == Intent.ACTION_VIEW } })
        assertEquals("content://com.obdavan.gopherMonitor.provider/updates/gopherMonitor-72.apk",
            host.startedActivities.first { it.action == Intent.ACTION_VIEW }.data.toString())
    }

    // ---- session ---------------------------------------------------------------------------------

    @Test
    fun invalidStoredSessionIsCleared() {
        storeSession(stub)
        // Ending the session on the stub makes the stored one invalid.
        stub.endSession(session().sessionId!!)
        host.grantPermissions()
        host.launch()
        // The app clears the invalid session and shows a toast. Scanning becomes possible while
        // Monitor stays disabled.
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        assertEquals("Invalid Gopher Session", ShadowToast.getTextOfLatestToast())
        assertNull(session().sessionId)
        assertTrue(host.find<Button>(R.id.buttonScanGopher).isEnabled)
        assertFalse(host.find<Button>(R.id.buttonMonitor).isEnabled)
    }

    @Test
    fun scannedSessionIsStoredAndReady() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        // A valid stub QR payload: its s field becomes the stored session id, and exactly one scan
        // intent is started.
        scanned = stub.qrPayload()
        host.click(R.id.buttonScanGopher)
        assertTrue(host.runUntil(10_000) { state() == "Ready" })
        assertEquals(JSONObject(scanned!!).getString("s"), session().sessionId)
        assertEquals(1, host.startedActivities.count { it.action == "com.google.zxing.client.android.SCAN" })
    }

    @Test
    fun badScanPayloadIsRefused() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        // A payload with only a g field is refused, and no gopher is stored.
        scanned = """{"g":"gopher-1"}"""
        host.click(R.id.buttonScanGopher)
        host.run(300)
        assertEquals("Invalid Gopher Session", ShadowToast.getTextOfLatestToast())
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        assertNull(session().idGopher)
    }

    // ---- choose gopher ---------------------------------------------------------------------------

    @Test
    fun badScanIsNotReadAgainOnReturn() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        // A non-JSON scan is refused. After a gopher is chosen, a pause and resume must not
        // process the old scan again, so the toast count stays the same.
        scanned = "hello"
        host.click(R.id.buttonScanGopher)
        assertTrue(host.runUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Invalid Gopher Session" })
        chooseSecondGopher()
        val toasts = ShadowToast.shownToastCount()
        host.main.pause().resume()
        assertTrue(host.runUntil(10_000) { state() == "Ready" })
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals("gopher-2", session().idGopher)
    }

    @Test
    fun chooseGopherLogsInAndStoresNewSession() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        chooseSecondGopher()
        // The stub's session table maps the newly stored session id to gopher-2.
        assertEquals("gopher-2", session().idGopher)
        assertEquals("garage-panel", session().username)
        assertEquals("gopher-2", stub.sessions[session().sessionId])
    }

    /**
     * Used by two tests. A wrong password keeps the login page and shows the server's reason. The
     * right one opens the chooser on Demo Company with two gophers, and choosing the second and
     * pressing OK brings the app to Ready.
     */
    private fun chooseSecondGopher() {
        host.click(R.id.buttonChooseGopher)
        assertTrue(host.dialog() is ChooseGopherFragment)
        host.find<EditText>(R.id.editTextUsername).setText("demo")
        host.find<EditText>(R.id.editTextPassword).setText("wrong")
        host.click(R.id.buttonLogin)
        assertTrue(host.runUntil(10_000) { host.find<TextView>(R.id.textViewLoginResult).text == "wrong username or password" })

        host.find<EditText>(R.id.editTextPassword).setText("demo-password")
        host.click(R.id.buttonLogin)
        assertTrue(host.runUntil(10_000) { host.find<View>(R.id.viewChooseGopher).visibility == View.VISIBLE })
        assertEquals("Demo Company", host.find<Spinner>(R.id.spinnerCompany).selectedItem)
        val gophers = host.find<Spinner>(R.id.spinnerGopher)
        assertEquals(2, gophers.adapter.count)
        gophers.setSelection(1)
        host.click(R.id.buttonOK)
        assertTrue(host.runUntil(10_000) { state() == "Ready" })
    }

    @Test
    fun chooseGopherCancelsKeepNothing() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        host.click(R.id.buttonChooseGopher)
        host.click(R.id.buttonCancelA)
        assertNull(host.dialog())

        host.click(R.id.buttonChooseGopher)
        host.find<EditText>(R.id.editTextUsername).setText("demo")
        host.find<EditText>(R.id.editTextPassword).setText("demo-password")
        host.click(R.id.buttonLogin)
        assertTrue(host.runUntil(10_000) { host.find<View>(R.id.viewChooseGopher).visibility == View.VISIBLE })
        host.click(R.id.buttonCancelB)
        assertNull(host.dialog())
        assertNull(session().sessionId)
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
    }

    // ---- domain name -----------------------------------------------------------------------------

    private fun gesture(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        // One stroke: down, a move to the midpoint and up, 10 ms apart. Then 400 ms of looper time
        // pass before the next stroke.
        val t = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0))
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun enterDomainCode() {
        // Touches go to the screen's root view, at points below its lowest child.
        val view = host.screen()!!.requireView() as ViewGroup
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        // Below the buttons, where the screen itself takes the touches.
        val bottom = (0 until view.childCount).maxOf { view.getChildAt(it).bottom }
        // The centre of the strip between the lowest child's bottom and the view's bottom.
        val (cx, cy) = w / 2 to (bottom + h) / 2
        // Eight swipes from that centre: up, up, down, down, left, right, left, right. Horizontal
        // swipes span a third of the width, vertical ones a tenth of the height.
        for ((dx, dy) in listOf(0 to -1, 0 to -1, 0 to 1, 0 to 1, -1 to 0, 1 to 0, -1 to 0, 1 to 0)) {
            gesture(view, cx, cy, cx + dx * w / 3, cy + dy * h / 10)
        }
        // Then one tap at the left quarter and one at the right quarter, each a gesture with no
        // movement.
        gesture(view, w / 4, cy, w / 4, cy)
        gesture(view, 3 * w / 4, cy, 3 * w / 4, cy)
    }

    @Test
    fun gestureSequenceSetsDomainOnOkOnly() {
        host.grantPermissions()
        host.launch()
        assertTrue(host.runUntil(10_000) { state() == "Gopher Session Required" })
        // The current domain, used to check that the dialog is prefilled and that Cancel keeps it.
        val domain = GopherMonitorApplication.getServerDomainName()

        enterDomainCode()
        assertTrue(host.dialog() is SetDomainNameFragment)
        assertEquals(domain, host.find<EditText>(R.id.editTextDomainName).text.toString())
        host.find<EditText>(R.id.editTextDomainName).setText("localhost:1")
        host.click(R.id.buttonCancel)
        assertNull(host.dialog())
        assertEquals(domain, GopherMonitorApplication.getServerDomainName())

        // A stored session here lets the test see that saving the domain clears it.
        storeSession(stub)
        enterDomainCode()
        host.find<EditText>(R.id.editTextDomainName).setText("localhost:1")
        host.click(R.id.buttonOK)
        assertEquals("localhost:1", GopherMonitorApplication.getServerDomainName())
        // Saving the domain clears the other preferences, the session among them.
        assertNull(session().sessionId)
        // The next server call goes to localhost:1 and is expected to fail with an exception
        // message.
        assertTrue(host.runUntil(10_000) { message().contains("exception thrown") })
    }

    // ---- monitor and exit ------------------------------------------------------------------------

    @Test
    fun monitorButtonStartsServiceAndShowsMonitorScreen() {
        launchReady()
        host.click(R.id.buttonMonitor)
        // The starting state shows right after the click, before the service is up.
        assertEquals("Starting monitor service...", state())
        // Host builds the service once the app starts it. The screen then switches to
        // MonitorFragment.
        assertTrue(host.runUntil(10_000) { host.screen() is MonitorFragment })
        assertTrue(GopherMonitorService.isRunning)
    }

    @Test
    fun exitFinishesTheTask() {
        launchReady()
        host.click(R.id.buttonExit)
        // Exit finishes the activity and leaves no service running.
        assertTrue(host.main.get().isFinishing)
        assertFalse(GopherMonitorService.isRunning)
    }
}
