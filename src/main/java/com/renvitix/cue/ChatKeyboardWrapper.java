/*
 * Static entry points that forward every call to the shared ChatKeyboard instance, so a caller
 * that can only invoke static methods can drive the hidden keyboard. The int results are 0/1
 * flags.
 */
package com.renvitix.cue;

public class ChatKeyboardWrapper {
    /**
     * If no instance exists yet, this first call also creates the shared one.
     */
    public static void WWKeyboard_Create(int x, int y, int multiline, int maxChars, int pos, String text, String placeholder) {
        ChatKeyboard.getInstance().create(x, y, multiline, maxChars, pos, text, placeholder);
    }

    public static void WWKeyboard_SetText(String text) {
        ChatKeyboard.getInstance().setText(text);
    }

    public static String WWKeyboard_GetText() {
        return ChatKeyboard.getInstance().getText();
    }

    public static void WWKeyboard_Show() {
        ChatKeyboard.getInstance().show();
    }

    public static void WWKeyboard_Hide() {
        ChatKeyboard.getInstance().hide();
    }

    public static int WWKeyboard_IsActive() {
        return ChatKeyboard.getInstance().isActive();
    }

    public static int WWKeyboard_IsDone() {
        return ChatKeyboard.getInstance().isDone();
    }
}
