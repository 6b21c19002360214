/*
 * ServiceData posts this, with no data attached, when the start-up mute is lifted.
 */
package com.obdavan.gopherMonitor

class ServiceChangedAppMute
