package com.w2.libraries.chrome.utils.autoConnect;

import android.content.Context;
import android.os.Handler;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.events.RobotAutoConnect;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.sharedRobots.RecentRobots;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that runs the auto-connect state machine: it scans for recently connected robots
 * and connects to them. Call initialize() before using getInstance().
 */
public class AutoConnectManager {
    /**
     * Triggers for the state machine; which states accept each one is set in configureFSM(), and
     * any other trigger goes to the unhandled-trigger logger.
     */
    enum Trigger {
        AppForegrounded,
        Timeout,              //Fired by autoSearch if the autoConnect period has expired
        AutoConnectRobotFound,
        AutoConnectRobotNotFound,
        AutoConnectFailed,
        AutoConnectSuccess,
        Stop                  //Fired by stop() or when no robot manager is available
    }

    private static final String TAG = "AutoConnectManager";
    private static AutoConnectManager instance;
    // Constants
    private static final int kAUTO_CONNECT_TIMEOUT_MILLIS = 180 * 1000; // 3 minutes to keep trying autoconnect
    private static final int kAUTO_SCAN_PERIOD_MILLIS = 3 * 1000; // 3 sec scan window per search pass
    // Global fields
    private Context _context;
    private StateMachine<AutoConnectState, Trigger> _state;
    /**
     * Typed trigger that carries the found Robot into AutoConnecting; configureFSM() assigns it
     * before the machine is built.
     */
    private TriggerWithParameters1 _autoConnectRobotFoundTrigger;
    private RobotManager _robotManager;
    /**
     * Reset only on entry from AppForegrounded, so repeated search passes and returns from
     * AutoConnecting all count against the same deadline.
     */
    private long _autoConnectStartMillis = 0;
    private Handler _scanDelayHandler;
    private RecentRobots _recentRobots;

    // System bus
    private EventBus _systemBus;

