/*
 * Keeps a panel's signal setups along with a record of edits the user has not yet saved, and
 * reconciles that list with a copy from the server. Each mutator builds a SignalSetupChange,
 * records it unless the actor is ACTOR_SERVER, applies the edit and posts the change on the
 * default EventBus. mergeServerSetup goes through the same mutators as the server, so server edits
 * are announced but never recorded. isDirty and getDirtySignals read the record that the mutators
 * fill and the merge prunes.
 */
package com.obdavan.gopherMonitor

import org.greenrobot.eventbus.EventBus

class PanelSetup {
    /**
     * Equality ignores actor, so the same edit made by two actors counts as one entry in the
     * userChanges set, and only the first one is kept.
     */
    class SignalSetupChange(
        val actor: Int,
        val signal: SignalSetup,
        val kind: Int,
        val what: Int
    ) {
        override fun equals(other: Any?): Boolean {
            var res = false
            if (
                     other != null
                  && other.javaClass == SignalSetupChange::class.java
            ) {
                val o = other as SignalSetupChange
                if (
                         o.signal.id == signal.id
                      && o.kind == kind
                      && o.what == what
                ) {
                    res = true
                }
            }

            return res
        }

        override fun hashCode(): Int {
            // Kind is left out of the hash, which keeps it consistent with equals because equal
            // changes always share id and what; for example, id 5 with WHAT_BOUNDS (3) gives 5 xor
            // 196608 = 196613.
            return signal.id xor (what shl 16)
        }

        override fun toString(): String {
            var sKind  = ""
            var sWhat = ""

            // An unknown kind or what value leaves its part of the text empty.
            when (kind) {
                KIND_ADD -> sKind = "add"
                KIND_REM -> sKind = "rem"
                KIND_CHANGE -> sKind = "change"
            }

            when (what) {
                WHAT_SIGNAL -> sWhat = "signal"
                WHAT_NAME -> sWhat = "name"
                WHAT_ON_THRESHOLD ->sWhat = "threshold"
                WHAT_BOUNDS -> sWhat = "bounds"
            }

            return signal.name + " " + actor + " " + sKind + " " + sWhat
        }
    }

    /**
     * Order is insertion order, and equals compares the list position by position.
     */
    val signals: MutableList<SignalSetup>
    var version: Int
    /**
     * Pending user edits, kept in insertion order; an empty set means there is nothing to save.
     */
    private val userChanges: MutableSet<SignalSetupChange>

    constructor(version: Int) {
        signals = ArrayList()
        this.version = version
        userChanges = LinkedHashSet()
    }

    /**
     * Only the signals are compared, in order; version and pending user changes play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (
                other == null
                || other.javaClass != PanelSetup::class.java
        ) return false

        val o = other as PanelSetup

        if (o.signals.size != signals.size) return false
        for (ix in 0..<signals.size) {
            if (o.signals[ix] != signals[ix]) return false
        }

        return true
    }

    /**
     * Scans the list linearly and returns the first index whose id matches, or -1.
     */
    fun indexOf(id: Int): Int {
        for (i in 0..<signals.size) {
            val signal = signals[i]
            if (signal.id == id) {
                return i
            }
        }

        return -1
    }

    fun getSignalById(id: Int): SignalSetup? {
        val ix = indexOf(id)
        return if (ix == -1) null else signals[ix]
    }

    /**
     * Tries name, then name1, name2 and so on, and returns the first one no other signal uses; the
     * signal with oldId is skipped so it can keep its own name. With signals "A" and "A1", asking
     * for "A" returns "A2".
     */
    fun getUniqueName(name: String, oldId: Int): String {
        var res = ""

        for (i in 0..<Int.MAX_VALUE) {
            res = name
            if (i > 0) {
                res = name + i
            }

            var resAvailable = true
            for (signal in signals) {
                if (signal.id == oldId) continue

                if (signal.name == res) {
                    resAvailable = false
                    break
                }
            }

            if (resAvailable) {
                break
            }
        }

        return res
    }

    /**
     * Matching is by signal id rather than by object, so an entry recorded against an older
     * SignalSetup instance with the same id is still removed.
     */
    private fun removeUserChange(id: Int, kind: Int, what: Int) {
        userChanges.removeIf { change: SignalSetupChange ->
            change.signal.id == id
                    && change.kind == kind
                    && change.what == what
        }
    }

