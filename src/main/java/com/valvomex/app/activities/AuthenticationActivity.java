/*
 * Shows a PIN pad that sets a new PIN, changes the stored one, or checks it, depending on the int
 * "data" extra. onCreate reads the mode and sets up the toolbar. On API 23 and above it first asks
 * for the fingerprint permission; the permission callback then builds the PinView whether or not
 * the permission was granted. createFingerPrintBox configures the PinView and installs listeners
 * that branch on mode, a field the change-PIN flow rewrites partway through. A passed check
 * returns RESULT_OK with a true "data" extra, while setting a PIN saves it through DBHelper and
 * then finishes.
 */
package com.valvomex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.telritro.passcodeview.PinView;
import com.telritro.passcodeview.indicators.CircleIndicator;
import com.telritro.passcodeview.interfaces.AuthenticationListener;
import com.telritro.passcodeview.interfaces.NewPasswordListener;
import com.telritro.passcodeview.keys.RoundKey;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;

public class AuthenticationActivity extends AppCompatActivity {

    /**
     * Values for the "data" extra: 1 creates a PIN, 2 changes it, 3 checks it. Any value other
     * than 1 or 2 falls into the checking branches.
     */
    public static final int MODE_FIRST_PASS = 1;
    public static final int MODE_TYPE_PASS = 3;
    public static final int MODE_NEW_PASS = 2;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINGERPRINT = 112;
    /**
     * Not final: the MODE_NEW_PASS success handler switches it to MODE_FIRST_PASS, so the next
     * successful entry saves the new PIN.
     */
    private int mode;
    private PinView pinView;
    private ViewGroup root;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        root = (ViewGroup) findViewById(R.id.root);

        // A missing extra gives MODE_FIRST_PASS, so PIN creation is the default.
        mode = getIntent().getIntExtra("data", MODE_FIRST_PASS);

        initToolbar();

