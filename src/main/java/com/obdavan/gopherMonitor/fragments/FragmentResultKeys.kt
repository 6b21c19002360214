/*
 * Holds the result keys for each dialog, plus helpers that put an Activity result code into a
 * Bundle and read it back out.
 */
package com.obdavan.gopherMonitor.fragments

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

object FragmentResultKeys {
    const val RESULT_CODE = "result_code"

    const val CHOOSE_GOPHER = "choose_gopher_result"
    const val SET_DOMAIN_NAME = "set_domain_name_result"
    const val PANEL_SETUP = "panel_setup_result"
    const val PANEL_VIEWER = "panel_viewer_result"
    const val GOPHER_CAM = "gopher_cam_result"

    fun bundle( resultCode: Int): Bundle {
        return bundleOf(RESULT_CODE to resultCode)
    }

    fun readResultCode( bundle: Bundle) : Int {
        // A bundle that has no code reads as RESULT_CANCELED.
        return bundle.getInt(RESULT_CODE, AppCompatActivity.RESULT_CANCELED)
    }
}
