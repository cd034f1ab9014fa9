/*
 * A horizontal, centred row of three buttons created through the inherited addButton, each with a
 * listener that forwards the tap and this layout to the matching delegate method.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.w2.libraries.chrome.R;

/**
 * Re-record, play and done buttons shown after a take. Each tap is passed to the delegate.
 */
public class DoneRecordingLinearLayout extends VoiceRecorderLinearLayout {
    public interface DoneRecordingViewDelegate {
        void onReRecordButtonClick(DoneRecordingLinearLayout layout);

        void onPlayButtonClick(DoneRecordingLinearLayout layout);

        void onDoneButtonClick(DoneRecordingLinearLayout layout);
    }

    /**
     * Read when a button is tapped, with no null check, so the constructor's delegate must not be
     * null.
     */
    private DoneRecordingViewDelegate delegate;

    public DoneRecordingLinearLayout(Context context, DoneRecordingViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Buttons are added in the order re-record, play, done, which is their start-to-end order
        // in the horizontal row.
        addButton(R.string.vr_button_rerecord, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onReRecordButtonClick(DoneRecordingLinearLayout.this);
            }
        });
        addButton(R.string.vr_button_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onPlayButtonClick(DoneRecordingLinearLayout.this);
            }
        });
        addButton(R.string.vr_button_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onDoneButtonClick(DoneRecordingLinearLayout.this);
            }
        });
    }
}
