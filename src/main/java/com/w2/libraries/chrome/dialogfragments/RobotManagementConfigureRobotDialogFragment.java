/*
 * Shows a form, built in code, that renames a connected robot and sets one of four personalities.
 * When the view is made, the robot is looked up once by id among the connected robots, and the
 * name field and radio group start from its current values. Done reads the values back, sends them
 * through RobotImpl.configure and opens a confirmation dialog over this one. If no connected robot
 * has the id, the form shows defaults and Done only closes the dialog.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.logging.LoggingHelper;

/**
 * Configures a connected robot: its name and its personality (colour index 0..3). Done sends both
 * to the robot and shows RobotManagementActionConfirmedDialogFragment on top, which dismisses this
 * dialog when it closes.
 */
public class RobotManagementConfigureRobotDialogFragment extends ChromeBaseDialogFragment
{
    private static final String TAG = "RobotManagementConfigureRobotDialogFragment";
    private static final int PERSONALITY_COUNT = 4;

    /**
     * Set only by getInstance. It must match getRobotId of a connected robot for Done to send
     * anything.
     */
    private int mRobotId;
    private EditText mNameText;
    private RadioGroup mPersonalityGroup;

    public static RobotManagementConfigureRobotDialogFragment getInstance(int robotId)
    {
        RobotManagementConfigureRobotDialogFragment fragment = new RobotManagementConfigureRobotDialogFragment();
        fragment.mRobotId = robotId;
        return fragment;
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The robot is looked up once here. The Done handler captures this reference, so Done acts
        // on the robot found now rather than searching again.
        final RobotImpl robot = findRobot();

        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(getResources().getColor(R.color.dark_grey));

        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        panel.addView(newLabel(R.string.configure_robot_title));

        mNameText = new EditText(getActivity());
        mNameText.setSingleLine(true);
        if (robot != null)
        {
            mNameText.setText(robot.getName());
        }
        panel.addView(mNameText);

        panel.addView(newLabel(R.string.configure_robot_personality));

        mPersonalityGroup = new RadioGroup(getActivity());
        // The robot's current personality is preselected; the first one when it has none of these.
        Integer currentPersonality = robot == null ? null : robot.getPersonalityColorIndex();
        // A missing value, or one of 4 or more, falls back to the first option. Example: index 2
        // checks the third button, while 7 or null checks the first.
        int selected = currentPersonality != null && currentPersonality < PERSONALITY_COUNT ? currentPersonality : 0;
        for (int i = 0; i < PERSONALITY_COUNT; i++)
        {
            RadioButton option = new RadioButton(getActivity());
            // RadioGroup.check and getCheckedRadioButtonId work by view id, so each button needs a
            // distinct one.
            option.setId(View.generateViewId());
            option.setTextColor(Color.WHITE);
            // The options are labelled 1 to 4, while the index sent to the robot runs from 0 to 3.
            option.setText(getString(R.string.configure_robot_personality_option, i + 1));
            mPersonalityGroup.addView(option);
            if (i == selected)
            {
                mPersonalityGroup.check(option.getId());
            }
        }
        panel.addView(mPersonalityGroup);

        Button doneButton = new Button(getActivity());
        LocaManager.getInstance().setViewText(getActivity(), doneButton, R.string.configure_robot_apply);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                applyConfiguration(robot);
            }
        });
        panel.addView(doneButton);

        return root;
    }

    private TextView newLabel(int resId)
    {
        TextView label = new TextView(getActivity());
        label.setTextColor(Color.WHITE);
        LocaManager.getInstance().setViewText(getActivity(), label, resId);
        // Labels get the regular typeface from the assets path, while the edit field and buttons
        // keep the default one.
        Helper.setTypeFace("fonts/bariol_regular.ttf", label, getActivity());
        return label;
    }

    /**
     * The connected robot with this dialog's robot id, or null.
     */
    private RobotImpl findRobot()
    {
        for (Robot robot : Helper.getAllConnectedRobotsOrEmptyList(getActivity()))
        {
            if (robot.getRobotId() == mRobotId)
            {
                // The cast relies on every connected robot being a RobotImpl.
                return (RobotImpl) robot;
            }
        }
        LoggingHelper.e(TAG, "Cannot find robot in connected robots. Robot id: " + mRobotId);
        return null;
    }

    private void applyConfiguration(RobotImpl robot)
    {
        // No robot was found when the view was built, so there is nothing to send and the dialog
        // simply closes.
        if (robot == null)
        {
            dismiss();
            return;
        }

        // The checked button's position in the group is the personality index, because the buttons
        // were added in order 0 to 3. Example: the third button gives 2.
        int personality = mPersonalityGroup.indexOfChild(
                mPersonalityGroup.findViewById(mPersonalityGroup.getCheckedRadioButtonId()));
        robot.configure(mNameText.getText().toString(), personality);

        RobotManagementActionConfirmedDialogFragment confirmFragment =
                RobotManagementActionConfirmedDialogFragment.getInstance(this, mRobotId);
        // The translucent full-screen style lets this dialog, which stays open, show through
        // behind the confirmation.
        confirmFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        confirmFragment.show(getActivity().getSupportFragmentManager(), "RobotManagementActionConfirmedDialogFragment");
    }
}
