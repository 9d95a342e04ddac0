/*
 * Collects an API key and a secret key, either from a scanned QR code whose text is a JSON object
 * or from two text fields in a dialog, and both paths end in session.sendApiKey. On attach it
 * registers a continuous barcode callback and an event-bus subscription. The scanner view is shown
 * and resumed only when the scanner button is pressed while camera permission is already granted.
 * A decoded code hides and pauses the scanner before it is parsed, and the home button closes a
 * visible scanner before it clears the action view.
 */
package com.studio.clubok.cryptobot.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.util.AppUtils;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.view.DialogView;

import io.reactivex.functions.Consumer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ApiKeyScanScreen extends BaseFrameView {


    /**
     * Request code sent with the camera permission request, so the activity can match the
     * permission result to it.
     */
    int cameraRequestCode = 1111;


    View toolbar;

    ImageView homeButton;

    ImageView addButton;

    ImageView scannerButton;

    DecoratedBarcodeView barcodeView;


    public ApiKeyScanScreen(Context context, BaseActivity activity) {
        super(context,activity);
    }


    private void startScanning() {
        // Registered once from onAttached; results arrive only after resumeScanning has shown and
        // resumed the view.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Hiding and pausing before parsing keeps continuous decoding from delivering the
                // same code again while the keys are being sent.
                stopScanning();
                AppUtils.showToast(context,"SCAN DONE",Toast.LENGTH_SHORT);
                parseScanResult(result.getText());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    private void showApiKeyDialog() {
        View dialogView = View.inflate(context,R.layout.dialog_key_picker,null);
        final EditText apiKeyEditText = dialogView.findViewById(R.id.edt_api_key);
        final EditText secretKeyEditText = dialogView.findViewById(R.id.edt_secret_key);

        BaseActivity.showDialog(new DialogView.Builder(context)
                .setTitle("Enter API keys")
                .setContent(dialogView)
                .setPositiveButton("CONFIRM", v -> onConfirmKeys(apiKeyEditText,secretKeyEditText, v))
                .getDialog());
    }

    /**
     * Pauses the camera but leaves the view's visibility alone, unlike stopScanning.
     */
    private void pauseScanning() {
        barcodeView.pause();
    }

    private void resumeScanning() {
        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.resume();
    }

    /**
     * Returns true only when it actually hid a visible scanner, so isReady can tell whether the
     * press was used to close the scanner.
     */
    private boolean stopScanning() {
        if(barcodeView.getVisibility() == View.VISIBLE) {
            barcodeView.setVisibility(View.GONE);
            barcodeView.pause();
            return true;
        }
        return false;
    }

    private void saveApiKeys(String apiKey,String secretKey) {
        session.sendApiKey(apiKey,secretKey);
}

    /**
     * When permission is denied, it requests it and returns false, so this call does not start
     * scanning; the outcome goes to the activity under cameraRequestCode.
     */
    public boolean hasCameraPermission() {
        int permission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_DENIED) {
            final String[] permissions = {Manifest.permission.CAMERA};
            androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, cameraRequestCode);
            return false;
        }
        return true;
    }

    public void startScanIfPermitted() {
            if(hasCameraPermission())
            resumeScanning();
    }
    /**
     * Events without an intent are ignored; the others are forwarded as an activity result.
     */
    private void dispatchActivityResult(EventProtocol protocol) {
        if(protocol.intent != null)
        onResult(protocol.requestCode,protocol.resultCode,protocol.intent);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {}

    private void onConfirmKeys(EditText apiKeyEditText,EditText secretKeyEditText,View view) {
            saveApiKeys(apiKeyEditText.getText().toString(),secretKeyEditText.getText().toString());
    }

    /**
     * Expects text such as {"apiKey":"a","secretKey":"b"}. Non-JSON text or a missing field throws
     * JSONException, which is logged and shown as the invalid-key message, and then nothing is
     * sent.
     */
    private void parseScanResult(String scanResult) {
        try {
            JSONObject keyJSON = new JSONObject(scanResult);
            String apiKey = keyJSON.getString("apiKey");
            String secretKey = keyJSON.getString("secretKey");
            saveApiKeys(apiKey, secretKey);
        }
        catch (JSONException exception) {
            AppUtils.printError(exception);
            BaseActivity.showLongMessageRes(R.string.toast_invalid_api);
        }
    }

    void subscribeEvents() {
        subscribe(eventBus, (Consumer<EventProtocol>) protocol -> {
            dispatchActivityResult(protocol);
        });
    }


    @Override
    public boolean isReady() {
        // Returns false on both paths. If the scanner was visible, this press only hides it; the
        // action view is cleared only by a press made while the scanner is already hidden.
        if (stopScanning()) return false;
        BaseActivity.clearActionView();
        return false;
    }

    @Override
    public void onAttached() {
        // The callback is set before the scanner is ever resumed, so the first decoded code is
        // handled.
        startScanning();
        subscribeEvents();
    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {
        pauseScanning();
        BaseActivity.dismissDialog();
    }

    public void onViewsBound() {

    }

    void onAddClicked() { showApiKeyDialog();}

    void onHomeClicked() {
        isReady();
    }

    void onScannerClicked() {
        startScanIfPermitted();
    }

}
