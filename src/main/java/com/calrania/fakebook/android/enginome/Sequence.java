package com.calrania.fakebook.android.enginome;

import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

public class Sequence implements Enginome.Ticks {

    public static final int MIN_TEMPO = 20;
    public static final int MAX_TEMPO = 240;

    public static final int QUARTERS = 1;
    public static final int EIGHTS = 2;
    public static final int TRIPLETS = 3;
    public static final int SIXTEENTHS = 4;

    /**
     * Static and keyed by raw resource id, so each sound is decoded once per process and shared by
     * every Sequence; key 0 is silence.
     */
    private static final Map<Integer, short[]> mSamples = new TreeMap<>();
    private final int[] mSoundResource;
    private final Runnable[] mRunnable;
    private int mSubdivision;
    private int mLength;
    private float mTotalVolume = 1;
    private int mTempo = 60;

    public Sequence(int[] soundResource, Runnable[] runnable, int subdivision, View view) throws IOException {
        mSoundResource = soundResource;
        mRunnable = runnable;
        mSubdivision = subdivision;
        // Ticks beyond the end of either array play silence or post nothing.
        mLength = Math.max(mSoundResource.length, mRunnable.length);

        // Precaution to ensure no NullPointerException
        mSamples.put(0, new short[SAMPLE_RATE * 3]);

        // Load all samples from raw resources
        for (int resource : mSoundResource) {
            if (!mSamples.containsKey(resource)) {
                // Holds 3 s of samples, enough for MAX_PERIOD; whatever the wav does not fill
                // stays zero.
                mSamples.put(resource, new short[SAMPLE_RATE * 3]);
                InputStream wav = view.getResources().openRawResource(resource);
                try {
                    readWav(wav, mSamples.get(resource));
                } finally {
                    wav.close();
                }
            }
        }
    }

    public int tempo() {
        return mTempo;
    }

    public int tempo(int bpm) {
        mTempo = Math.max(MIN_TEMPO, Math.min(MAX_TEMPO, bpm));
        return mTempo;
    }

    public int subdivision() {
        return mSubdivision;
    }

    public int signature() {
        return mLength / mSubdivision;
    }

    public void signature(int measures) {
        // The length may exceed both arrays; the extra ticks are silent.
        mLength = measures * mSubdivision;
    }

    public float volume() {
        return mTotalVolume;
    }

    public void volume(float percent) {
        mTotalVolume = Math.min(Math.max(percent, 0), 1);
    }

    @Override
    public float period() {
        // Seconds per tick, e.g. 120 bpm in eighths gives 60 / 120 / 2 = 0.25; the tempo limits
        // keep it between 1/16 s (240, sixteenths) and 3 s (20, quarters).
        return 60f / mTempo / mSubdivision;
    }

    @Override
    public int next(int tick) {
        // mLength must be positive: zero, from empty arrays or signature(0), makes this divide by
        // zero.
        return ++tick % mLength;
    }

    @Override
    public short[] sample(int tick) {
        int sound = 0;
        // Volume only switches between silence and the full sample; it does not scale it.
        if (mSoundResource.length > tick && mTotalVolume > 0) {
            sound = mSoundResource[tick];
        }
        return mSamples.get(sound);
    }

    @Override
    public Runnable runnable(int tick) {
        Runnable runnable = null;
        if (mRunnable.length > tick) {
            runnable = mRunnable[tick];
        }
        return runnable;
    }

    /**
     * Used with wav files consisting of 16 bit PCM mono samples at 44100Hz
     */
    private void readWav(InputStream stream, short[] buffer) throws IOException {
        // Large enough for the 44 byte header or up to 5512 bytes of sample data
        ByteBuffer header = ByteBuffer.allocate(Math.max(44, 5512));
        // Wav stream string is ASCII and bytes are little endian int and shorts
        header.order(ByteOrder.LITTLE_ENDIAN);
        stream.read(header.array(), header.arrayOffset(), 44);
        ((Buffer) header).rewind();
        // Read the header data used by Encoding of PCM 16 bit
        // Skip to the audio format at offset 20
        ((Buffer) header).position(header.position() + 20);
        short audioFormat = header.getShort();  //20
        short numChannels = header.getShort();  //22
        int sampleRate = header.getInt();       //24
        // Skip byte rate and block align, 4+2 bytes after sample rate
        ((Buffer) header).position(header.position() + 6);
        short bitsPerSample = header.getShort();//34
        // Seek for data chunk ("data" read as a little endian int)
        while (header.getInt() != 1635017060) {
            // After the chunk id, getInt reads the chunk's length, which is skipped before reading
            // the next 8-byte id and length.
            stream.skip(header.getInt());
            ((Buffer) header).rewind();
            stream.read(header.array(), header.arrayOffset(), 8);
            ((Buffer) header).rewind();
        }
        int dataLength = header.getInt();
        // 5512 bytes are 2756 samples, 1/16 s at 44100 Hz, so a sound never outlasts the shortest
        // tick.
        if (1 != audioFormat ||
                SAMPLE_CHANNELS != numChannels ||
                SAMPLE_RATE != sampleRate ||
                SAMPLE_BITS != bitsPerSample ||
                5512 < dataLength ||
                0 >= dataLength) {
            throw new IOException("Unsupported wav format");
        }
        // Read 16 bit samples
        ((Buffer) header).clear();
        stream.read(header.array(), header.arrayOffset(), dataLength);
        // Only the first dataLength / 2 shorts are replaced; the short view keeps the
        // little-endian order.
        for (int i = 0; i < dataLength / SAMPLE_BYTES; ++i) {
            buffer[i] = header.asShortBuffer().get(i);
        }
    }

}
