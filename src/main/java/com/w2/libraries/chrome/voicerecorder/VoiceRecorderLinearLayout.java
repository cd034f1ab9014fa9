/*
 * Base for the recorder dialog's rows and columns. Subclasses fill themselves in code, can add
 * equally weighted buttons through addButton, and are moved into and out of a dialog frame by
 * addToParentView and removeFromParentView, which keep the current parent between the calls.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.localization.LocaManager;

/**
 * A row or column of the recorder dialog that the dialog places into one of its frames and takes
 * out again; filled in code by the subclass.
 */
abstract class VoiceRecorderLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    /**
     * Remembered by addToParentView so removeFromParentView needs no argument; null while
     * detached.
     */
    private ViewGroup parentView;

    VoiceRecorderLinearLayout(Context context) {
        super(context);
    }

    /**
     * Adds an equally wide button with the string's text.
     */
    void addButton(int textResId, OnClickListener onClickListener) {
        Button button = new Button(getContext());
        // The text comes from the resource id through LocaManager rather than from a direct
        // setText.
        LocaManager.getInstance().setViewText(getContext(), button, textResId);
        button.setOnClickListener(onClickListener);
        // Width 0 with weight 1 gives every button added this way an equal share of the layout.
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
        // Adding again before a remove fails in ViewGroup.addView, since a view can have only one
        // parent.
        parentView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
