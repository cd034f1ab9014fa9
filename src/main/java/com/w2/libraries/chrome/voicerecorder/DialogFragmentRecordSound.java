/*
 * Runs a full-screen dialog that walks the user through recording a short sound on the device and
 * transferring it into a numbered slot on a connected robot. A state machine built once per view
 * drives every step: finding or choosing a robot, picking a slot, a countdown, recording,
 * reviewing and transferring. Each state's entry action places a panel in the top or bottom
 * placeholder, and the shared exit action removes the bottom one. Robot connect and disconnect
 * events, the lifecycle callbacks and the panels' delegate callbacks all feed triggers into that
 * machine. When the dialog is dismissed, it posts the list of slots whose transfer succeeded.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.ChromeBaseDialogFragment;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.PermissionUtil;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.LabeledImageView;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentRecordSound extends ChromeBaseDialogFragment {
    private static final String TAG = DialogFragmentRecordSound.class.getSimpleName();
    /**
     * Tag under which startFromActivity adds the dialog to the fragment manager.
     */
    public final static String DIALOG_TAG = "recordDialog";
    /**
     * Used as the recording limit only when no active robot is set; otherwise the robot's own
     * limit applies.
     */
    final private static int DEFAULT_RECORDING_MAX_DURATION = 5000;

    /**
     * Inputs to the state machine; createStateMachine decides which of them each state accepts.
     */
    private enum Trigger {
        SearchRobot, SelectSlot,
        CancelRecording, PrepareForRecording, StartRecording, StopRecording,
        Transmit, TransmitFailed, RobotDisconnected, Close
    }

    /**
     * Idle is only the starting state before the first trigger, and Stopped is terminal because
     * its entry action dismisses the dialog.
     */
    private enum VoiceRecordingState {
        Idle, SearchingRobot, SelectingSlot, //like menu
        PrepareToRecording, Recording, DoneRecording, Transmitting, Stopped,

    }

    /**
     * Contract for the panels that fill the two placeholders, so the fragment can swap them
     * without knowing their concrete type.
     */
    public interface ViewLoadedFromXml {
        void addToParentView(ViewGroup layout);

        void removeFromParentView();

        void setEnabled(boolean enabled);
    }

    /**
     * Stores the application name first, because the sound file paths built later are keyed on it.
     * It uses the Context constructor so the dialog has a recorder, and shows it translucent and
     * without a title.
     */
    public static void startFromActivity(FragmentActivity fragmentActivity, String appName) {
        WWConfiguration.setApplicationName(appName);
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();

        DialogFragmentRecordSound dfrs = new DialogFragmentRecordSound(fragmentActivity);
        dfrs.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dfrs.show(fm, DIALOG_TAG);
    }

    /**
     * Created fresh in onConfigureView, so it always starts in Idle when a view is built.
     */
    private StateMachine<VoiceRecordingState, Trigger> stateMachine;

    private AudioRecorder recorder;

    private FrameLayout roundedWhiteView, bottomPlaceHolder;
    /**
     * The panels currently shown in the top and bottom placeholders; entry actions replace them as
     * states change.
     */
    private ViewLoadedFromXml topActiveView, bottomActiveView;
    private ImageButton closeButton;

    private TextView robotNameView;
    private TextView titleTextView;

    private ImageView robotPersonalImageView;

    /**
     * Null while no robot has been chosen or after the chosen robot disconnected; onResume and the
     * event handlers branch on this.
     */
    private RobotImpl activeRobot;

    /**
     * Slot chosen by the user; -1 means none yet, which onResume checks before going to slot
     * selection.
     */
    private int recordingSlotIndex = -1;

    /**
     * Slots whose transfer succeeded in this dialog, kept without duplicates and posted by
     * dismiss.
     */
    private List<Integer> slotWithNewRecords = new ArrayList<>();

    public DialogFragmentRecordSound() {
        // The framework re-creates a shown dialog this way after rotation or a process restore.
        // It has no recorder then, so onConfigureView closes that dialog.
    }

    public DialogFragmentRecordSound(Context context) {
        recorder = new AudioRecorder(context);
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // A dialog rebuilt without a recorder cannot record, so it closes itself and builds no
        // view.
        if (recorder == null) {
            dismissAllowingStateLoss();
            return null;
        }

        stateMachine = createStateMachine();
        View view = inflater.inflate(R.layout.dialogfragment_record_audio, container, false);
        // Not cancelable, so the only ways out are the close button, the back-to-application panel
        // or the state machine itself.
        setCancelable(false);

        roundedWhiteView = (FrameLayout) view.findViewById(R.id.active_place_top);
        bottomPlaceHolder = (FrameLayout) view.findViewById(R.id.active_place_bottom);

        robotNameView = (TextView) view.findViewById(R.id.about_robot_name_label);
        LocaManager.getInstance().setViewText(getActivity(), robotNameView, R.string.robot_name);

        titleTextView = (TextView) view.findViewById(R.id.label_title2);
        LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.choose_robot_title2);

        Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameView, getActivity());
        Helper.setTypeFace("fonts/bariol_regular.ttf", titleTextView, getActivity());

        robotPersonalImageView = (ImageView) view.findViewById(R.id.image_view_personality);

        closeButton = (ImageButton) view.findViewById(R.id.close_button_image);

        closeButton.setOnClickListener(closeOnClickListener);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers with the chrome event bus only while there is no connected robot to use; the
        // EventDialogClosed handler unregisters it again.
        if ( (activeRobot == null) || (activeRobot.isConnected() == false) ) {
            WWEventBus.getInstance().register(this);
        }

        // Chooses the first trigger from what survived the pause. A robot that dropped goes back
        // to searching, no robot starts a search, and a connected robot with no slot reopens slot
        // selection. A connected robot with a chosen slot fires nothing.
        if ( (activeRobot != null) && (activeRobot.isConnected() == false)) {
            stateMachine.fire(Trigger.RobotDisconnected);
        }
        else if (activeRobot == null) {
            stateMachine.fire(Trigger.SearchRobot);
        }
        else if (recordingSlotIndex < 0){ //activeRobot exist and Robot is still connceted
            stateMachine.fire(Trigger.SelectSlot);
        }
        EventBusFactory.getSystemBus().register(this);
    }

    @Override
    public void onPause() {
        // Leaving the screen during a search, recording or transfer fires Close, which goes to
        // Stopped, deletes the slot's local file and dismisses. Slot selection survives a pause
        // untouched.
        if ( (stateMachine.getState() != VoiceRecordingState.SelectingSlot) && (stateMachine.getState() != VoiceRecordingState.Stopped)) {
            stateMachine.fire(Trigger.Close);
        }
        EventBusFactory.getSystemBus().unregister(this);
        WWEventBus.getInstance().unregister(this);
        super.onPause();
    }



    @Override
    public void dismiss() {
        //Update slots on dismissed
        if (slotWithNewRecords.size() > 0) {
            // Posted before the dialog goes away, so listeners learn which slots now hold new
            // sounds. Nothing is posted when no transfer succeeded.
            WWEventBus.getInstance().post(new SoundRecordedSlot(slotWithNewRecords));
        }
        super.dismiss();
    }

    public void onEventMainThread(final RobotDisconnected event) {

        // Events about other robots are ignored. For the active one the robot is cleared first, so
        // the search entry action starts again from scratch.
        if (event.getRobot().isSameRobot(activeRobot)) {
            activeRobot = null;
            stateMachine.fire(Trigger.RobotDisconnected);
        }
    }

    public void onEventMainThread(final RobotConnected event) {
        if (activeRobot == null) { //only handle when robot was disconnected before
            // A robot is adopted only while the dialog is searching, so a connection that arrives
            // during any other state does not replace the flow.
            if (stateMachine.getState() == VoiceRecordingState.SearchingRobot) {
                activeRobot = (RobotImpl) event.getRobot();
                stateMachine.fire(Trigger.SelectSlot);
            }
        }
    }

    public void onEventMainThread(EventDialogClosed event) {
        // Stops listening on this bus and closes the recorder when the other dialog was closed
        // without leaving a usable robot.
        WWEventBus.getInstance().unregister(this);
        //dismiss when the dialog closed without a connected robot
        if ( (activeRobot == null) || (activeRobot.isConnected() == false) ) {
            dismiss();
        }

    }

    private View.OnClickListener closeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateMachine.fire(Trigger.Close);
        }
    };


    /**
     * Entry action of SearchingRobot; it branches on how many robots are connected.
     */
    Action actionSearchRobot = new Action() {
        @Override
        public void doIt() {
            activeRobot = null;

            List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

            // With none connected it opens the discovery dialog and clears the top panel, then
            // waits for a RobotConnected or EventDialogClosed event.
            if (connectedRobots.size() == 0) { //Scan for robot
                //Show robot discovery dialog
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());

                if (topActiveView != null) {
                    topActiveView.removeFromParentView();
                    topActiveView = null;
                }
            }

            else if (connectedRobots.size() == 1) {
                // Exactly one robot is adopted without asking.
                activeRobot = (RobotImpl) connectedRobots.get(0);
                stateMachine.fire(Trigger.SelectSlot);
            }

            else {  //Show Robot select dialog from
                 DialogFragmentChooseRobot.showFromActivity(getActivity(), new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
                     @Override
                     public void onSelected(RobotImpl robot) {
                         activeRobot = robot;
                         stateMachine.fire(Trigger.SelectSlot);
                     }

                     @Override
                     public void onCancelled() {
                         stateMachine.fire(Trigger.Close);
                     }
                 });
            }
        }
    };

    /**
     * Entry action of Stopped; it also runs again on each re-entry through Close.
     */
    Action actionStop = new Action() {
        @Override
        public void doIt() {
            //Delete record file
            SoundFileHelper.removeUserRecordForSlot(getActivity(), WWConfiguration.getApplicationName(), recordingSlotIndex);
            dismiss();
        }
    };

    /**
     * The first slot tap swaps the back-to-application panel for the record controls. Later taps
     * only change recordingSlotIndex, because the controls are already shown.
     */
    private SlotSelectionLinearLayout.SlotSelectionDelegate slotSelectionDelegate = new SlotSelectionLinearLayout.SlotSelectionDelegate() {
        @Override
        public void onSlotSelected(SlotSelectionLinearLayout layout, int index, LabeledImageView imageView) {
            recordingSlotIndex = index;
            if (! (bottomActiveView instanceof RecordControlLinearLayout) ) {
                bottomActiveView.removeFromParentView();
                bottomActiveView = new RecordControlLinearLayout(getActivity(), recordControlViewDelegate);
                bottomActiveView.addToParentView(bottomPlaceHolder);
            }
        }
    };


    /**
     * Entry action of SelectingSlot, reached from the search, after a successful transfer, or on
     * re-entry. It needs activeRobot to be set.
     */
    Action actionSelectSlotEntry = new Action() {
        @Override
        public void doIt() {

            robotNameView.setText(activeRobot.getName());
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.record_sound_select_slot_label);
            Helper.setPeronalityColorToRobotImage(activeRobot.getPersonalityColorIndex().toString(), activeRobot.getRobotTypeInternal(), robotPersonalImageView, true);

            // The old slot panel is removed here because no exit action clears the top
            // placeholder. The new panel is created enabled again after the prepare step disabled
            // the old one.
            if (topActiveView != null) {
                topActiveView.removeFromParentView();
            }

            topActiveView = new SlotSelectionLinearLayout(getActivity(), slotSelectionDelegate);
            topActiveView.addToParentView(roundedWhiteView);

            // No removal is needed before this, because the previous state's exit action has
            // already cleared the bottom placeholder.
            bottomActiveView = new BackToApplicationFrameLayout(getActivity(), closeOnClickListener);
            bottomActiveView.addToParentView(bottomPlaceHolder);

            closeButton.setVisibility(View.VISIBLE);

        }
    };

    private RecordControlLinearLayout.RecordControlViewDelegate recordControlViewDelegate = new RecordControlLinearLayout.RecordControlViewDelegate() {
        @Override
        public void onRecordButtonClick(RecordControlLinearLayout recordControlLinearLayout) {
            // When the microphone permission still has to be asked, this only requests it, and the
            // user must tap record again afterwards.
            if (PermissionUtil.shouldAskPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)) {
                PermissionUtil.requestMicrophonePermission(getActivity());
            }else {
                stateMachine.fire(Trigger.PrepareForRecording);
            }
        }

        @Override
        public void onPlayButtonClick(RecordControlLinearLayout recordControlLinearLayout) {
            // Plays the sound currently stored in this slot on the robot, not the local file.
            playSoundOnRobot();
        }

        @Override
        public void onTransferClick(RecordControlLinearLayout recordControlLinearLayout) {
        }
    };


    /**
     * Entry action of PrepareToRecording, reached from slot selection or from re-record on the
     * review panel. It shows a countdown in the bottom placeholder.
     */
    Action actionPrepareRecordingEntry = new Action() {
        @Override
        public void doIt() {
            topActiveView.setEnabled(false);//block click on slots
            recorder.prepareForRecordingInSlot(recordingSlotIndex);
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_prepare_recording_text);

            bottomActiveView = new CounterLinearLayout(getActivity(), counterViewDelegate);
            bottomActiveView.addToParentView(bottomPlaceHolder);
        }
    };

    private CounterLinearLayout.CounterViewDelegate counterViewDelegate = new CounterLinearLayout.CounterViewDelegate() {
        @Override
        public void onAnimationFinished(CounterLinearLayout counterLinearLayout) {
            // Clears the recorder's session just before recording starts, so a re-record does not
            // carry data over from the previous take.
            recorder.resetCurrentRecordingSession();
            stateMachine.fire(Trigger.StartRecording);
        }
    };

    Action actionRecordingEntry = new Action() {
        @Override
        public void doIt() {
            RecordingFrameLayout recordingFrameLayout = new RecordingFrameLayout(getActivity(), recorder, recordingViewDelegate);
            int maxDuration = DEFAULT_RECORDING_MAX_DURATION;
            // Prefers the robot's own recording limit. For example, with no robot set the panel
            // receives 5000.
            if (activeRobot != null) {// Just for safety
                maxDuration = activeRobot.getRecordingMaxDuration();
            }
            recordingFrameLayout.setRecordingMaxDuration(maxDuration);
            bottomActiveView = recordingFrameLayout;
            bottomActiveView.addToParentView(bottomPlaceHolder);

            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_recording_text);
        }
    };

    private RecordingFrameLayout.RecordingViewDelegate recordingViewDelegate = new RecordingFrameLayout.RecordingViewDelegate() {
        @Override
        public void onRecordingFinished(RecordingFrameLayout layout) {
            // Fired when the recording panel reports it is finished, which leads to the review
            // state.
            stateMachine.fire(Trigger.StopRecording);
        }
    };

    /**
     * Entry action of DoneRecording, also reached again after a failed transfer. It plays the
     * local take through the recorder so the user can judge it.
     */
    Action actionDoneRecordingEntry = new Action() {
        @Override
        public void doIt() {
            bottomActiveView = new DoneRecordingLinearLayout(getActivity(), doneRecordingViewDelegate);
            bottomActiveView.addToParentView(bottomPlaceHolder);

            playRecord();

            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_save_sound_text);


        }
    };

    private DoneRecordingLinearLayout.DoneRecordingViewDelegate doneRecordingViewDelegate = new DoneRecordingLinearLayout.DoneRecordingViewDelegate() {
        @Override
        public void onReRecordButtonClick(DoneRecordingLinearLayout layout) {
            // Re-recording keeps the same slot and goes back through the countdown.
            stateMachine.fire(Trigger.PrepareForRecording);
        }

        @Override
        public void onPlayButtonClick(DoneRecordingLinearLayout layout) {
            playSoundOnRobot();
        }

        @Override
        public void onDoneButtonClick(DoneRecordingLinearLayout layout) {
            stateMachine.fire(Trigger.Transmit);
        }
    };

    /**
     * Exit action shared by the recording states. It removes the bottom view before the next
     * state's entry action replaces bottomActiveView, which is why those entry actions add a new
     * view without removing the old one.
     */
    Action actionRemoveCurrentActiveViewGroup = new Action() {
        @Override
        public void doIt() {
            bottomActiveView.removeFromParentView();
        }
    };

    /**
     * Entry action of Transmitting; it uploads the local take for recordingSlotIndex to the robot
     * under the slot's transfer name.
     */
    Action actionTransmittingEntry = new Action() {
        @Override
        public void doIt() {

            TransmittingFrameLayout transmittingFrameLayout = new TransmittingFrameLayout(getActivity());
            bottomActiveView = transmittingFrameLayout;
            bottomActiveView.addToParentView(bottomPlaceHolder);

            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_transferring_text);

            // INVISIBLE hides the button and keeps its layout space, so the close button cannot
            // fire Close while the upload runs.
            closeButton.setVisibility(View.INVISIBLE);//block clicks

            //USE AudioTransmitter
            final AudioTransmitter transmitter = new AudioTransmitter();

            String filePath = SoundFileHelper.getFullPathToAudioFile(getActivity(), WWConfiguration.getApplicationName(), recordingSlotIndex);
            String nameOnRobot = SoundFileHelper.getTransferringFileNameForAudioSlot(recordingSlotIndex);

            transmitter.startTransferAudioFile(activeRobot, filePath, nameOnRobot, new AudioTransmitter.FileUploadCallback() {
                @Override
                public void OnProgressUpdated(int percent) {
                    // Progress is forwarded unchanged to the panel as a percentage.
                    transmittingFrameLayout.setNewProgress(percent);
                }

                @Override
                public void OnFinished(boolean success) {
                    if (success) {
                        // The slot is recorded as updated before the transition, so dismiss can
                        // report it even when the dialog closes next.
                        _addCurrentSlotToUpdateList();
                        stateMachine.fire(Trigger.SelectSlot);
                    }
                    else {
                        stateMachine.fire(Trigger.TransmitFailed); //this make system go back to DoneRecording state
                    }
                }
            });

        }
    };

    /**
     * Exit action of Transmitting, which runs on every way out: success, failure, disconnect or
     * Close.
     */
    Action1<Transition<VoiceRecordingState, Trigger>> actionTransmittingExit = new Action1<Transition<VoiceRecordingState, Trigger>>() {
        @Override
        public void doIt(Transition<VoiceRecordingState, Trigger> transition) {
            closeButton.setVisibility(View.VISIBLE); //un-block close button
            bottomActiveView.removeFromParentView();

            // A failed transfer goes back to the review, which keeps the take to replay or send again.
            if (transition.getTrigger() != Trigger.TransmitFailed) {
                // On success, disconnect or Close, the local file for the slot is deleted once the
                // transfer step ends.
                SoundFileHelper.removeUserRecordForSlot(getActivity(), WWConfiguration.getApplicationName(), recordingSlotIndex);
            }
            // Plays the slot's sound on the robot, which after a success is the upload that just
            // finished. It does nothing when the robot was already cleared.
            playSoundOnRobot();
        }
    };

    /**
     * Builds a set holding one sound command that names the slot's file in the robot's sound
     * directory, and sends it only when a robot is active.
     */
    private void playSoundOnRobot() {
        try {
            RobotCommandSet commandSet = RobotCommandSet.emptySet();
            commandSet.addCommandSound(new Speaker(SoundFileHelper.getFilenameForUserAudioSlot(recordingSlotIndex), SoundFileHelper.getSoundDirectoryOnRobot(),0.7));
            if (activeRobot != null) {//just for safety
                activeRobot.sendCommandSet(commandSet);
            }

        } catch (APIException e) {
            // The exception's stack trace is replaced by the current thread's before it goes to
            // the error signal, so the report shows where this call was made.
            e.setStackTrace(Thread.currentThread().getStackTrace());
            WWSignal.onError("APIException", e.getDescription(),e);
        }
    }

    private void playRecord() {
        recorder.playRecord();
    }

    /**
     * Moves the current slot to the end of the list without duplicating it. For example, [2, 0]
     * becomes [0, 2] after slot 2 succeeds again.
     */
    private void _addCurrentSlotToUpdateList() {
        int index = slotWithNewRecords.indexOf(recordingSlotIndex);
        if (index >= 0) {
            // remove(int) drops the entry by its position, the one indexOf just found, not by
            // value.
            slotWithNewRecords.remove(index);
        }

        slotWithNewRecords.add(recordingSlotIndex);
    }


    /**
     * Builds the transition table. Firing a trigger that a state does not list is not handled
     * anywhere in this class.
     */
    private StateMachine<VoiceRecordingState, Trigger> createStateMachine() {

        StateMachineConfig<VoiceRecordingState, Trigger> sm = new StateMachineConfig<>();

        sm.configure(VoiceRecordingState.Idle)
                .permit(Trigger.SearchRobot, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
        ;

        // Re-entry on Close lets a second Close in Stopped run actionStop again instead of being
        // rejected.
        sm.configure(VoiceRecordingState.Stopped)
                .onEntry(actionStop).permitReentry(Trigger.Close);

        // Re-entering on SearchRobot or RobotDisconnected runs the search again. Each other active
        // state sends RobotDisconnected here.
        sm.configure(VoiceRecordingState.SearchingRobot)
                .onEntry(actionSearchRobot)
                .permitReentry(Trigger.SearchRobot)
                .permitReentry(Trigger.RobotDisconnected)

                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)
        ;

        // Re-entry on SelectSlot runs the exit action before the entry action, so the bottom panel
        // is swapped without being left behind.
        sm.configure(VoiceRecordingState.SelectingSlot)
                .onEntry(actionSelectSlotEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permitReentry(Trigger.SelectSlot)
                .permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)
        ;

        sm.configure(VoiceRecordingState.PrepareToRecording)
                .onEntry(actionPrepareRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.StartRecording, VoiceRecordingState.Recording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)

        ;

        sm.configure(VoiceRecordingState.Recording)
                .onEntry(actionRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.StopRecording, VoiceRecordingState.DoneRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)

        ;

        sm.configure(VoiceRecordingState.DoneRecording)
                .onEntry(actionDoneRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)
                .permit(Trigger.Transmit, VoiceRecordingState.Transmitting)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)

        ;

        // TransmitFailed returns to the review state, where the user can try again, while success
        // returns to slot selection.
        sm.configure(VoiceRecordingState.Transmitting)
                .onEntry(actionTransmittingEntry)
                .onExit(actionTransmittingExit)
                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
                .permit(Trigger.TransmitFailed, VoiceRecordingState.DoneRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped)

        ;



        // Idle accepts only SearchRobot and SelectSlot, which is why onResume must fire one of
        // them first.
        return new StateMachine<>(VoiceRecordingState.Idle, sm);
    }

}