    /**
     * For each field that differs, the server value is taken unless the user has a pending change
     * to that field, in which case the user's value stays. Where the two sides already agree, the
     * pending change is dropped, since the server now holds it.
     */
    fun mergeServerSetup(serverSetup: PanelSetup) {
        for (signal in serverSetup.signals) {
            val ix = indexOf(signal.id)

            // Signals that are new on the server are added as ACTOR_SERVER, so they are not marked
            // dirty.
            if (ix == -1) {
                addSignal(ACTOR_SERVER, signal)
                continue
            }

            val userSignal = signals[ix]

            if (userSignal.name != signal.name) {
                if (!didUserChange(signal.id, KIND_CHANGE, WHAT_NAME)) {
                    // This also resets the signal's change sound from the server's name.
                    setName(ACTOR_SERVER, userSignal, signal.name)
                }
            } else {
                removeUserChange(signal.id, KIND_CHANGE, WHAT_NAME)
            }

            if (userSignal.onThreshold != signal.onThreshold) {
                if (!didUserChange(signal.id, KIND_CHANGE, WHAT_ON_THRESHOLD)) {
                    setOnThreshold(ACTOR_SERVER, userSignal, signal.onThreshold)
                }
            } else {
                removeUserChange(signal.id, KIND_CHANGE, WHAT_ON_THRESHOLD)
            }

            if (userSignal.indicatorBounds != signal.indicatorBounds) {
                if (!didUserChange(signal.id, KIND_CHANGE, WHAT_BOUNDS)) {
                    setIndicatorBounds(ACTOR_SERVER, userSignal, signal.indicatorBounds)
                }
            } else {
                removeUserChange(signal.id, KIND_CHANGE, WHAT_BOUNDS)
            }
        }

        // Missing signals are collected first because removing from signals while looping over it
        // would fail. Any signal absent on the server is removed, except one the user added and has
        // not saved yet.
        val rems: MutableList<SignalSetup> = ArrayList()
        for (userSignal in signals) {
            val ix = serverSetup.indexOf(userSignal.id)

            if (ix < 0 && !didUserChange(userSignal.id, KIND_ADD, WHAT_SIGNAL)) {
                rems.add(userSignal)
            }
        }

        for (userSignal in rems) {
            remSignal(ACTOR_SERVER, userSignal)
            // A signal the server no longer holds has nothing left to save.
            userChanges.removeIf { it.signal.id == userSignal.id }
        }

        // The server's version is adopted even when some user values were kept.
        version = serverSetup.version

        // An empty panel clears the recorded changes and states by calling clearInterfaceData on
        // GopherMonitorService.myData.
        if (signals.size == 0) {
            GopherMonitorService.myData.clearInterfaceData()
        }
    }

    /**
     * The change sound is suggested before the signal joins the list, and the event is posted only
     * after the signal is in it.
     */
    fun addSignal(actor: Int, signal: SignalSetup) {
        val change = SignalSetupChange(actor, signal, KIND_ADD, WHAT_SIGNAL)
        if (actor != ACTOR_SERVER) {
            userChanges.add(change)
        }

        signal.localSettings.changeSoundId = SoundHandler.suggestSoundId(signal.name)

        signals.add(signal)

        EventBus.getDefault().post(change)
    }

    /**
     * Removal uses SignalSetup.equals, which compares id, name, threshold and bounds, and removes
     * the first matching element.
     */
    fun remSignal(actor: Int, signal: SignalSetup) {
        val change = SignalSetupChange(actor, signal, KIND_REM, WHAT_SIGNAL)
        if (actor != ACTOR_SERVER) {
            userChanges.add(change)
        }

        signals.remove(signal)
        EventBus.getDefault().post(change)
    }

    /**
     * Renaming also replaces changeSoundId with a suggestion based on the new name.
     */
    fun setName(actor: Int, signal: SignalSetup, name: String) {
        val change = SignalSetupChange(actor, signal, KIND_CHANGE, WHAT_NAME)
        if (actor != ACTOR_SERVER) {
            userChanges.add(change)
        }

        signal.name = name
        signal.localSettings.changeSoundId = SoundHandler.suggestSoundId(name)

        EventBus.getDefault().post(change)
    }

    fun setOnThreshold(actor: Int, signal: SignalSetup, onThreshold: Float) {
        val change = SignalSetupChange(actor, signal, KIND_CHANGE, WHAT_ON_THRESHOLD)
        if (actor != ACTOR_SERVER) {
            userChanges.add(change)
        }

        signal.onThreshold = onThreshold

        EventBus.getDefault().post(change)
    }

    fun setIndicatorBounds(actor: Int, signal: SignalSetup, bounds: IndicatorBounds) {
        val change = SignalSetupChange(actor, signal, KIND_CHANGE, WHAT_BOUNDS)
        if (actor != ACTOR_SERVER) {
            userChanges.add(change)
        }

        signal.indicatorBounds = bounds

        EventBus.getDefault().post(change)
    }

    /**
     * Uses the same id, kind and what match as removeUserChange, and an entry from any actor
     * counts.
     */
    private fun didUserChange(id: Int, kind: Int, what: Int): Boolean {
        var res = false

        for (uc in userChanges) {
            if (uc.kind != kind) continue
            if (uc.signal.id != id) continue
            if (uc.what == what) {
                res = true
                break
            }
        }

        return res
    }

    fun isDirty():Boolean {
        return userChanges.size > 0
    }

    /**
     * Returns each distinct signal that has a pending change, in the order it was first changed;
     * this includes signals that were removed.
     */
    fun getDirtySignals(): Set<SignalSetup> {
        val res: MutableSet<SignalSetup> = LinkedHashSet()
        for (change in userChanges) {
            res.add(change.signal)
        }
        return res
    }

    companion object {
        /**
         * ACTOR_SERVER is the only actor whose edits are applied without being recorded as
         * pending.
         */
        const val ACTOR_SERVER:Int = 0
        const val ACTOR_FRAGMENT_SETUP_SIGNALS:Int = 1

        const val KIND_ADD:Int = 0
        const val KIND_REM:Int = 1
        const val KIND_CHANGE:Int = 2

        const val WHAT_SIGNAL:Int = 0
        const val WHAT_NAME:Int = 1
        const val WHAT_ON_THRESHOLD:Int = 2
        const val WHAT_BOUNDS:Int = 3
    }
}
