/*
 * Lets the user scan one QR code with the camera and hands its text back to the calling activity,
 * or closes without a result after a cancel tap or a 60-second idle timeout. onCreate sets up the
 * scanner and cancel button. The scanner's decode callback sets the result and finishes.
 * onResume and onPause start the camera preview and the timeout, and release the camera and cancel
 * the timeout again.
 */
package tech.zenvonia.wiencardvoucher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.p13.slh.P13Log;

import java.util.ArrayList;
import java.util.Arrays;

public class QRCodeScannerActivity extends Activity {

    private static final String TAG = "QRCodeScannerFragment";
    private CodeScanner mScanner;
    private QRCodeScannerActivity mActivity;
    private Button cancelButton;

    /**
     * Runs on the main thread's looper, so the timeout's finish() is called on the UI thread.
     */
    Handler closeTimerHandler = new Handler();                                                              //Creates Handler
    Runnable closeTimerRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    long closeTimerInMiliseconds = 60000;                                                       //wait 60 seconds by default

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        mActivity = this;
        cancelButton = findViewById(R.id.qrcodescannercancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        final CodeScannerView scannerView = findViewById(R.id.scanner_view);

        mScanner = new CodeScanner(this, scannerView);
        // Limiting the decoder to QR_CODE means other barcode types in view are ignored, not
        // returned.
        ArrayList<BarcodeFormat> formats = new ArrayList<>(Arrays.asList(BarcodeFormat.QR_CODE));
        mScanner.setFormats(formats);

        mScanner.setTouchFocusEnabled(true);
        mScanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);

        // Called once per decoded code. The text goes back under the "text" extra with RESULT_OK,
        // and finish() ends scanning, so only the first code read is delivered.
        mScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                P13Log.debugLog(TAG, result.getBarcodeFormat() + ": " + result.getText());

                Intent returnIntent = new Intent();
                returnIntent.putExtra("text", result.getText());
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });

        // Tapping the camera view restarts the preview, for example after it has stopped.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanner.startPreview();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mScanner.startPreview();
        // Posted on every resume, since onPause removes it.
        closeTimerHandler.postDelayed(closeTimerRunnable,closeTimerInMiliseconds);

    }

    @Override
    public void onPause() {
        // Releases the camera so other apps and the next onResume can open it. startPreview in
        // onResume brings it back.
        mScanner.releaseResources();
        closeTimerHandler.removeCallbacks(closeTimerRunnable);
        super.onPause();
    }
}
