package com.obdavan.gopherMonitor.fragments

import androidx.annotation.Keep

/**
 * name is one of the button names the server sent in /buttonNames.
 */
@Keep
class RequestPushButton(
    val name: String
)
