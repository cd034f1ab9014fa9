/*
 * Builds a full-size frame that holds a centred column: a horizontal progress bar scaled 0 to 100,
 * with a percentage label under it. setNewProgress updates both together. The dialog inserts and
 * removes the frame through addToParentView and removeFromParentView, which keep the parent in a
 * field between the two calls. The calls must alternate, starting with add.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.w2.libraries.chrome.R;

import java.util.Locale;

/**
 * Shows the progress of a transfer to the robot as a bar and a percentage.
 */
public class TransmittingFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {
    /**
     * Set only between addToParentView and removeFromParentView; null otherwise.
     */
    private ViewGroup parentView;

    private ProgressBar progressBar;
    private TextView percentTextView;

    public TransmittingFrameLayout(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);

        // The horizontal style attribute gives a determinate bar; a ProgressBar with the default
        // style shows an indeterminate spinner.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets a percent go straight into setProgress with no scaling.
        progressBar.setMax(100);
        column.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        percentTextView = new TextView(getContext());
        percentTextView.setGravity(Gravity.CENTER);
        percentTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        column.addView(percentTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts at "0%" so the label is never blank before the first update.
        setNewProgress(0);
    }

    /**
     * @param percent 0 to 100
     */
    public void setNewProgress(int percent) {
        progressBar.setProgress(percent);
        // Locale.US keeps ASCII digits whatever the device locale, and "%%" prints a literal
        // percent sign, so 42 gives "42%".
        percentTextView.setText(String.format(Locale.US, "%d%%", percent));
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
        // The frame fills the parent. Adding it again before a remove fails in ViewGroup.addView,
        // since a view can have only one parent.
        parentView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
