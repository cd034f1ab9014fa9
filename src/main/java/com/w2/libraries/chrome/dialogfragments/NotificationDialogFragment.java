/*
 * Builds, in code rather than from a layout, a dark panel with a centred localized message and an
 * OK button. onConfigureView overrides the base dialog fragment's view hook and returns the
 * finished view tree. Pressing OK first dismisses the dialog and then passes the click on to the
 * listener supplied at construction.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

/**
 * A message with an OK button. OK dismisses the dialog and calls the listener given at
 * construction; cancelling calls the inherited cancel listener instead.
 */
public class NotificationDialogFragment extends ChromeBaseDialogFragment
{
    /**
     * The listener receives the OK button's view as its argument.
     */
    private final View.OnClickListener mOnAcknowledge;

    public NotificationDialogFragment(View.OnClickListener onAcknowledge)
    {
        mOnAcknowledge = onAcknowledge;
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(getResources().getColor(R.color.dark_grey));

        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // The panel wraps its content and is centred in the root, so the message and button sit in
        // the middle whatever size the dialog takes.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView message = new TextView(getActivity());
        message.setTextColor(Color.WHITE);
        LocaManager.getInstance().setViewText(getActivity(), message, R.string.notification_message);
        panel.addView(message);

        Button okButton = new Button(getActivity());
        LocaManager.getInstance().setViewText(getActivity(), okButton, R.string.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closing.
                dismiss();
                mOnAcknowledge.onClick(view);
            }
        });
        panel.addView(okButton);

        return root;
    }
}
