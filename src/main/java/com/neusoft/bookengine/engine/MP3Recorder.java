/*
 * Captures mono 16-bit microphone audio on a worker thread and streams it through a LAME encoder
 * into the named file. start() sets the volatile mIsRecording flag and spawns the thread that runs
 * record(). stop() clears the flag and joins that thread, so the file is finished and closed by
 * the time stop() returns. The thread clears the flag itself when recording fails, so
 * isRecording() also turns false after an error.
 */
package com.neusoft.bookengine.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into an MP3 file (mono, 16-bit PCM encoded by jump3r) until stopped.
 */
public class MP3Recorder {
    private static final String TAG = "MP3Recorder";
    private static final int BIT_RATE = 32;

    private final String mFileName;
    private final int mSampleRate;
    /**
     * Written by start(), stop() and the recording thread, and read by the loop on every pass; it
     * is volatile so the loop sees stop()'s change.
     */
    private volatile boolean mIsRecording;
    private Thread mThread;

    public MP3Recorder(String fileName, int sampleRate) {
        mFileName = fileName;
        mSampleRate = sampleRate;
    }

    public synchronized void start() {
        // A second start() while recording is ignored, so only one thread writes the file.
        if (mIsRecording) {
            return;
        }
        mIsRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
    }

    public void stop() {
        mIsRecording = false;
        Thread thread = mThread;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the recording thread may still be running in that
                // case.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private void record() {
        int minBuffer = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the larger of the platform minimum and 4096 bytes. For example, a
        // 3584-byte minimum gives 8192, and a negative error result from getMinBufferSize still
        // gives 8192.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 2);
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false),
                BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        OutputStream out = null;
        try {
            out = new FileOutputStream(mFileName);
            audioRecord.startRecording();
            while (mIsRecording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                }
            }
            // Flushes the samples the encoder still holds once the loop ends.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            mIsRecording = false;
            audioRecord.release();
            encoder.close();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "cannot close " + mFileName, e);
                }
            }
        }
    }
}
