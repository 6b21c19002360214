/*
 * Carries a JSON subscription request string as an EventBus message.
 */
package com.obdavan.gopherMonitor

class SubscriptionMessage(val jsonMessage: String)
