/*
 * Runs the voice recorder dialog inside the app's main activity, with a simulated robot, a
 * synthetic microphone and a captured speaker. Setup grants the microphone and feeds the recorder
 * a generated tone while copying each byte into heard. It copies each byte written to an
 * AudioTrack into played, and registers the test on the app event bus so that posted collects slot
 * events and subscriber exceptions. Tests click through the dialog's top and bottom areas, whose
 * last child is the current step. They advance the main looper in 50 ms steps to drive timers, and
 * poll with waitFor for the recorder and player threads, which run in real time.
 */
package com.w2.libraries.chrome.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvitix.cue.MainActivity;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.TestSupport;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.stubs.robot.SimulatedBluetooth;
import com.w2.stubs.robot.SimulatedRobot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.SubscriberExceptionEvent;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentRecordSoundTest {
    /**
     * Tag of the robot discovery dialog that the recorder opens when no robot is connected.
     */
    private static final String DISCOVERY_TAG = "RobotManagementToggleFragment";
    /**
     * Address of the main simulated robot; tearDown unregisters from the internal bus keyed by its
     * hash code.
     */
    private static final String DASHY = "AA:BB:CC:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every byte the fake microphone produced, written from the recorder's thread and read under
     * the same lock.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * Every byte sent to an AudioTrack, filled by the speaker listener on the playback thread.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<Object> posted = new ArrayList<>();
    /**
     * Locks played because the playback thread writes here while test code reads it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        SimulatedBluetooth.setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a 440 Hz sine in PCM 16-bit, delivered as fast as a real one would.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A sample counter kept across reads, so the sine carries on without a jump from one
            // buffer to the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills whole 16-bit samples only: the bound i + 1 leaves an odd last byte
                // untouched. For example, size 4 at offset 0 writes samples at bytes 0 and 2.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // An amplitude of 12000 keeps the peak inside the signed 16-bit range, and
                    // 44100 is the sample rate the sine is computed at.
                    short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    // Little-endian: the low byte first, then the high byte.
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                synchronized (heard) {
                    heard.write(data, offset, size);
                }
                // Sleeps for as long as the bytes would play: 2 bytes a sample at 44100 samples a
                // second is 88200 bytes a second, so 4410 bytes take 50 ms.
                sleep(size * 1000L / (2 * 44100));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        WWEventBus.getInstance().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is torn down and the looper idled first, so its shutdown runs while the
        // bus, the audio fakes and the robots still exist.
        controller.pause().stop().destroy();
        idle(0);
        WWEventBus.getInstance().unregister(this);
        // Undoes the registration that the lost-robot test makes on this robot's internal bus.
        EventBusFactoryInternal.getRobotInternalEventBus(DASHY.hashCode()).unregister(this);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        SimulatedRobot.releaseAll();
        SimulatedBluetooth.stopWatching();
    }

    /**
     * The event bus finds both handlers by name and parameter type, and posted keeps the events in
     * arrival order.
     */
    public void onEvent(SoundRecordedSlot event) {
        posted.add(event);
    }

    /**
     * A SubscriberExceptionEvent means some subscriber threw, so one appearing in posted exposes a
     * failure the bus would otherwise swallow.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        posted.add(event);
    }

    @Test
    public void recordsIntoASlotAndSendsItToTheRobot() throws Exception {
        SimulatedRobot dash = robot(DASHY, "Dashy");
        // The robot's 1000 ms recording limit is what ends the take timed below.
        dash.setRecordingMaxDuration(1000);
        TestSupport.connect(dash);

        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);
        DialogFragmentRecordSound dialog = dialog();
        assertEquals("Dashy", text(dialog, R.id.about_robot_name_label));
        assertEquals("Choose a sound slot", text(dialog, R.id.label_title2));

        startRecordingInSlot(dialog, 2);
        // A countdown comes first; after 3000 ms of looper time the recording view replaces it.
        assertTrue(bottom(dialog) instanceof CounterLinearLayout);
        idle(3000);
        assertTrue(bottom(dialog) instanceof RecordingFrameLayout);
        assertEquals("Recording…", text(dialog, R.id.label_title2));
        // The looper stays still while waiting, so the 1000 ms limit cannot run out before the
        // microphone has given 44100 bytes, half a second at 88200 bytes a second.
        hear(44_100); // half a second of sound
        idle(900);
        // At 900 ms of the limit the recording is still on; the next 100 ms reaches the limit and
        // ends it.
        assertTrue(bottom(dialog) instanceof RecordingFrameLayout);
        idle(100);
        // The review view waits for the recorder thread to finish, hence a real-time wait and not
        // an idle.
        waitFor(() -> bottom(dialog) instanceof DoneRecordingLinearLayout);
        assertEquals("Save your sound", text(dialog, R.id.label_title2));
        byte[] recorded;
        synchronized (heard) {
            recorded = heard.toByteArray();
        }
        assertTrue(recorded.length > 0);
        // The review plays the take back, and the speaker must get exactly the bytes the
        // microphone gave, so nothing is trimmed or padded.
        waitFor(() -> played.size() == recorded.length);
        assertArrayEquals(recorded, played.toByteArray());

        // Clears the robot's earlier traffic, so only this upload is counted.
        dash.clearReceived();
        ((ViewGroup) bottom(dialog)).getChildAt(2).performClick();
        // The third child of the review view sends the take, and the transmitting view shows at
        // once.
        assertTrue(bottom(dialog) instanceof TransmittingFrameLayout);
        idle(0);
        assertEquals(1, dash.getReceivedFiles().size());
        SimulatedRobot.ReceivedFile file = dash.getReceivedFiles().get(0);
        // The file name carries the chosen slot, 2.
        assertEquals("SYSTVOICE2WA", file.name);
        assertArrayEquals(recorded, file.data);
        // The local take is deleted once it has been sent.
        assertFalse(new File(app.getFilesDir(), "VoiceTest/records/VOICE2.pcm").exists());
        idle(0);
        // After sending, the dialog returns to slot selection with a way back to the app.
        assertTrue(top(dialog) instanceof SlotSelectionLinearLayout);
        assertTrue(bottom(dialog) instanceof BackToApplicationFrameLayout);
        assertEquals(1, dash.getReceivedCommands().size());
        JSONObject sound = dash.getReceivedCommands().get(0);
        // Sending ends with one command that plays the new sound from the robot's slot 2.
        assertEquals("SYST/VOICE2", sound.getJSONObject("SPEAKER").getString("file"));

        dialog.getView().findViewById(R.id.close_button_image).performClick();
        idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG));
        // Closing posts exactly one SoundRecordedSlot, listing the slots sent in this session.
        assertEquals(1, posted.size());
        assertEquals(List.of(2), ((SoundRecordedSlot) posted.get(0)).getSlots());
    }

    @Test
    public void noRobotOpensDiscoveryAndTwoRobotsAskWhichOne() throws Exception {
        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DISCOVERY_TAG));
        // With no robot connected, discovery opens and the recorder shows no slot step.
        assertNull(top(dialog()));
        // Closing the discovery dialog without a robot closes the recorder too.
        activity.getSupportFragmentManager().findFragmentByTag(DISCOVERY_TAG).getView()
                .findViewById(R.id.dialogfragment_rm_close).performClick();
        idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG));

        // With two robots connected, the recorder must ask which one to use.
        TestSupport.connect(robot(DASHY, "Dashy"), robot("AA:BB:CC:00:00:02", "Dotty"));
        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag(DialogFragmentChooseRobot.DIALOG_TAG);
        ListView list = chooser.getView().findViewById(R.id.robots_list_view);
        assertEquals(2, list.getCount());
        // The list's order is not fixed, so Dotty's position is looked up before clicking.
        int dotty = ((RobotImpl) list.getItemAtPosition(0)).getName().equals("Dotty") ? 0 : 1;
        list.performItemClick(null, dotty, dotty);
        idle(0);
        assertEquals("Dotty", text(dialog(), R.id.about_robot_name_label));
        assertTrue(top(dialog()) instanceof SlotSelectionLinearLayout);
    }

    @Test
    public void recordAsksForTheMicrophoneFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.connect(robot(DASHY, "Dashy"));
        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);

        startRecordingInSlot(dialog(), 0);
        // Without the permission, pressing record keeps the record control and shows a rationale
        // first.
        assertTrue(bottom(dialog()) instanceof RecordControlLinearLayout);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Accepting the rationale requests only RECORD_AUDIO.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((ViewGroup) bottom(dialog())).getChildAt(0).performClick();
        // Once granted, the record button, the first child, starts the countdown.
        assertTrue(bottom(dialog()) instanceof CounterLinearLayout);
    }

    @Test
    public void robotLostWhileSendingGoesBackToSearching() throws Exception {
        SimulatedRobot dash = robot(DASHY, "Dashy");
        // A 500 ms limit, and hear(1) only needs the recorder to have started reading.
        dash.setRecordingMaxDuration(500);
        Robot robot = TestSupport.connect(dash).get(0);
        // Listening on the robot's internal bus lets posted catch exceptions from subscribers
        // there as well.
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).register(this);
        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);
        DialogFragmentRecordSound dialog = dialog();
        startRecordingInSlot(dialog, 1);
        idle(3000);
        hear(1);
        idle(500);
        waitFor(() -> bottom(dialog) instanceof DoneRecordingLinearLayout);

        // The robot is busy with another file, so the transfer fails: back to the review, take kept.
        ((RobotImpl) robot).sendFile(new byte[1000], "BUSY", TransferFileType.FILE_TYPE_AUDIO.getTransFerDestination());
        ((ViewGroup) bottom(dialog)).getChildAt(2).performClick();
        idle(0);
        assertTrue(bottom(dialog) instanceof DoneRecordingLinearLayout);
        assertTrue(new File(app.getFilesDir(), "VoiceTest/records/VOICE1.pcm").exists());
        // The BUSY file still arrives and is then cleared, so the retry below is counted alone.
        waitFor(() -> dash.getReceivedFiles().size() == 1);
        dash.clearReceived();

        ((ViewGroup) bottom(dialog)).getChildAt(2).performClick();
        // The connection drops right after the send starts and before the looper runs, so the
        // transfer ends partway.
        dash.dropConnection();
        idle(0);
        assertTrue(dash.getReceivedFiles().isEmpty());
        // Losing the robot clears the dialog's steps and reopens discovery.
        assertNull(top(dialog));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DISCOVERY_TAG));
        // No stray TransmitFailed from the ended transfer (EventBus would catch its exception).
        assertTrue(posted.toString(), posted.isEmpty());

        // The robot coming back is taken up again.
        robot.connect(app);
        idle(0);
        // Reconnecting the same Robot brings the dialog back to slot selection.
        assertTrue(top(dialog) instanceof SlotSelectionLinearLayout);
    }

    @Test
    public void aDialogRecreatedAfterItsStateWasSavedCloses() throws Exception {
        TestSupport.connect(robot(DASHY, "Dashy"));
        DialogFragmentRecordSound.startFromActivity(activity, "VoiceTest");
        idle(0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state); // before the stop, as Android 8 and older do

        // setup(state) restores the saved fragments, and the recorder restored this way must close
        // itself, which the null lookup confirms.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle(0);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG));
    }

    private SimulatedRobot robot(String address, String name) {
        return new SimulatedRobot(address, RobotType.DASH, name);
    }

    /**
     * The top child at index slot is that slot's button, and the bottom's first child is record.
     */
    private void startRecordingInSlot(DialogFragmentRecordSound dialog, int slot) {
        ((ViewGroup) top(dialog)).getChildAt(slot).performClick();
        ((ViewGroup) bottom(dialog)).getChildAt(0).performClick();
    }

    private DialogFragmentRecordSound dialog() {
        return (DialogFragmentRecordSound) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentRecordSound.DIALOG_TAG);
    }

    /**
     * The last child of the area is the current step, or null when the area is empty.
     */
    private static Object top(DialogFragmentRecordSound dialog) {
        ViewGroup place = dialog.getView().findViewById(R.id.active_place_top);
        return place.getChildCount() == 0 ? null : place.getChildAt(place.getChildCount() - 1);
    }

    private static Object bottom(DialogFragmentRecordSound dialog) {
        ViewGroup place = dialog.getView().findViewById(R.id.active_place_bottom);
        return place.getChildCount() == 0 ? null : place.getChildAt(place.getChildCount() - 1);
    }

    private static String text(DialogFragmentRecordSound dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper clock in steps of at most 50 ms, so timers fire in order, then runs
     * what is due. For example, idle(120) steps 50, 50, then 20, and idle(0) only runs due tasks.
     */
    private static void idle(long millis) {
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - step)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recorder and the player run on their own threads, in real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitUntil(30_000, condition);
    }

    /** Waits, with the main looper (and so the recording's time limit) held, until the microphone gave this much. */
    private void hear(int bytes) throws InterruptedException {
        // Polls every 10 ms and fails with "microphone not read" once 30 s have passed.
        for (long end = System.currentTimeMillis() + 30_000; heard.size() < bytes; Thread.sleep(10)) {
            assertTrue("microphone not read", System.currentTimeMillis() < end);
        }
    }

    private static void sleep(long millis) {
        // readInByteArray cannot throw a checked exception, so an interrupt becomes an
        // AssertionError.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
