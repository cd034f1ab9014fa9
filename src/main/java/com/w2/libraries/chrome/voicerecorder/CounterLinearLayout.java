/*
 * Runs a three-step countdown on the main looper, tied to the view's time in its parent:
 * addToParentView shows the first number and schedules a step that reposts itself every second,
 * and removeFromParentView cancels any pending step before detaching. The delegate hears once,
 * when the count reaches zero.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

/**
 * Counts down 3, 2, 1 (one number a second) once it is added to its parent, then tells the
 * delegate. Removing it from the parent cancels a countdown still running.
 */
public class CounterLinearLayout extends VoiceRecorderLinearLayout {
    private static final String TAG = CounterLinearLayout.class.getSimpleName();

    private static final int COUNT_FROM = 3;
    private static final long STEP_MS = 1000;

    public interface CounterViewDelegate {
        void onAnimationFinished(CounterLinearLayout counterLinearLayout);
    }

    private CounterViewDelegate delegate;

    private TextView counterTextView;

    /**
     * A main-looper handler, so every step updates the TextView on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The number on screen; 0 means the countdown is over.
     */
    private int currentCount;

    public CounterLinearLayout(Context context, CounterViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    private void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        counterTextView = new TextView(getContext());
        counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        counterTextView.setGravity(Gravity.CENTER);
        counterTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        addView(counterTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private Runnable countDownStep = new Runnable() {
        @Override
        public void run() {
            // Worked through: added at 0 s showing 3, then 2 at 1 s and 1 at 2 s; at 3 s the count
            // reaches 0 and the delegate is called without a new step being posted.
            currentCount--;
            if (currentCount > 0) {
                counterTextView.setText(String.valueOf(currentCount));
                handler.postDelayed(countDownStep, STEP_MS);
            } else {
                LoggingHelper.d(TAG, "Countdown finished");
                delegate.onAnimationFinished(CounterLinearLayout.this);
            }
        }
    };

    private void startCountDown() {
        // Resets to 3 each time, so adding the view again after a removal starts a full countdown.
        currentCount = COUNT_FROM;
        counterTextView.setText(String.valueOf(currentCount));
        // The first step runs a full second later, so 3 stays on screen for one second like the
        // other numbers.
        handler.postDelayed(countDownStep, STEP_MS);
    }

    @Override
    public void removeFromParentView() {
        // A pending step would otherwise call the delegate after this view is gone.
        handler.removeCallbacks(countDownStep);
        super.removeFromParentView();
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        super.addToParentView(parentView);
        startCountDown();
    }
}
