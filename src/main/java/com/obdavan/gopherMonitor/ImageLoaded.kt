/*
 * Pairs a Bitmap with its integer imageType and long tsImage.
 */
package com.obdavan.gopherMonitor

import android.graphics.Bitmap

class ImageLoaded(
    val imageType: Int,
    val tsImage: Long,
    val bitmap: Bitmap,
)
