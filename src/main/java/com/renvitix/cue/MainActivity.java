package com.renvitix.cue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.renvitix.UnityWrapperMainActivity;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

public class MainActivity extends UnityWrapperMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getInstance already returns this activity while the
        // base onCreate runs.
        sMainActivity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // wwUnityPlayer logs a SecurityException from addPhoneCallListener instead of throwing it.
        mUnityPlayer = new wwUnityPlayer(this);
        View unityPlayerView = mUnityPlayer.getView();
        LinearLayout layout = (LinearLayout) findViewById(R.id.unityViewLayout);
        layout.addView(unityPlayerView);

        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            // so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie: the last state of this task)
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }
    }

    private static MainActivity sMainActivity;

    public static MainActivity getInstance() {
        return sMainActivity;
    }

    private void startToggleControl() {
        if (mRobotToggleFragment == null) {
            mRobotToggleFragment = new RobotManagementToggleFragment();
        }

        if (mRobotToggleFragment != null) {
            final FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out whatever fragment toggle_container holds. Later calls reuse the
            // same fragment instance.
            mFragmentTransaction.replace(R.id.toggle_container, mRobotToggleFragment).commit();
        }
    }
}
