/*
 * Builds a robot tile entirely in code and exposes show and set methods that only toggle the
 * visibility, enabled state or alpha of views created in the constructor. The root FrameLayout
 * holds a fixed-width vertical column; inside it a square frame stacks the robot image and its
 * overlays, with the name below. Two click listeners forward to one TouchInterface, which may be
 * set at any time. The initial connected badge comes from the robot's state when the tile is
 * built, and later changes must be pushed through showConnected.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;

/**
 * One robot tile in the discovery list, built in code: the robot image (with a connecting
 * spinner, a connected badge and a disconnect-confirmation overlay on top), a settings button and
 * the robot's name. Tapping the tile and tapping the settings button go to separate callbacks.
 */
public class RobotManagementItemView extends FrameLayout {
    private static final String TAG = RobotManagementItemView.class.getSimpleName();

    /**
     * Sizes are in dp and converted to pixels by dp() against this view's resources, so a tile is
     * 120 dp wide on every screen density.
     */
    private static final int kTILE_WIDTH_DP = 120;
    private static final int kIMAGE_SIZE_DP = 96;
    private static final int kBADGE_SIZE_DP = 24;
    private static final int kSETTINGS_SIZE_DP = 32;
    private static final int kPADDING_DP = 8;
    private static final float kGREYED_OUT_ALPHA = 0.3f;
    private static final int kCOLOR_CONNECTED = Color.rgb(0x4c, 0xaf, 0x50);
    /**
     * Alpha 0x99 of 0xff (about 60%) lets the robot image show through the disconnect overlay.
     */
    private static final int kCOLOR_DISCONNECT = Color.argb(0x99, 0xe5, 0x39, 0x35);

    public interface TouchInterface {
        void onTouchEvent(RobotManagementItemView view);

        void onTouchSettingsButtonEvent(RobotManagementItemView view);
    }

    /**
     * Kept only for getRobot(); the views do not follow later changes to the robot.
     */
    private final Robot mRobot;
    private final ImageView mRobotImage;
    private final ProgressBar mConnectingSpinner;
    private final View mConnectedBadge;
    private final View mDisconnectOverlay;
    private final ImageView mSettingsButton;
    private TouchInterface mTouchListener;

    public RobotManagementItemView(Context context, Robot robot) {
        super(context);
        mRobot = robot;

        final LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(kPADDING_DP), dp(kPADDING_DP), dp(kPADDING_DP), dp(kPADDING_DP));
        addView(column, new LayoutParams(dp(kTILE_WIDTH_DP), LayoutParams.WRAP_CONTENT));

        final FrameLayout imageFrame = new FrameLayout(context);
        // The frame is a fixed 96 dp square, and its children stack in the order they are added,
        // so views added later draw on top.
        column.addView(imageFrame, new LinearLayout.LayoutParams(dp(kIMAGE_SIZE_DP), dp(kIMAGE_SIZE_DP)));

        mRobotImage = new ImageView(context);
        mRobotImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageFrame.addView(mRobotImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Only a RobotImpl carries the personality colour and internal type needed for the image;
        // any other Robot leaves the image empty.
        if (robot instanceof RobotImpl) {
            final RobotImpl robotImpl = (RobotImpl) robot;
            Helper.setPeronalityColorToRobotImage(robotImpl.getPersonalityColorIndex().toString(),
                                                  robotImpl.getRobotTypeInternal(), mRobotImage, true);
        }

        mDisconnectOverlay = new View(context);
        mDisconnectOverlay.setBackgroundColor(kCOLOR_DISCONNECT);
        mDisconnectOverlay.setVisibility(View.GONE);
        // Added right after the image, so it tints the image but stays under the spinner, the
        // badge and the settings button.
        imageFrame.addView(mDisconnectOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mConnectingSpinner = new ProgressBar(context);
        mConnectingSpinner.setIndeterminate(true);
        mConnectingSpinner.setVisibility(View.GONE);
        imageFrame.addView(mConnectingSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                                                Gravity.CENTER));

        final GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(kCOLOR_CONNECTED);
        mConnectedBadge = new View(context);
        mConnectedBadge.setBackground(badge);
        mConnectedBadge.setVisibility(View.GONE);
        imageFrame.addView(mConnectedBadge, new LayoutParams(dp(kBADGE_SIZE_DP), dp(kBADGE_SIZE_DP),
                                                             Gravity.TOP | Gravity.END));

        mSettingsButton = new ImageView(context);
        mSettingsButton.setImageResource(android.R.drawable.ic_menu_manage);
        // Added last, so it sits on top of the other overlays in the bottom-end corner and
        // receives its own taps.
        imageFrame.addView(mSettingsButton, new LayoutParams(dp(kSETTINGS_SIZE_DP), dp(kSETTINGS_SIZE_DP),
                                                             Gravity.BOTTOM | Gravity.END));

        final TextView nameText = new TextView(context);
        nameText.setGravity(Gravity.CENTER_HORIZONTAL);
        nameText.setBackgroundColor(Color.WHITE);
        nameText.setTextColor(getResources().getColor(R.color.dark_grey));
        nameText.setText(robot.getName());
        column.addView(nameText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before setOnTouchListener is called are ignored.
                if (mTouchListener != null) {
                    mTouchListener.onTouchEvent(RobotManagementItemView.this);
                }
            }
        });
        // Setting a click listener makes the button clickable, so it consumes its own taps; the
        // tile's listener fires only for taps elsewhere on the tile.
        mSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTouchListener != null) {
                    mTouchListener.onTouchSettingsButtonEvent(RobotManagementItemView.this);
                }
            }
        });

        showConnected(robot.isConnected());
    }

    public Robot getRobot() {
        return mRobot;
    }

    /**
     * Takes a TouchInterface, so this overloads View.setOnTouchListener rather than overriding it,
     * and leaves normal touch handling alone.
     */
    public void setOnTouchListener(TouchInterface listener) {
        mTouchListener = listener;
    }

    public void showConnectingAnimation(boolean show) {
        mConnectingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showConnected(boolean connected) {
        mConnectedBadge.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /**
     * GONE as well as disabled, so an inactive button takes no space and receives no taps.
     */
    public void setActiveSettingsButton(boolean active) {
        mSettingsButton.setEnabled(active);
        mSettingsButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    public void showDisconnectConfirmation(boolean show) {
        mDisconnectOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showGreyedOut(boolean greyedOut) {
        // The 0.3 alpha applies to the whole tile, including the name and the overlays.
        setAlpha(greyedOut ? kGREYED_OUT_ALPHA : 1.0f);
    }

    private int dp(int value) {
        // Any fraction of the pixel value is dropped by the int cast.
        return (int) WWUtil.dp2px(getResources(), value);
    }
}
