/*
 * Holds no state; instances differ from other objects only by type.
 */
package com.obdavan.gopherMonitor

class RequestAutoFocus
