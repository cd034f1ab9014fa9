/*
 * Unity player whose phone-call listener registration logs a SecurityException instead of throwing
 * it.
 */
package com.renvitix.cue;

import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.w2.logging.LoggingHelper;

public class wwUnityPlayer extends UnityPlayer {

    public wwUnityPlayer(final Context context) {
        super(context);
    }

    @Override
    protected void addPhoneCallListener()
    {
        try {
            super.addPhoneCallListener();
        }
        catch (SecurityException ex) {
            LoggingHelper.logException(ex);
        }
    }
}
