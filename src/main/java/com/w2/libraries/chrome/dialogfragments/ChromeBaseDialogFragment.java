/*
 * Base for the app's dialog fragments that tracks, in one static list shared by every subclass
 * instance, which of them are currently started. It posts ChromeOpened on the bus when the first
 * one starts and ChromeClosed when the last one leaves through cancel, dismiss or stop. Subclasses
 * supply their content through onConfigureView. onCreateView wraps that content with window setup
 * that keeps the dialog unfocusable until it is shown, then appends a version label. Optional
 * cancel and dismiss listeners run before the close bookkeeping.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.w2.libraries.chrome.events.ChromeClosed;
import com.w2.libraries.chrome.events.ChromeOpened;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;

abstract public class ChromeBaseDialogFragment extends DialogFragment
{
    private static final String TAG = "ChromeBaseDialogFragment";
    /**
     * Shared by all subclass instances; the open and closed events depend on its size going from 0
     * to 1 and back to 0. An instance is listed at most once, because both adding and removing
     * check contains first.
     */
    private static ArrayList<ChromeBaseDialogFragment> _sChromeDialogsCurrentlyOpen = new ArrayList<ChromeBaseDialogFragment>();
    private DialogInterface.OnCancelListener _onCancelListener;
    private DialogInterface.OnDismissListener _onDismissListener;
    private TextView _versionLabelTextView = null;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        _onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        _onCancelListener = onCancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        if (_onCancelListener != null)
        {
            _onCancelListener.onCancel(dialogInterface);
        }

        sendChromeClosedMessage();

        super.onCancel(dialogInterface);
    }

    /**
     * A cancel is normally followed by a dismiss, so both callbacks may call
     * sendChromeClosedMessage for one close; the contains check turns the second call into a
     * no-op.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        if (_onDismissListener != null)
        {
            _onDismissListener.onDismiss(dialogInterface);
        }

        sendChromeClosedMessage();

        super.onDismiss(dialogInterface);
    }

    /**
     * The dialog is dismissed rather than kept when the host stops, and the state-loss variant
     * avoids an exception if state is already saved. Calling sendChromeClosedMessage here and
     * again from onDismiss still posts at most one ChromeClosed.
     */
    @Override
    public void onStop()
    {
        dismissAllowingStateLoss();
        sendChromeClosedMessage();
        super.onStop();
    }

    /**
     * Posts ChromeClosed only when this instance was listed and removing it empties the list. For
     * example, with two dialogs open, closing the first posts nothing and closing the second posts
     * once.
     */
    private void sendChromeClosedMessage()
    {
        if(_sChromeDialogsCurrentlyOpen.contains(this))
        {
            _sChromeDialogsCurrentlyOpen.remove(this);

            if(_sChromeDialogsCurrentlyOpen.size() == 0)
            {
                WWEventBus.getInstance().post(new ChromeClosed());
                LoggingHelper.i(TAG, "Chrome is closed");
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(!_sChromeDialogsCurrentlyOpen.contains(this))
        {
            _sChromeDialogsCurrentlyOpen.add(this);

            // Only the first started dialog posts ChromeOpened, but the log below is written for
            // every newly listed dialog.
            if(_sChromeDialogsCurrentlyOpen.size() == 1)
            {
                WWEventBus.getInstance().post(new ChromeOpened());
            }

            LoggingHelper.i(TAG, "Chrome is opened");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        // The subclass view is built first. It may be null, which is handled after the window
        // setup.
        View containerView = onConfigureView(inflater, container, savedInstanceState);

        // Enable this to tell the OS that we don't want the Immersive Mode popping in
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Copies the host activity's system UI visibility so the dialog window keeps the same bar
        // state as the activity.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The dialog can be gone by the time the show callback runs; without this check
                // the getWindow calls below would throw.
                if (getDialog() == null)
                {
                    return;
                }
                // Enable this to tell the OS that we are now ready to immerse
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
            }
        });

        if (containerView == null)
        {
            containerView = super.onCreateView(inflater, container, savedInstanceState);
        }

        // The cast requires the returned view to be a ViewGroup or null; a null view gets no
        // label.
        _addVersionLabelIfNeeded((ViewGroup)containerView);

        return containerView;
    }

    /**
     * Adds the label at most once per instance, because _versionLabelTextView stays set
     * afterwards. With version "1.2" and build "34", the text reads "v1.2 (34)  ", ending in two
     * spaces.
     */
    private void _addVersionLabelIfNeeded(ViewGroup containerView)
    {
        if (containerView != null && _versionLabelTextView == null)
        {
            _versionLabelTextView = new TextView(getActivity());
            _versionLabelTextView.setText(String.format("v%s (%s)  ", WWApplication.getAppVersionString(getActivity()), WWApplication.getAppBuildString(getActivity())));
            _versionLabelTextView.setTextColor(Color.WHITE);

            _versionLabelTextView.setTextSize(10.0f);
            ViewGroup.LayoutParams layoutParams = null;
            if (_versionLabelTextView.getLayoutParams() == null)
            {
                // Placement depends on the container type. FrameLayout uses gravity,
                // RelativeLayout uses parent-alignment rules, and any other ViewGroup gets plain
                // wrap-content parameters with no bottom-right placement.
                if (containerView instanceof FrameLayout)
                {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM|Gravity.RIGHT;
                }
                else if (containerView instanceof RelativeLayout)
                {
                    layoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                else
                {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                _versionLabelTextView.setLayoutParams(layoutParams);
            }
            // This gravity only aligns the text inside the label's own bounds; it does not move
            // the label within the container.
            _versionLabelTextView.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
            containerView.addView(_versionLabelTextView);
        }
    }

    /**
     * Returns the dialog content; returning null makes onCreateView fall back to the superclass
     * view.
     */
    abstract protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
