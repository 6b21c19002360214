/*
 * Describes one signal by id, name, on-threshold and indicator bounds, plus local interface
 * settings. The settings are left out of equality and clone, so two setups that differ only in
 * local settings compare equal.
 */
package com.obdavan.gopherMonitor

class SignalSetup {
    val id: Int
    var name: String
    var onThreshold: Float
    var indicatorBounds: IndicatorBounds

    val localSettings: SignalInterfaceSettings = SignalInterfaceSettings()

    /**
     * Hashing by id alone stays consistent with equals, because equal setups always share an id.
     */
    override fun hashCode(): Int {
        return id;
    }

    override fun equals(other: Any?): Boolean {
        var res = false

        if (
                other != null
                && other.javaClass == SignalSetup::class.java
        ) {
            val o = other as SignalSetup
            if (
                    o.id == id
                    && o.name == name
                    && o.onThreshold == onThreshold
                    && o.indicatorBounds == indicatorBounds
            ) {
                res = true
            }
        }

        return res
    }

    constructor(id: Int, name: String, onThreshold: Float, indicatorBounds: IndicatorBounds) {
        this.id = id
        this.name = name
        this.onThreshold = onThreshold
        this.indicatorBounds = indicatorBounds
    }

    /**
     * The copy gets fresh default local settings and a cloned IndicatorBounds.
     */
    fun clone(): SignalSetup {
        return SignalSetup(
            this.id,
            this.name,
            this.onThreshold,
            this.indicatorBounds.clone()
        )
    }

    companion object {
        /**
         * Returns the index of the first choice that name starts with, or -1; order matters, so
         * "temp2" against ["te", "temp"] returns 0.
         */
        fun getStartsWithIndex(name: String, choices: Array<String>): Int {
            var choiceIx = -1

            for (ix in choices.indices) {
                val choice = choices[ix]

                if (name.startsWith(choice)) {
                    choiceIx = ix
                    break
                }
            }

            return choiceIx
        }
    }
}
