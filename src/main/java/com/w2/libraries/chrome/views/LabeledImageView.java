/*
 * Builds a vertical LinearLayout in code with an ImageView above a TextView, both centred
 * horizontally; the two setters forward to those children.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;

/**
 * An image with a text label under it, built in code.
 */
public class LabeledImageView extends LinearLayout {

    private ImageView imageView;
    private TextView labelView;

    public LabeledImageView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Called only from the one-argument constructor, so there is no XML-inflation constructor and
     * the view can only be created in code.
     */
    private void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        imageView = new ImageView(getContext());
        // The image is added first, so the label sits below it in the vertical layout.
        addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        labelView = new TextView(getContext());
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setTextColor(getResources().getColor(R.color.dark_grey));
        addView(labelView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
    }
}
