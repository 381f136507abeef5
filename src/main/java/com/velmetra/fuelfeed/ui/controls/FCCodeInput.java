/*
 * Six-box code entry that receives keystrokes in a hidden EditText and shows digits in six
 * FCTextView boxes. A TextWatcher on the hidden field reads each change as an append, a backspace
 * or a full six-character entry. It keeps the accumulated digits in the code field and redraws the
 * boxes from that field through updateInputs. When six digits are present, the onCodeEntered
 * callback is posted after 100 ms, and shorter changes run onCodeChanged. setError marks every
 * box, and the next edit made while marked clears both the error and the entered digits.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.velmetra.dataplicity.core.common.validation.UnsignedIntegerValidator;
import com.velmetra.dataplicity.core.common.validation.Validator;
import com.velmetra.fuelfeed.R;

import java.util.ArrayList;
import java.util.List;

public class FCCodeInput extends LinearLayoutCompat {


    /**
     * Boxes in on-screen order, where index i shows the i-th character of code. setCode indexes
     * code by this list's size, so it relies on the list holding exactly six entries.
     */
    private List<FCTextView> inputs = new ArrayList<>();

    private EditText inputHandler;
    private Validator numberValidator = new UnsignedIntegerValidator();

    private FCTextView input1;
    private FCTextView input2;
    private FCTextView input3;
    private FCTextView input4;
    private FCTextView input5;
    private FCTextView input6;

    /**
     * Digits entered so far, from 0 to 6 characters. The boxes are drawn from this value, not from
     * the hidden field's text.
     */
    private String code = "";

    private Runnable onCodeEntered;
    private boolean isError;
    private Runnable onCodeChanged;

    public FCCodeInput(Context context) {
        super(context);
        setup();
    }
    public FCCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // The inflated layout must contain input1 to input6 and inputHandler, because the lookups
        // below depend on those ids.
        LayoutInflater.from(getContext()).inflate(R.layout.control_fc_code_input, this);

        input1 = findViewById(R.id.input1);
        input2 = findViewById(R.id.input2);
        input3 = findViewById(R.id.input3);
        input4 = findViewById(R.id.input4);
        input5 = findViewById(R.id.input5);
        input6 = findViewById(R.id.input6);
        inputs.add(input1);
        inputs.add(input2);
        inputs.add(input3);
        inputs.add(input4);
        inputs.add(input5);
        inputs.add(input6);

        inputHandler = findViewById(R.id.inputHandler);
        setFocusable(true);
        // Tapping anywhere on the control moves focus to the hidden field and requests the soft
        // keyboard.
        setOnClickListener(view -> customFocus());

        inputHandler.addTextChangedListener(handlerWatcher);
    }


    public FCCodeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }



    private TextWatcher handlerWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // onTextChanged runs before this method. So if the user types "5" while in error, the
            // digit is first appended and then wiped here, which means the key that clears the
            // error is not kept. clearInputs detaches this watcher while it empties the field, so
            // the reset does not trigger another pass.
            if (isError) {
                setError(false);
                code = "";
                clearInputs();
                if (inputHandler.length() >= 1) {
                    inputHandler.setSelection(1);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Six characters arriving at once, for example from a paste, replace code entirely and
            // skip the per-digit validator used for typed keys. setCode also posts onCodeEntered.
            if (s.length() == 6) {
                setCode(s.toString());
                updateInputs();
            } else {
                // When before is greater than count, text was removed. Exactly one digit is
                // dropped from the end of code however much was deleted, so "123" becomes "12".
                // onCodeChanged runs even if code was already empty.
                if (before > count) {
                    Log.e(getClass().getName(),"character: backspace");
                    int lastIdx = code.length() - 1;
                    if(lastIdx < code.length() && lastIdx >= 0) {
                        code = code.substring(0, lastIdx);
                    }
                    if (onCodeChanged != null) onCodeChanged.run();
                    updateInputs();
                } else if (s.length() > 0) {
                    //take last digit
                    String character = s.toString().substring(s.length() - 1);
                    Log.e(getClass().getName(),"character typed");
                    if (numberValidator.validate(character) && code.length() < 6) {
                        code += character;
                        updateInputs();

                        if (code.length() == 6) {
                            if (onCodeEntered != null) {
                                // Posting with a 100 ms delay runs the callback later on the
                                // view's message queue, after updateInputs has already set the
                                // sixth box's text.
                                postDelayed(onCodeEntered, 100);
                            }
                        } else {
                            if (onCodeChanged != null) onCodeChanged.run();
                        }
                    }
                }
            }
        }
    };


    private void updateInputs() {
        // Every box is blanked first, so a shorter code leaves the trailing boxes empty. After a
        // backspace from "123" to "12", box 3 is cleared.
        for (TextView textView : inputs) {
            textView.setText(null);
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            inputs.get(i).setText(String.valueOf(c));
        }
    }

    public void customFocus() {
        inputHandler.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard without forcing it. The request only takes effect
        // once the hidden field holds focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputHandler, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setOnCodeEntered(Runnable onCodeEntered) {
        this.onCodeEntered = onCodeEntered;
    }

    public void setOnCodeChanged(Runnable onCodeChanged) {
        this.onCodeChanged = onCodeChanged;
    }


    public String getCode() {
        return code;
    }

    /**
     * Accepts null, which is stored without touching the boxes, or exactly six characters. Any
     * other length throws IllegalArgumentException after code has already been assigned. With six
     * characters, each box gets one character and onCodeEntered is posted 100 ms later.
     */
    public void setCode(String code) {
        this.code = code;
        if(code != null) {
            if (code.length() == 6) {
                String otpDigit;
                for (int i = 0; i < inputs.size(); i++) {
                    otpDigit = String.valueOf(code.charAt(i));
                    inputs.get(i).setText(otpDigit);
                }
                if (code.length() == 6) {
                    if (onCodeEntered != null) {
                        postDelayed(onCodeEntered, 100);
                    }
                } else {
                    if (onCodeChanged != null) onCodeChanged.run();
                }
            } else {
                throw new IllegalArgumentException("Otp Size is different from the OtpView size");
            }
        }
    }

    public void clearInputs() {
        // The watcher is detached while the hidden field is emptied, so clearing it is not read as
        // a backspace. onCodeChanged then runs once, after it is reattached.
        inputHandler.removeTextChangedListener(handlerWatcher);
        for (TextView tv : inputs) {
            tv.setText(null);
        }
        inputHandler.setText(null);
        code = "";
        inputHandler.addTextChangedListener(handlerWatcher);
        if (onCodeChanged != null) onCodeChanged.run();
    }

    /**
     * The flag is read by the watcher on the next edit. Every box switches between the error and
     * the normal rounded background.
     */
    public void setError(boolean isError){
        this.isError = isError;
        for (TextView tv : inputs) {
            tv.setBackgroundResource(isError ? R.drawable.rounded_corners_white_error : R.drawable.rounded_corners_white);
        }
    }
}