        // The permission is requested only on API 23 or higher and only when it is not yet
        // granted. Every other case builds the PIN pad at once.
        if (!isFingerPrintPermissionsGranted() && isFingerprintEnabled()) {
            askPermissions();
        } else {
            initFingerPrint();
        }
    }

    private boolean isFingerPrintPermissionsGranted() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isFingerprintEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void askPermissions() {
        if(isFingerprintEnabled()) {
            requestPermissions(new String[] {android.Manifest.permission.USE_FINGERPRINT}, REQUEST_FINGERPRINT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case REQUEST_FINGERPRINT:

                // Both branches build the same pad. Whether fingerprint is offered comes from
                // isFingerprintEnabled, not from this grant result.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initFingerPrint();
                } else {
                    initFingerPrint();
                }
                break;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Display.getSize reports the window's usable size in pixels as width and height.
     */
    private int[] getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new int[] {size.x , size.y};
    }

    private void initFingerPrint() {
        createFingerPrintBox();
    }

    private void createFingerPrintBox() {
        String title;
        int[] screenSize = getScreenSize();
        pinView = (PinView) findViewById(R.id.pin_view);

        // Shrinks the bounds by 50dp in width and 105dp in height. For example, a 1080x1920 screen
        // at 480 dpi (factor 3) gives a 930x1605 rectangle.
        screenSize[0] -= convertDpToPixel(50f, this);
        screenSize[1] -= convertDpToPixel(105f, this);
        pinView.setRootViewBound(new Rect(0, 0, screenSize[0], screenSize[1]));

        pinView.setErrors(getString(R.string.errorNotRecognized),
                getString(R.string.errorNotRecoverable),
                getString(R.string.errorRecoverable));

        // MODE_FIRST_PASS sets the correct PIN to PinView.PIN_NEW, which drives the
        // enter-and-repeat callbacks below, and hides fingerprint. The other modes compare against
        // the stored PIN and enable fingerprint only on API 23 or higher.
        if(mode == MODE_FIRST_PASS) {
            title = getString(R.string.enterPin);
            pinView.setCorrectPin(PinView.PIN_NEW);
            pinView.setIsFingerPrintHidden(true);
        } else if(mode == MODE_NEW_PASS) {
            title = getString(R.string.enterPin);
            pinView.setCorrectPin(DBHelper.getPincode());
            pinView.setIsFingerPrintEnable(isFingerprintEnabled());
        } else {
            title = getString(R.string.enterPin);
            pinView.setCorrectPin(DBHelper.getPincode());
            pinView.setIsFingerPrintEnable(isFingerprintEnabled());
        }

        RoundKey key = new RoundKey.Builder(pinView)
                .setKeyPadding(R.dimen.lib_key_padding)
                .setKeyStrokeColorResource(R.color.colorTabIndicator)
                .setKeyStrokeWidth(R.dimen.lib_key_stroke_width)
                .setKeyTextColorResource(R.color.colorWhite)
                .setKeyTextSize(R.dimen.lib_key_text_size)
                .build();

        pinView.setKey(key);

        CircleIndicator circleIndicator = new CircleIndicator.Builder(pinView)
                .setIndicatorRadius(R.dimen.lib_indicator_radius)
                .setIndicatorFilledColorResource(R.color.colorTabIndicator)
                .setIndicatorStrokeColorResource(R.color.colorTabIndicator)
                .setIndicatorStrokeWidth(R.dimen.lib_indicator_stroke_width)
                .build();

        pinView.setIndicator(circleIndicator);
        pinView.setDividerColor(ContextCompat.getColor(this, R.color.colorText1));

        pinView.setTitle(title);
        pinView.setTitleColor(ContextCompat.getColor(this, R.color.colorWhite));

        pinView.setAuthenticationListener(new AuthenticationListener() {
            @Override
            public void onAuthenticationSuccessful() {
                // The typed digits are captured before reset(), which clears the entry.
                int[] pin = pinView.getCurrentTypedPin();
                pinView.reset();

                if(mode == MODE_FIRST_PASS) {
                    DBHelper.setPincode(pin);
                    finish();
                } else if(mode == MODE_NEW_PASS) {
                    mode = MODE_FIRST_PASS;
                    pinView.setTitle(getString(R.string.enterNew));
                    pinView.reset();
                    pinView.setIsFingerPrintHidden(true);
                    pinView.setCorrectPin(PinView.PIN_NEW);
                    pinView.invalidate();
                } else {
                    // Reached for MODE_TYPE_PASS and for any other unrecognised mode.
                    deliverResult();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // In creation mode, a failure restarts new-PIN entry by setting the correct PIN
                // back to PIN_NEW.
                if(mode == MODE_FIRST_PASS) {
                    pinView.setTitle(getString(R.string.enterPin));
                    pinView.setCorrectPin(PinView.PIN_NEW);
                } else if(mode == MODE_NEW_PASS) {

                    pinView.setTitle(getString(R.string.enterPin));
                } else {
                    pinView.setTitle(getString(R.string.enterPin));
                }

                pinView.reset();
            }
        });

        // Used during new-PIN entry: after the first entry the title asks for a repeat, and a
        // mismatched repeat starts over with PIN_NEW.
        pinView.setNewPasswordListener(new NewPasswordListener() {
            @Override
            public void newPasswordRepeat() {
                pinView.setTitle(getString(R.string.repeatPin));
            }

            @Override
            public void onWrongSecondPassword() {
                pinView.setTitle(getString(R.string.enterNew));
                pinView.reset();
                pinView.setCorrectPin(PinView.PIN_NEW);
            }
        });
    }

    /**
     * The caller sees RESULT_OK with "data" set to true. Leaving through the toolbar calls finish
     * without setResult, so the caller gets RESULT_CANCELED instead.
     */
    private void deliverResult() {
        Intent intent = new Intent();
        intent.putExtra("data", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    private int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. For example, 50dp at 480 dpi is 50 × 3 = 150 px. The
        // cast drops fractions, so 105dp at 420 dpi gives 275.625, which becomes 275.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }


}
