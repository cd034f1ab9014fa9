/*
 * Full-screen dialog that lists the currently connected robots so the user can pick one. A pick
 * reports the robot through OnRobotSelectedDialogInterface.onSelected, the close button reports
 * onCancelled, and either path dismisses the dialog. The list comes from
 * Helper.getAllConnectedRobotsOrEmptyList and is rebuilt when the view is created, on every resume
 * and on each RobotConnectionEvent from the system bus. The fragment is registered on that bus
 * only between onResume and onPause, and pausing always dismisses the dialog.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnectionEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.scanner.LeScanCallbackThread;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.views.BatteryImageView;
import com.w2.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogFragmentChooseRobot extends ChromeBaseDialogFragment
{

    public static final String DIALOG_TAG = "chooseRobotDialog";
    private OnRobotSelectedDialogInterface _onRobotSelectedListener;

	private ImageButton closeButton;
	private ListView robotsListView;
	private RobotsArrayListAdapter robotsArrayListAdapter;
	
	/**
	 * Not cancelable, so only the close button, a list pick or a pause closes it. The listener
	 * lives only in a field, not in the fragment arguments, so a fragment recreated by the system
	 * has none; the null checks in both click listeners cover that case.
	 */
	public static void showFromActivity(FragmentActivity activity, OnRobotSelectedDialogInterface onRobotSelectedListener)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragmentChooseRobot dialogFragmentChooseRobot = new DialogFragmentChooseRobot();
        dialogFragmentChooseRobot._onRobotSelectedListener = onRobotSelectedListener;
        dialogFragmentChooseRobot.setCancelable(false);
        dialogFragmentChooseRobot.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialogFragmentChooseRobot.show(fm, DIALOG_TAG);
	}
	
	public interface OnRobotSelectedDialogInterface
	{
		void onSelected(RobotImpl robot);
		void onCancelled();
	}


	
	private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			if(_onRobotSelectedListener != null)
			{
				_onRobotSelectedListener.onCancelled();
			}
			dismiss();
		}
	};

	/**
	 * position indexes robotsList through the adapter's overridden getItem.
	 */
	private AdapterView.OnItemClickListener onRobotSelectedClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(_onRobotSelectedListener != null)
			{
				_onRobotSelectedListener.onSelected(robotsArrayListAdapter.getItem(position));
			}
			dismiss();
		}
	};

    @Override
	protected View onConfigureView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
        View fragmentView = inflater.inflate(R.layout.dialogfragment_select_robot, container, false);

		closeButton = (ImageButton) fragmentView.findViewById(R.id.close_button_image);
		closeButton.setOnClickListener(closeButtonOnClickListener);

		TextView labelTitle = (TextView) fragmentView.findViewById(R.id.label_title2);
		Helper.setTypeFace("fonts/bariol_regular.ttf", labelTitle, getActivity());
		LocaManager.getInstance().setViewText(getActivity(), labelTitle, R.string.rm_view_dialog_message_selectrobot);

		robotsListView = (ListView) fragmentView.findViewById(R.id.robots_list_view);
		// Starts with an empty list; refreshRobotsList below swaps in the real one before the view
		// is returned.
		robotsArrayListAdapter = new RobotsArrayListAdapter(getActivity(), R.layout.view_robot_select, Collections.<RobotImpl>emptyList());
		robotsListView.setAdapter(robotsArrayListAdapter);
		robotsListView.setOnItemClickListener(onRobotSelectedClickListener);

		refreshRobotsList();
        return fragmentView;

    }

	@Override
	public void onResume()
	{
		refreshRobotsList();
		EventBusFactory.getSystemBus().register(this);
		// On Chromebooks, previously scanned robots are also loaded, in addition to the list
		// refresh above.
		if (Utils.IsChromebook(getContext()))
        {
            LeScanCallbackThread.LoadScannedRobots(getContext());
        }
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBusFactory.getSystemBus().unregister(this);

		// Posting, even with zero delay, runs the dismissal after onPause has returned instead of
		// inside it. The state-loss variant avoids an exception if state has already been saved.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissAllowingStateLoss();
			}
		}, 0);
	}
	/**
	 * Reached through the system-bus registration made in onResume; each connection change
	 * rebuilds the whole list.
	 */
	public void onEventMainThread(RobotConnectionEvent event)
	{
		refreshRobotsList();
	}

	/**
	 * Reloads the list of connected robots
	 */
	private void refreshRobotsList()
	{
		List<? extends Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
		List<RobotImpl> robotImpls = new ArrayList<RobotImpl>(robots.size());
		// Each connected robot is cast to RobotImpl, so the helper must return only RobotImpl
		// instances or the cast throws.
		for(Robot robot : robots)
		{
			robotImpls.add((RobotImpl)robot);
		}
		// Assigns the adapter's own field rather than ArrayAdapter's internal list. This works
		// only because getItem, getCount and getView all read robotsList. For example, with two
		// connected robots getCount returns 2 even though the superclass still holds the initial
		// empty list.
		robotsArrayListAdapter.robotsList = robotImpls;
		robotsArrayListAdapter.notifyDataSetChanged();
	}






	/**
	 * ArrayAdapter whose contents come entirely from robotsList, which refreshRobotsList replaces
	 * wholesale.
	 */
	private class RobotsArrayListAdapter extends ArrayAdapter<RobotImpl>
	{

		Context context;
		int resource;
		List<RobotImpl> robotsList;

		private RobotsArrayListAdapter(Context context, int resource, List<RobotImpl> robotsList)
		{
			super(context, resource, robotsList);
			this.robotsList = robotsList;
			this.context = context;
			this.resource = resource;

		}

		@Override
		public RobotImpl getItem(int position)
		{
			return robotsList.get(position);
		}

		@Override
		public int getCount()
		{
			return robotsList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RobotImpl robotItem = robotsList.get(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is never reused.
			View listItem = inflater.inflate(resource, parent, false);

			ImageView robotImageView = (ImageView) listItem.findViewById(R.id.robot_image_view);
			Helper.setPeronalityColorToRobotImage(robotItem.getPersonalityColorIndex().toString(), robotItem.getRobotTypeInternal(), robotImageView, true);


			TextView robotNameTextView = (TextView) listItem.findViewById(R.id.about_robot_name_label);
			robotNameTextView.setText(robotItem.getName());
			// The cast requires the adapter's context to be an Activity, which the getActivity()
			// value passed in onConfigureView provides.
			Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameTextView, (Activity) this.context);
			
			BatteryImageView batteryImageView = (BatteryImageView) listItem.findViewById(R.id.rm_item_battery);
			// The battery view is optional in the row layout; rows without it show no battery
			// state.
			if(batteryImageView != null)
			{
				batteryImageView.customizeForRobot(robotItem);
			}	

			return listItem;
		}
	}

}
