/*
 * Builds a horizontal row of SLOT_COUNT slot views of equal width. Each slot is tagged with its
 * index, and all slots share one click listener. A tap counts only while the layout is enabled. It
 * then marks that one slot selected, clears the others, and hands the index and view to the
 * delegate given at construction. setEnabled copies the state onto every slot, so both the
 * layout's flag and each slot's own flag hold taps back.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.views.LabeledImageView;
import com.w2.logging.LoggingHelper;

/**
 * A row of sound slots, one LabeledImageView per slot. Tapping a slot marks it selected and reports
 * its index to the delegate. While disabled, taps on the slots are ignored.
 */
public class SlotSelectionLinearLayout extends VoiceRecorderLinearLayout {
    private static final String TAG = SlotSelectionLinearLayout.class.getSimpleName();

    /**
     * Slots are numbered from 0. Slot n is recorded as VOICE&lt;n&gt;.
     */
    public static final int SLOT_COUNT = 5;

    /**
     * Called on each accepted tap after the selection has been updated, so the delegate already
     * sees the tapped view as selected.
     */
    public interface SlotSelectionDelegate {
        void onSlotSelected(SlotSelectionLinearLayout layout, int index, LabeledImageView imageView);
    }

    private SlotSelectionDelegate delegate;

    /**
     * Filled in order by initialize(); the listener walks it to clear every other selection.
     */
    private LabeledImageView[] slotViews = new LabeledImageView[SLOT_COUNT];

    public SlotSelectionLinearLayout(Context context, SlotSelectionDelegate delegate) {
        super(context);
        this.delegate = delegate;
        // slotOnClickListener is a field initializer, which runs after super() and before this
        // body, so it is already assigned when initialize() hands it to each slot.
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        for (int i = 0; i < SLOT_COUNT; i++) {
            LabeledImageView slotView = new LabeledImageView(getContext());
            slotView.setImageResource(android.R.drawable.ic_btn_speak_now);
            // Labels count from 1 while tags count from 0: the slot tagged 2 shows the label
            // formatted with 3.
            slotView.setLabel(getContext().getString(R.string.vr_slot_label, i + 1));
            // The tag is the only link from a clicked view back to its index; onClick unboxes it
            // as an Integer.
            slotView.setTag(i);
            slotView.setOnClickListener(slotOnClickListener);
            slotViews[i] = slotView;
            // Width 0 with weight 1 gives each of the five slots a fifth of the row.
            addView(slotView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private View.OnClickListener slotOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // performClick() reaches the listener even on a disabled view, so the layout checks too.
            if (!isEnabled()) {
                return;
            }
            int index = (Integer) v.getTag();
            for (LabeledImageView slotView : slotViews) {
                // Comparing by identity selects only the tapped view. Tapping an already selected
                // slot keeps it selected and still notifies the delegate.
                slotView.setSelected(slotView == v);
            }
            LoggingHelper.d(TAG, "Slot %d selected", index);
            // The delegate must be non-null, because it is called without a check on every
            // accepted tap.
            delegate.onSlotSelected(SlotSelectionLinearLayout.this, index, (LabeledImageView) v);
        }
    };

    /**
     * Also enables or disables every slot, so a disabled layout takes no slot taps.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The layout's own flag is set first, so the listener's isEnabled() check already reflects
        // the new state.
        super.setEnabled(enabled);
        for (LabeledImageView slotView : slotViews) {
            slotView.setEnabled(enabled);
        }
    }
}
