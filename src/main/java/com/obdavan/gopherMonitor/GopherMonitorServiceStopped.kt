/*
 * Event posted after the service's loop thread has stopped monitoring.
 */
package com.obdavan.gopherMonitor

class GopherMonitorServiceStopped
