/*
 * Event carrying the id of a signal setup to delete.
 */
package com.obdavan.gopherMonitor

class DeleteSignalSetup (val id: Int)
