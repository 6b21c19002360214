/*
 * Shows the app version, then after 2.2 seconds opens MainActivity with no transition animation
 * and finishes itself. onDestroy removes the pending runnable, so a splash closed early does not
 * start MainActivity.
 */
package com.obdavan.gopherMonitor

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private val launchMain = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.textVersion).text = "v${pInfo.versionName}"

        // Posted on the main looper; the delay is in milliseconds.
        handler.postDelayed(launchMain, 2200)
    }

    override fun onDestroy() {
        handler.removeCallbacks(launchMain)
        super.onDestroy()
    }
}
