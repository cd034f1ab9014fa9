/*
 * Base Android activity for a Unity-backed screen. It holds no logic; it only declares the player
 * and robot-toggle fragment fields that subclasses fill in and use.
 */
package com.renvitix;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

/**
 * Base activity hosting the Unity view. Subclasses create mUnityPlayer after super.onCreate and
 * add its view; the robot toggle fragment is kept here so it is reused.
 */
public class UnityWrapperMainActivity extends FragmentActivity {

    /** Null until the subclass creates it in onCreate. */
    protected UnityPlayer mUnityPlayer;
    protected RobotManagementToggleFragment mRobotToggleFragment;
}
