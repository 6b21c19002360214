package com.obdavan.gopherMonitor.fragments

import androidx.annotation.Keep

/**
 * imageType selects which image to fetch. PanelViewerFragment posts 2 and accepts only type 2
 * images.
 */
@Keep
class RequestNewImage(
    val imageType: Int
)
