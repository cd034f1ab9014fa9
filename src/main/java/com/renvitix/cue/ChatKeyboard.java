/*
 * Drives one hidden text field that collects soft-keyboard input for the Unity activity. create()
 * inflates the field off-screen and opens the keyboard, and setText, show and hide post text,
 * focus and keyboard changes to the UI thread. Callers poll getText, isActive and isDone for the
 * typed text, whether the field has focus, and whether Done was pressed. All callers share the one
 * instance from getInstance, and setText, show, hide and getText need the field that create sets
 * up.
 */
package com.renvitix.cue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.w2.logging.LoggingHelper;

public class ChatKeyboard {
    private static ChatKeyboard instance;

    private ChatEditText edit;
    /**
     * Set true by the Done editor action and cleared by isDone() and show().
     */
    private boolean isDone = false;

    private static final String TAG = "ChatKeyboard";

    public static ChatKeyboard getInstance() {
        if (instance == null) {
            instance = new ChatKeyboard();
        }
        return instance;
    }

    /**
     * The field is assigned inside the posted runnable, so until the UI thread has run it, the
     * other methods still see edit as null and log an error.
     */
    public void create(final int x, final int y, final int multiline, final int maxChars, final int pos, final String text, final String placeholder) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                LoggingHelper.i(TAG, "create chat keyboard");
                LayoutInflater inflater = UnityPlayer.currentActivity.getLayoutInflater();
                Resources resources = UnityPlayer.currentActivity.getResources();
                String packageName = UnityPlayer.currentActivity.getPackageName();
                // Layout and view ids are looked up by name at runtime, so the package must
                // contain a layout named input holding a ChatEditText with the id textArea.
                final View view = inflater.inflate(
                        resources.getIdentifier("input", "layout", packageName), null);

                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // A 20000-pixel left margin puts the view far off screen. Together with the
                // transparent background and text and the hidden cursor, the field stays invisible
                // while still receiving keyboard input.
                p.setMargins(20000, 0, 0, 0);
                UnityPlayer.currentActivity.addContentView(view, p);

                edit = (ChatEditText) UnityPlayer.currentActivity.findViewById(resources.getIdentifier("textArea",
                            "id", packageName));
                edit.setText(text);
                edit.setBackgroundColor(Color.TRANSPARENT);
                edit.setTextColor(Color.TRANSPARENT);
                edit.setCursorVisible(false);
                edit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                // A multiline value of 0 limits the field to one line; any other value keeps the
                // line count set by the layout.
                if (multiline == 0) {
                    edit.setMaxLines(1);
                }
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            isDone = true;
                            return true;
                        }
                        return false;
                    }
                });

                edit.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // With no input method service, the field keeps its focus but no keyboard is
                // requested.
                if ( lManager == null ) {
                    LoggingHelper.e(TAG, "InputMethodManager is null.");
                }
                else {
                    lManager.showSoftInput(edit, 0);
                }
            }
        });
    }

    public String getText() {
        if ( edit == null ) {
            LoggingHelper.e(TAG, "Edittext not initialized.");
            return "";
        }

        return edit.getText().toString();
    }

    public void setText(final String text) {
        if ( edit == null ) {
            LoggingHelper.e(TAG, "Edittext not initialized.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                edit.setText(text);
            }
        });
    }

    public void show() {
        if ( edit == null ) {
            LoggingHelper.e(TAG, "Edittext not initialized.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                edit.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(edit, 0);
            }
        });
        // This is cleared on the calling thread right after posting, so a Done from an earlier
        // session is not reported once the keyboard is reopened.
        isDone = false;
    }

    public void hide() {
        if ( edit == null ) {
            LoggingHelper.e(TAG, "Edittext not initialized.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                edit.clearFocus();
                InputMethodManager lManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });
    }

    public int isActive() {
        if ( edit == null ) {
            return 0;
        }

        // Focus is the activity signal. hide() and a Back press in ChatEditText both clear focus,
        // which turns this result to 0.
        if ( edit.isFocused() ) {
            return 1;
        }
        return 0;
    }

    public int isDone() {
        // Reading resets the flag, so each Done press is reported to the first poll only: one Done
        // followed by two polls gives 1, then 0.
        int done = isDone ? 1 : 0;
        isDone = false;
        return done;
    }
}
