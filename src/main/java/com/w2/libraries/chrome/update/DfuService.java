/*
 * Subclass of the DFU library's base service. Its only change is naming the activity that its
 * update notification launches.
 */
package com.w2.libraries.chrome.update;

import android.app.Activity;

import com.renvitix.cue.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that UpdateManager starts to send CUE firmware. Tapping its progress
 * notification opens the app's main activity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
