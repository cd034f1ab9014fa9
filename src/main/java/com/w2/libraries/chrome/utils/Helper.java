/*
 * Static utilities for the chrome dialogs: a connected-robot lookup that turns a missing robot
 * manager into an empty list, a font setter backed by a typeface cache, and an image setter that
 * picks a drawable by robot type and tints it from a fixed palette. The only mutable state is the
 * static typeface cache, which all callers share.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small view and robot helpers shared by the chrome dialogs.
 */
public class Helper {

    private static final String TAG = Helper.class.getSimpleName();

    /** Tint per personality colour index; an index past the end wraps around. */
    private static final int[] kPERSONALITY_COLORS = {
            Color.rgb(0x3D, 0x9B, 0xE9), // blue
            Color.rgb(0xF5, 0x7C, 0x1F), // orange
            Color.rgb(0x4C, 0xB9, 0x4A), // green
            Color.rgb(0xE5, 0x3A, 0x3A), // red
            Color.rgb(0x9B, 0x59, 0xB6), // purple
            Color.rgb(0xF4, 0xC4, 0x1F), // yellow
            Color.rgb(0x1A, 0xBC, 0x9C), // teal
            Color.rgb(0xE9, 0x6A, 0xB0), // pink
    };

    /**
     * Keyed by asset path. Access goes only through the synchronized setTypeFace, because HashMap
     * is not thread-safe.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * The connected robots, or an empty list when there is no robot manager (e.g. Bluetooth off).
     */
    public static List<Robot> getAllConnectedRobotsOrEmptyList(Context context) {
        try {
            // The cast to RobotManagerImpl is needed because getAllConnectedRobots is called on
            // that type.
            return ((RobotManagerImpl) RobotManagerFactory.getRobotManager(context)).getAllConnectedRobots();
        } catch (APIException e) {
            LoggingHelper.d(TAG, "No robot manager: %s", e.getMessage());
            // A new mutable list on each call, so callers may change it without affecting others.
            return new ArrayList<>();
        }
    }

    /**
     * Sets the font at assetPath (e.g. "fonts/bariol_regular.ttf"), loaded once and cached.
     */
    public static synchronized void setTypeFace(String assetPath, TextView view, Context context) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null) {
            // Creating a Typeface reads the font file, so each path is loaded once per process and
            // then reused for every view.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            sTypefaces.put(assetPath, typeface);
        }
        view.setTypeface(typeface);
    }

    /**
     * Shows the picture of the robot's type (DFU modes share their type's; an unknown type keeps
     * the view's image) tinted with the colour of the personality index ("0", "1", ...). A
     * non-numeric index clears the tint. Small (avatar) and large images look the same.
     */
    public static void setPeronalityColorToRobotImage(String personalityColor, RobotTypeInternal robotType,
                                                      ImageView imageView, boolean avatar) {
        // Switches on the public type from getRobotType rather than the internal value, so several
        // internal types map to one drawable.
        switch (robotType.getRobotType()) {
            case DASH:
                imageView.setImageResource(R.drawable.chrome_robot_dash);
                break;
            case DOT:
                imageView.setImageResource(R.drawable.chrome_robot_dot);
                break;
            case CUE:
                imageView.setImageResource(R.drawable.chrome_robot_cue);
                break;
            // Any other type keeps the current drawable but still gets the tint below.
            default:
                break;
        }
        int index;
        try {
            // The index arrives as text, such as "2". Surrounding spaces or letters fail to parse.
            index = Integer.parseInt(personalityColor);
        } catch (NumberFormatException e) {
            LoggingHelper.w(TAG, "Unknown personality colour %s for %s", personalityColor, robotType);
            // Clearing ensures no tint from an earlier call stays on the view.
            imageView.clearColorFilter();
            return;
        }
        // With eight colours, index 10 picks 10 % 8 = 2, the third entry. Index -3 uses its
        // absolute value 3 and picks index 3.
        int color = kPERSONALITY_COLORS[Math.abs(index) % kPERSONALITY_COLORS.length];
        imageView.setColorFilter(color);
    }
}
