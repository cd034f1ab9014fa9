/*
 * Creates a plain Button as the fragment's whole view, sets its localized text through
 * LocaManager, and opens the robot discovery dialog for the hosting activity on each tap.
 */
package com.w2.libraries.chrome.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.localization.LocaManager;

/**
 * A "Robots" button that opens the robot discovery dialog.
 */
public class RobotManagementToggleFragment extends Fragment {

    /**
     * Fragments must keep a public no-argument constructor so the system can recreate them.
     */
    public RobotManagementToggleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getActivity());
        LocaManager.getInstance().setViewText(getActivity(), button, R.string.rm_view_dialog_toggle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is read at tap time, so the dialog opens on whichever activity the
                // fragment is attached to then.
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            }
        });
        return button;
    }
}
