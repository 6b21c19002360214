/*
 * Sums wall-clock nanoseconds per name across profile calls, then logs each name's milliseconds
 * and share of the time since construction. Nothing resets, so later reports include earlier
 * measurements.
 */
package com.obdavan.gopherMonitor.utils

import android.util.Log
import java.time.Duration
import java.time.Instant

class Profiler {
    private val measurements = mutableMapOf<String, Long>()
    private val startTime = Instant.now()

    fun profile(name: String, user: () -> Unit) {
        val start = Instant.now()
        try {
            user()
        } finally {
            val end = Instant.now()
            val old = measurements.getOrDefault(name, 0)
            measurements[name] = old + Duration.between(start, end).toNanos()
        }
    }

    fun printReport(tag: String) {
        val millisecond = 1e-6
        val endTime = Instant.now()
        val totalDur = Duration.between(startTime, endTime).toNanos().toDouble() * millisecond
        Log.i(tag, "1.0\t$totalDur\ttotal")
        measurements.forEach { (name, value) ->
            val itemDur = value.toDouble() * millisecond
            // Share of the profiler's lifetime; for example, 50 ms of 200 ms logs 0.25.
            val itemFrac = itemDur / totalDur

            Log.i(tag, "$itemFrac\t$itemDur\t$name")
        }
    }
}
