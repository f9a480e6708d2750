/*
 * Opens a camera scanner that decodes one barcode and hands its text back to the caller through
 * setResult. Decoding is armed in onCreate, but the camera runs only once onResume finds the
 * permission granted or the permission dialog grants it, and onPause stops it again. A callback
 * without text re-arms decoding, while a result with text ends the activity.
 */
package com.valvomex.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.valvomex.app.R;

import java.util.List;

/**
 * Scans one QR code with the camera (zxing-android-embedded) and returns its text as the "data"
 * extra with RESULT_OK. Back, Home or a refused camera permission end it with RESULT_CANCELED.
 */
public class QRReaderActivity extends AppCompatActivity implements BarcodeCallback {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are left to
     * the superclass.
     */
    private static final int REQUEST_CAMERA = 7;

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        barcodeView = findViewById(R.id.barcodeView);
        // decodeSingle delivers one result and then stops, so each further scan has to call it
        // again.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty grantResults, which comes when the permission request is interrupted,
            // counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the resume calls so the camera is released whenever the activity leaves the
        // foreground.
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (result == null || result.getText() == null) {
            // Re-arms the single decode so the scanner keeps looking instead of sitting idle.
            barcodeView.decodeSingle(this);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("data", result.getText()));
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
