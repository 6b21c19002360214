package com.obdavan.gopherMonitor

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Private to this file, so only code in this file can read it.
 */
private const val IMMERSIVE_FLAG_TIMEOUT = 500L

/**
 * Hosts the navigation graph (permissions screen, then monitor screen) in fragment_container.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var container: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.fragment_container)
    }

    override fun onResume() {
        super.onResume()
        // The system bars are hidden only once the window has settled, or the flags do not stick.
        container.postDelayed({ hideSystemBars() }, IMMERSIVE_FLAG_TIMEOUT)
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, container)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
