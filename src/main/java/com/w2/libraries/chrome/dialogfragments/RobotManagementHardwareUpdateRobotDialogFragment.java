/*
 * Shows whether a connected robot's firmware or resources need updating, then runs that update and
 * shows its progress and outcome. onConfigureView runs the setup in order: initialize caches the
 * views, checkIfNeedsUpdate picks the "needed" or "complete" screen from UpdateManager's option,
 * setFTUE adjusts for the first-run experience, setButtons wires the clicks, and adjustLayout
 * sizes the robot column. Tapping update-now calls UpdateManager.updateRobotFirmware with this
 * fragment as callback, so percentageUpdate, didCompleteFirmwareUpdate and didFailFirmwareUpdate
 * later change the same cached views. On Chromebooks that button opens an instructions panel
 * instead, tracked by isInChromebookInstructionPage. On a first run with internet, a tutorial
 * video plays in a WebView while the update runs.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.update.UpdateManagerCallback;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.VideoWebChromeClient;
import com.w2.libraries.chrome.views.VideoWebViewClient;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;
import com.w2.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class RobotManagementHardwareUpdateRobotDialogFragment extends ChromeBaseDialogFragment implements UpdateManagerCallback {
    protected static final String LOG_TAG = RobotManagementHardwareUpdateRobotDialogFragment.class.getSimpleName();

    /**
     * Created only in setVideo, so it stays null when no video was started; the completion and
     * failure callbacks check for null before leaving fullscreen.
     */
    private VideoWebChromeClient mVideoWebChromeClient;

    /**
     * Assigned into mProgressBar when the video is started, so percentageUpdate and
     * showUpdateCompleteScreen then act on this bar instead of the normal one.
     */
    private ProgressBar mFTUEProgressBar;
    private ProgressBar mProgressBar;
    private LinearLayout mUpdatePanel;
    private LinearLayout mUpdateInfoPanel;
    private LinearLayout mButtonsFrame;
    private FrameLayout mVideoView;
    private FrameLayout mVideoFullscreenContainer;

    private Button mUpdateLater;
    private Button mUpdateNowBtn;
    private Button mBackBtn;

    private WebView mVideoWebView;
    private TextView mUpdateStatus;
    private TextView mRobotNameView;
    private TextView mUpdateMessageOne;
    private TextView mUpdateMessageTwo;
    private TextView mChromebookUpdateInstructions;

    private ImageView mRobotImage;
    private View mImageBorder;
    private ImageView mAppIconImage;
    private ImageView mBadge;
    private ImageView mArrow;
    private LinearLayout mChromebookUpdatePanel;

    /**
     * True while the Chromebook instructions panel replaces the normal update panel; the back
     * button reads it to return to the update panel instead of disconnecting.
     */
    private boolean isInChromebookInstructionPage = false;
    /**
     * Set once the WebView reports an error and never cleared, so a later progress of 100 keeps
     * the text fallback instead of switching to the video.
     */
    private boolean mVideoLoadError = false;
    /**
     * Read in setFTUE and read again when update-now is tapped; onClickArrow uses it to choose
     * between the configure dialog and the confirmation dialog.
     */
    private boolean mIsfirstRun;
    private RobotImpl mRobot;
    /**
     * Captured at construction, and "" when no robot is given, so the name shown comes from when
     * the dialog was created.
     */
    private String mOriginalNameOfTheRobot;

    public RobotManagementHardwareUpdateRobotDialogFragment() {
        // The framework re-creates a shown dialog this way after rotation or a process restore.
        // The robot is not kept, so onConfigureView closes that dialog.
        this(null);
    }

    /**
     * The cast means any Robot that is not a RobotImpl throws ClassCastException here, before the
     * dialog is shown.
     */
    public RobotManagementHardwareUpdateRobotDialogFragment(Robot robot) {
        super();
        mRobot = (RobotImpl) robot;
        mOriginalNameOfTheRobot =  (robot != null) ? robot.getName() : ""; 
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no robot there is nothing to show, so the dialog closes itself; the state-loss
        // variant allows this even when it runs during a restore after the state was saved.
        if (mRobot == null) {
            dismissAllowingStateLoss();
            return null;
        }
        // inflate layout
        View view = inflater.inflate(R.layout.dialogfragment_rm_hardwareupdate_robot_view, container);
        // initialize must run first, because every later step uses the view fields it fills.
        initialize(view);

        checkIfNeedsUpdate(view);
        // setFTUE runs after checkIfNeedsUpdate, so on a first run its hiding of the back button
        // overrides what the update screen set.
        setFTUE(view);
        setButtons();
        adjustLayout(view);
  
        return view;
    }

    /**
     * Makes the robot column about 30% of the width left after the side margins and a square-ish
     * area of half the dialog height. Example: heightPixels 1200 with 200 px of vertical margins
     * gives dialogHight 1000; widthPixels 1920 with side margins of 80 gives (1920 - 80 - 500) *
     * 0.3 = 402 px, which is used as the column width.
     */
    private void adjustLayout(View view) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float totalMargins = getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_top)
                    + 2 * getResources().getDimensionPixelSize(R.dimen.fragment_rm_top_bottom_margin)
                    + getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_bottom);
        float leftMargin = 2 * getResources().getDimensionPixelSize(R.dimen.fragment_rm_right_left_margin);

        int dialogHight = (metrics.heightPixels - (int)totalMargins);

        // Despite its name, this value becomes the layout width of the robot_view column, not a
        // margin.
        int margin = (int)(((float)(metrics.widthPixels-(int)leftMargin-dialogHight/2)) * 0.3); 

        LinearLayout llRobotView = (LinearLayout)view.findViewById(R.id.robot_view);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(margin, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.setMargins(
                getResources().getDimensionPixelSize(R.dimen.personality_info_robot_frame_left_margin),
                0,
                0,
                0);
        llRobotView.setLayoutParams(lp);
    }

    /**
     * Returns before touching the WebView when there is no video URL, so the text panels stay
     * visible and mVideoWebChromeClient stays null.
     */
    private void setVideo() {
        String url = LocaManager.getInstance().getFTUEVideoUrl();

        if (url == null || url.isEmpty()) {
            return;
        }

        // The settings allow scripts, script-opened windows, file access and overview-mode scaling
        // for the page that hosts the video.
        WebSettings settings = mVideoWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);

        // The client gets both the fullscreen container and the inline frame; a progress of 100 is
        // the point at which the text panel is swapped for the video.
        mVideoWebChromeClient = new VideoWebChromeClient(mVideoFullscreenContainer, mVideoView) {
            @Override
            public void onProgressChanged(WebView view, int progress){
                if (progress == 100) {
                    onWebViewFinishLoading();
                }
            }
        };

        // A load error switches the panel back to text and sets the flag, so a progress of 100
        // that arrives later does not hide the text again.
        VideoWebViewClient videoWebViewClient = new VideoWebViewClient(){
            @Override
            public void onReceivedError (WebView view, int errorCode,
                    String description, String failingUrl){
                // Handle the error
                onWebViewLoadError();
                mVideoLoadError = true;
            }
        };

        mVideoWebView.setWebChromeClient(mVideoWebChromeClient);
        mVideoWebView.setWebViewClient(videoWebViewClient);
        mVideoWebView.setFocusableInTouchMode(true);

        // Hook back button
        mVideoWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        mVideoWebView.loadUrl(url);
    }

    /**
     * Shows the info panel and text again and hides the video frame; this is the fallback when the
     * video page fails to load.
     */
    private void onWebViewLoadError(){
        mUpdateInfoPanel.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        mRobotNameView.setVisibility(View.VISIBLE);
        mUpdateMessageOne.setVisibility(View.VISIBLE);
        mUpdateMessageTwo.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the text and shows the video frame, unless an error was already reported, and logs
     * that the video loaded.
     */
    private void onWebViewFinishLoading(){
        if(mVideoLoadError) {
            return;
        }
        mUpdateInfoPanel.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        mRobotNameView.setVisibility(View.GONE);
        mUpdateMessageOne.setVisibility(View.GONE);
        mUpdateMessageTwo.setVisibility(View.GONE);
        WWSignal.logEvent("CHROME_FTUE_VIDEO_LOADED");
    }

    // Return the amount of time that we think the current update will take
    private int getUpdateTimeEstimate() {
        UpdateManager.RobotUpdateOption firmwareUpdateOption =  UpdateManager.getInstance()
                .getUpdateOptionForFirmware(mRobot);
        UpdateManager.RobotUpdateOption resourceUpdateOption =  UpdateManager.getInstance()
                .getUpdateOptionForResource(mRobot);
  
        int time = 0;
        if (firmwareUpdateOption != UpdateManager.RobotUpdateOption.UPDATE_NONE) {
            time += 5;	
        }

        if (resourceUpdateOption != UpdateManager.RobotUpdateOption.UPDATE_NONE) {
            time += 25;
        }
        return time;
    }

    private void initialize(View view) {
        // get the needed elements from resource and store it to a member
        mUpdatePanel = (LinearLayout)view.findViewById(R.id.normal_update_panel);

        //set update status text
        mUpdateStatus = (TextView)view.findViewById(R.id.update_status);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_complete1);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateStatus, getActivity());

        //set robot name text
        mRobotNameView = (TextView)view.findViewById(R.id.update_robot_name);
        LocaManager.getInstance().setViewText(getActivity(), mRobotNameView, R.string.configure_robot_name);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mRobotNameView, getActivity());


        //set update message text
        mUpdateMessageOne = (TextView)view.findViewById(R.id.update_message_one);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_complete2);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageOne, getActivity());

        mUpdateMessageTwo = (TextView)view.findViewById(R.id.update_message_two);
        // The text is passed through Html.fromHtml, so the localized string can carry markup;
        // showUpdateNeededScreen recomputes the same text.
        String secondMessage = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2),getUpdateTimeEstimate());
        mUpdateMessageTwo.setText(Html.fromHtml(secondMessage));
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageTwo, getActivity());

        // On Chromebooks the app loads its own ApplicationInfo and Resources to get the app icon
        // and label for the instructions text.
        if (Utils.IsChromebook(getContext())) {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo info = null;
            Resources resources = null;
            try {
                info = pm.getApplicationInfo(getContext().getPackageName(), 0);
                resources = pm.getResourcesForApplication(info);
                } catch (PackageManager.NameNotFoundException e) {
                    info = null;
                }
            // load the app icon at a fixed density, then restore the original configuration
            Configuration configs = resources.getConfiguration();
            Configuration old = new Configuration(configs);
            configs.densityDpi = DisplayMetrics.DENSITY_XHIGH;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configs, metrics);
            Drawable iconDrawable = resources.getDrawable(info.icon);
            resources.updateConfiguration(old, metrics);

            // Uses "(unknown)" as the label when no ApplicationInfo was found.
            String label = (String)((info != null) ? pm.getApplicationLabel(info) : "(unknown)");
            mChromebookUpdateInstructions = (TextView)view.findViewById(R.id.update_chromebook_instructions_text);
            // The label is passed twice to fill two placeholders in the localized instructions.
            String instructions = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_instructions_chromebook), label, label);
            mChromebookUpdateInstructions.setText(Html.fromHtml(instructions));
            Helper.setTypeFace("fonts/bariol_regular.ttf", mChromebookUpdateInstructions, getActivity());

            mChromebookUpdatePanel = (LinearLayout)view.findViewById(R.id.chromebook_update_panel);

            mAppIconImage = (ImageView)view.findViewById(R.id.app_icon_image);
            mAppIconImage.setImageDrawable(iconDrawable);
        }
        mRobotImage = (ImageView)view.findViewById(R.id.update_selected_robot_image);
        mImageBorder = (View)view.findViewById(R.id.update_selected_robot_border);
        mBadge = (ImageView)view.findViewById(R.id.update_selected_robot_badge);
        mArrow = (ImageView)view.findViewById(R.id.firmwareupdate_next);

        //set later button
        mUpdateLater = (Button)view.findViewById(R.id.update_later);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateLater, R.string.hardware_update_back);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());

        //set update now button
        mUpdateNowBtn = (Button)view.findViewById(R.id.update_now);
        // On Chromebooks this button opens the instructions panel instead of starting an update,
        // so it gets the how-to label.
        if (Utils.IsChromebook(getContext())) {
            LocaManager.getInstance().setViewText(getActivity(), mUpdateNowBtn, R.string.hardware_how_to_update);
        } else {
            LocaManager.getInstance().setViewText(getActivity(), mUpdateNowBtn, R.string.hardware_update_now);
        }
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateNowBtn, getActivity());

        mBackBtn = (Button)view.findViewById(R.id.back_button);

        mUpdateInfoPanel = (LinearLayout) view.findViewById(R.id.update_info_panel);

        mButtonsFrame = (LinearLayout) view.findViewById(R.id.buttons_frame);

        mProgressBar = (ProgressBar)view.findViewById(R.id.update_progress);
        // Kept hidden until an update starts on a device that is not a Chromebook.
        mProgressBar.setVisibility(View.GONE);

        mVideoView = (FrameLayout)view.findViewById(R.id.ftue_video_frame);
        mFTUEProgressBar = (ProgressBar) view.findViewById(R.id.ftue_update_progress);

        mVideoFullscreenContainer = (FrameLayout)view.findViewById(R.id.video_fullscreen_frame);
        mVideoWebView = (WebView)view.findViewById(R.id.update_video_webview);
    }

    /**
     * Posts EventDialogClosed before the dialog closes, then pauses the WebView so the video does
     * not keep running after the dialog is gone.
     */
    @Override
    public void dismiss() {
        LoggingHelper.i(LOG_TAG, "video dismiss");
        WWEventBus.getInstance().post(new EventDialogClosed());
        super.dismiss();
        if (mVideoWebView != null) {
            mVideoWebView.onPause();
        }
    }

    /**
     * Installs the back-key blocker on the root view, which onConfigureView has created by the
     * time onStart runs.
     */
    @Override
    public void onStart() {
        // disable back buttons
        preventBackKeystroke();
        super.onStart();
    }

    /**
     * Cancels any update for this robot whenever the fragment stops, including when the app goes
     * to the background, then pauses the video.
     */
    @Override
    public void onStop() {
        // cancel any running update
        UpdateManager.getInstance().cancelUpdate(mRobot);
        super.onStop();
        if (mVideoWebView != null) {
            mVideoWebView.onPause();
        }
    }

    /**
     * Check if robot object needs firmware updated.
     */
    private void checkIfNeedsUpdate(View view) {
        if (mRobot != null) {
            // Every option other than UPDATE_NONE goes to the "needed" screen, which accepts only
            // UPDATE_OPTIONAL and UPDATE_REQUIRED and throws for any other value.
            switch(UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot)) {
                case UPDATE_NONE:
                    showUpdateCompleteScreen(mRobot);
                    break;
                default:
                    showUpdateNeededScreen(view, mRobot);
                    break;
            }
        } else {
            LoggingHelper.w(LOG_TAG, "Robot is null, possibly disconnected.");
        }
    }

    private void showUpdateNeededScreen(View view, RobotImpl robot) {

        LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_needed_title);
        mArrow.setVisibility(View.INVISIBLE);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_needed);
        String secondMessage = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2),getUpdateTimeEstimate());
        mUpdateMessageTwo.setText(Html.fromHtml(secondMessage));
        UpdateManager.RobotUpdateOption updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot);

        // Looks up the later button again and reapplies its typeface before it is relabeled or
        // hidden.
        mUpdateLater = (Button)view.findViewById(R.id.update_later);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());

        // Optional updates relabel the later button, show the ellipsis badge and hide back;
        // required updates hide later, stretch update-now to full width and keep back visible.
        switch(updateOption) {
            case UPDATE_OPTIONAL:
                LocaManager.getInstance().setViewText(getActivity(), mUpdateLater, R.string.hardware_update_later);
                mBadge.setImageResource(R.drawable.chrome_avatar_badge_ellipsis);
                mBackBtn.setVisibility(View.GONE);
                break;
            case UPDATE_REQUIRED:
                mBadge.setImageResource(R.drawable.chrome_avatar_badge_exclaimation);
                mUpdateLater.setVisibility(View.GONE);
                mUpdateNowBtn.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                break;
            default: 
                throw new IllegalArgumentException("show update screen while the robot doesn't need an update.");
        }
 
        // Replaces the later button's layout with a 10 px left margin; this runs in both cases,
        // including when the button was just hidden.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
        params.setMargins(10, 0, 0, 0);
        mUpdateLater.setLayoutParams(params);

        // update and show selected robot.
        if (mRobot.isDFU() == false && mRobot.isUnconfigured() == true) {
            Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_question);
            mImageBorder.setBackground(d);

            mBadge.setImageResource(R.drawable.chrome_avatar_badge_question);

        } else {
            Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_exclaimation);
            mImageBorder.setBackground(d);
        }
      
        mButtonsFrame.setVisibility(View.VISIBLE);

        setRobotNameAndImage(robot);
    }

    /**
     * Runs on the first check and again from didCompleteFirmwareUpdate; it returns without changes
     * if the fragment is no longer attached to an activity.
     */
    private void showUpdateCompleteScreen(RobotImpl robot) {

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            LoggingHelper.d(LOG_TAG, "Activity is null.");
            return; 
        }

        LocaManager.getInstance().setViewText(parentActivity, mUpdateStatus, R.string.hardware_update_complete1);
        // The arrow appears only on this screen and leads on through onClickArrow.
        mArrow.setVisibility(View.VISIBLE);
        LocaManager.getInstance().setViewText(parentActivity, mUpdateMessageOne, R.string.hardware_update_complete2);
        LocaManager.getInstance().setViewText(parentActivity, mUpdateMessageTwo, R.string.hardware_update_complete3);



        // need to handle border image
        Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_check);
        mImageBorder.setBackground(d);

        mBadge.setImageResource(R.drawable.chrome_badge_connected);

        // Keep layout. Otherwise, the dialog will shrink as the two buttons are gone.
        mButtonsFrame.setVisibility(View.INVISIBLE);

        // Hides whichever bar mProgressBar points to, which is the FTUE bar if the video was
        // started.
        mProgressBar.setVisibility(View.GONE);

        setRobotNameAndImage(robot);
    }

    /**
     * Shows the name captured at construction; the robot's current name is read only when that
     * captured value is null.
     */
    private void setRobotNameAndImage(RobotImpl robot) {
        // get the robot name saved from robot.
        String robotName = mOriginalNameOfTheRobot;
        if(robotName == null){
            robotName  = robot.getName();
        }

        RobotTypeInternal robotType = robot.getRobotTypeInternal();
        String personality = robot.getPersonalityColorIndex().toString();

        mRobotNameView.setText(robotName);

        Helper.setPeronalityColorToRobotImage(personality, robotType, mRobotImage, false);
    }

    /**
     * On a first run it sets the FTUE background, shows the step-2 text and hides the back button,
     * except on Chromebooks, where back first returns from the instructions panel; otherwise it
     * uses dark grey and hides the step text.
     */
    private void setFTUE(View view) {

        FrameLayout robotViewHolder = (FrameLayout)view.findViewById(R.id.update_robot_view_holder);
        TextView step2Text = (TextView)view.findViewById(R.id.ftue_step2);

        mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
        if (mIsfirstRun == true) {
            robotViewHolder.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            step2Text.setVisibility(View.VISIBLE);
            LocaManager.getInstance().setViewText(getActivity(), step2Text, R.string.ftue_step2);
            Helper.setTypeFace("fonts/bariol_regular.ttf", step2Text, getActivity());
            if (!Utils.IsChromebook(getContext())) {
                mBackBtn.setVisibility(View.GONE);
            }
		} else {
            robotViewHolder.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            step2Text.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null robot or when no greeting animation exists for the robot's type and
     * personality index; otherwise it plays the cached or file-loaded animation.
     */
    private void playPersonalAnimationForRobot(RobotImpl robot) {
        if (robot == null) {
            return;
        }
        String animationName = WWConfiguration.animationNameForGreeting(robot.getRobotType(), robot.getPersonalityAnimationIndex());
        if (animationName == null) {
            return;
        }

        robot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(getActivity(), animationName));
    }

    /**
     * First runs and unconfigured robots open the configure dialog and close this one; otherwise a
     * confirmation dialog opens with this fragment passed in, the greeting plays, and this dialog
     * stays open.
     */
    private void onClickArrow() {
        if (mIsfirstRun || mRobot.isUnconfigured()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            RobotManagementConfigureRobotDialogFragment configureFragment = RobotManagementConfigureRobotDialogFragment.getInstance(mRobot.getRobotId());
            configureFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            configureFragment.show(fm, "RobotManagementConfigureRobotDialogFragment");
            dismiss();
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            final RobotManagementActionConfirmedDialogFragment rmFragment = RobotManagementActionConfirmedDialogFragment.getInstance(this, mRobot.getRobotId());
            rmFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            rmFragment.show(fm, "RobotManagementConfigureRobotDialogFragment");

            playPersonalAnimationForRobot(mRobot);
        }
    }

    private void setButtons() {
        LoggingHelper.i(LOG_TAG, "in setExitButton");
        mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingHelper.i(LOG_TAG, "Next button clicked");
                onClickArrow();
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button has two jobs: from the instructions panel it only restores the
                // update panel and title, and otherwise it logs the cancel, disconnects the robot,
                // closes this dialog and reopens discovery.
                if (isInChromebookInstructionPage) {
                    isInChromebookInstructionPage = false;
                    mChromebookUpdatePanel.setVisibility(View.GONE);
                    mUpdatePanel.setVisibility(View.VISIBLE);
                    LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_needed_title);
                }
                else
                {
                    WWSignal.logEvent("firmware_update_cancelled");

                    // This check only logs; the disconnect below still happens whatever the update
                    // option is.
                    if (UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot) != UpdateManager.RobotUpdateOption.UPDATE_REQUIRED) {
                        LoggingHelper.e(LOG_TAG, "Back button should not show when update is not required.");
                    }

                    mRobot.disconnect();
                    dismiss();
                    RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
                }
            }
        });

        mUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with back, this check only logs and never blocks the click.
                if (UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot) != UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL) {
                    LoggingHelper.e(LOG_TAG, "Later button should not show when update is not optional.");
                }

                // Logs the device and robot languages, then follows the same route as the arrow.
                Map<String, Object> parameters = new HashMap<String, Object>(1);
                parameters.put("device_lang", LocaleUtility.getCanonicalTextLanguage());
                parameters.put("robot_lang", mRobot.getRobotLocale());
                WWSignal.logEvent("LOCA_LATER_BUTTON", parameters);

                onClickArrow();
            }
        });

        mUpdateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first-run flag is read again here; with internet, the video starts and the
                // FTUE bar takes the place of mProgressBar before it is made visible, so progress
                // goes to the bar on screen.
                if (!Utils.IsChromebook(getContext())) {
                    mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
                    if ((mIsfirstRun == true) && WWUtil.checkInternetConnection(getContext())) {
                        setVideo();
                        mProgressBar = mFTUEProgressBar;
                    }

                    LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_progress);
                    mProgressBar.setVisibility(View.VISIBLE);

                    // All three buttons are hidden, leaving no button to start the update again or
                    // leave while it runs.
                    mUpdateLater.setVisibility(View.GONE);
                    mUpdateNowBtn.setVisibility(View.GONE);
                    mBackBtn.setVisibility(View.GONE);

                    UpdateManager.getInstance().updateRobotFirmware(mRobot, RobotManagementHardwareUpdateRobotDialogFragment.this);
                } else {
                    isInChromebookInstructionPage = true;
                    LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_instructions_title);
                    mChromebookUpdatePanel.setVisibility(View.VISIBLE);
                    mUpdatePanel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Passes the progress straight to whichever bar mProgressBar points to; the bar's maximum sets
     * its range.
     */
    @Override
    public void percentageUpdate(Robot robot, int progress, UpdateManager.UpdateInfo updateInfo) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Shows the complete screen for mRobot, not the robot passed in, and leaves fullscreen video
     * if a video client exists.
     */
    @Override
    public void didCompleteFirmwareUpdate(Robot robot) {
        // show the completion screen and leave fullscreen video
        showUpdateCompleteScreen(mRobot);
        if (mVideoWebChromeClient != null) {
             mVideoWebChromeClient.onHideCustomView();
        }
    }

    /**
     * Leaves fullscreen, pauses the video and disconnects the robot that was passed in before
     * showing the error.
     */
    @Override
    public void didFailFirmwareUpdate(Robot robot) {

        // disconnect robot and return to discovery screen.
        if (mVideoWebChromeClient != null) {
           mVideoWebChromeClient.onHideCustomView();
        }
        if (mVideoWebView != null) {
            mVideoWebView.onPause();
        }
        robot.disconnect();

        // popup a error dialog.
        showUpdateErrorDialog();
    }

    /**
     * Shows nothing if the fragment is detached; otherwise it builds an alert from localized
     * title, message and OK strings.
     */
    private void showUpdateErrorDialog() {

        final FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            LoggingHelper.d(LOG_TAG, "Activity is null.");
            return;
        }

        final AlertDialog errorDialog = new AlertDialog.Builder(parentActivity).create();

        String title = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_title));
        String messageString = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_message));
        String ok = LocaManager.getInstance().formatSng(getResources().getString(R.string.dialog_ok));
        errorDialog.setTitle(title);
        errorDialog.setMessage(messageString);
        errorDialog.setIcon(R.drawable.chrome_badge_problem);


        // OK closes the alert, closes this fragment (which posts EventDialogClosed), and opens
        // discovery on the activity captured before the fragment was dismissed.
        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               errorDialog.dismiss();
               // go back to discovery and dismiss self.
               RobotManagementHardwareUpdateRobotDialogFragment.this.dismiss();
               RobotManagementViewDialogFragment.showRobotDiscoveryDialog(parentActivity);
           }
        });

        errorDialog.show();
    }

    /**
     * Makes the root view focusable in touch mode so it can receive key events, then consumes the
     * back key so it cannot close the dialog during the update.
     */
    private void preventBackKeystroke(){
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                // return true to prevent backward propagation of the key event
                  return true;
              } 
              return false;
            }
        });
    }
}