    // State machine methods
    private Action onAppForegrounded = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "App Foregrounded.");

            // If this throws, the fields keep their previous values; on a first foreground
            // _robotManager stays null and the search then fires Stop.
            try {
                _robotManager = RobotManagerFactory.getRobotManager(_context);
                _recentRobots = SharedRobotsHelper.getSavedRobots(_context);
                _autoConnectStartMillis = System.currentTimeMillis();
            } catch(APIException e) {
                WWSignal.onError("APIException", e.getDescription(), e);
                LoggingHelper.logException(e);
            }
        }
    };
    private Action startAutoSearch = new Action() {
        @Override
        public void doIt() {
            if (_robotManager == null) {
                // No robot manager available, so searching is not possible
                _state.fire(Trigger.Stop);
                return;
            }

            // Checked only when a pass starts, so a pass begun just before the deadline still runs
            // its full 3 s scan.
            if (System.currentTimeMillis() - _autoConnectStartMillis >= kAUTO_CONNECT_TIMEOUT_MILLIS) { // check if timeout has expired
                _state.fire(Trigger.Timeout);
                return;
            }

            // Start search. A pass still pending from before a re-entry is dropped, so one pass
            // runs at a time.
            _scanDelayHandler.removeCallbacksAndMessages(null);
            _robotManager.startScan();

            // Stop the scan after the scan period and look for a robot to connect to
            _scanDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _robotManager.stopScan();
                    RobotImpl autoConnectRobot = null;

                    // Find a Robot that we can connect with
                    Iterator<Robot> iter = _robotManager.getAllDiscoveredRobots().iterator();
                    // Only the first eligible robot in discovery order is taken; one connection
                    // attempt per pass.
                    while (autoConnectRobot == null && iter.hasNext()) {
                        RobotImpl nextRobot = (RobotImpl) iter.next();
                        if (canAutoConnect(nextRobot)) {
                            autoConnectRobot = nextRobot;
                        }
                    }

                    // Fire the correct trigger
                    if (autoConnectRobot == null) {
                        // Re-enters AutoSearching, which starts the next scan pass.
                        _state.fire(Trigger.AutoConnectRobotNotFound);
                    } else {
                        _state.fire(_autoConnectRobotFoundTrigger, autoConnectRobot);
                    }
                }
            }, kAUTO_SCAN_PERIOD_MILLIS);
        }
    };
    private Action1<Robot> startAutoConnecting = new Action1<Robot>() {
        @Override
        public void doIt(Robot robot) {
            // The result comes back as RobotConnected or RobotConnectionFailed on the system bus.
            robot.connect(_context);
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    // Construction, Initialization, and Destruction
    //------------------------------------------------------------------------------------------------------------------
    private AutoConnectManager(Context context) {
        _context = context;
        // new Handler() binds to the current thread's Looper, so initialize() must be called on a
        // thread that has one.
        _scanDelayHandler = new Handler();

        // Create internal state machine
        StateMachineConfig<AutoConnectState, Trigger> config = configureFSM();
        _state= new StateMachine<AutoConnectState, Trigger>(AutoConnectState.Start, config);

        // Log unhandled triggers
        _state.onUnhandledTrigger(new Action2<AutoConnectState, Trigger>() {
            @Override
            public void doIt(AutoConnectState state, Trigger trigger) {
                LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", trigger.name(), state.name());
                Map<String, Object> error = new HashMap<String, Object>();
                error.put("current_state", state.name());
                error.put("unhandled_trigger", trigger.name());
                WWSignal.logEvent("auto_connect_state_unhandled", error);
            }
        });

        // Setup event bus
        _systemBus = EventBusFactory.getSystemBus();
        // Registered for the singleton's lifetime so the onEvent handlers receive connection
        // results.
        _systemBus.register(this);
    }

    public static void initialize(Context context) {
        // Only the first context is kept; later calls are ignored.
        if (instance == null) {
            instance = new AutoConnectManager(context);
        }
    }

    public static AutoConnectManager getInstance() {
        return instance; // might be null if initialize isn't called somewhere
    }

    private StateMachineConfig<AutoConnectState, Trigger> configureFSM() {
        StateMachineConfig<AutoConnectState, Trigger> config = new StateMachineConfig<>();

        // Must be created before AutoConnecting is configured, which uses it in onEntryFrom.
        _autoConnectRobotFoundTrigger = config.setTriggerParameters(Trigger.AutoConnectRobotFound, Robot.class);

        // Start ignores connection results so that connections made outside auto-connect do not
        // reach the unhandled-trigger logger.
        config.configure(AutoConnectState.Start)
                .permit(Trigger.AppForegrounded, AutoConnectState.AutoSearching)
                .ignore(Trigger.AutoConnectSuccess)
                .ignore(Trigger.AutoConnectFailed);

        // Entry actions run in configuration order: onAppForegrounded must load the manager, saved
        // robots and start time before startAutoSearch reads them. AutoConnectFailed is not
        // permitted here.
        config.configure(AutoConnectState.AutoSearching)
                .onEntryFrom(Trigger.AppForegrounded, onAppForegrounded)
                .onEntry(startAutoSearch)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.Timeout, AutoConnectState.Start)
                .permitReentry(Trigger.AutoConnectRobotNotFound)
                .permit(Trigger.AutoConnectRobotFound, AutoConnectState.AutoConnecting)
                .permitDynamic(Trigger.AutoConnectSuccess, new Func<AutoConnectState>() {
                    @Override
                    public AutoConnectState call() {
                        if (autoConnectComplete()) {
                            return AutoConnectState.Start;
                        } else {
                            return AutoConnectState.AutoSearching;
                        }
                    }
                });

        // Any RobotConnected fires AutoConnectSuccess, not just the robot being connected. Success
        // ends in Start once every saved type has a connected robot; otherwise searching continues
        // for the remaining types.
        config.configure(AutoConnectState.AutoConnecting)
                .onEntryFrom(_autoConnectRobotFoundTrigger, startAutoConnecting, Robot.class)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.AutoConnectFailed, AutoConnectState.AutoSearching)
                .permitDynamic(Trigger.AutoConnectSuccess, new Func<AutoConnectState>() {
                    @Override
                    public AutoConnectState call() {
                        if (autoConnectComplete()) {
                            return AutoConnectState.Start;
                        } else {
                            return AutoConnectState.AutoSearching;
                        }
                    }
                });
        return config;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * AutoConnectManager will search and connect to the saved recent robots until one robot of every
     * saved type is connected or the timeout expires
     */
    public void appForegrounded() {
        // Has an effect only in Start; in any other state it goes to the unhandled-trigger logger.
        _state.fire(Trigger.AppForegrounded);
    }

    /**
     * Stops any pending scan and the auto-connect state machine
     * @return state - the state the manager was in before stopping
     */
    public AutoConnectState stop() {
        AutoConnectState state = _state.getState();
        // Cleared before firing Stop so a pending scan callback cannot fire a trigger after Start
        // is reached. That callback would have stopped the scan, so it is stopped here.
        _scanDelayHandler.removeCallbacksAndMessages(null);
        if (state == AutoConnectState.AutoSearching && _robotManager != null) {
            _robotManager.stopScan();
        }
        _state.fire(Trigger.Stop);
        LoggingHelper.d(TAG, "AutoConnectManager stopped in state: %s", state.name());
        return state;
    }

    public boolean isStopped() {
        return _state.isInState(AutoConnectState.Start);
    }


    //------------------------------------------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------------------------------------------
    private boolean canAutoConnect(RobotImpl robot) {
        List<Integer> recentIds = _recentRobots.get(robot.getRobotType());
        boolean canAutoConnect = (recentIds != null && recentIds.contains(robot.getRobotId()));
        canAutoConnect = canAutoConnect && !robot.isConnected() && !connectedToOne(robot.getRobotType());
        canAutoConnect = canAutoConnect && !robot.isDFU() && !robot.isUnconfigured();

        // Don't autoconnect if the robot needs an update or the update manager is unavailable
        if (canAutoConnect) {
            // A missing UpdateManager counts as not eligible.
            canAutoConnect = UpdateManager.getInstance() != null && UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot) == UpdateManager.RobotUpdateOption.UPDATE_NONE;
        }
        return canAutoConnect;
    }

    private boolean connectedToOne(RobotType robotType) {
        for (Robot connectedRobot : Helper.getAllConnectedRobotsOrEmptyList(_context)) {
            if (connectedRobot.getRobotType() == robotType) {
                return true; // just any robot of given type
            }
        }
        return false;
    }

    private boolean autoConnectComplete() {
        // Iterate over robot set
        for (RobotType robotType : _recentRobots.keySet()) {
            if (!connectedToOne(robotType)) {
                // Exit early because we didn't find one robot of given type
                return false;
            }
        }
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Event Handlers
    //------------------------------------------------------------------------------------------------------------------
    public void onEvent(RobotConnected e) {
        // Re-posted for every RobotConnected, whatever the current state.
        WWEventBus.getInstance().post(new RobotAutoConnect(e.getRobot()));
        _state.fire(Trigger.AutoConnectSuccess);
    }

    public void onEvent(RobotConnectionFailed e) {
        // Unhandled in AutoSearching, so it is only logged there.
        _state.fire(Trigger.AutoConnectFailed);
    }
}
