package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.util.List;

/**
 * Can be launched from the Configure Robot Dialog or the Update Firmware Dialog.
 * This is a final confirmation of the completion of either action.
 */
public class RobotManagementActionConfirmedDialogFragment extends ChromeBaseDialogFragment
{

    private String LOG_TAG = "RobotManagementConfigureConfirmedDialogFragment";

    private ImageView mCloseButton;

    // Instance variables that will be used to dismiss the Configure Robot Dialog and/or the Update Firmware Dialog
    RobotManagementConfigureRobotDialogFragment mConfigureRobotDialogFragment;
    /**
     * At most one of these is set, depending on which getInstance overload created this dialog.
     * The other stays null.
     */
    RobotManagementHardwareUpdateRobotDialogFragment mFirmwareUpdateDialogFragment;

    //Use robot Id to show correct robot image and name
    private int mRobotId;

    /**
     * Used from the configure dialog. Either exit button also dismisses that dialog.
     */
    public static RobotManagementActionConfirmedDialogFragment getInstance(RobotManagementConfigureRobotDialogFragment configureRobotDialogFragment, int robotId)
    {
        RobotManagementActionConfirmedDialogFragment robotManagementActionConfirmedDialogFragment = new RobotManagementActionConfirmedDialogFragment();
        robotManagementActionConfirmedDialogFragment.mConfigureRobotDialogFragment = configureRobotDialogFragment;
        robotManagementActionConfirmedDialogFragment.mRobotId = robotId;
        return robotManagementActionConfirmedDialogFragment;
    }

    /**
     * Used from the firmware update dialog. Either exit button also dismisses that dialog.
     */
    public static RobotManagementActionConfirmedDialogFragment getInstance(RobotManagementHardwareUpdateRobotDialogFragment hardwareUpdateRobotDialogFragment, int robotId)
    {
        RobotManagementActionConfirmedDialogFragment robotManagementActionConfirmedDialogFragment = new RobotManagementActionConfirmedDialogFragment();
        robotManagementActionConfirmedDialogFragment.mFirmwareUpdateDialogFragment = hardwareUpdateRobotDialogFragment;
        robotManagementActionConfirmedDialogFragment.mRobotId = robotId;
        return robotManagementActionConfirmedDialogFragment;
    }


    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a non-null container this two-argument inflate attaches the layout and returns the
        // container itself.
        View view = inflater.inflate(R.layout.dialogfragment_rm_action_confirm, container);

        setRobotNameAndImage(view);
        // Must run before setFTUE, which sets mCloseButton's visibility.
        setExitButtons(view);
        setFTUE(view);

        return view;
    }

    @Override
    public void onStart()
    {
        // The view exists by now because onCreateView has returned. This runs before super.onStart
        // registers the dialog as open.
        preventBackKeystroke();
        super.onStart();
    }

    /**
     * First Time User Experience: The background and close button are different
     * 1st Time: The background uses the FTUE color and the close button is hidden.
     * 2nd Time +: The background is dark grey and the close button is shown.
     */
    private void setFTUE(View view) {
        RelativeLayout rlConfigConfirmViewHolder = (RelativeLayout)view.findViewById(R.id.configure_confirm_view_holder);
        // The first-time flag is cleared as soon as this screen shows. Only the first confirmation
        // gets the FTUE background and a hidden close button.
        if (WWConfiguration.getInstance().getFirstTimeUserExperience())
        {
            rlConfigConfirmViewHolder.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            // With the close button gone and back blocked, the next arrow is the only way out on
            // first run.
            mCloseButton.setVisibility(View.GONE);
            WWConfiguration.getInstance().setFirstUserExperience(false,getActivity());
        }
        else
        {
            rlConfigConfirmViewHolder.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Depending on whether this is called by the Configure button or the Firmware Update button
     * dismiss that dialog and this one
     */
    private void setExitButtons(View view)
    {
        mCloseButton = (ImageView) view.findViewById(R.id.configure_done_fragment_close);
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LoggingHelper.i(LOG_TAG,"Close button clicked, go to control fragment");
                // Dismisses the dialog that launched this one first, then this one.
                if (mConfigureRobotDialogFragment != null)
                {
                    mConfigureRobotDialogFragment.dismiss();
                }
                if (mFirmwareUpdateDialogFragment != null)
                {
                    mFirmwareUpdateDialogFragment.dismiss();
                }
                dismiss();
            }
        });

        ImageView buttonTempOKFinish = (ImageView) view.findViewById(R.id.configure_done_next_arrow);
        // Same dismissal as the close button; only the log message differs.
        buttonTempOKFinish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LoggingHelper.i(LOG_TAG,"Next button clicked, go to Story page");
                if (mConfigureRobotDialogFragment != null)
                {
                    mConfigureRobotDialogFragment.dismiss();
                }
                if (mFirmwareUpdateDialogFragment != null)
                {
                    mFirmwareUpdateDialogFragment.dismiss();
                }
                dismiss();
            }
        });
    }

    /**
     * Get the name and image of the robot in question.
     */
    private void setRobotNameAndImage(View view) {
        TextView confirmationMessageTextView = (TextView) view.findViewById(R.id.confirm_message);
        LocaManager.getInstance().setViewText(getActivity(), confirmationMessageTextView, R.string.configure_done);
        Helper.setTypeFace("fonts/bariol_regular.ttf", confirmationMessageTextView, getActivity());

        ImageView robotImageView = (ImageView) view.findViewById(R.id.configure_robot_image);
        TextView robotNameTextView = (TextView) view.findViewById(R.id.configure_robot_name);
        Helper.setTypeFace( "fonts/bariol_regular.ttf", robotNameTextView, getActivity());

        //Get the Robot Impl of the RobotId that launched this fragment
        List<? extends Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        // With no connected robots, the name and image stay as in the layout and nothing is
        // logged.
        if (robots.size()> 0)
        {
            RobotImpl robotImpl = null;
            for (Robot robot : robots)
            {
                // Matched by robot id; the first match wins.
                if (robot.getRobotId() == mRobotId)
                {
                    robotImpl = (RobotImpl) robot;
                    break;
                }
            }
            if (robotImpl != null)
            {
                robotNameTextView.setText(robotImpl.getName());
                Helper.setPeronalityColorToRobotImage(robotImpl.getPersonalityColorIndex().toString(), robotImpl.getRobotTypeInternal(), robotImageView, true);
            }
            else
            {
                // The name and image stay as in the layout.
                LoggingHelper.e(LOG_TAG,"Cannot find robot in connected robots. Robot id: "+mRobotId);
            }
        }
    }


    /**
     * Prevent this dialog from being dismissed by pressing the back button
     */
    private void preventBackKeystroke()
    {
        // The view must be focusable in touch mode to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes both the down and up events of the back key; all other keys pass
                // through.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    return true;
                }
                return false;
            }
        });

    }
}
