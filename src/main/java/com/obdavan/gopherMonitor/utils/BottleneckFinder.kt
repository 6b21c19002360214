/*
 * Measures the time spent in named sections of a repeated loop. startLoop stamps the start, each
 * track call stamps the end of a section, and endLoop adds each gap in nanoseconds to a running
 * total. Totals keep growing across loops until printReport logs them in milliseconds.
 */
package com.obdavan.gopherMonitor.utils

import android.util.Log

import java.time.Duration
import java.time.Instant

class BottleneckFinder {
    private val instants : MutableList<Instant> = mutableListOf()
    private val durations : MutableList<Long> = mutableListOf()
    private val names : MutableList<String> = mutableListOf()
    var i: Int = 0

    fun startLoop() {
        if (instants.size == 0) {
            instants.add(Instant.now())
        } else {
            instants[0] = Instant.now()
        }
        i = 1
    }

    fun track(name: String) {
        // The first pass grows the lists and later passes overwrite slot i, so track calls must
        // come in the same order each loop. For example, startLoop, track("a"), track("b") gives
        // durations[0] from the start to "a" and durations[1] from "a" to "b".
        if (instants.size == i) {
            instants.add(Instant.now())
            names.add(name)
            durations.add(0L)
        } else {
            instants[i] = Instant.now()
        }
        i++
    }

    fun endLoop() {
        // Slots not reached on this pass get the current time, so skipped sections add almost
        // nothing.
        while (i < instants.size) {
            instants[i] = Instant.now()
            i++
        }
        val dpoints: Int = durations.size
        for (i in 0 until dpoints) {
            durations[i] += Duration.between(instants[i], instants[i + 1]).toNanos()
        }
    }

    fun printReport() {
        for (i in 0 until durations.size) {
            Log.i("GopherMonitor-VideoHand", "duration[$i] = ${durations[i] / 1000000}" +
                    "${names[i]})")
        }
    }
}
