/*
 * Records microphone audio into a per-slot file and plays a slot's saved recording back.
 * prepareForRecordingInSlot must run first: it resolves the slot's file path and creates the
 * AudioRecordingRunnable that startRecording launches on a new thread. That thread probes for a
 * working AudioRecord configuration through findAudioRecord. The probe writes the chosen rate,
 * format, channel and buffer size into static fields that playback later reuses. playRecord
 * releases any previous AudioTrack and hands a new one to a background task, which loads the
 * slot's bytes and streams them to that track.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements RecordingFrameLayout.IRecorder {

    public static final String TAG = "AudioRecorder";
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int ROBOT_SAMPLING_RATE = 13500;
    private String outputFile;
    /**
     * These are static and shared by every instance. findAudioRecord overwrites them with the
     * configuration it found, so the sampleRate and audioFormat that playRecord uses follow the
     * last successful probe.
     */
    public static int
            channelInConfig = AudioFormat.CHANNEL_IN_MONO,
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public static int
            sampleRate = 44100;
    public static int
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelInConfig, audioFormat);
    private Context _context;
    private AudioRecordingRunnable recordingTask;
    /**
     * Probe order for findAudioRecord is highest rate first. For each rate, 16-bit is tried before
     * 8-bit, and each of those with both channel settings, so there are at most 4 × 2 × 2 = 16
     * attempts.
     */
    private static int[] mSampleRates = new int[]{
            44100,
            22050,
            11025,
            8000
    };
    private static short[] mAudioFormats = new short[]{
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT
    };
    private static short[] mChannelConfigs = new short[]{
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_OUT_STEREO
    };
    private AudioTrack audioTrack;
    private int slotIndex;


    /**
     * Keeps its own reference to the track, so a later playRecord that replaces the outer field
     * does not change which track this task writes to.
     */
    private class PlayAudioAsyncTask extends AsyncTask<Integer, Void, Void> {
        AudioTrack audioTrack;
        Context context;

        public PlayAudioAsyncTask(Context context, AudioTrack audioTrack) {
            this.audioTrack = audioTrack;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Integer... slotIndexes) {
            int index = slotIndexes[0];

            byte[] recordContent = SoundFileHelper.getContentForRecordWithIndex(context, WWConfiguration.getApplicationName(), index);

            // If the slot has no saved content, there is nothing to play and the task ends
            // quietly.
            if (recordContent == null)
                return null;

            if (audioTrack == null) {
                LoggingHelper.e(TAG, "audio track is not initialised ");
                return null;
            }
            // Held while playing, so playRecord() cannot release the track under this write.
            synchronized (audioTrack) {
                if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {

                    // With MODE_STREAM, write blocks while the data is queued, so stop() follows
                    // only after the whole buffer has been passed on.
                    audioTrack.play();
                    audioTrack.write(recordContent, 0, recordContent.length);

                    audioTrack.stop();
                } else
                    LoggingHelper.e(TAG, "audio track is not initialised ");
            }
            return null;
        }
    }

    public AudioRecorder(Context context) {
        _context = context;
    }

    /**
     * Must run before startRecording. Each call builds a fresh runnable, so a stop flag set on an
     * earlier runnable does not carry over.
     */
    public void prepareForRecordingInSlot(int slotIndex) {
        this.slotIndex = slotIndex;
        outputFile = SoundFileHelper.getFullPathToAudioFile(
                _context,
                WWConfiguration.getApplicationName(),
                this.slotIndex);
        recordingTask = new AudioRecordingRunnable(outputFile);
    }

    public void startRecording() {
        if (outputFile != null) {
            // Each call starts another thread on the same runnable, and all such threads share its
            // one stop flag.
            new Thread(recordingTask).start();
        }
    }

    public void stopRecording() {
        // Setting the flag only asks the loop to end. The recording thread closes the file and
        // releases the recorder after its current read.
        if (recordingTask != null && recordingTask.isRecording()) {
            recordingTask.stop();
        }
    }

    public boolean isRecording() {
        return recordingTask.isRecording();
    }

    /**
     * Stops capture, deletes the slot's file and gives a new runnable for the same path. It also
     * releases any playback track, so the next playRecord builds a fresh one.
     */
    public void resetCurrentRecordingSession() {
        stopRecording();
        SoundFileHelper.removeUserRecordForSlot(
                _context,
                WWConfiguration.getApplicationName(),
                this.slotIndex);
        recordingTask = new AudioRecordingRunnable(outputFile);
        if (audioTrack != null) {
            audioTrack.stop();
            synchronized (audioTrack) {
                audioTrack.release();
            }
        }
        audioTrack = null;
    }

    public void playRecord() {
        if (audioTrack != null) {
            // stop() ends a write still running in the background; the lock waits for it to return.
            audioTrack.stop();
            synchronized (audioTrack) {
                audioTrack.release();
            }
        }

        // Playback uses the static sampleRate and audioFormat, which findAudioRecord may have
        // changed. Output is mono in every case.
        int buffLength = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat);

        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat, buffLength, AudioTrack.MODE_STREAM);

        // The slot index is the task's single argument and is read back as slotIndexes[0].
        new PlayAudioAsyncTask(_context, audioTrack).execute(slotIndex);
    }


    /**
     * Returns the first combination whose AudioRecord reaches STATE_INITIALIZED, or null if none
     * does. Rejected recorders are released, and an exception moves on to the next combination.
     * For example, if 44100 Hz fails for all four format/channel pairs, 22050 Hz with 16-bit mono
     * is tried next.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : mAudioFormats) {
                for (short channelConfig : mChannelConfigs) {
                    try {
                        LoggingHelper.d(TAG,"Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);
                        // the shared buffer size is also used by the recording thread
                        AudioRecorder.bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig,
                                audioFormat);

                        // getMinBufferSize reports unsupported parameters by returning
                        // ERROR_BAD_VALUE or ERROR instead of a size.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(AUDIO_SOURCE, rate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
                                sampleRate = rate;
                                AudioRecorder.audioFormat = audioFormat;
                                AudioRecorder.channelInConfig = channelConfig;
                                return recorder;
                            }
                            recorder.release();

                        }
                    } catch (Exception e) {
                        LoggingHelper.e(TAG, rate + "Exception, keep trying.",e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recording thread
     */
    private class AudioRecordingRunnable implements Runnable {

        /**
         * volatile so that a stop() called from another thread is seen by the recording loop
         * without locking.
         */
        private volatile boolean mStop;
        private String outputFilePath;

        public AudioRecordingRunnable(String outputFile) {
            outputFilePath = outputFile;
        }

        public void stop() {
            mStop = true;
        }

        public boolean isRecording() {
            return !mStop;
        }

        public void run() {
            // An empty path ends the run at once and marks it stopped before any recorder is
            // created.
            if (outputFilePath.isEmpty())
            {
                mStop = true;
                return;
            }

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            LoggingHelper.v(TAG, "Starting recording…");
            AudioRecord recorder = findAudioRecord();
            // Read after findAudioRecord, so the buffer matches the size found for the chosen
            // configuration.
            int bufferSize = AudioRecorder.bufferSize;
            if(recorder == null) {
                LoggingHelper.e(TAG, "Recorder is null");
                mStop = true;
                return;
            }
            byte[] buffer = new byte[bufferSize];

            recorder.startRecording();

            BufferedOutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(outputFilePath));
            } catch (FileNotFoundException e) {
                LoggingHelper.e(TAG, "File not found for recording ", e);
                recorder.stop();
                recorder.release();
                mStop = true;
                return;
            }

            while (!mStop) {
                // status is the number of bytes read, or a negative error code.
                int status = recorder.read(buffer, 0, bufferSize);

                // Stop recording if reading audio data fails. This and a write error leave the
                // loop, so the file is closed and the recorder released below.
                if(status == AudioRecord.ERROR_INVALID_OPERATION || status == AudioRecord.ERROR_BAD_VALUE) {
                    LoggingHelper.e(TAG, "Error reading audio data!");
                    break;
                }

                try {
                    // Only the bytes this read gave are saved.
                    os.write(buffer, 0, Math.max(status, 0));
                } catch (IOException e) {
                    LoggingHelper.e(TAG, "Error saving recording ", e);
                    break;
                }
            }

            try {
                // The recorder goes first, so a close that fails after a write error still frees it.
                recorder.stop();
                recorder.release();
                os.close();
                LoggingHelper.v(TAG, "Recording done…");
                mStop = false;
            } catch (IOException e) {
                LoggingHelper.e(TAG, "Error when releasing", e);
            }
        }
    }

}
