/*
 * Carries a mutable list of button names; @Keep protects it from shrinking.
 */
package com.obdavan.gopherMonitor.fragments

import androidx.annotation.Keep

@Keep
class ReceiveButtonNames(
    val names: MutableList<String>
)
