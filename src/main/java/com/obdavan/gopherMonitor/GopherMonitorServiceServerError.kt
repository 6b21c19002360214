package com.obdavan.gopherMonitor

/**
 * Posted by the service when the server or the connection fails; MonitorFragment shows the message.
 */
class GopherMonitorServiceServerError(val message: String)
