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
 * Re-record, play and done buttons shown after a take. Each tap is passed to the delegate.
 */
public class DoneRecordingLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = DoneRecordingLinearLayout.class.getSimpleName();

    public interface DoneRecordingViewDelegate {
        void onReRecordButtonClick(DoneRecordingLinearLayout layout);

        void onPlayButtonClick(DoneRecordingLinearLayout layout);

        void onDoneButtonClick(DoneRecordingLinearLayout layout);
    }

    private DoneRecordingViewDelegate delegate;

    private ViewGroup parentView;

    public DoneRecordingLinearLayout(Context context, DoneRecordingViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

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
