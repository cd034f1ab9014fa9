/*
 * Shows a full-screen dialog that scans for nearby robots, lists them, and connects or disconnects
 * the one the user taps. A stateless4j state machine, built in the constructor, drives every step.
 * Lifecycle callbacks, taps on item views, robot events from the system event bus, a Bluetooth
 * state broadcast receiver and main-looper Handler timers all turn into triggers fired on
 * `_state`. The entry and exit actions of each state update the views, call the robot manager and
 * show error dialogs. Entering Start dismisses the dialog, so closing always goes through
 * ChromeClosed or ConnectedDelayComplete. The static `mInstance` lets `showRobotDiscoveryDialog`
 * open a new dialog only after the previous one was dismissed or destroyed.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectState;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.libraries.chrome.views.RobotManagementItemView;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RobotManagementViewDialogFragment extends ChromeBaseDialogFragment
{
    protected static final String TAG = "RobotManagementViewDialogFragment";

    /**
     * How long a scan runs before `handleSearchComplete` reads the manager's robot lists and picks
     * Selection or NoRobotsFound.
     */
    private static final int kSEARCH_TIMEOUT_MS = 5000;
    private static final int kDELAY_DISCONNECT_MS = 250;
    /**
     * Counted from the start of `startDisconnecting`: 250 + 4000 = 4250 ms. This covers the
     * delayed disconnect call plus four seconds for the RobotDisconnected event to arrive.
     */
    private static final int kDISCONNECTION_TIMEOUT_MS = kDELAY_DISCONNECT_MS + 4000;
    /**
     * Delay before ConnectedDelayComplete closes this dialog, after the update screen or configure
     * dialog has been shown on top of it.
     */
    private static final int kDELAY_SHOW_DIALOG_MS = 1000;
    /**
     * A single window per connection attempt. Retries triggered by RobotConnectionFailed happen
     * inside it, and only when it expires does the callback decide the outcome.
     */
    private static final int kCONNECTION_TIMEOUT_MS = 8000;
    /**
     * Caps the reconnects made by `connectingFailed`. The timeout callback reports RetriesExceeded
     * once `_connectionRetries` reaches this value.
     */
    private static final int kMAX_CONN_RETRIES = 5;
    /**
     * How long the connected view stays visible before ConnectedDelayComplete closes the dialog
     * and the greeting animation is sent.
     */
    private static final int kDELAY_CONNECT_MS = 500;
    /**
     * Compared with `>` in `robotConnectionFailed`. With counts 0 to 3 the Bluetooth restart is
     * offered again. From 4 completed restarts onward, the device restart dialog is shown instead.
     */
    private static final int kMAX_BT_RESETS = 3;

    private static final double kSOUND_VOLUME = 0.8;

    /**
     * Goodbye sound for DOT robots in `startDisconnecting`; every other robot type gets the DASH
     * sound.
     */
    private static final String kSOUND_DISCONNECTED_DOT = "TOODLES";
    private static final String kSOUND_DISCONNECTED_DASH = "BO_V7_VARI";

    /**
     * Each row pairs a view id in the inflated layout with the drawable id that
     * `WWUtil.applyImages` assigns to it in `onConfigureView`.
     */
    private static final int kImgIdTpls[][] = {
            {R.id.chrome_selection_panel_right_edge, R.drawable.chrome_selection_panel_right_edge},
            {R.id.chrome_selection_panel_left_edge, R.drawable.chrome_selection_panel_right_edge},
            {R.id.chrome_refresh, R.drawable.chrome_selection_refresh},
            {R.id.dialogfragment_rm_close, R.drawable.chrome_overall_button_dismiss},
            {R.id.norobots_image, R.drawable.chrome_selection_panel_no_robots}
    };

    /**
     * Inputs to `_state`. Triggers that carry a value are wrapped by `setTriggerParameters` in
     * `configureFSM` and must be fired through those typed wrappers so their entry actions receive
     * the argument.
     */
    enum Trigger
    {
        RobotsFound,
        RobotsNotFound,

        RobotSelected,
        Refresh,

        RobotConnected,
        RobotConnectionFailed,
        RobotConnectingComplete,
        RobotConnectingAttemptsFailed,
        ConnectedDelayComplete,

        ErrorDialogAcknowledged,
        ErrorDialogDismissed,

        BluetoothIsOff,
        BluetoothTurnedOff,
        BluetoothTurnedOn,

        DisconnectTimeout,
        RobotDisconnected,

        ChromeOpened,
        ChromeClosed,

        RestartBluetooth
    }

    /**
     * Reason carried by RobotConnectingAttemptsFailed. `robotConnectionFailed` switches on it to
     * choose between a Bluetooth restart offer, a capacity toast or a fresh search.
     */
    enum ConnectionFailure
    {
        Bluetooth,
        MaxConnectedRobots,
        RetriesExceeded,
        NotAvailable,
        Timeout
    }

    /**
     * Set only by `showRobotDiscoveryDialog` and cleared in `dismiss` and `onDestroy`. While it is
     * non-null, further discovery requests are no-ops.
     */
    private static RobotManagementViewDialogFragment mInstance = null;

    /**
     * Every transition of the dialog goes through this machine. It is built in the constructor, so
     * it exists before any lifecycle callback or event can fire into it.
     */
    private StateMachine<RobotManagementState, Trigger> _state;
    /**
     * These typed triggers are assigned in `configureFSM`, which runs from the constructor, before
     * any event handler or view listener can fire them.
     */
    private TriggerWithParameters1 _robotsFoundTrigger;
    private TriggerWithParameters1 _robotConnectingCompleteTrigger;
    private TriggerWithParameters1 _robotConnectingAttemptsFailedTrigger;
    private TriggerWithParameters1 _robotConnectionFailedTrigger;
    private TriggerWithParameters1 _robotSelectedTrigger;
    private TriggerWithParameters1 _robotConnectedTrigger;
    private TriggerWithParameters1 _robotDisconnectedTrigger;

    private RobotManagerImpl                            _robotManager;
    private EventBus                                    _systemBus;
    /**
     * Rebuilt by `showDiscoveredRobots` on each RobotsFound. It maps a robot to its list item, so
     * failure events and disconnect confirmation can reach the right view. Lookups depend on
     * Robot's equals and hashCode.
     */
    private Map<Robot, RobotManagementItemView>         _robotToViewMap = new HashMap<Robot, RobotManagementItemView>();
    /**
     * Main-looper handler for the scan timeout. It is kept in a field so `startSearchTimer` and
     * `onDetach` can remove the pending callback.
     */
    private Handler                                     _searchTimer;
    private Runnable                                    _robotSearchTimerCallback;
    private Handler                                     _disconnectingTimeHandler;
    private Runnable                                    _disconnectingTimeoutCallback;
    private Handler                                     _connectingTimeHandler;
    private Runnable                                    _connectingTimeoutCallback;
    /**
     * Created in `showBluetoothOffError` and dismissed by `bluetoothTurnedOn` when the machine
     * leaves BluetoothOff.
     */
    private AlertDialog                                 _btleEnableDialog;
    /**
     * Progress dialog shown after the user agrees to restart Bluetooth. `handleBluetoothRestarted`
     * dismisses it once the adapter reports STATE_ON.
     */
    private AlertDialog                                 _restartingBluetoothDilaog;

    private TextView            _dialogMessage;
    private RelativeLayout      _emptyView;
    private RelativeLayout      _robotFoundView;
    private View                _rootView;
    private ImageView           _spinnerFrame;
    private HorizontalScrollView _horizontalScroll;
    private FrameLayout         _refreshRobotsButtonFrame;
    private ImageView           _closeFragmentDialog;
    /**
     * Set by `confirmDisconnect`. The ConfirmDisconnect dynamic transition and
     * `showDisconnectConfirmation` compare item robots against it by robot id.
     */
    private Robot               _disconnectConfirmRobot;
    /**
     * Reset to 0 by `startConnecting` and incremented by `connectingFailed` for each reconnect it
     * issues.
     */
    private int                 _connectionRetries = 0;
    /**
     * Once any failure during the current attempt has a BluetoothGattAPIException cause, this
     * stays true until the next `startConnecting`. The timeout callback then reports
     * ConnectionFailure.Bluetooth.
     */
    private boolean             _receivedBluetoothException = false;
    /**
     * Counts completed Bluetooth restarts, meaning exits on BluetoothTurnedOn through
     * `handleBluetoothRestarted`. Nothing in this class lowers it.
     */
    private int                 bluetoothResets = 0;



    /**
     * A null owner only logs. A second call while a discovery dialog is already recorded in
     * `mInstance` shows nothing new.
     */
    public static void showRobotDiscoveryDialog(FragmentActivity owner)
    {
        if (owner == null) {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        final FragmentManager fragmentManager = owner.getSupportFragmentManager();
        if ( mInstance == null )
        {
            mInstance = new RobotManagementViewDialogFragment();
            mInstance.setStyle( DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            mInstance.show(fragmentManager, "RobotManagementToggleFragment");
        }
    }

    /**
     * Resolves the robot by UUID through the factory's manager. An APIException, a missing manager
     * or an unknown UUID logs and returns without showing anything. Otherwise the configure
     * fragment is created for the robot's id and shown full screen.
     */
    public static void showRobotCustomizationDialog(FragmentActivity owner, String uuid)
    {
        if (owner == null) {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        RobotManagerImpl manager = null;
        try {
            manager = (RobotManagerImpl)RobotManagerFactory.getInstance();
        }
        catch (APIException apiException) {
            LoggingHelper.logException(apiException);
        }

        if (manager == null) {
            LoggingHelper.e(TAG, "No robot manager.");
            return;
        }

        Robot robot = manager.getRobotByUUID(uuid);
        if (robot == null) {
            LoggingHelper.e(TAG, "Robot not found: " + uuid);
            return;
        }

        final FragmentManager fragmentManager = owner.getSupportFragmentManager();
        RobotManagementConfigureRobotDialogFragment robotConfig = RobotManagementConfigureRobotDialogFragment.
                                                                                getInstance(robot.getRobotId());
        robotConfig.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        robotConfig.show(fragmentManager, "RobotManagementConfigureRobotDialogFragment");
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is kept because the state actions look up child views through it. Field
        // wiring waits for `initialize` in `onStart`.
        _rootView = inflater.inflate(R.layout.dialogfragment_rm_view_, container, false);
        WWUtil.applyImages(_rootView, kImgIdTpls);

        return _rootView;
    }

    /**
     * Posts EventDialogClosed and stops any running scan before dismissing. It then releases the
     * drawables and clears `mInstance`, so a later `showRobotDiscoveryDialog` can open a new
     * dialog.
     */
    @Override
    public void dismiss()
    {
        LoggingHelper.i(TAG, "dismiss dialog");
        WWEventBus.getInstance().post(new EventDialogClosed());

        if (_robotManager != null) {
            _robotManager.stopScan();
        }

        super.dismiss();
        WWUtil.unbindDrawables(_rootView);
        mInstance = null;
    }

    /**
     * Registering on the system bus here lets the `onEventMainThread` handlers receive connection
     * events from the robot engine. `onDetach` and `onDestroy` unregister.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _systemBus = EventBusFactory.getSystemBus();
        _systemBus.register( this );

        WWConfiguration.initialize(activity);
    }

    /**
     * Setup runs only while `_robotManager` is still null. `initialize` wires the views before the
     * manager is fetched, so the BluetoothOff path can use them. ChromeOpened moves Start to
     * Searching. A BLUETOOTH_OFF error moves to BluetoothOff. Any other APIException fires
     * ChromeClosed, which re-enters Start and dismisses the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        preventBackKeystroke();
        if (_robotManager == null) {
            try {
                initialize(_rootView);
                _robotManager = (RobotManagerImpl)RobotManagerFactory.getRobotManager(getActivity());

                _state.fire(Trigger.ChromeOpened);
            }
            catch (APIException ex) {
                if (ex.getErrorCode() == APIException.ErrorCode.BLUETOOTH_OFF) {
                    _state.fire(Trigger.BluetoothIsOff);
                } else {
                    _state.fire(Trigger.ChromeClosed);
                }
            }
        }
    }

    /**
     * Performs the same scan stop, bus unregistration and `mInstance` reset as `dismiss`, for
     * destruction that did not go through `dismiss`.
     */
    @Override
    public void onDestroy()
    {
        LoggingHelper.d(TAG, "Lifecycle: onDestroy");
        super.onDestroy();

        // release the drawables of the views to free memory
        WWUtil.unbindDrawables(getView());
        if ( _systemBus != null ) {
            _systemBus.unregister(this);
        }

        if (_robotManager != null) {
            _robotManager.stopScan();
        }

        mInstance = null;
    }

    /**
     * Must run before any state action touches the view fields. `onStart` calls it before firing
     * the first trigger.
     */
    private void initialize(View rootView)
    {
        _dialogMessage = (TextView) rootView.findViewById(R.id.rm_message);
        Helper.setTypeFace("fonts/bariol_regular.ttf", _dialogMessage, getActivity());

        final TextView refreshText = (TextView) rootView.findViewById(R.id.refresh_text);
        Helper.setTypeFace("fonts/bariol_regular.ttf", refreshText, getActivity());
        LocaManager.getInstance().setViewText(getActivity(), refreshText, R.string.rm_view_dialog_refreshrobots);

        _emptyView = (RelativeLayout) rootView.findViewById(R.id.robot_view_empty);
        _robotFoundView = (RelativeLayout) rootView.findViewById(R.id.robot_found_view);
        _spinnerFrame = (ImageView) rootView.findViewById(R.id.spinning_wait);
        setSpinnerAnimation();

        _horizontalScroll = (HorizontalScrollView) rootView.findViewById(R.id.robot_views_scrollview);
        _refreshRobotsButtonFrame = (FrameLayout) rootView.findViewById(R.id.refresh_buttonframe);
        setupCloseDialogButton(rootView);

        setFTUE(rootView);
    }

    /**
     * The interpolator quantises progress into 16 steps. For example, input 0.07 gives floor(1.12)
     * = 1, so 1/16 = 0.0625. Over the 1000 ms cycle the spinner therefore jumps every 62.5 ms
     * instead of turning smoothly. It is re-applied on every search because `stopLookingForRobots`
     * clears the animation.
     */
    private void setSpinnerAnimation() {

        Context c = getContext();

        if (c == null) {
            LoggingHelper.i(TAG, "setSpinnerAnimation aborted because activity has stopped.");
            return;
        }

        Animation spinnerAnimation = AnimationUtils.loadAnimation(c, R.anim.waiting_spinner);
        spinnerAnimation.setInterpolator(new Interpolator() {
            private final int frameCount = 16;
            @Override
            public float getInterpolation(float input) {
                return (float)Math.floor(input*frameCount)/frameCount;
            }
        });

        spinnerAnimation.setDuration(1000);
        _spinnerFrame.setAnimation(spinnerAnimation);
    }

    /**
     * The button only fires ChromeClosed. States that permit it go to Start, whose entry dismisses
     * the dialog. In Connecting, Connected, FailedConnection, Disconnecting and BluetoothOff the
     * trigger reaches the unhandled-trigger logger instead.
     */
    private void setupCloseDialogButton(View view) {
        _closeFragmentDialog = (ImageView) view.findViewById(R.id.dialogfragment_rm_close);

        _closeFragmentDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _state.fire(Trigger.ChromeClosed);
            }
        });
    }

    /**
     * In first-time-user mode this logs CHROME_FTUE, tints the background, shows the step-one tip
     * and hides the close button. Otherwise it uses the dark grey background, hides the tip and
     * shows the close button.
     */
    private void setFTUE(View rootView) {
        final RelativeLayout backgroundLayout = (RelativeLayout) rootView.findViewById((R.id.robot_views_holder));
        final TextView tipText = (TextView) rootView.findViewById(R.id.ftue_step1);

        if (WWConfiguration.getInstance().getFirstTimeUserExperience()) {
            WWSignal.logEvent("CHROME_FTUE");
            backgroundLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            final TextView ftueText = (TextView) rootView.findViewById(R.id.ftue_step1);
            ftueText.setVisibility(View.VISIBLE);

            LocaManager.getInstance().setViewText(getActivity(), ftueText, R.string.ftue_step1);
            Helper.setTypeFace("fonts/bariol_regular.ttf", ftueText, getActivity());
            showDialogCloseButton(false);
        }
        else {
            backgroundLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            tipText.setVisibility(View.GONE);
            showDialogCloseButton(true);
        }
    }

    /**
     * @return true if the auto-connect manager handled the state change.
     */
    private boolean handleAutoConnecting()
    {
        // With no manager, or one already stopped, this returns false and the caller starts a
        // normal scan. When a running auto-connect stops while in AutoConnecting, this returns
        // true and `startLookingForRobots` skips `startScan`.
        final AutoConnectManager autoManager = AutoConnectManager.getInstance();
        if (autoManager == null) {
            return false;
        }
        if (!autoManager.isStopped()) {
            return autoManager.stop() == AutoConnectState.AutoConnecting;
        }

        return false;
    }

    /**
     * This method is used for every time the dialog text is needed to be changed
     * @param stringId, the id of the String from the string resources.
     */
    public void setDialogText(int stringId) {
        // Returns quietly once the fragment is detached, because the localisation call needs an
        // activity.
        final Activity activity = getActivity();
        if ( activity ==  null )
        {
            return;
        }

        LocaManager.getInstance().setViewText(activity, _dialogMessage, stringId);
    }

    public RobotManagementViewDialogFragment()
    {
        // The machine starts in Start.
        final StateMachineConfig<RobotManagementState, Trigger> config = configureFSM();
        _state = new StateMachine<RobotManagementState, Trigger>(RobotManagementState.Start, config);

        /**
         * Triggering unexpected trigger handling for debugging convenience.
         */
        _state.onUnhandledTrigger(new Action2<RobotManagementState, Trigger>() {
            @Override
            public void doIt(RobotManagementState robotManagementState, Trigger trigger) {
                LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", trigger.name(), robotManagementState.name());
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("current_state", robotManagementState.name());
                properties.put("unhandled_trigger", trigger.name());

                WWSignal.logEvent("robot_management_view_state_unhandled", properties);
            }
        });
    }


    /**
     * Robot Management view finite state machine.
     */
    private StateMachineConfig<RobotManagementState, Trigger> configureFSM()
    {
        // The parameterised triggers are registered first because the `onEntryFrom` and
        // `permitDynamic` calls below refer to them. Each state's entry actions show its UI. Exit
        // actions stop scanning or tidy up Bluetooth listeners.
        StateMachineConfig<RobotManagementState, Trigger> stateMachine = new StateMachineConfig<>();

        _robotsFoundTrigger = stateMachine.setTriggerParameters(Trigger.RobotsFound, List.class);
        _robotSelectedTrigger = stateMachine.setTriggerParameters(Trigger.RobotSelected, RobotManagementItemView.class);
        _robotConnectedTrigger = stateMachine.setTriggerParameters(Trigger.RobotConnected, RobotConnected.class);
        _robotConnectionFailedTrigger = stateMachine.setTriggerParameters(Trigger.RobotConnectionFailed,
                RobotConnectionFailed.class);
        _robotDisconnectedTrigger = stateMachine.setTriggerParameters(Trigger.RobotDisconnected, RobotDisconnected.class);

        _robotConnectingCompleteTrigger = stateMachine.setTriggerParameters(Trigger.RobotConnectingComplete,
                                                                                RobotManagementItemView.class);
        _robotConnectingAttemptsFailedTrigger = stateMachine.setTriggerParameters(Trigger.RobotConnectingAttemptsFailed,
                ConnectionFailure.class);

        // Entering Start always dismisses the dialog. ChromeClosed while already in Start
        // re-enters it, so `onStart`'s failure path also closes.
        stateMachine.configure(RobotManagementState.Start).
            onEntry(closeChrome).
            permitReentry(Trigger.ChromeClosed).
            permit(Trigger.ChromeOpened, RobotManagementState.Searching).
            permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff);

        // Entry shows the Bluetooth-off dialog. STATE_ON from the receiver goes to Searching, and
        // cancelling the dialog goes to NoRobotsFound. The exit action runs on both exits,
        // dismissing the dialog and unregistering the receiver. It runs before Searching's entry,
        // so a manager it creates is already set when the scan starts.
        stateMachine.configure(RobotManagementState.BluetoothOff).
            onEntry(showBluetoothOffError).
            permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching).
            permit(Trigger.ErrorDialogDismissed, RobotManagementState.NoRobotsFound).
            onExit(bluetoothTurnedOn);

        // Failure and disconnect events re-enter the state. That runs the exit action and then the
        // entry again, which restarts the scan and the 5 s timer. A RobotConnected event, for
        // example from auto-connect, skips selection and goes straight to Connected.
        stateMachine.configure(RobotManagementState.Searching).
            onEntry(startLookingForRobots).
            permitReentry(Trigger.RobotConnectionFailed).
            permitReentry(Trigger.RobotDisconnected).
            permit(Trigger.RobotConnected, RobotManagementState.Connected).
            permit(Trigger.RobotsFound, RobotManagementState.Selection).
            permit(Trigger.RobotsNotFound, RobotManagementState.NoRobotsFound).
            permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff).
            permit(Trigger.ChromeClosed, RobotManagementState.Start).
            onExit(stopLookingForRobots);

        // `showSelection` runs on every entry, but the list is rebuilt only when entering through
        // RobotsFound with its robot list. Returning from ConfirmDisconnect or FailedConnection
        // keeps the existing item views. A tapped robot that is already connected leads to
        // ConfirmDisconnect; any other leads to Connecting.
        stateMachine.configure(RobotManagementState.Selection).
            onEntry(showSelection).
            onEntryFrom(_robotsFoundTrigger, showDiscoveredRobots, List.class).
            ignore(Trigger.RobotsFound).
            ignore(Trigger.RobotDisconnected).
            permit(Trigger.RobotConnected, RobotManagementState.Connected).
            permit(Trigger.ChromeClosed, RobotManagementState.Start).
            permit(Trigger.Refresh, RobotManagementState.Searching).
            permitDynamic(_robotSelectedTrigger, new Func2<RobotManagementItemView, RobotManagementState>() {
                @Override
                public RobotManagementState call(RobotManagementItemView robotItemView)
                {
                    if (robotItemView.getRobot().isConnected())
                    {
                        return RobotManagementState.ConfirmDisconnect;
                    }
                    return RobotManagementState.Connecting;
                }
            });

        // Only RobotSelected runs `startConnecting`. A RobotConnectionFailed re-entry runs
        // `connectingFailed` alone, so counters are not reset between retries. RobotConnected
        // events are ignored here because the 8 s timeout callback decides the outcome.
        stateMachine.configure(RobotManagementState.Connecting).
            onEntryFrom(_robotSelectedTrigger, startConnecting, RobotManagementItemView.class).
            onEntryFrom(_robotConnectionFailedTrigger, connectingFailed, RobotConnectionFailed.class).
            ignore(Trigger.RobotConnected).
            ignore(Trigger.RobotsFound).
            permitReentry(Trigger.RobotConnectionFailed).
            permit(Trigger.RobotConnectingComplete, RobotManagementState.Connected).
            permit(Trigger.RobotConnectingAttemptsFailed, RobotManagementState.FailedConnection);

        // `robotConnected` handles the tap-and-connect path and `robotAutoConnected` handles a
        // RobotConnected event seen while searching or selecting. Both finish with a delayed
        // ConnectedDelayComplete, which returns to Start and closes the dialog.
        stateMachine.configure(RobotManagementState.Connected).
            ignore(Trigger.RobotConnected).
            ignore(Trigger.RobotsFound).
            onEntryFrom(_robotConnectingCompleteTrigger, robotConnected, RobotManagementItemView.class).
            onEntryFrom(_robotConnectedTrigger, robotAutoConnected, RobotConnected.class).
            permit(Trigger.ConnectedDelayComplete, RobotManagementState.Start);

        // The first entry shows the failure reaction. BluetoothTurnedOff comes from a restart the
        // user accepted. It re-enters the state and switches the adapter back on, and the
        // resulting BluetoothTurnedOn leads to a new search. The exit action counts a reset only
        // when leaving on BluetoothTurnedOn.
        stateMachine.configure(RobotManagementState.FailedConnection).
            onEntryFrom(_robotConnectingAttemptsFailedTrigger, robotConnectionFailed, ConnectionFailure.class).
            onEntryFrom(Trigger.BluetoothTurnedOff, restartBluetooth).
            ignore(Trigger.RobotDisconnected).
            permitReentry(Trigger.BluetoothTurnedOff).
            permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching).
            permit(Trigger.ErrorDialogAcknowledged, RobotManagementState.Searching).
            permit(Trigger.Refresh, RobotManagementState.Searching).
            permit(Trigger.ErrorDialogDismissed, RobotManagementState.Selection).
            onExit(handleBluetoothRestarted);

        // Tapping the same robot (same id) confirms and moves to Disconnecting. Tapping any other
        // robot removes the confirmation styling inside the selector itself, before the transition
        // back to Selection.
        stateMachine.configure(RobotManagementState.ConfirmDisconnect).
                onEntryFrom(_robotSelectedTrigger, confirmDisconnect, RobotManagementItemView.class).
                permit(Trigger.ChromeClosed, RobotManagementState.Start).
                permitDynamic(_robotSelectedTrigger, new Func2<RobotManagementItemView, RobotManagementState>() {
                    @Override
                    public RobotManagementState call(RobotManagementItemView robotItemView) {
                        final Robot disconnectRobot = robotItemView.getRobot();
                        if (disconnectRobot.getRobotId() == _disconnectConfirmRobot.getRobotId()) {
                            return RobotManagementState.Disconnecting;
                        }

                        showDisconnectConfirmation(false);
                        return RobotManagementState.Selection;
                    }
                });

        // Leaves for Searching on whichever comes first: the RobotDisconnected event or the 4250
        // ms timeout posted by `startDisconnecting`.
        stateMachine.configure(RobotManagementState.Disconnecting).
                onEntryFrom(_robotSelectedTrigger, startDisconnecting, RobotManagementItemView.class).
                ignore(Trigger.RobotSelected). // We ignore other robot selections when a disconnect is pending
                permit(Trigger.DisconnectTimeout, RobotManagementState.Searching).
                permit(Trigger.RobotDisconnected, RobotManagementState.Searching);

        // The empty-list UI is shown on entry from RobotsNotFound or a dismissed Bluetooth-off
        // dialog. A BluetoothTurnedOff re-entry, caused by the restart button, re-enables the
        // adapter instead. STATE_ON then leaves for Searching through `handleBluetoothRestarted`.
        stateMachine.configure(RobotManagementState.NoRobotsFound).
            onEntryFrom(Trigger.BluetoothTurnedOff, restartBluetooth).
            onEntryFrom(Trigger.RobotsNotFound, showNoRobotsFoundUI).
            onEntryFrom(Trigger.ErrorDialogDismissed, showNoRobotsFoundUI).
            permitReentry(Trigger.BluetoothTurnedOff).
            permit(Trigger.Refresh, RobotManagementState.Searching).
            permit(Trigger.ChromeClosed, RobotManagementState.Start).
            permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching).
            onExit(handleBluetoothRestarted);

        return stateMachine;
    }

    /**
     * greenrobot EventBus calls these handlers on the main thread. Each one forwards the event as
     * the argument of its typed trigger. States that neither permit nor ignore the trigger send it
     * to the unhandled-trigger logger.
     */
    public void onEventMainThread( RobotConnected event )
    {
        _state.fire(_robotConnectedTrigger, event);
    }

    public void onEventMainThread( RobotDisconnected event ) {
        _state.fire(_robotDisconnectedTrigger, event);
    }

    public void onEventMainThread( RobotConnectionFailed event ) {
        _state.fire(_robotConnectionFailedTrigger, event);
    }

    ////////////////////////////////////////
    // State actions
    ////////////////////////////////////////
    Action showBluetoothOffError = new Action() {
        // A new View click listener replaces the positive button's handler once the dialog is
        // shown, so pressing OK does not close the dialog. It clears the manager's robot lists and
        // asks the adapter to enable. The dialog stays up until the machine leaves BluetoothOff.
        // The receiver is registered before `show`, so the STATE_ON broadcast is not missed.
        @Override
        public void doIt() {

            final Activity activity = getActivity();

            if (activity == null) {
                LoggingHelper.d(TAG, "Activity is null.");
                return;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(LocaManager.getInstance().formatSng(activity, R.string.error_bluetooth_is_off));
            alertDialog.setMessage(LocaManager.getInstance().formatSng(activity, R.string.error_bluetooth_turn_on));
            alertDialog.setPositiveButton(LocaManager.getInstance().formatSng(activity, R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            _btleEnableDialog = alertDialog.create();
            _btleEnableDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = _btleEnableDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (_robotManager != null) {
                                LoggingHelper.d(TAG, "Clearing manager's robot list");
                                _robotManager.clearRobotLists();
                            }
                            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter adapter = manager.getAdapter();
                            adapter.enable();
                        }
                    });
                }
            });
            _btleEnableDialog.setOnCancelListener(_errorCancelDismissListener);
            listenToBluetoothStateChange(true);
            _btleEnableDialog.show();
        }
    };

    /**
     * Runs as BluetoothOff's exit action. It fetches the manager if `onStart` failed because
     * Bluetooth was off, then dismisses the dialog and stops listening. If anything in the try
     * throws, the dismiss and unregister that follow are skipped and only a warning is logged.
     */
    Action bluetoothTurnedOn = new Action() {
        @Override
        public void doIt()
        {
            final FragmentActivity owner = getActivity();
            if (owner == null) {
                LoggingHelper.d(TAG, "Activity is null.");
                return;
            }

            try {
                if (_robotManager == null) {
                    _robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(owner);
                }

                _btleEnableDialog.dismiss();
                listenToBluetoothStateChange(false);

            } catch (Exception exception) {
                LoggingHelper.w(TAG, "still cannot instantiate manager even though bluetooth is now enabled!");
            }
        }
    };


    /**
     * Start's entry action. It routes every close request through `dismiss`, so the scan stop and
     * `mInstance` reset always happen.
     */
    Action closeChrome = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "closeChrome");
            dismiss();
        }
    };

    /**
     * Needs both a manager and an enabled default adapter; otherwise it fires BluetoothIsOff from
     * inside Searching's entry. The list, refresh button and empty view are hidden while the
     * spinner shows. The 5 s search timer starts whether a scan or a stopped auto-connect was
     * used.
     */
    Action startLookingForRobots = new Action() {

        @Override
        public void doIt()
        {
            LoggingHelper.d(TAG, "startLookingForRobots");
            if (_robotManager != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                LoggingHelper.d(TAG, "WaitSpinner: show");

                _horizontalScroll.setVisibility(View.GONE);
                _refreshRobotsButtonFrame.setVisibility(View.GONE);
                _emptyView.setVisibility(View.GONE);

                setDialogText(R.string.rm_view_dialog_message_findingrobots);
                _spinnerFrame.setVisibility(View.VISIBLE);
                setSpinnerAnimation();

                // the dialog can only be closed outside of FTUE
                final boolean firstTimeUserExpierence = WWConfiguration.getInstance().getFirstTimeUserExperience();
                showDialogCloseButton(!firstTimeUserExpierence);

                if (!handleAutoConnecting()) {
                    _robotManager.startScan();
                }
                startSearchTimer();
            } else {
                _state.fire(Trigger.BluetoothIsOff);
            }
        }
    };

    /**
     * Searching's exit action, so it runs on every way out, including the exit half of a re-entry.
     */
    Action stopLookingForRobots = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "stopLookingForRobots");
            if (_robotManager != null) {
                _robotManager.stopScan();
            }

            // stop search spinner as soon as we exit state
            if ( _spinnerFrame != null ) {
                _spinnerFrame.clearAnimation();
                _spinnerFrame.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The message is rendered from HTML with LinkMovementMethod so links in it can be tapped. The
     * search button fires Refresh, leading to Searching. The restart button offers the Bluetooth
     * restart, whose off and on broadcasts this state handles.
     */
    Action showNoRobotsFoundUI = new Action()
    {
        @Override
        public void doIt()
        {
            LoggingHelper.d(TAG, "showNoRobotsFoundUI");

            final FragmentActivity owner = getActivity();
            if (owner == null) {
                LoggingHelper.d(TAG, "Activity is null.");
                return;
            }

            final TextView textView = (TextView) _rootView.findViewById(R.id.norobots_text);
            Helper.setTypeFace("fonts/bariol_regular.ttf", textView, owner);
            textView.setText(Html.fromHtml(LocaManager.getInstance()
                    .formatSng(owner, R.string.rm_view_dialog_message_turnonrobot)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            _robotFoundView.setVisibility(View.GONE);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
            _emptyView.setVisibility(View.VISIBLE);

            final boolean firstTimeUserExpierence = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!firstTimeUserExpierence);

            setDialogText(R.string.rm_view_dialog_message_norobots);
            final Button button = (Button) _rootView.findViewById(R.id.rm_search_btn);
            LocaManager.getInstance().setViewText(owner, button, R.string.rm_view_dialog_button);
            Helper.setTypeFace("fonts/bariol_regular.ttf", button, owner);
                        
            button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {

                    _state.fire(Trigger.Refresh);
                }
            });
            
            final Button bluetoothButton = (Button) _rootView.findViewById(R.id.rm_restart_bluetooth_btn);
            LocaManager.getInstance().setViewText(owner, bluetoothButton, R.string.rm_view_dialog_restart_bluetooth);
            Helper.setTypeFace("fonts/bariol_regular.ttf", bluetoothButton, owner);
            
            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    showBluetoothRestartDialog();
                }
            });
        }
    };

    /**
     * Shows the list panel, binds the refresh button and sets the select-robot text. For example,
     * with connected robots [A configured, B unconfigured] the loop picks B. With [A, C] both
     * configured, the fallback picks A. With none, the dialog stays open.
     */
    private Action showSelection = new Action()
    {
        @Override
        public void doIt() {

            LoggingHelper.d(TAG, "showSelection");


            final FragmentActivity owner = getActivity();
            if ( owner == null )
            {
                LoggingHelper.d(TAG, "Activity is null.");
                return;
            }

            // hide no robots layout
            // show RobotView and HorizontalView
            _emptyView.setVisibility(View.GONE);
            _robotFoundView.setVisibility(View.VISIBLE);
            _horizontalScroll.setVisibility(View.VISIBLE);

            // the dialog can only be closed outside of FTUE
            final boolean firstTimeUserExpierence = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!firstTimeUserExpierence);

            setRefreshButton(_rootView);
            setDialogText(R.string.rm_view_dialog_message_selectrobot);

            // during FTUE, send a connected robot (unconfigured ones first) to the configure dialog box

            if (!WWConfiguration.getInstance().getFirstTimeUserExperience())
                return;

            List<Robot> connected = Helper.getAllConnectedRobotsOrEmptyList(owner);
            Robot robo = null;
            for (Robot r : connected)
            {
                if (r.isUnconfigured())
                {
                    robo = r;
                    break;
                }
            }

            if (robo == null && connected.size() > 0)
            {
                robo = connected.get(0);
            }

            if (robo != null)
            {
                handleConfigureRobot(robo);
                _state.fire(Trigger.ChromeClosed);
            }
        }
    };

    /**
     * Acts only while the machine is in Selection. The Start branch covers the first-time-user
     * case where the dialog was already closed for a connected robot. Each new item view gets
     * `onRobotViewTouch`, so taps come back as RobotSelected with that view.
     */
    private Action1<List> showDiscoveredRobots = new Action1<List>()
    {
        @Override
        public void doIt(List robots)
        {
            final FragmentActivity activity = getActivity();
            if ( activity == null ) {
                LoggingHelper.i(TAG, "showDiscoveredRobots has aborted because activity has stopped.");
                return;
            }

            final RobotManagementState currentState = _state.getState();
            if ( currentState == RobotManagementState.Selection ) {

                final LinearLayout layout = (LinearLayout) _rootView.findViewById(R.id.robot_view_list);

                //
                // remove all robots from the list before adding the discovered robots
                //
                layout.removeAllViews();
                _robotToViewMap.clear();

                for ( int i = 0; i < robots.size(); i++ )
                {
                    // The trigger carries a raw List. `handleSearchComplete` fills it only with
                    // Robot objects, which makes this cast hold.
                    final Robot robot = (Robot)robots.get(i);

                    LoggingHelper.i(TAG, "Robot Name: %s --> %s", robot.getName(), robot.getState());

                    final RobotManagementItemView robotItemView = new RobotManagementItemView(activity, robot);

                    robotItemView.setOnTouchListener(onRobotViewTouch);

                    _robotToViewMap.put(robot, robotItemView);
                    layout.addView(robotItemView);
                }
            } else if ( currentState == RobotManagementState.Start )  {
                LoggingHelper.w( TAG, "showDiscoveredRobots called when in start state because of " +
                                 "auto-connected robot when FTUE.  Not ideal situation, but can happen"
                                );
            } else {
                LoggingHelper.w(TAG, "showDiscoveredRobots called but in unexpected state: %s", currentState.name());
            }
        }
    };


    /**
     * Entry action for a tapped, unconnected robot. Note that the robot is saved as connected
     * before the capacity check. When the device is at capacity, MaxConnectedRobots moves to
     * FailedConnection without trying.
     */
    private Action1<RobotManagementItemView> startConnecting = new Action1<RobotManagementItemView>()
    {
        @Override
        public void doIt( final RobotManagementItemView robotItemView )
        {
            LoggingHelper.d(TAG, "startConnecting");

            showDialogCloseButton(false);

            final RobotImpl connectingRobot = (RobotImpl)robotItemView.getRobot();

            /**
             * Save the robot info as connected.
             */
            SharedRobotsHelper.saveConnctedRobotInfo(robotItemView.getContext(), robotItemView.getRobot(), true);

            if (! newConnectionAllowed(connectingRobot)) {
                _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.MaxConnectedRobots);
                return;
            }

            // Both counters are reset only here, once per user attempt; re-entries from connection
            // failures do not reset them.
            _connectionRetries = 0;
            _receivedBluetoothException = false;

            setDialogText(R.string.rm_view_dialog_message_connecting);
            robotItemView.showConnectingAnimation(true);

            _refreshRobotsButtonFrame.setVisibility(View.GONE);

            robotItemView.getRobot().connect(robotItemView.getContext());

            // Decides the outcome once, after 8 s, in priority order: connected, then Bluetooth
            // error seen, then robot gone from the discovered list, then retries used up, then
            // plain timeout. For example, two failures without a GATT cause while the robot is
            // still discovered give `_connectionRetries` 2, so the result is Timeout.
            _connectingTimeoutCallback = new Runnable() {
                @Override
                public void run() {
                    robotItemView.showConnectingAnimation(false);

                    if (connectingRobot.isConnected()) {
                        _state.fire(_robotConnectingCompleteTrigger, robotItemView);
                    }
                    else if (_receivedBluetoothException) {
                        _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Bluetooth);
                    }
                    else if (robotNoLongerAvailable(connectingRobot)) {
                        _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.NotAvailable);
                    }
                    else if (_connectionRetries >= kMAX_CONN_RETRIES) {
                        _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.RetriesExceeded);
                    }
                    else {
                        _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Timeout);
                    }
                }
            };

            _connectingTimeHandler = new Handler(Looper.getMainLooper());
            _connectingTimeHandler.postDelayed(_connectingTimeoutCallback, kCONNECTION_TIMEOUT_MS);
        }
    };

    /**
     * Runs when RobotConnectionFailed re-enters Connecting. Events for robots not in the current
     * list are logged and dropped. After five reconnects, further failures are only logged and the
     * state waits for the timeout callback. For example, the sixth failure sees
     * `_connectionRetries` equal to 5 and does not reconnect.
     */
    private Action1<RobotConnectionFailed> connectingFailed = new Action1<RobotConnectionFailed>()
    {
        @Override
        public void doIt(RobotConnectionFailed event)
        {
            LoggingHelper.d(TAG, "Received RobotConnectionFailed event[%s]: %s",
                                            event.getErrorCode().name(), event.getCause().getDescription());
            // OR-ing keeps the flag set once any failure in this attempt had a GATT cause.
            _receivedBluetoothException = _receivedBluetoothException ||
                                          event.getCause() instanceof BluetoothGattAPIException;

            final RobotManagementItemView robotView = getRobotViewForRobot(event.getRobot());

            if (robotView == null) {
                LoggingHelper.e(TAG, "Received RobotConnectionFailed event for a robot thats not in the current " +
                                "dialog view. event[%s]: %s", event.getCause().getErrorCode().name(), event.getCause().getDescription());
                return;
            }

            if (_connectionRetries >= kMAX_CONN_RETRIES) {
                LoggingHelper.e(TAG, "Max connection attempts of %d reached", kMAX_CONN_RETRIES);
                return;
            }

            _connectionRetries++;
            event.getRobot().connect(robotView.getContext());
        }
    };

    /**
     * Entered from the timeout callback with the same item view the user tapped, so
     * `showConnectedView` finds it in the list.
     */
    private Action1<RobotManagementItemView> robotConnected = new Action1<RobotManagementItemView>()
    {
        @Override
        public void doIt(final RobotManagementItemView robotItemView)
        {
            handleRobotConnect(robotItemView);
        }
    };

    /**
     * An auto-connected robot may have no item in the list, so a new view is built.
     * `showConnectedView` then finds it missing from the layout (index -1), clears the list and
     * adds this view alone.
     */
    private Action1<RobotConnected> robotAutoConnected = new Action1<RobotConnected>()
    {
        @Override
        public void doIt(RobotConnected event)
        {
            final FragmentActivity activity = getActivity();
            if ( activity == null ) {
                LoggingHelper.d(TAG, "Activity is null.");
                return;
            }

            RobotManagementItemView robotItemView = new RobotManagementItemView(activity, event.getRobot());
            handleRobotConnect(robotItemView);
        }
    };

    /**
     * FailedConnection's first entry. Bluetooth, Timeout and RetriesExceeded all offer a Bluetooth
     * restart until `bluetoothResets` exceeds 3. MaxConnectedRobots shows a toast and returns to
     * Selection. NotAvailable fires Refresh at once for a new search.
     */
    private Action1<ConnectionFailure> robotConnectionFailed = new Action1<ConnectionFailure>()
    {
        @Override
        public void doIt(ConnectionFailure failure)
        {
            LoggingHelper.d(TAG, "robotConnectionFailed(%s)", failure.name());

            switch (failure) {
                case Bluetooth:
                case Timeout:
                case RetriesExceeded:
                    if (bluetoothResets > kMAX_BT_RESETS) {
                        showDeviceRestartDialog();
                    }
                    else {
                        showBluetoothRestartDialog();
                    }
                    break;
                case MaxConnectedRobots:
                    showNoNewConnectionsAllowed();
                    break;
                case NotAvailable:
                    _state.fire(Trigger.Refresh);
                    break;
            }
        }
    };

    /**
     * Shared by the error dialogs. Cancelling with Back or a tap outside fires
     * ErrorDialogDismissed, which moves BluetoothOff to NoRobotsFound and FailedConnection to
     * Selection.
     */
    private DialogInterface.OnCancelListener _errorCancelDismissListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Button counterpart of the cancel listener, used by the No button of the Bluetooth restart
     * dialog and the Yes button of the device restart dialog.
     */
    private DialogInterface.OnClickListener _errorOnClickDismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Entry action for a BluetoothTurnedOff re-entry. It turns the adapter back on, completing the
     * off-then-on cycle that the restart dialog starts by disabling it.
     */
    private Action restartBluetooth = new Action()
    {
        @Override
        public void doIt()
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.enable();
        }
    };

    /**
     * Exit action of FailedConnection and NoRobotsFound. It does work only when the exit is caused
     * by BluetoothTurnedOn. The counter is incremented before the dialog and receiver cleanup, so
     * the restart is counted even if the unregister call throws.
     */
    private Action1<Transition<RobotManagementState, Trigger>> handleBluetoothRestarted =
        new Action1<Transition<RobotManagementState, Trigger>>()
    {
        @Override
        public void doIt(Transition<RobotManagementState, Trigger> transition)
        {
            if (transition.getTrigger() == Trigger.BluetoothTurnedOn) {

                try
                {
                    bluetoothResets++;
                    hideBluetoothRestartingDialog();
                    listenToBluetoothStateChange(false);
                }
                catch (IllegalArgumentException ex)
                {
                    // the receiver may already be unregistered
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(false);
                }
            }
        }
    };

    /**
     * Remembers which robot awaits confirmation and highlights it. Every other item is greyed out
     * until the next tap decides.
     */
    private Action1<RobotManagementItemView> confirmDisconnect = new Action1<RobotManagementItemView>()
    {
        @Override
        public void doIt(RobotManagementItemView robotItem)
        {
            LoggingHelper.d(TAG, "confirmDisconnect");

            _disconnectConfirmRobot = robotItem.getRobot();
            showDisconnectConfirmation(true);
        }
    };

    /**
     * Hides the close button and refresh while saving the robot as disconnected. The sound command
     * is sent first, and the disconnect itself is posted 250 ms later on the main looper.
     */
    private Action1<RobotManagementItemView> startDisconnecting = new Action1<RobotManagementItemView>()
    {
        @Override
        public void doIt(final RobotManagementItemView robotItemView)
        {
            LoggingHelper.d(TAG, "startDisconnecting");
            showDialogCloseButton(false);
            setDialogText(R.string.rm_view_dialog_message_disconnecting);
            // cannot refresh while disconnecting
            _refreshRobotsButtonFrame.setVisibility(View.GONE);

            final Robot robot = robotItemView.getRobot();

            /**
             * Update the saved robot info for this robot .
             */
            SharedRobotsHelper.saveConnctedRobotInfo(robotItemView.getContext(), robot, false);

            // play a goodbye sound before disconnecting
            String soundName = robot.getRobotType() == RobotType.DOT ? kSOUND_DISCONNECTED_DOT : kSOUND_DISCONNECTED_DASH;
            playSound(robot, soundName, kSOUND_VOLUME);

            Handler delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    robotItemView.getRobot().disconnect();
                }
            }, kDELAY_DISCONNECT_MS);

            // The timeout fires only if the machine is still in Disconnecting. If
            // RobotDisconnected already moved it to Searching, a late timeout sends no trigger.
            _disconnectingTimeoutCallback = new Runnable() {
                @Override
                public void run() {

                    if (_state.getState() == RobotManagementState.Disconnecting) {
                        LoggingHelper.i(TAG, "Disconnection timeout");
                        _state.fire(Trigger.DisconnectTimeout);
                    }
                }
            };

            _disconnectingTimeHandler = new Handler(Looper.getMainLooper());
            _disconnectingTimeHandler.postDelayed(_disconnectingTimeoutCallback, kDISCONNECTION_TIMEOUT_MS);
        }
    };

    /**
     * RobotManagementItemView touch interface
     */
    private RobotManagementItemView.TouchInterface onRobotViewTouch = new RobotManagementItemView.TouchInterface()
    {
        // A tap on an item fires RobotSelected with that view. Its destination depends on the
        // state: Selection's dynamic choice, ConfirmDisconnect's id comparison, or being ignored
        // while Disconnecting.
        @Override
        public void onTouchEvent( RobotManagementItemView robotItemView )
        {
            _state.fire(_robotSelectedTrigger, robotItemView);
        }

        // The settings button on a connected robot opens its configure dialog and dismisses this
        // one directly, without a state transition. On an unconnected robot it fires Refresh,
        // which only Selection, FailedConnection and NoRobotsFound accept.
        @Override
        public void onTouchSettingsButtonEvent( RobotManagementItemView robotItemView )
        {
            Robot robot = robotItemView.getRobot();
            if (robot.isConnected()) {
                handleConfigureRobot(robot);
                dismiss();
            }
            else {
                _state.fire(Trigger.Refresh);
            }            
        }
    };


    @Override
    public void onDetach()
    {
        // Undoes `onAttach`'s registration, so no robot event can fire triggers into a detached
        // fragment.
        if ( _systemBus != null )
        {
            _systemBus.unregister( this ); // unregister from system event bus
        }

        // Removing the pending search callback keeps `handleSearchComplete` from running and
        // firing triggers after detach.
        if ( _searchTimer != null )
        {
            _searchTimer.removeCallbacks( _robotSearchTimerCallback );
        }

        // The Bluetooth receiver is still registered if the dialog closes before Bluetooth is on.
        try {
            // Android's unregisterReceiver throws IllegalArgumentException when the receiver is
            // not registered, so that case is caught here.
            listenToBluetoothStateChange(false);
        } catch (IllegalArgumentException ex) {
            // not registered
        }

        cleanupHack();

        super.onDetach();
    }

    /**
     * Resets the fragment's child fragment manager through reflection.
     */
    private void cleanupHack() {
        try {
            // The field is looked up on androidx Fragment by name at runtime. If it is absent or
            // cannot be set, the checked exception is rethrown as a RuntimeException, so
            // `onDetach` fails before reaching `super.onDetach`.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void showDialogCloseButton(boolean show)
    {
        // GONE rather than INVISIBLE, so the button takes no layout space while hidden.
        _closeFragmentDialog.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * lock BACK button being pressed
     */
    private void preventBackKeystroke()
    {
        // `getView` is null before the view exists, and then nothing is installed. The view must
        // be focusable in touch mode to receive key events. Returning true for Back consumes it,
        // and every other key passes through.
        final View v = getView();
        if(v != null)
        {
            v.setFocusableInTouchMode(true);
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    /**
     * Registration happens when the Bluetooth-off dialog appears or the user accepts a restart.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which
     * `onDetach` and `handleBluetoothRestarted` catch. Without an activity, neither call happens.
     */
    private void listenToBluetoothStateChange(boolean listen)
    {
        Context activity = getActivity();
        if(activity == null)
        {
            LoggingHelper.d(TAG, "Activity is null");
            return;
        }
        if (listen) {
            activity.registerReceiver(mBluetoothStateChange, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        else {
            activity.unregisterReceiver(mBluetoothStateChange);
        }
    }

    private final BroadcastReceiver mBluetoothStateChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to BluetoothAdapter.ERROR and lands in the default
                // branch. Only the settled ON and OFF states fire triggers; the transitional
                // states are only logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        _state.fire(Trigger.BluetoothTurnedOn);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LoggingHelper.d(TAG, "Bluetooth turning on...");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        _state.fire(Trigger.BluetoothTurnedOff);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LoggingHelper.d(TAG, "Bluetooth turning off...");
                        break;
                    default:
                        LoggingHelper.d(TAG, "Received unhandled BluetoothAdapter.ACTION_STATE_CHANGED. state: %d", state);
                        break;
                }
            }
        }
    };

    private RobotManagementItemView getRobotViewForRobot(Robot robot)
    {
        // Returns null for a robot whose item is not in the current list, for example one
        // discovered after the last rebuild.
        return _robotToViewMap.get(robot);
    }

    /**
     * Set a timer to monitor when search finishes
     */
    private void startSearchTimer()
    {
        // The handler is created once on the main looper and reused by later searches.
        if ( _searchTimer == null )
        {
            _searchTimer = new Handler( Looper.getMainLooper() );
        }
        // Each search posts a new callback; one still pending from an earlier search is removed
        // first, so onDetach only has the latest one to remove.
        _searchTimer.removeCallbacks( _robotSearchTimerCallback );
        _robotSearchTimerCallback = new Runnable() {
            @Override
            public void run() { handleSearchComplete(); }
        };

        // `handleSearchComplete` runs on the main thread 5 s after each search starts.
        _searchTimer.postDelayed( _robotSearchTimerCallback, kSEARCH_TIMEOUT_MS );
    }


    /**
     * The duplicate and overlap checks only log. The overlaps are then removed: discovered and
     * lost robots are taken out of the connected set, and lost ones out of the discovered set. CUE
     * robots are skipped. For example, connected {A}, discovered {A, B, C as CUE} and lost {B}
     * leave connected {} and discovered {A, C}, so RobotsFound carries [A]. The order within each
     * set follows HashSet iteration.
     */
    private void handleSearchComplete()
    {
        LoggingHelper.v(TAG, "handleSearchComplete()");

        //
        // Check validity of robot lists
        //
        final List<Robot> connectedRobots = _robotManager.getAllConnectedRobots();
        final Set<Robot> connectedSet = new HashSet<Robot>(connectedRobots);

        LoggingHelper.v(TAG, "Connected Robots: %d", connectedRobots.size());

        if ( connectedSet.size() != connectedRobots.size() )
        {
            LoggingHelper.e( TAG, "duplicate entries in getAllConnectedRobots()" );
        }

        final List<Robot> discoveredRobots = _robotManager.getAllDiscoveredRobots();
        final Set<Robot> discoveredSet = new HashSet<Robot>(discoveredRobots);

        LoggingHelper.v(TAG, "Discovered Robots: %d", discoveredRobots.size());

        if ( discoveredSet.size() != discoveredRobots.size() )
        {
            LoggingHelper.e( TAG, "duplicate entries in getAllDiscoveredRobots()" );
        }

        final List<Robot> lostRobots = _robotManager.getAllLostRobots();
        final Set<Robot> lostSet = new HashSet<Robot>(lostRobots);

        LoggingHelper.v(TAG, "Lost Robots: %d", lostRobots.size());

        if ( lostSet.size() != lostRobots.size() )
        {
            LoggingHelper.e( TAG, "duplicate entries in getAllLostRobots()" );
        }

        //
        // make sure the lists are disjoint as advertised
        //

        final Set<Robot> connectedDiscoveredIntersection = new HashSet<Robot>(connectedSet);
        connectedDiscoveredIntersection.retainAll(discoveredSet);
        if ( connectedDiscoveredIntersection.size() > 0 )
        {
            LoggingHelper.e( TAG, "connected & discovered robot sets are not disjoint: c:%s d:%s",
                                                         Arrays.toString(WWUtil.robotNames(connectedSet)),
                                                         Arrays.toString(WWUtil.robotNames(discoveredSet)));
        }

        final Set<Robot> lostDiscoveredIntersection = new HashSet<Robot>(lostSet);
        lostDiscoveredIntersection.retainAll(discoveredSet);
        if ( lostDiscoveredIntersection.size() > 0 )
        {
            LoggingHelper.e( TAG, "lost & discovered robot sets are not disjoint: l:%s, d:%s",
                                                         Arrays.toString(WWUtil.robotNames(lostSet)),
                                                         Arrays.toString(WWUtil.robotNames(discoveredSet)));
        }

        final Set lostConnectedIntersection = new HashSet<Robot>(lostSet);
        lostConnectedIntersection.retainAll(connectedSet);
        if ( lostConnectedIntersection.size() > 0 )
        {
            LoggingHelper.e( TAG, "lost & connected robot sets are not disjoint: l:%s, c:%s",
                               Arrays.toString(WWUtil.robotNames(lostSet)),
                               Arrays.toString(WWUtil.robotNames(connectedSet)));
        }

        connectedSet.removeAll(discoveredSet);
        connectedSet.removeAll(lostSet);
        discoveredSet.removeAll(lostSet);

        List<Robot> robots = new ArrayList<>();

        for(Robot r : connectedSet) {
            if(r.getRobotType() != RobotType.CUE) {
                robots.add(r);
            }
        }
        for(Robot r : discoveredSet) {
            if(r.getRobotType() != RobotType.CUE) {
                robots.add(r);
            }
        }

        if (robots.size() > 0) {
            _state.fire(_robotsFoundTrigger, robots);
        } else {
            _state.fire(Trigger.RobotsNotFound);
        }
    }

    /**
     * The connected text is set even without a view. The settings button is disabled so the item
     * cannot open configuration from here.
     */
    private void showConnectedView(RobotManagementItemView robotItemView)
    {
        setDialogText(R.string.rm_view_dialog_message_connected);

        if(robotItemView == null)
            return;

        robotItemView.showConnected(true);
        _refreshRobotsButtonFrame.setVisibility(View.GONE);

        final LinearLayout layout = (LinearLayout) _rootView.findViewById(R.id.robot_view_list);
        if ( layout == null )
        {
            return;
        }

        robotItemView.setActiveSettingsButton(false);

        // For example, with children [A, B, C] and B at index 1, removeViews(0, 1) leaves [B, C].
        // Then removeViews(1, 2 - 1) leaves [B]. An item not in the layout (index -1) replaces the
        // whole list.
        final int viewChildOffset = layout.indexOfChild( robotItemView );
        
        // only the connected robot stays in the list
        if( viewChildOffset == -1 )
        {
            layout.removeAllViews();
            layout.addView( robotItemView );
        }
        else
        {
            layout.removeViews(0, viewChildOffset );
            layout.removeViews(1, layout.getChildCount() - 1);
        }
    }

    /**
     * Matches on robot id rather than object identity. It is called only after the robot failed to
     * connect, so an empty discovered list means NotAvailable.
     */
    private boolean robotNoLongerAvailable(Robot robot)
    {
        /**
         * A robot is still available as long as it is in the discovered robot list.
         */
        List<Robot> discoveredRobots = _robotManager.getAllDiscoveredRobots();
        for (Robot discoveredRobot : discoveredRobots) {
            if (discoveredRobot.getRobotId() == robot.getRobotId()) {
                return false;
            }
        }

        return true;
    }

    /**
     * In the update and unconfigured branches another fragment is shown first.
     * ConnectedDelayComplete then closes this dialog after 1000 ms, leaving that fragment on
     * screen. Only a configured robot with no pending update gets the in-list connected view and
     * the greeting.
     */
    private void handleRobotConnect(final RobotManagementItemView itemView)
    {
        final RobotImpl robot = (RobotImpl)itemView.getRobot();

        final boolean firstTimeUserExpierence = WWConfiguration.getInstance().getFirstTimeUserExperience();
        final UpdateManager.RobotUpdateOption updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot);

        // FTUE or a pending update shows the update screen first
        if ( firstTimeUserExpierence || updateOption == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL ||
                                        updateOption == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED )
        {
            showFirmwareUpdateScreen(robot);

            Handler delayHandler = new Handler( Looper.getMainLooper() );
            delayHandler.postDelayed( new Runnable() {
                                         @Override
                                         public void run() {
                                             _state.fire(Trigger.ConnectedDelayComplete);
                                         }
                                     }, kDELAY_SHOW_DIALOG_MS );

        } else if ( robot.isUnconfigured() )
        {
            handleConfigureRobot(robot);

            Handler delayHandler = new Handler( Looper.getMainLooper() );
            delayHandler.postDelayed( new Runnable() {
                                         @Override
                                         public void run() {
                                             _state.fire(Trigger.ConnectedDelayComplete);
                                         }
                                     }, kDELAY_SHOW_DIALOG_MS );
        } else {
            handleConnectionComplete(itemView);
        }
    }


    /**
     * ConnectedDelayComplete moves Connected to Start, dismissing the dialog. The greeting
     * animation is then sent to the robot from the same callback.
     */
    private void handleConnectionComplete(final RobotManagementItemView itemView)
	{

        showConnectedView(itemView);

        // Display that the connection was successful for a little bit of time
        Handler delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _state.fire(Trigger.ConnectedDelayComplete);
                playPersonalAnimationForRobot((RobotImpl) itemView.getRobot());
            }
        }, kDELAY_CONNECT_MS);

    }



    /**
     * Requires a RobotImpl because the UUID accessor lives there. It returns silently when the
     * fragment is detached.
     */
    private void handleConfigureRobot(Robot connectedRobot)
    {
        final FragmentActivity owner = getActivity();
        if ( owner == null )
        {
            return;
        }

        showRobotCustomizationDialog(owner, ((RobotImpl) connectedRobot).getUUID() );
    }


	/**
	 * The scan is stopped through the factory's manager before the update fragment appears. An
	 * APIException from that call is only logged, and the update screen is still shown.
	 */
	private void showFirmwareUpdateScreen(Robot connectedRobot)
	{
        final FragmentActivity owner = getActivity();
        if ( owner == null )
        {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        final FragmentManager fragmentManager = owner.getSupportFragmentManager();
        final RobotManagementHardwareUpdateRobotDialogFragment robotUpdate =
                new RobotManagementHardwareUpdateRobotDialogFragment(connectedRobot);

        robotUpdate.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        try {
            RobotManagerFactory.getRobotManager( owner ).stopScan();
        }
        catch (APIException exception) {
            LoggingHelper.logException(exception);
        }

        robotUpdate.show( fragmentManager, "RobotManagementHardwareUpdateRobotDialogFragment");
	}

    /**
     * The animation key comes from the robot type and its personality index. A null key means no
     * greeting. The animation is taken from AnimationCache, or loaded from file, and sent as a
     * command sequence.
     */
    private void playPersonalAnimationForRobot(RobotImpl connectedRobot) {
        String key = WWConfiguration.animationNameForGreeting(connectedRobot.getRobotType(),
                                                              connectedRobot.getPersonalityAnimationIndex());

        if ( key == null ) {
            return;
        }


        final FragmentActivity owner = getActivity();
        if (owner == null) {
            LoggingHelper.i(TAG, "playPersonalAnimationForRobot aborted because activity has stopped.");
            return;
        }

        connectedRobot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(owner, key));
    }

    /**
     * The cap comes from AndroidDeviceSupport for this device model and SDK level. For example,
     * with a cap of 2 and two robots already connected, 2 < 2 fails, so the attempt is refused and
     * ROBOT_DENIED_CAPACITY is logged with the model, cap and robot type.
     */
    private boolean newConnectionAllowed(Robot connectingRobot) {
        final Integer max = AndroidDeviceSupport.GetMaxRobotConnection(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));
        final boolean okay = _robotManager.getAllConnectedRobots().size() < max;
        if (!okay) {
            LoggingHelper.w(TAG, "this device (%s) can't connect to more than %d robots.", Build.MODEL, max);
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("device_model", Build.MODEL);
            parameters.put("device_robot_capacity", String.format("%d", max));
            parameters.put("robot_type", connectingRobot == null ? "none" : connectingRobot.getRobotType().toString());
            WWSignal.logEvent("ROBOT_DENIED_CAPACITY", parameters);
        }
        return okay;
    }

    /**
     * Formats the plural string with the cap and the device's user-facing name and shows it as a
     * long toast. It then fires ErrorDialogDismissed, which returns FailedConnection to Selection.
     */
    private void showNoNewConnectionsAllowed() {
        final Activity activity = getActivity();
        if ( activity == null )
        {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        final Integer max = AndroidDeviceSupport.GetMaxRobotConnection(Build.MODEL,
                                                                       Integer.toString(Build.VERSION.SDK_INT));

        String formatString = activity.getResources().getString(R.string.new_robot_connection_not_allowed_single);
        formatString = LocaManager.getInstance().formatPlr(max, formatString, AndroidDeviceSupport.GetUserFacingName(Build.MODEL), max);

        Toast toast = Toast.makeText(activity, formatString, Toast.LENGTH_LONG);
        toast.show();

        _state.fire(Trigger.ErrorDialogDismissed);
    }

    /**
     * Both the Yes button and cancelling fire ErrorDialogDismissed, which returns to Selection.
     * The dialog itself restarts nothing.
     */
    private void showDeviceRestartDialog()
    {
        LoggingHelper.d(TAG, "showDeviceRestartDialog");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(LocaManager.getInstance().formatSng(activity, R.string.rm_view_dialog_btle_error_title));
        alertDialog.setMessage(LocaManager.getInstance().formatSng(activity, R.string.rm_view_dialog_device_restart_confirmation_text));
        alertDialog.setPositiveButton(LocaManager.getInstance().formatSng(activity, R.string.dialog_yes), _errorOnClickDismissListener);
        alertDialog.setOnCancelListener(_errorCancelDismissListener);
        alertDialog.show();
    }

    /**
     * The dialog has no buttons. It is kept in a field so `hideBluetoothRestartingDialog` can
     * close it when STATE_ON arrives.
     */
    private void showBluetoothRestartingDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(LocaManager.getInstance().formatSng(activity, R.string.rm_view_dialog_btle_restarting));
        _restartingBluetoothDilaog = alertDialog.create();
        _restartingBluetoothDilaog.show();
    }

    /**
     * A no-op if the restarting dialog was never created.
     */
    private void hideBluetoothRestartingDialog() {
        if (_restartingBluetoothDilaog != null) {
            _restartingBluetoothDilaog.dismiss();
        }
    }

    /**
     * Yes registers the receiver, shows the progress dialog and toggles the adapter. If the
     * adapter is on, it is disabled; STATE_OFF then re-enters the current state, whose entry
     * enables it again, and STATE_ON leads to Searching. If it is already off, it is enabled
     * directly. No or cancel fires ErrorDialogDismissed.
     */
    private void showBluetoothRestartDialog()
    {
        LoggingHelper.d(TAG, "showBluetoothRestartDialog");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            LoggingHelper.i(TAG, "showBluetoothRestartDialog aborted because activity has stopped.");
            return;
        }


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(LocaManager.getInstance().formatSng(activity, R.string.rm_view_dialog_btle_error_title));
        alertDialog.setMessage(LocaManager.getInstance().formatSng(activity, R.string.rm_view_dialog_btle_restart_confirmation_text));
        alertDialog.setPositiveButton(LocaManager.getInstance().formatSng(activity, R.string.dialog_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listenToBluetoothStateChange(true);
                showBluetoothRestartingDialog();
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    BluetoothAdapter.getDefaultAdapter().disable();
                } else {
                    BluetoothAdapter.getDefaultAdapter().enable();
                }

            }
        });
        alertDialog.setNegativeButton(LocaManager.getInstance().formatSng(activity, R.string.dialog_no), _errorOnClickDismissListener);
        alertDialog.setOnCancelListener(_errorCancelDismissListener);
        alertDialog.show();
    }

    /**
     * Shows a notification dialog; acknowledging it fires ErrorDialogAcknowledged.
     */
    private void showNotificationDialog()
    {
        // The dialog is shown under the tag "RobotManagementItemFragment". ErrorDialogAcknowledged
        // is permitted only in FailedConnection, where it starts a new search.
        final FragmentActivity activity = getActivity();
        if ( activity == null ) {
            LoggingHelper.d(TAG, "Activity is null.");
            return;
        }

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final NotificationDialogFragment notification =
                new NotificationDialogFragment(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _state.fire(Trigger.ErrorDialogAcknowledged);
                    }
                });

        notification.setOnCancelListener(_errorCancelDismissListener);
        notification.show(fragmentManager, "RobotManagementItemFragment");
    }

    /**
     * `_disconnectConfirmRobot` must already be set by `confirmDisconnect`. With true, the chosen
     * robot shows its confirmation and all others are greyed. With false, both effects are
     * removed. The refresh button hidden here comes back when Selection's entry calls
     * `setRefreshButton`.
     */
    private void showDisconnectConfirmation(Boolean show)
    {
        if (show)
        {
            setDialogText(R.string.rm_view_dialog_message_confirmdisconnect);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
        }

        for(RobotManagementItemView view : _robotToViewMap.values())
        {
            if (view.getRobot().getRobotId() == _disconnectConfirmRobot.getRobotId())
            {
                view.showDisconnectConfirmation(show);
            }
            else
            {
                view.showGreyedOut(show);
            }
        }
    }

    /**
     * Builds a one-command set holding a Speaker sound at the given volume. If the command cannot
     * be built, a warning is logged and nothing is sent to the robot.
     */
    private void playSound(Robot robot, String soundEffectName, double volume)
    {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        try {
            commandSet.addCommandSound(new Speaker(soundEffectName, volume));
        }
        catch (APIException e) {
            LoggingHelper.w(TAG, "Could not play the sound %s on connect", soundEffectName);
            e.printStackTrace();
            return;
        }

        robot.sendCommandSet(commandSet);
        LoggingHelper.v(TAG, "Start playing connect sound");
    }

    /**
     * Called on every entry into Selection. It makes the frame visible again after Searching,
     * Connecting or ConfirmDisconnect hid it, and rebinds its click to Refresh.
     */
    private void setRefreshButton(View view)
    {
        _refreshRobotsButtonFrame.setVisibility(View.VISIBLE);
        _refreshRobotsButtonFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _state.fire(Trigger.Refresh);
            }
        });
    }
}
