/*
 * Stand-in for com.mihaelisaev.metw.MaskedEditTextWatcher (no registry serves that library):
 * a TextWatcher that takes the typed digits, asks the delegate for the mask of the country code
 * they start with (one to four digits), and lays the digits into it; '#' is a digit slot and the
 * mask's other characters, the country code's digits among them, are written as they stand.
 */
package com.mihaelisaev.metw;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedEditTextWatcher implements TextWatcher {

    private final EditText editText;
    private final MaskedEditTextWatcherDelegate delegate;
    private boolean formatting;

    public MaskedEditTextWatcher(EditText editText, MaskedEditTextWatcherDelegate delegate) {
        this.editText = editText;
        this.delegate = delegate;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting) {
            return;
        }
        String digits = editable.toString().replaceAll("\\D", "");
        for (int length = 1; length <= Math.min(4, digits.length()); length++) {
            String code = digits.substring(0, length);
            String mask = delegate.maskForCountryCode(code);
            if (mask != null) {
                String formatted = apply(mask, code, digits.substring(length));
                if (!formatted.equals(editable.toString())) {
                    formatting = true;
                    editable.replace(0, editable.length(), formatted);
                    formatting = false;
                }
                editText.setSelection(editText.getText().length());
                return;
            }
        }
    }

    private static String apply(String mask, String code, String number) {
        StringBuilder out = new StringBuilder();
        int codeLeft = code.length();
        int next = 0;
        for (char c : mask.toCharArray()) {
            if (c == '#') {
                if (next == number.length()) {
                    break;
                }
                out.append(number.charAt(next++));
            } else {
                if (Character.isDigit(c) && codeLeft > 0) {
                    codeLeft--;
                } else if (codeLeft == 0 && next == number.length()) {
                    break;
                }
                out.append(c);
            }
        }
        out.append(number.substring(next));
        return out.toString();
    }
}
