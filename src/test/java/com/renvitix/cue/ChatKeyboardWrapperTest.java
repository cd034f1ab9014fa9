/*
 * Robolectric tests of ChatKeyboardWrapper's static WWKeyboard_ calls against the ChatEditText
 * that MainActivity hosts. Before each test, the ChatKeyboard singleton is cleared by reflection
 * so no keyboard exists yet. The first test creates the field and steps through text, visibility,
 * Done and Back handling, reading the soft-input state from the InputMethodManager shadow. The
 * second expects every call made before Create to do no harm and to return an empty string or
 * zero.
 */
package com.renvitix.cue;

import static com.renvitix.cue.ChatKeyboardWrapper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChatKeyboardWrapperTest {

    @Before
    public void resetSingleton() throws Exception {
        // The field is private, hence reflection; setting it to null keeps one test's keyboard
        // from leaking into the next, whatever order the tests run in.
        Field instance = ChatKeyboard.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        // Runs the main-thread work that the wrapper calls may have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unityCreatesTheHiddenFieldAndDrivesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The 20000 px margin leaves the field zero wide after layout; it keeps its focus all the same.
        WWKeyboard_Create(0, 0, 0, 100, 0, "hello", "");
        // Create's posted work must run before the view can be found and read.
        idle();
        ChatEditText edit = activity.findViewById(R.id.textArea);
        assertEquals("hello", WWKeyboard_GetText());
        assertEquals(1, edit.getMaxLines());
        // Active state is reported as 1 or 0, and it follows Show and Hide without an idle.
        assertEquals(1, WWKeyboard_IsActive());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        WWKeyboard_SetText("abc");
        assertEquals("abc", WWKeyboard_GetText());
        WWKeyboard_Hide();
        assertEquals(0, WWKeyboard_IsActive());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        WWKeyboard_Show();
        assertEquals(1, WWKeyboard_IsActive());

        // Done yields 1 once; another action does not count; Show clears an unread Done.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(0, WWKeyboard_IsDone());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, WWKeyboard_IsDone());
        // A second read gives 0, because reading IsDone consumes the pending Done.
        assertEquals(0, WWKeyboard_IsDone());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        WWKeyboard_Show();
        assertEquals(0, WWKeyboard_IsDone());

        // Back drops focus and lets the key go on.
        assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, WWKeyboard_IsActive());
    }

    @Test
    public void callsBeforeCreateReturnDefaults() {
        WWKeyboard_SetText("x");
        WWKeyboard_Show();
        WWKeyboard_Hide();
        // Idle so that anything these calls posted has run before the defaults are checked.
        idle();
        assertEquals("", WWKeyboard_GetText());
        assertEquals(0, WWKeyboard_IsActive());
        assertEquals(0, WWKeyboard_IsDone());
    }
}
