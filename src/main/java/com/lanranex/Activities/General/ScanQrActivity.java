/*
 * Hosts a barcode scanning screen with a torch toggle and a back button. CaptureManager from the
 * ZXing embedded library drives the camera and decoding: onCreate builds it from the intent and
 * saved state and starts decoding, and each lifecycle callback is then forwarded to it. The torch
 * button flips flashOn after switching, and the torch callbacks relabel the button.
 */
package com.lanranex.Activities.General;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.Constants.Tools;
import com.lanranex.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.Random;

public class ScanQrActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;
    private ViewfinderView viewfinderView;
    /**
     * Torch state as last toggled by the button. switchFlashlight reads it before the click
     * handler inverts it.
     */
    private boolean flashOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        Tools.setLightStatusBar(this);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);
        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        viewfinderView = findViewById(R.id.zxing_viewfinder_view);
        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        } else {
            findViewById(R.id.switch_flashlight).setOnClickListener(view -> {
                switchFlashlight();
                flashOn = !flashOn;
            });
        }

        findViewById(R.id.imageViewBack).setOnClickListener(view -> finish());

        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Turns off CaptureManager's own dialog for a missing camera permission, before decoding
        // starts.
        capture.setShowMissingCameraPermissionDialog(false);
        capture.decode();

        changeLaserVisibility(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CaptureManager receives the resume, pause, destroy and save calls in step with the
        // activity lifecycle.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Check if the device's camera has a Flashlight.
     *
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void switchFlashlight() {
        // flashOn false means the torch is off, so it is switched on. The click handler inverts
        // flashOn only after this call.
        if (!flashOn) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    public void changeMaskColor(View view) {
        // Each call picks a new mask colour with alpha 100 out of 255 and red, green and blue each
        // drawn from 0 to 255.
        Random rnd = new Random();
        int color = Color.argb(100, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        viewfinderView.setMaskColor(color);
    }

    public void changeLaserVisibility(boolean visible) {
        viewfinderView.setLaserVisibility(visible);
    }

    @Override
    public void onTorchOn() {
        // The label names the action the next click takes, so it reads "Light OFF" while the torch
        // is on.
        switchFlashlightButton.setText("Light OFF");
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText("Light ON");
    }
}
