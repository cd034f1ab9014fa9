/*
 * Turns a robot's battery reading into a clipped solid-colour drawable: the value is clamped to
 * 0–100, picks one of two colours, and sets both the clip level and the content description.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.w2.impl.engine.robots.RobotImpl;

/**
 * Shows a robot's battery level as a bar filled from the left: green, or red at 20% and below.
 */
public class BatteryImageView extends ImageView {
    private static final String TAG = BatteryImageView.class.getSimpleName();

    private static final int kLOW_BATTERY_PERCENT = 20;
    private static final int kCOLOR_OK = Color.rgb(0x4c, 0xaf, 0x50);
    private static final int kCOLOR_LOW = Color.rgb(0xe5, 0x39, 0x35);

    public BatteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void customizeForRobot(RobotImpl robot) {
        // Clamped so an out-of-range reading still gives a valid level: 130 becomes 100 and -5
        // becomes 0.
        final int percent = Math.max(0, Math.min(100, robot.getBatteryLevel()));
        // 20 gives red and 21 gives green.
        final int color = percent <= kLOW_BATTERY_PERCENT ? kCOLOR_LOW : kCOLOR_OK;

        setImageDrawable(new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL));
        // A ClipDrawable shows level / 10000 of its width.
        setImageLevel(percent * 100);
        setContentDescription(percent + "%");
    }
}
