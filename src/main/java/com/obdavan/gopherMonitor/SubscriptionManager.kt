/*
 * Tracks which named data streams are enabled and when each was last requested, and sends the
 * whole enable set as JSON on the default EventBus. setSubscribe adds or drops one name and posts
 * the set at once, adding a false entry for a dropped name. reSubscribe, called regularly, posts
 * the same set again once any entry's age reaches its interval, or at once when forced. Every post
 * stamps all entries with the current time, so their clocks reset together.
 */
package com.obdavan.gopherMonitor

import android.util.Log
import java.time.Duration
import java.time.Instant
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class SubscriptionManager {
    companion object {
        private const val TAG: String = "GopherMonitor-ServiceData"

        const val VIDEO = "video"
        const val SIGNAL_CHANGE = "signal_change"
        const val MEASUREMENT = "measurement"

        // seconds after which a subscription is requested again
        private val rerequestSeconds: MutableMap<String, Int> = mutableMapOf()
        init {
            rerequestSeconds[VIDEO] = 30
            rerequestSeconds[SIGNAL_CHANGE] = 300
            rerequestSeconds[MEASUREMENT] = 300
        }
    }
    /**
     * Maps each enabled name to the time it was last sent.
     */
    private val subscriptions: MutableMap<String, Instant> = mutableMapOf()

    fun setSubscribe(name: String, enable: Boolean) {
        val now: Instant = Instant.now()

        // add or remove this subscription
        if (enable) {
            subscriptions[name] = now
        }
        else {
            subscriptions.remove(name)
        }

        // re-subscribe all remaining subscriptions
        val jsonObject = JSONObject()
        val enables = JSONObject()
        for (subscription in subscriptions.keys) {
            // Every entry is stamped because the whole set is sent, not only the changed name.
            subscriptions[subscription] = now
            enables.put(subscription, true)
        }
        // explicitly disable the removed subscription
        if (!enable) {
            // For example, dropping video while measurement stays on posts
            // {"enables":{"measurement":true,"video":false}}.
            enables.put(name, enable)
        }
        jsonObject.put("enables", enables)

        EventBus.getDefault().post(SubscriptionMessage(jsonObject.toString()))
    }

    // Call this on a regular basis to keep subscriptions alive
    fun reSubscribe(force: Boolean) {
        var rsub = force
        val now: Instant = Instant.now()

        if (!force) {
            for (subscription in subscriptions) {
                val rsec = rerequestSeconds[subscription.key]!!
                val deltaSeconds = Duration.between(subscription.value, now).seconds
                // One overdue entry is enough to resend all of them; with video and measurement
                // both sent at t=0, a call at t=30 resends both.
                if (deltaSeconds >= rsec) {
                    rsub = true
                    break
                }
            }
        }
        // With no subscriptions, nothing is posted unless forced, which posts {"enables":{}}.
        if (!rsub) {
            return
        }

        val jsonObject = JSONObject()
        val enables = JSONObject()
        for (subscription in subscriptions.keys) {
            subscriptions[subscription] = now
            enables.put(subscription, true)
            Log.d(TAG, "reSubscribe $subscription")
        }
        jsonObject.put("enables", enables)

        EventBus.getDefault().post(SubscriptionMessage(jsonObject.toString()))
    }
}
