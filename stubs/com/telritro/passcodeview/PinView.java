/*
 * Stands in for com.telritro.passcodeview.PinView (the PIN pad library is not served): a PIN pad
 * with a title (tag "pin_title"), one dot per digit, a divider, keys 0-9 and a delete key (tags "key_0".."key_9",
 * "key_back"). With PIN_NEW as the correct PIN it takes a new PIN twice and reports a match as
 * success; otherwise a complete entry succeeds when it equals the correct PIN. When enabled and
 * not hidden, and the device has an enrolled fingerprint, a fingerprint also passes the check.
 */
package com.telritro.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telritro.passcodeview.indicators.CircleIndicator;
import com.telritro.passcodeview.interfaces.AuthenticationListener;
import com.telritro.passcodeview.interfaces.NewPasswordListener;
import com.telritro.passcodeview.keys.RoundKey;

import java.util.Arrays;

public class PinView extends LinearLayout {

    /** Passed to setCorrectPin to take a new PIN (entered twice) instead of checking one. */
    public static final int[] PIN_NEW = new int[0];
    private static final int NEW_PIN_LENGTH = 4;
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "back"}};

    private final TextView title;
    private final LinearLayout indicatorRow;
    private final View divider;
    private final LinearLayout keypad;
    private final TextView fingerprintStatus;

    private RoundKey key;
    private CircleIndicator indicator;
    private Rect rootBound;
    private int[] correctPin = PIN_NEW;
    private int[] firstEntry;
    private int[] typed = new int[0];
    private String errorNotRecognized = "", errorNotRecoverable = "", errorRecoverable = "";
    private boolean fingerprintEnabled, fingerprintHidden;
    private CancellationSignal fingerprintSignal;
    private AuthenticationListener authenticationListener;
    private NewPasswordListener newPasswordListener;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        key = new RoundKey.Builder(this).build();
        indicator = new CircleIndicator.Builder(this).build();

        title = new TextView(context);
        title.setTag("pin_title");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        indicatorRow = new LinearLayout(context);
        indicatorRow.setGravity(Gravity.CENTER);
        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = Math.round(16 * density);
        addView(indicatorRow, rowParams);

        divider = new View(context);
        divider.setBackgroundColor(Color.GRAY);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density)));
        dividerParams.setMargins(Math.round(24 * density), Math.round(16 * density), Math.round(24 * density), Math.round(16 * density));
        addView(divider, dividerParams);

        keypad = new LinearLayout(context);
        keypad.setOrientation(VERTICAL);
        addView(keypad, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        fingerprintStatus = new TextView(context);
        fingerprintStatus.setGravity(Gravity.CENTER);
        fingerprintStatus.setVisibility(GONE);
        addView(fingerprintStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        buildKeys();
        buildIndicators();
    }

    public void setRootViewBound(Rect bound) {
        rootBound = bound;
        buildKeys();
    }

    public void setErrors(String notRecognized, String notRecoverable, String recoverable) {
        errorNotRecognized = notRecognized;
        errorNotRecoverable = notRecoverable;
        errorRecoverable = recoverable;
    }

    /** PIN_NEW starts taking a new PIN; any other value is the PIN the entry is checked against. */
    public void setCorrectPin(int[] pin) {
        correctPin = pin;
        firstEntry = null;
        reset();
    }

    public void setIsFingerPrintHidden(boolean hidden) {
        fingerprintHidden = hidden;
        updateFingerprint();
    }

    public void setIsFingerPrintEnable(boolean enable) {
        fingerprintEnabled = enable;
        updateFingerprint();
    }

    public void setKey(RoundKey key) {
        this.key = key;
        buildKeys();
    }

    public void setIndicator(CircleIndicator indicator) {
        this.indicator = indicator;
        buildIndicators();
    }

    public void setDividerColor(int color) {
        divider.setBackgroundColor(color);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
        fingerprintStatus.setTextColor(color);
    }

    public void setAuthenticationListener(AuthenticationListener listener) {
        authenticationListener = listener;
    }

    public void setNewPasswordListener(NewPasswordListener listener) {
        newPasswordListener = listener;
    }

    /** The digits typed so far. */
    public int[] getCurrentTypedPin() {
        return typed.clone();
    }

    /** Clears the typed digits (a first new-PIN entry already made is kept). */
    public void reset() {
        typed = new int[0];
        buildIndicators();
    }

    private int pinLength() {
        return correctPin == PIN_NEW || correctPin == null || correctPin.length == 0 ? NEW_PIN_LENGTH : correctPin.length;
    }

    private void onKey(String label) {
        if (label.equals("back")) {
            if (typed.length > 0) typed = Arrays.copyOf(typed, typed.length - 1);
            buildIndicators();
            return;
        }
        if (typed.length >= pinLength()) return;
        typed = Arrays.copyOf(typed, typed.length + 1);
        typed[typed.length - 1] = Integer.parseInt(label);
        buildIndicators();
        if (typed.length == pinLength()) onEntryComplete();
    }

    private void onEntryComplete() {
        if (correctPin == PIN_NEW) {
            if (firstEntry == null) {
                firstEntry = typed;
                typed = new int[0];
                buildIndicators();
                if (newPasswordListener != null) newPasswordListener.newPasswordRepeat();
            } else if (Arrays.equals(firstEntry, typed)) {
                firstEntry = null;
                if (authenticationListener != null) authenticationListener.onAuthenticationSuccessful();
            } else {
                firstEntry = null;
                if (newPasswordListener != null) newPasswordListener.onWrongSecondPassword();
            }
        } else if (authenticationListener != null) {
            if (correctPin != null && Arrays.equals(correctPin, typed)) authenticationListener.onAuthenticationSuccessful();
            else authenticationListener.onAuthenticationFailed();
        }
    }

    private void buildKeys() {
        keypad.removeAllViews();
        int size = keySize();
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(getContext());
            for (final String label : row) {
                TextView k = new TextView(getContext());
                LayoutParams params = new LayoutParams(size - 2 * key.getPadding(), size - 2 * key.getPadding());
                params.setMargins(key.getPadding(), key.getPadding(), key.getPadding(), key.getPadding());
                line.addView(k, params);
                if (label.isEmpty()) {
                    k.setVisibility(INVISIBLE);
                    continue;
                }
                key.apply(k);
                k.setText(label.equals("back") ? "\u2190" : label);
                k.setTag("key_" + label);
                k.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(label);
                    }
                });
            }
            keypad.addView(line);
        }
    }

    /** A third of the bound's width, kept so four rows fit in its lower two thirds. */
    private int keySize() {
        float density = getResources().getDisplayMetrics().density;
        if (rootBound == null || rootBound.isEmpty()) return Math.round(72 * density);
        return Math.min(rootBound.width() / 3, rootBound.height() * 2 / 3 / KEYS.length);
    }

    private void buildIndicators() {
        indicatorRow.removeAllViews();
        int d = indicator.getDiameter();
        for (int i = 0; i < pinLength(); i++) {
            View dot = new View(getContext());
            indicator.apply(dot, i < typed.length);
            LayoutParams params = new LayoutParams(d, d);
            params.setMargins(d / 2, 0, d / 2, 0);
            indicatorRow.addView(dot, params);
        }
    }

    private void updateFingerprint() {
        boolean on = fingerprintEnabled && !fingerprintHidden && fingerprintReady();
        fingerprintStatus.setVisibility(on ? VISIBLE : GONE);
        if (on && fingerprintSignal == null) {
            fingerprintSignal = new CancellationSignal();
            fingerprintStatus.setText("");
            getContext().getSystemService(FingerprintManager.class).authenticate(null, fingerprintSignal, 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            fingerprintSignal = null;
                            if (authenticationListener != null) authenticationListener.onAuthenticationSuccessful();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            fingerprintStatus.setText(errorNotRecognized);
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            fingerprintStatus.setText(errorRecoverable);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            fingerprintSignal = null;
                            fingerprintStatus.setText(errorNotRecoverable);
                        }
                    }, null);
        } else if (!on && fingerprintSignal != null) {
            fingerprintSignal.cancel();
            fingerprintSignal = null;
        }
    }

    private boolean fingerprintReady() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            FingerprintManager manager = getContext().getSystemService(FingerprintManager.class);
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (fingerprintSignal != null) {
            fingerprintSignal.cancel();
            fingerprintSignal = null;
        }
    }
}
