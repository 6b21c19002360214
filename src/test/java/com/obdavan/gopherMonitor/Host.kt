package com.obdavan.gopherMonitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Plays the device's part for the app under Robolectric, as the launcher and the system would:
 * launches SplashActivity, starts the service when the app asks, hands back the scanner's result,
 * returns from settings screens, and idles the main looper alongside the real clock.
 */
class Host(private val scanResult: () -> String? = { null }) {
    val app = RuntimeEnvironment.getApplication()
    lateinit var main: ActivityController<MainActivity>
    var service: ServiceController<GopherMonitorService>? = null
    val startedActivities = mutableListOf<Intent>()

    /** The raw sounds the app started playing, by resource name, in order. */
    val played = mutableListOf<String>()
    private val players = mutableMapOf<ShadowMediaPlayer, ShadowMediaPlayer.State?>()
    private val rawBySource = R.raw::class.java.fields.associate {
        DataSource.toDataSource(app.resources.openRawResourceFd(it.getInt(null))) to it.name
    }

    init {
        // The device plays each sound file: a quarter-second tone, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players[shadow] = null }
    }

    /** The user accepts the runtime permissions when asked. */
    fun grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The device's VP8 decoder: Robolectric's MediaCodec, which decodes nothing. */
    fun installVp8Decoder() {
        val name = "host.vp8.decoder"
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 320, 240)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(false).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build())
            .build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 320 * 240 * 3 / 2) { _, _ -> })
    }

    /** Launches the app; returns what the splash screen showed. */
    fun launch(): List<String> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val shown = texts(splash.get().window.decorView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        val next = shadowOf(app).nextStartedActivity
        main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        return shown
    }

    /** Lets real time and the main looper run for about ms milliseconds. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Runs until done() or timeoutMs; returns done(). */
    fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) step()
        if (!done()) println("timed out; the screen shows ${texts()}, started: ${startedActivities.map { it.action }}")
        return done()
    }

    private var lastStep = System.nanoTime()

    private fun step() {
        Thread.sleep(20)
        // The device's clock keeps pace with real time.
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep))
        lastStep = now
        for ((player, was) in players.entries) {
            val state = player.state
            if (state == ShadowMediaPlayer.State.STARTED && was != state) {
                played.add(rawBySource[player.dataSource] ?: "?")
            }
            players[player] = state
        }
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            if (intent.component?.className == GopherMonitorService::class.java.name) {
                service = Robolectric.buildService(GopherMonitorService::class.java, intent).create().startCommand(0, 1)
            }
        }
        if (shadowApp.nextStoppedService != null || (service != null && !GopherMonitorService.isRunning)) {
            service?.destroy()
            service = null
        }
        val activity = main.get()
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            if (started.intent.action != "com.google.zxing.client.android.SCAN") return@let
            startedActivities.add(started.intent)
            // The scanner's result; the user backs out when there is nothing to scan.
            val contents = scanResult()
            val data = Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
            shadowOf(activity).receiveResult(started.intent, if (contents != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        shadowApp.nextStartedActivity?.let { intent ->
            // The scanner was answered above; the permission dialog is answered by
            // grantPermissions or by the test.
            if (startedActivities.any { it === intent } || intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return@let
            startedActivities.add(intent)
            // A settings screen or the installer: the user returns to the app.
            if (!activity.isFinishing) main.pause().resume()
        }
    }

    /** The fragment the navigation graph shows now. */
    fun screen(): Fragment? {
        val host = main.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment
    }

    /** The dialog fragment shown on top, if any. */
    fun dialog(): DialogFragment? = dialogIn(screen()?.childFragmentManager)

    private fun dialogIn(fm: FragmentManager?): DialogFragment? {
        val shown = fm?.fragments?.filterIsInstance<DialogFragment>()?.lastOrNull { it.dialog?.isShowing == true } ?: return null
        return dialogIn(shown.childFragmentManager) ?: shown
    }

    fun <T : View> find(id: Int): T = (dialog()?.view?.findViewById<T>(id) ?: screen()!!.requireView().findViewById(id))

    fun click(id: Int) {
        find<View>(id).performClick()
        step()
    }

    /** What the screen shows: each visible text, buttons in brackets. */
    fun texts(root: View? = dialog()?.view ?: screen()?.view): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is Button) out.add("[${v.text}]${if (v.isEnabled) "" else " (disabled)"}")
            else if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        root?.let { walk(it) }
        return out
    }
}
