/*
 * A full-size FrameLayout holding one localized back-to-application button, whose clicks go to the
 * listener given at construction. The owner attaches it with addToParentView, which remembers the
 * parent and adds the view with margins. It detaches it with removeFromParentView, which clears
 * that reference, so a remove must follow an add.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

public class BackToApplicationFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    private View.OnClickListener onClickListener;

    private ViewGroup parentView;

    public BackToApplicationFrameLayout(Context context, View.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
        initialize();
    }

    private void initialize() {
        // Inflates the layout into this view itself, so the button can be found only after this
        // call.
        inflate(getContext(), R.layout.vr_back_to_application_view, this);

        Button backToApp = (Button) findViewById(R.id.button_back_to_app);
        backToApp.setOnClickListener(onClickListener);
        LocaManager.getInstance().setViewText(getContext(), backToApp, R.string.record_back_to_app);
    }

    /**
     * Returns parameters expected for this view when attaching it to the parent view.
     * @return FrameLayout.LayoutParams
     */
    private FrameLayout.LayoutParams getExpectedLayoutParams() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Side margins come from a dimension resource. Vertical margins are 15 dp converted to
        // pixels, for example 30 px at a display density of 2.0.
        int sideMargin = getResources().getDimensionPixelSize(R.dimen.slot_view_side_gap);
        int verticalMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        param.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
        return param;
    }

    /**
     * Removes this view from parent view.
     */
    @Override
    public void removeFromParentView() {
        parentView.removeView(this);
        // Cleared so the detached view no longer holds a reference to its former parent.
        parentView = null;
    }

    @Override
    public void addToParentView(ViewGroup parentView) {
        this.parentView = parentView;
        parentView.addView(this, getExpectedLayoutParams());
    }
}
