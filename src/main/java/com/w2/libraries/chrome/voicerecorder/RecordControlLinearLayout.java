/*
 * A horizontal, centred row of record, play and transfer buttons made through the inherited
 * addButton; each listener passes the tap and this layout to the matching delegate method, so the
 * delegate can tell which layout the tap came from.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.w2.libraries.chrome.R;

/**
 * Record, play and transfer buttons for the chosen slot. Each tap is passed to the delegate.
 */
public class RecordControlLinearLayout extends VoiceRecorderLinearLayout {
    public interface RecordControlViewDelegate {
        void onRecordButtonClick(RecordControlLinearLayout recordControlLinearLayout);

        void onPlayButtonClick(RecordControlLinearLayout recordControlLinearLayout);

        void onTransferClick(RecordControlLinearLayout recordControlLinearLayout);
    }

    /**
     * Dereferenced on every tap without a null check, so a null delegate passed to the constructor
     * makes a tap throw.
     */
    private RecordControlViewDelegate delegate;

    public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Added in the order record, play, transfer, which is their start-to-end order in the row.
        addButton(R.string.vr_button_record, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onRecordButtonClick(RecordControlLinearLayout.this);
            }
        });
        addButton(R.string.vr_button_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onPlayButtonClick(RecordControlLinearLayout.this);
            }
        });
        addButton(R.string.vr_button_transfer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onTransferClick(RecordControlLinearLayout.this);
            }
        });
    }
}
