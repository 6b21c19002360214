/*
 * Carries a single version value and has no behaviour of its own.
 */
package com.obdavan.gopherMonitor.fragments

class PanelSetupLoaded( val version: Int )
