/*
 * EditText that, on a Back press, drops focus and hides the soft keyboard before the input method
 * gets to handle the key.
 */
package com.renvitix.cue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class ChatEditText extends AppCompatEditText {
    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Clearing focus is what makes ChatKeyboard.isActive report 0 afterwards. Returning false
        // lets Back continue through normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.clearFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        return false;
    }
}
