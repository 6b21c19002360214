/*
 * Has no fields, so an instance carries only its type; @Keep keeps it.
 */
package com.obdavan.gopherMonitor.fragments

import androidx.annotation.Keep

@Keep
class RequestButtonNames
