/*
 * Ties a recorder's run to the view's time in its parent, using main-looper runnables:
 * addToParentView starts the recorder and schedules a stop after recordingMaxDuration ms, then a
 * polling runnable checks the recorder every 20 ms before calling the delegate. A boolean guards
 * the recorder so stopRecording reaches it at most once per run, and removing both runnables on
 * every stop keeps a removed view from calling the delegate.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.logging.LoggingHelper;

/**
 * Shown while recording. It owns the recorder's run: recording starts when the view is added to its
 * parent and stops after the maximum duration; the delegate is told once the recorder has finished
 * its file. Removing the view earlier stops the recording too, and the delegate is not told.
 */
public class RecordingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    private static final String TAG = RecordingFrameLayout.class.getSimpleName();

    /**
     * Together the poll step and the cap allow 2000 / 20 = 100 polls before the delegate is called
     * regardless.
     */
    private static final long RECORDER_POLL_MS = 20;
    /**
     * A recorder whose thread failed stays "not recording"; the delegate is told after this anyway.
     */
    private static final long RECORDER_WAIT_MAX_MS = 2000;

    /**
     * What this view needs from a recorder. AudioRecorder implements it.
     */
    public interface IRecorder {
        void startRecording();

        void stopRecording();

        /**
         * false from stopRecording() until the recording thread has written its last bytes and
         * closed the file; true again after that.
         */
        boolean isRecording();
    }

    public interface RecordingViewDelegate {
        void onRecordingFinished(RecordingFrameLayout layout);
    }

    private IRecorder recorder;

    private RecordingViewDelegate delegate;

    private ViewGroup parentView;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * In milliseconds. Must be set before addToParentView(), which starts the recording.
     */
    private int recordingMaxDuration;

    /**
     * True between startRecording and the first stopRecording; it keeps a stop at the maximum
     * duration followed by a removal from stopping the recorder twice.
     */
    private boolean recording;

    /**
     * Grows by 20 per poll and is reset to 0 when the maximum duration is reached, so each run
     * gets the full wait.
     */
    private long waitedForRecorderMs;

    public RecordingFrameLayout(Context context, IRecorder recorder, RecordingViewDelegate delegate) {
        super(context);
        this.recorder = recorder;
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        TextView recordingTextView = new TextView(getContext());
        recordingTextView.setGravity(Gravity.CENTER);
        recordingTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        LocaManager.getInstance().setViewText(getContext(), recordingTextView, R.string.vr_recording_in_progress);
        addView(recordingTextView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setRecordingMaxDuration(int recordingMaxDuration) {
        this.recordingMaxDuration = recordingMaxDuration;
    }

    private Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            LoggingHelper.d(TAG, "Max duration of %d ms reached", recordingMaxDuration);
            stopRecording();
            // Timeline for a 5000 ms maximum: the recorder stops at 5000 ms, and the delegate is
            // called once the recorder reports recording again, or at about 7000 ms when the 2000
            // ms cap runs out.
            waitedForRecorderMs = 0;
            handler.post(recorderFinished);
        }
    };

    /**
     * Playback and transfer read the file next, so the delegate waits for the recording thread.
     */
    private Runnable recorderFinished = new Runnable() {
        @Override
        public void run() {
            // Keeps polling only while the recorder reports not recording and the cap is not
            // reached; once isRecording() is true or 100 polls have passed, the delegate is
            // called.
            if (!recorder.isRecording() && waitedForRecorderMs < RECORDER_WAIT_MAX_MS) {
                waitedForRecorderMs += RECORDER_POLL_MS;
                handler.postDelayed(recorderFinished, RECORDER_POLL_MS);
                return;
            }
            delegate.onRecordingFinished(RecordingFrameLayout.this);
        }
    };

    private void startRecording() {
        LoggingHelper.d(TAG, "Recording for %d ms", recordingMaxDuration);
        recording = true;
        recorder.startRecording();
        handler.postDelayed(maxDurationReached, recordingMaxDuration);
    }

    private void stopRecording() {
        // Both runnables are dropped first, so a stop from removeFromParentView also ends any
        // pending poll, and the delegate is never called afterwards.
        handler.removeCallbacks(maxDurationReached);
        handler.removeCallbacks(recorderFinished);
        if (recording) {
            recording = false;
            recorder.stopRecording();
        }
    }

    @Override
    public void removeFromParentView() {
        // Leaving before the maximum duration (close, disconnect) ends the recording here.
        stopRecording();
        // Requires an earlier addToParentView(), because parentView is null until then.
        parentView.removeView(this);
        parentView = null;
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        parentView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Recording starts only after the view is in its parent, and startRecording posts the stop
        // timer right after the recorder starts.
        startRecording();
    }
}
