/*
 * Wraps an Android SoundPool that plays short sounds on the alarm stream, with at most maxStream
 * sounds at once. load hands out sample IDs, and the load-complete listener records each sample
 * that loaded without error. play starts a recorded sample at once; otherwise it keeps the request
 * as the single pending sound, which the listener plays when that sample finishes loading. With
 * interruptedFlag set, play first stops the last stream it started, and stop ends that stream;
 * onDestroy releases the pool.
 */
package com.jallevel.foundation.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

class SoundPoolHelper(private val interruptedFlag: Boolean = true, maxStream: Int = 1) {

    private var mSoundPool: SoundPool? = null
    private val loadedSound: MutableList<Int> = mutableListOf()
    /**
     * -1 means nothing is pending; only one request is kept, so a later play of another unloaded
     * sample replaces it.
     */
    private var waitPlaySoundID: Int = -1
    private var waitPlaySoundRate = 1.0f
    private var waitPlayLoop = 0

    init {
        mSoundPool = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val attributes = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Speech content routed through the alarm stream on API 21 and up.
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_ALARM).build()
            } else {
                null
            }
            SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(maxStream).build()

        } else {
            // Before API 21 the pool is built directly on the alarm stream.
            SoundPool(maxStream, AudioManager.STREAM_ALARM, 0)
        }

        // A sound requested before it finished loading is played once loading completes
        mSoundPool?.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
            if (status == 0) {
                loadedSound.add(sampleId)
                if (sampleId == waitPlaySoundID) {
                    lastStreamID = soundPool?.play(waitPlaySoundID, 1.0f, 1.0f, 1, waitPlayLoop, waitPlaySoundRate) ?: -1
                    waitPlaySoundID = -1
                }
            }

        })
    }

    private var lastStreamID: Int = -1

    fun onDestroy() {
        mSoundPool?.release()
    }

    /**
     * Returns the sample ID that play expects, or null when there is no pool; the last argument is
     * the load priority.
     */
    fun load(context: Context, res: Int): Int? = mSoundPool?.load(context, res, 1)

    fun play(soundID: Int?, rate:Float = 1.0f, loop:Int = 0) {
        if (soundID == null) {
            return
        }

        // A sample is only played directly once the load listener has recorded it as loaded.
        if (loadedSound.contains(soundID)) {
            if (interruptedFlag) {
                // Only positive values are real stream IDs; -1 marks no stream.
                if (lastStreamID > 0) {
                    mSoundPool?.stop(lastStreamID)
                }
            }

            // Full volume on both channels, priority 1; a loop of 0 plays once and -1 repeats
            // until stopped.
            lastStreamID = mSoundPool?.play(soundID, 1.0f, 1.0f, 1, loop, rate) ?: -1
        } else {
            waitPlaySoundID = soundID
            waitPlaySoundRate = rate
            waitPlayLoop = loop
        }
    }

    fun stop() {
        if (lastStreamID > 0) {
            mSoundPool?.stop(lastStreamID)
            // Reset so a second stop call does nothing.
            lastStreamID = -1
        }
    }
}
