package com.obdavan.gopherMonitor.fragments

import androidx.annotation.Keep

/**
 * imageType selects which image to fetch. PanelViewerFragment posts ImageBuilder.Analysis and
 * accepts only images of that type.
 */
@Keep
class RequestNewImage(
    val imageType: Int
)
