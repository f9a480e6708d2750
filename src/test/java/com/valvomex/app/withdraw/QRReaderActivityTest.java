/*
 * Checks that a QR code read by QRReaderActivity ends up in the address field of the withdraw
 * form. The QR icon in the withdraw tab starts the scanner for a result. The test builds the
 * scanner from that request with the camera permission granted, and passes it a decoded QR result.
 * The scanner's result intent is then delivered back to the history activity.
 */
package com.valvomex.app.withdraw;

import static com.valvomex.app.withdraw.WithdrawTestSupport.fragment;
import static com.valvomex.app.withdraw.WithdrawTestSupport.openHistory;
import static com.valvomex.app.withdraw.WithdrawTestSupport.parcelled;
import static com.valvomex.app.withdraw.WithdrawTestSupport.signIn;
import static com.valvomex.app.withdraw.WithdrawTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.valvomex.app.R;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.activities.QRReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QRReaderActivityTest {

    @Test
    public void scannedCodeFillsTheAddress() {
        signIn(7);
        HistoryActivity activity = openHistory(false, true, "mro=1.25");
        Fragment withdraw = fragment(activity, "withdraw");
        // The QR icon on the withdraw tab starts the scanner for a result.
        view(withdraw, R.id.ivQr).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The low 16 bits hold the fragment's own request code; the support library uses the upper
        // bits for the fragment's index.
        assertEquals(1, request.requestCode & 0xffff);

        // The camera permission is granted before the scanner is built, so its start-up does not
        // stop at a permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRReaderActivity scanner = Robolectric.buildActivity(QRReaderActivity.class, parcelled(request.intent)).setup().get();
        String code = "44AFFq5kSiGBoZ4NMDwYtN18obc8AemS33DBLWs3H7otXft3XjrpDtQGv7SqSsaBYBb98uNbr2VBBEt7f2wfn3RVGQBEP3A";
        // A decoded result is passed in directly through barcodeResult; no camera frames are
        // involved.
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent is delivered to the history activity, which passes it on to
        // the withdraw fragment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The scanned text is put into the address field as it is.
        assertEquals(code, ((EditText) view(withdraw, R.id.etAddress)).getText().toString());
    }
}
