package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

/**
 * Record, play and transfer buttons for the chosen slot. Each tap is passed to the delegate.
 */
public class RecordControlLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = RecordControlLinearLayout.class.getSimpleName();

    public interface RecordControlViewDelegate {
        void onRecordButtonClick(RecordControlLinearLayout recordControlLinearLayout);

        void onPlayButtonClick(RecordControlLinearLayout recordControlLinearLayout);

        void onTransferClick(RecordControlLinearLayout recordControlLinearLayout);
    }

    private RecordControlViewDelegate delegate;

    private ViewGroup parentView;

    public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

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

    private void addButton(int textResId, View.OnClickListener onClickListener) {
        Button button = new Button(getContext());
        LocaManager.getInstance().setViewText(getContext(), button, textResId);
        button.setOnClickListener(onClickListener);
        addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void removeFromParentView() {
        // Requires an earlier addToParentView(), because parentView is null until then.
        parentView.removeView(this);
        parentView = null;
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        parentView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
