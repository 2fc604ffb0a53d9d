/*
 * Hides or shows the soft keyboard for one EditText through the InputMethodManager. Before
 * showing, the field is made focusable and focused, and the cursor goes to the end of any text,
 * since the input method attaches to the focused view.
 */
package com.velrevio.quickresume.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils
{
    public static void hideKeyboard(EditText editText, Context context)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        if(!editText.getText().toString().isEmpty())
        {
            editText.setSelection(editText.getText().length());
        }

        imm.showSoftInput(editText, 0);
    }
}
