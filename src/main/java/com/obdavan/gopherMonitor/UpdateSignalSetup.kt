/*
 * Holds one SignalSetup value wrapped as a single message object.
 */
package com.obdavan.gopherMonitor

class UpdateSignalSetup(val signal: SignalSetup)
