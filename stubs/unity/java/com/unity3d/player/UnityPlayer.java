// Stand-in for the Unity engine's UnityPlayer (the real class ships with the Unity runtime). It is
// a plain FrameLayout with only the members the app uses; no engine runs behind it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unity engine stand-in: the view Unity would draw into.
 */
public class UnityPlayer extends FrameLayout {

    /** The activity that created the player; Unity plug-ins reach the activity through it. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // Like Unity's, the view fills its container (the surface it draws on) and takes key input.
        addView(new View(context));
        setFocusable(true);
        setFocusableInTouchMode(true);
        addPhoneCallListener();
    }

    public View getView() {
        return this;
    }

    /**
     * Unity listens for phone calls here to pause; the stand-in does nothing.
     */
    protected void addPhoneCallListener() {
    }
}
