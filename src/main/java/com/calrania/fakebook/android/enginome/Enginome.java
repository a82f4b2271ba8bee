/*
 * Plays a repeating click pattern by streaming 16-bit mono PCM from a Ticks source into an
 * AudioTrack, writing one buffer per tick on its own urgent-audio thread. The audio thread reads
 * the shared mSequence on every tick, so a sequence set through sequence(Ticks) takes effect from
 * the next tick. With each buffer, it posts that tick's runnable to the View. start creates a
 * TickRunnable, stop only pauses it, and the audio thread then flushes, stops and releases the
 * track itself.
 */
package com.calrania.fakebook.android.enginome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.view.View;

public class Enginome {

    private final View mView;
    // Can change at any time
    private Ticks mSequence;
    // Has a lifecycle
    private TickRunnable mRunnable;

    public Enginome(Ticks sequence, View view) {
        mView = view;
        mSequence = sequence;
        preload();
    }

    public Ticks sequence() {
        return mSequence;
    }

    public void sequence(Ticks sequence) {
        mSequence = sequence;
    }

    public void start() {
        // A new TickRunnable starts its own thread. If the AudioTrack fails to initialise, no
        // thread runs and isStarted stays false.
        if (!isStarted()) {
            mRunnable = new TickRunnable();
        }
    }

    public void stop() {
        // This only pauses the track. A paused track still counts as started, so isStarted stays
        // true until the audio thread releases it.
        if (isStarted()) {
            mRunnable.stop();
        }
    }

    public void startStop() {
        if (isStarted()) {
            stop();
        } else {
            start();
        }
    }

    public boolean isStarted() {
        return mRunnable != null && mRunnable.isStarted();
    }

    private void preload() {
        Ticks tmpSequence = mSequence;
        // Do nothing sequence
        mSequence = new Ticks() {
            @Override
            public short[] sample(int index) {
                return new short[SAMPLE_RATE / 16];
            }

            @Override
            public int next(int index) {
                return index;
            }

            @Override
            public float period() {
                return Ticks.MIN_PERIOD;
            }

            @Override
            public Runnable runnable(int index) {
                return null;
            }
        };
        start();
        sleep(100);
        stop();
        mSequence = tmpSequence;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private class TickRunnable implements Runnable {

        private int mTick = 0;
        private final AudioTrack mAudioTrack;
        private double mTickTime = 0;

        TickRunnable() {
            // The buffer size is SAMPLE_RATE bytes, which holds 22050 16-bit mono samples, or half
            // a second of audio.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    Ticks.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Ticks.SAMPLE_RATE,
                    AudioTrack.MODE_STREAM);
            if (AudioTrack.STATE_INITIALIZED == mAudioTrack.getState()) {
                new Thread(this).start();
                // Blocks the caller, polling every 20 ms, until the new thread has called play, so
                // isStarted is true by the time start returns.
                while (!isStarted()) {
                    sleep(20);
                }
            }
        }

        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                System.gc();
                mAudioTrack.play();
                System.gc();
                mTickTime = System.currentTimeMillis();
                for (; ; ) {
                    // stop() only pauses from another thread; the loop notices here, flushes,
                    // stops and releases the track, which ends isStarted.
                    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.flush();
                        mAudioTrack.stop();
                        mAudioTrack.release();
                        return;
                    }
                    if (mSequence.runnable(mTick) != null) {
                        // mTickTime starts at the wall-clock time of play and grows by the
                        // duration of each buffer written. Its gap from now is therefore the delay
                        // until this tick's audio, which becomes the runnable's delay.
                        mView.postDelayed(mSequence.runnable(mTick), (long) (mTickTime - System.currentTimeMillis()));
                    }
                    mTickTime += writeTrack(mTick);
                    mTick = mSequence.next(mTick);
                }
            } catch (IllegalStateException e) {
            }
        }

        public boolean isStarted() {
            return mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                    mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED;
        }

        void stop() {
            try {
                mAudioTrack.pause();
                mAudioTrack.flush();
            } catch (IllegalStateException e) {
            }
        }

        private double writeTrack(int tick) {
            short[] buffer = mSequence.sample(tick);
            // Period is in seconds. For example, 0.25 s gives 11025 samples, which writeTrack
            // returns as 1000 * 11025 / 44100 = 250 ms. The sample buffer must hold at least that
            // many shorts.
            int sampleWriteCount = (int) (Ticks.SAMPLE_RATE * mSequence.period());
            int writeCount = mAudioTrack.write(buffer, 0, sampleWriteCount);
            return 1000 * (double) writeCount / Ticks.SAMPLE_RATE;
        }
    }

    public interface Ticks {
        float MIN_PERIOD = 1 / 16f;
        float MAX_PERIOD = 3f;
        int SAMPLE_CHANNELS = 1;
        int SAMPLE_RATE = 44100;
        int SAMPLE_BITS = 16;
        int SAMPLE_BYTES = 2;

        /**
         * @return a buffer capable to store MAX_PERIOD of audio
         */
        short[] sample(int tick);

        int next(int tick);

        float period();

        Runnable runnable(int tick);
    }
}
