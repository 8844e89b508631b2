// Stand-in for the code-scanner library's CodeScanner (the library is not served): written for this app.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the camera, decodes its NV21 preview frames with zxing, limited to the formats set, and
 * hands the first code found to the decode callback.
 */
public class CodeScanner implements Camera.PreviewCallback {
    private static final String TAG = "CodeScanner";

    private final CodeScannerView mView;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private DecodeCallback mDecodeCallback;
    private AutoFocusMode mAutoFocusMode = AutoFocusMode.SAFE;
    private boolean mTouchFocusEnabled;
    private Camera mCamera;
    private Camera.Size mPreviewSize;

    public CodeScanner(Context context, CodeScannerView view) {
        mView = view;
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mTouchFocusEnabled && mCamera != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A tap here only starts a plain autofocus cycle; the library's touch focus
                    // instead focuses on the touched area.
                    mCamera.autoFocus(null);
                }
                return false;
            }
        });
    }

    public void setFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);
    }

    public void setTouchFocusEnabled(boolean enabled) {
        mTouchFocusEnabled = enabled;
    }

    public void setAutoFocusMode(AutoFocusMode mode) {
        mAutoFocusMode = mode;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    /**
     * Opens the camera on first use and (re)starts its preview; without a camera it does nothing.
     */
    public void startPreview() {
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            mPreviewSize = parameters.getPreviewSize();
            String focusMode = mAutoFocusMode == AutoFocusMode.CONTINUOUS
                    ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
                mCamera.setParameters(parameters);
            }
            try {
                mCamera.setPreviewDisplay(mView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "no preview display " + e);
            }
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    public void releaseResources() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
                mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
        Result result;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            mReader.reset();
        }
        // One code per preview: stop delivering frames until startPreview is called again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        if (mDecodeCallback != null) {
            // The callback runs on the thread that receives preview frames, which for
            // android.hardware.Camera is the thread that opened the camera; the library calls it
            // on a worker thread instead.
            mDecodeCallback.onDecoded(result);
        }
    }
}
