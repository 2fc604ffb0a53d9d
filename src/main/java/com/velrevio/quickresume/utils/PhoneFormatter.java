/*
 * Reformats phone numbers in an EditText while the user types. onTextChanged strips brackets,
 * dashes and spaces and stores the formatted form in the watcher. afterTextChanged writes that
 * form back and moves the cursor to the end only when the field's text differs from it, so the
 * setText callback does not loop. buffer is one static builder shared by every attached field, and
 * each attach replaces it.
 */
package com.velrevio.quickresume.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneFormatter {

    private static StringBuilder buffer;

    public static void attachPhoneFormatter(final EditText editText) {
        buffer = new StringBuilder();
        editText.addTextChangedListener(new TextWatcher() {
            private String formatted;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtils.log(getClass().getName(), s.toString() + "||" + editText.getText());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                LogUtils.log(getClass().getName(), length + "||" + s.toString() + "||" + count);
                // On empty text formatted keeps its previous value, and afterTextChanged skips
                // empty fields, so nothing is written back.
                if (s.length() > 0) {
                    String strippedCellphone = s.toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                    // More than 10 characters after stripping are left unformatted; for example,
                    // 11 digits stay as typed, minus the separators.
                    if (strippedCellphone.length() > 10) {
                        formatted = strippedCellphone;
                    } else {
                        formatted = formatPhone(strippedCellphone);
                    }
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            /*不加判断会一直死循环：setText 会再次回调 afterTextChanged*/

                if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().equals(formatted)) {
                    LogUtils.log(getClass().getName(), s.toString() + "||" + editText.getText());
                    editText.setText(formatted);
                    // The cursor always moves to the end, even when the edit was made in the
                    // middle.
                    editText.setSelection(formatted.length());
                }

            }
        });
    }

    /**
     * Worked through: 5551234567 (10 characters) gets ( at 0, ) at 4, a space at 5 and - at 9,
     * giving (555) 123-4567; 55512345 gives (555) 123-45; 5551234 gives 555-1234; three characters
     * or fewer come back unchanged.
     */
    private static String formatPhone(String cellphone) {

        //先清空

        buffer.delete(0, buffer.length());
        buffer.append(cellphone);

        if(cellphone.length()>7){
            buffer.insert(0, "(");
            buffer.insert(4, ")");
            buffer.insert(5, " ");
            buffer.insert(9, "-");
        }else if(cellphone.length()>3){
            buffer.insert(3, "-");
        }

        return buffer.toString();

    }

}
