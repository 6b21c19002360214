/*
 * Plays alert audio for panel signals in two ways. Each buzzer resource becomes a LoopingSound on
 * a shared SoundPool, which loops or pauses while any signal whose settings pick that sound is in
 * its chosen state. ChangeSound objects, one per signal added through EventBus, speak an on, off
 * or blinking clip through MediaPlayers and feed them to a single SoundQueue, so clips play one
 * after another. loadSounds must run first; signalChanged pushes changes, playScheduledSounds
 * re-evaluates everything on each call, and stopAndReleaseSounds unregisters and frees the
 * players. Signal settings and the mute flag are read from GopherMonitorService.myData on every
 * call.
 */
package com.obdavan.gopherMonitor

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

import com.obdavan.gopherMonitor.utils.DeanUtil

import java.time.Duration
import java.time.Instant
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SoundHandler {

    companion object {
        /**
         * Number of change-sound sets, copied from ChangeSound.soundCount by loadSounds and read
         * by suggestSoundId.
         */
        var changeSoundCount: Int = 0
            private set
        /**
         * Created on first use and shared by every LoopingSound; up to eight streams can play at
         * once.
         */
        private val sharedSoundPool: SoundPool by lazy {
            val builder = SoundPool.Builder()
            builder.setMaxStreams(8)
            val attrb = AudioAttributes.Builder()
            attrb.setUsage(AudioAttributes.USAGE_GAME)
            attrb.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            builder.setAudioAttributes(attrb.build())
            builder.build()
        }

        /**
         * The array index is the sound id: loadSounds makes one LoopingSound per entry keyed by
         * it, and a signal's localSettings.soundId selects it.
         */
        private val buzzerSoundResourceIds = arrayOf(
            R.raw.buzzer_operation_game,
            R.raw.buzzer_wrong_answer,
            R.raw.buzzer_industrial,
            R.raw.buzzer_4,
            R.raw.alarm_agri_scifi_danger,
            R.raw.alarm_300hz,
            R.raw.alarm_chirp_220_440,
            R.raw.alarm_plucks,
            R.raw.voice_trouble_on,
        )

        /**
         * Maps a signal name to a change-sound set by its match position in the signal_names
         * array, wrapped into the set count; for example, a match at index 7 with 5 sets gives 2,
         * and no match gives 0. Relies on loadSounds having set changeSoundCount.
         */
        fun suggestSoundId(name: String) : Int {

            val choices = GopherMonitorApplication.getAppContext().resources.getStringArray(R.array.signal_names)
            val ix = SignalSetup.getStartsWithIndex(name, choices)
            if(ix == -1)
                return 0
            return ix % changeSoundCount

        }
    }

    /**
     * Pairs a player with the signal it speaks for, so the queue can drop older clips of the same
     * signal.
     */
    private class SoundQueueItem(val mp: MediaPlayer, val signalId: Int)

    /**
     * Plays queued clips one at a time: the head is the playing clip, and each completion removes
     * it and starts the next.
     */
    private inner class SoundQueue() {
        private val queue: LinkedList<SoundQueueItem> = LinkedList()

        fun add(sound: SoundQueueItem) {

            clearOlder(sound.signalId)
            queue.add(sound)
            // A size of one means the queue was empty before, so nothing is playing and this clip
            // starts now; otherwise it waits for soundCompleted.
            if (queue.size == 1) {
                sound.mp.start()
            }
        }

        fun soundCompleted(sound: MediaPlayer) {
            val item = queue.peekFirst()
            // Only the head can be playing, so a completion for any other player leaves the queue
            // as it is.
            if (sound != item?.mp) {
                Log.i("GopherMonitorService", "soundCompleted didn't match... weird")
            } else {
                queue.removeFirst()
            }

            // Runs before the next start, so clips queued before a mute or a sound change are not
            // played.
            clearMutes()

            // A player that fails to start is dropped and the one after it tried.
            var nextItem = queue.peekFirst()
            while (nextItem != null) {
                val next = nextItem.mp
                try {
                    next.start()
                    break
                } catch (e: IllegalStateException) {
                    Log.e("GopherMonitorService", "soundCompleted: failed to start queued player", e)
                    queue.removeFirstOrNull()
                    nextItem = queue.peekFirst()
                }

            }
        }

        /**
         * Drops a released player; if it was the head, that counts as its completion, so the next
         * item starts.
         */
        fun remove(sound: MediaPlayer) {
            val head = queue.peekFirst()
            // The head is spared here because removing it must go through soundCompleted, which
            // starts the next clip.
            queue.removeAll { it !== head && it.mp == sound }
            if (head?.mp == sound) {
                soundCompleted(sound)
            }
        }

        private fun clearMutes() {
            // Muting the whole app drops every waiting clip, which leaves the per-signal check
            // below nothing to do.
            if (GopherMonitorService.myData.muteApp) {
                queue.clear()
            }

            val mutes = ArrayList<SoundQueueItem>()
            for(item in queue) {
                val signal = GopherMonitorService.myData.panelSetup.getSignalById(item.signalId)
                if(signal == null)
                    continue
                val pref = signal.localSettings
                // A signal with a soundId other than -1 is voiced by a looping buzzer instead, so
                // its change clips are dropped just like muted or ignored ones.
                if (pref.mute || pref.ignore || pref.soundId != -1) {
                    mutes.add(item)
                }
            }
            for(item in mutes) {
                queue.remove(item)
            }
        }

        /**
         * Keeps only the newest clip per signal: queued items with the same signal id are dropped,
         * except the head, which may already be playing.
         */
        private fun clearOlder(signalId: Int) {
            val older = ArrayList<SoundQueueItem>()
            var isFirst = true
            for(item in queue) {
                if(isFirst) {
                    isFirst = false
                    continue
                }
                if (item.signalId == signalId) {
                    older.add(item)
                }
            }
            for(item in older) {
                queue.remove(item)
            }
        }

    }


    /**
     * Speaks a signal's on, off or blinking clip from the set chosen by its changeSoundId, keeping
     * the last three changes to detect blinking.
     */
    private class ChangeSound(val signalId: Int, val queue: SoundQueue) {
        companion object {
            private const val MAX_BLINK_PERIOD_MS = 2500
            // each entry holds the on, off and blinking sound of one set
            private val allChangeSounds = arrayOf(
                arrayOf(R.raw.voice_alarm_on, R.raw.voice_alarm_off, R.raw.voice_alarm_blinking),
                arrayOf(R.raw.voice_trouble_on, R.raw.voice_trouble_off, R.raw.voice_trouble_blinking),
                arrayOf(R.raw.voice_supervisory_on, R.raw.voice_supervisory_off, R.raw.voice_supervisory_blinking),
                arrayOf(R.raw.voice_ac_power_on, R.raw.voice_ac_power_off, R.raw.voice_ac_power_blinking),
                arrayOf(R.raw.voice_ground_fault_on, R.raw.voice_ground_fault_off, R.raw.voice_ground_fault_blinking),
            )

            public val soundCount: Int
                get() {
                    return allChangeSounds.size
                }
        }

        var onPlayer: MediaPlayer? = null
        var offPlayer: MediaPlayer? = null
        var blinkPlayer: MediaPlayer? = null
        /**
         * Set while players are being released, so late prepare callbacks discard their player;
         * cleared when a new set loads.
         */
        private var unload: Boolean = false
        // Counts the loads, so a player prepared for an earlier set is not taken into a later one.
        private var loadCount = 0
        /**
         * The set whose players are loaded; -1 means none, and a difference from the signal's
         * setting triggers a reload in playSound.
         */
        var changeSoundId: Int = -1
        private val changesForFullCycle = LinkedList<SignalChange>()
        /**
         * Last clip queued: 0 on, 1 off, 2 blinking, -1 none; the same state is never queued twice
         * in a row.
         */
        private var lastPlay = -1

        fun signalChanged(change: SignalChange) {
            changesForFullCycle.add(change)
            // Only three changes are needed to judge blinking, so older ones are dropped.
            if(changesForFullCycle.size > 3) {
                changesForFullCycle.removeFirst()
            }
            playSound(GopherMonitorService.serverNow())
        }



        fun playSound(serverTime: Instant) {
            val signal = GopherMonitorService.myData.panelSetup.getSignalById(signalId)
            if(signal == null) {
                return
            }
            val pref = signal.localSettings

            // The set is read again on each call, so a settings change swaps players on the next
            // scheduled pass.
            if(changeSoundId != pref.changeSoundId) {
                if(changeSoundId >= 0)
                    unloadSounds()
                changeSoundId = pref.changeSoundId
                loadSounds()
            }
            if(changeSoundId < 0)
                return

            // Players are assigned asynchronously once prepared; until all three are ready nothing
            // plays and lastPlay stays unchanged, so a later call plays the current state.
            val on = onPlayer ?: return
            val off = offPlayer ?: return
            val blink = blinkPlayer ?: return


            if(changesForFullCycle.size == 0) {
                return
            }
            val newestChange = changesForFullCycle.last

            // A muted change still updates lastPlay below, so it counts as spoken and is not
            // replayed after unmuting.
            val isMuted = GopherMonitorService.myData.muteApp || pref.mute || pref.ignore || (pref.soundId != -1)



            // three recent changes within a short period mean the signal is blinking
            val isBlinking = if(changesForFullCycle.size == 3) {
                val oldestChange = changesForFullCycle.first
                val lastPeriod = Duration.between(oldestChange.time, newestChange.time)
                val sinceMostRecent = Duration.between(newestChange.time, serverTime)
                // Blinking holds while the three changes fit in 2500 ms and the newest is no older
                // than that span plus one second. For changes at 0, 1000 and 2000 ms the span is
                // 2000 and blinkEnd is 3000, so blinking lasts until 5000 ms; after that the
                // steady on or off clip is spoken.
                val blinkEnd = 1000 + lastPeriod.toMillis()
                (lastPeriod.toMillis() <= MAX_BLINK_PERIOD_MS && sinceMostRecent.toMillis() <= blinkEnd)
            } else {
                false
            }

            if(isBlinking) {
                if(lastPlay == 2) { // don't replay if it is the same..
                    return
                }
                lastPlay = 2
                if(!isMuted)
                    queue.add(SoundQueueItem(blink, signalId))
            } else if(newestChange.on) {
                if(lastPlay == 0) { // don't replay if it is the same..
                    return
                }
                lastPlay = 0
                if(!isMuted)
                    queue.add(SoundQueueItem(on, signalId))
            } else {
                if(lastPlay == 1) { // don't replay if it is the same..
                    return
                }
                lastPlay = 1
                if(!isMuted)
                    queue.add(SoundQueueItem(off, signalId))
            }

        }


        private fun loadSounds(soundIds: Array<Int>) {
            // Each load gets a new number that its callbacks capture; a prepare finishing after
            // another load has started sees a different loadCount and releases its player.
            val load = ++loadCount
            for(ix in soundIds.indices) {
                val resid = soundIds[ix]
                val player = MediaPlayer()
                val resources = GopherMonitorApplication.getAppContext().resources
                val afd = resources.openRawResourceFd(resid)
                player.setDataSource(afd)
                afd.close()
                player.setOnPreparedListener { mp: MediaPlayer ->
                    if(unload || load != loadCount) {
                        unloadSound(mp)
                        return@setOnPreparedListener
                    }
                    // The index in the set decides the role: 0 on, 1 off, 2 blinking.
                    when(ix) {
                        0 -> onPlayer = mp
                        1 -> offPlayer = mp
                        2 -> blinkPlayer = mp
                    }
                }
                // Completion advances the shared queue, so the next waiting clip starts.
                player.setOnCompletionListener { mp: MediaPlayer ->
                    queue.soundCompleted(mp)
                }

                player.prepareAsync()
            }

        }

        private fun loadSounds() {
            // An id outside the set table, such as -1 for no change sound, releases the current
            // players instead.
            if(changeSoundId >= 0 && changeSoundId < allChangeSounds.size) {
                unload = false
                val onOffBlinkIds = allChangeSounds[changeSoundId]
                loadSounds(onOffBlinkIds)
            } else {
                unloadSounds()
            }
        }

        fun unloadSounds() {
            // Guards against releasing twice; loadSounds clears the flag.
            if(unload)
                return
            unload = true
            var mp = onPlayer
            if(mp != null)
                unloadSound(mp)
            mp = offPlayer
            if(mp != null)
                unloadSound(mp)
            mp = blinkPlayer
            if(mp != null)
                unloadSound(mp)
            onPlayer = null
            offPlayer = null
            blinkPlayer = null

        }

        /**
         * Errors from stopping or releasing the player are ignored, so the queue cleanup below
         * still runs.
         */
        private fun unloadSound(mp: MediaPlayer) {
            try {
                mp.stop()
            } catch (t: Throwable) {

            }
            try {
                mp.release()
            } catch (t: Throwable) {

            }
            // Taking the player out of the queue keeps a released player from being started; if it
            // was playing, the next clip begins.
            queue.remove(mp)
        }

    }

    /**
     * Loops one buzzer on the shared SoundPool while any signal set to this sound is in its chosen
     * state; it is started once and afterwards paused and resumed.
     */
    private inner class LoopingSound(private val soundId: Int, val resid: Int) {
        private var playing = false
        private var lastActionTime: Instant = Instant.EPOCH
        /**
         * At least 100 ms must pass since the last start or pause before starting, and 500 ms
         * before pausing, so brief flickers do not toggle the sound.
         */
        private val MIN_TIME_BEFORE_ON = 100
        private val MIN_TIME_BEFORE_OFF = 500
        private var loadedSoundId = -1
        private var activeStreamId = -1
        /**
         * True until the first successful play; later starts resume the paused stream.
         */
        private var playOnce = true

        init {
            val descriptor = GopherMonitorApplication.getAppContext().resources.openRawResourceFd(resid)
            // SoundPool loads asynchronously and returns the id at once; a play before loading
            // ends returns 0 and is retried on a later call.
            loadedSoundId = sharedSoundPool.load(descriptor, 1)
            descriptor.close()
        }

        fun doSoundAction(serverTime: Instant, ids: List<Int>) {

            DeanUtil.requireMainThread()
            val duration = Duration.between(lastActionTime, serverTime).toMillis()
            var shouldPlay = false
            val data = GopherMonitorService.myData

            if(!data.muteApp) {
                for(id in ids) {
                    val signal = data.panelSetup.getSignalById(id)
                    if(signal == null) {
                        continue
                    }
                    val settings = signal.localSettings
                    if(settings.mute) {
                        continue
                    }
                    if(settings.ignore) {
                        continue
                    }
                    if(settings.soundId != soundId) {
                        continue
                    }
                    val timeSinceOff = Duration.between(settings.instantOff, serverTime).toMillis()
                    val timeSinceOn = Duration.between(settings.instantOn, serverTime).toMillis()
                    // soundWhen true plays while the signal is on, false while it is off, and the
                    // sound keeps going for 500 ms after the state leaves; for example, on at 10.0
                    // s, off at 10.2 s and checked at 10.4 s still plays.
                    if(settings.soundWhen) {
                        shouldPlay = settings.instantOn > settings.instantOff || timeSinceOff < MIN_TIME_BEFORE_OFF
                    } else {
                        shouldPlay = settings.instantOff > settings.instantOn || timeSinceOn < MIN_TIME_BEFORE_OFF
                    }
                    if(shouldPlay) {
                        break
                    }
                }
            }
            try {
                if(shouldPlay) {
                    if(duration < MIN_TIME_BEFORE_ON) {
                        return
                    }
                    if(playing) {
                        return
                    }
                    if(soundId < 0) {
                        return
                    }
                    lastActionTime = serverTime
                    if(playOnce) {
                        if(loadedSoundId != -1) {
                            // A loop count of -1 repeats until paused or stopped.
                            activeStreamId = sharedSoundPool.play(loadedSoundId, 1.0f, 1.0f, 1, -1, 1.0f)
                            // SoundPool.play returns 0 when the stream could not be started;
                            // playOnce and playing stay unchanged, so the next call tries to play
                            // again.
                            if (activeStreamId == 0) {
                                return
                            }
                        }
                        playOnce = false
                    } else {
                        if(activeStreamId != -1) {
                            sharedSoundPool.resume(activeStreamId)
                        }
                    }

                    playing = true
                } else {
                    // Pausing needs 500 ms since the last action, so a sound started 200 ms ago
                    // keeps playing.
                    if(duration < MIN_TIME_BEFORE_OFF) {
                        return
                    }
                    if(!playing) {
                        return
                    }
                    lastActionTime = serverTime

                    if(activeStreamId != -1)
                        sharedSoundPool.pause(activeStreamId)

                    playing = false
                }
            } catch (t: Throwable) {
                Log.e("GopherMonitorService", "playSound: ", t)
            }
        }



        /**
         * Stops the stream, frees the sample and resets the flags, so a later play would start
         * fresh.
         */
        fun unloadSounds() {

            if(activeStreamId != -1) {
                sharedSoundPool.stop(activeStreamId)
                activeStreamId = -1
            }
            if(loadedSoundId != -1) {
                sharedSoundPool.unload(loadedSoundId)
                loadedSoundId = -1
            }
            playing = false
            playOnce = true

        }

    }

    /**
     * Keyed by buzzer index, the same value signals store as soundId.
     */
    private val loopingSounds = LinkedHashMap<Int, LoopingSound>()
    /**
     * One ChangeSound per signal, filled and emptied by SignalSetupChange events.
     */
    private val signalIdToChangeSound = LinkedHashMap<Int, ChangeSound>()
    /**
     * A single queue shared by all ChangeSounds, so clips from different signals never overlap.
     */
    private val changeSoundQueue = SoundQueue()


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onMessageEvent(event: PanelSetup.SignalSetupChange) {

        when(event.what) {
            // An added signal gets a ChangeSound, and a removed one loses it and its players are
            // released; other events are ignored.
            PanelSetup.WHAT_SIGNAL -> {
                val id = event.signal.id
                when(event.kind) {
                    PanelSetup.KIND_ADD -> {
                        signalIdToChangeSound.put(id, ChangeSound(id, changeSoundQueue))
                    }
                    PanelSetup.KIND_REM -> {
                        val old = signalIdToChangeSound[id]
                        signalIdToChangeSound.remove(id)
                        old?.unloadSounds()
                    }
                    else -> {

                    }
                }
            }
        }

    }

    /**
     * Signals not yet added by a SignalSetupChange event have no ChangeSound and are ignored.
     */
    fun signalChanged(change: SignalChange) {

        val soundObj = signalIdToChangeSound[change.id]
        soundObj?.signalChanged(change)

    }

    private fun unloadAllChangeSounds() {
        for(changeSound in signalIdToChangeSound.values) {
            changeSound.unloadSounds()
        }
        signalIdToChangeSound.clear()
    }

    /**
     * Must run before the other methods: it fills loopingSounds and subscribes to setup events,
     * which stopAndReleaseSounds undoes.
     */
    fun loadSounds() {
        changeSoundCount = ChangeSound.soundCount

        val len = buzzerSoundResourceIds.size
        for(ix in 0 until len) {
            val resid = buzzerSoundResourceIds[ix]
            loopingSounds.put(ix, LoopingSound(ix, resid))
        }

        EventBus.getDefault().register(this)

    }



    /**
     * Meant for repeated calls: each pass gives every looping sound the full signal list and lets
     * each change sound re-check blinking and its chosen set at the current server time.
     */
    fun playScheduledSounds() {
        val signalIds = ArrayList<Int>()
        val data = GopherMonitorService.myData
        for(signal in data.panelSetup.signals) {
            signalIds.add(signal.id)
        }
        val serverTime = GopherMonitorService.serverNow()
        for(player in loopingSounds.values) {
            player.doSoundAction(serverTime, signalIds)
        }
        for(player in signalIdToChangeSound.values) {
            player.playSound(serverTime)
        }
    }

    fun stopAndReleaseSounds() {
        // Unregistering first stops setup events from adding new change sounds while players are
        // released.
        EventBus.getDefault().unregister(this)
        for(player in loopingSounds.values) {
            player.unloadSounds()
        }
        unloadAllChangeSounds()
    }



}
