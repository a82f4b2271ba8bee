package com.calrania.fakebook.android;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes 16-bit samples at once; a device's blocks a streaming write for
 * as long as the samples play, and the metronome's timing rests on that.
 */
@Implements(AudioTrack.class)
public class ShadowBlockingAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		try {
			// This sleeps even when isBlocking is false, whereas a non-blocking platform write
			// returns at once.
			Thread.sleep(1000L * sizeInShorts / 44100);
		} catch (InterruptedException e) {
			return 0;
		}
		return sizeInShorts;
	}
}
