package com.obdavan.gopherMonitor.fragments

import android.Manifest

/**
 * Runtime permissions the app asks for; here only the camera.
 */
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
