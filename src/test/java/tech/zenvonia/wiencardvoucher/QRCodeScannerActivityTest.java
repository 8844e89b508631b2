/*
 * Checks QRCodeScannerActivity with a faked back camera. A rear-facing camera is registered before
 * each test, preview frames are built as NV21 byte arrays and fed in through the shadow camera's
 * preview callback, and the result code and "text" extra are read from the activity's shadow. The
 * camera is reached by reflection through the mScanner and mCamera fields, so renaming either
 * field breaks the first test.
 */
package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {

    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as rear-facing for the activity to open.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A 640x480 NV21 preview frame, the camera's default size, showing the text as a QR code (or nothing). */
    private static byte[] frame(String text) throws Exception {
        // An NV21 frame has 640 × 480 luma bytes followed by half as many chroma bytes, 460800
        // bytes in all. The chroma stays at 128 and only the luma plane is overwritten below.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // A null text gives an all-white matrix, so that frame holds no code.
        BitMatrix code = text == null ? new BitMatrix(640, 480) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become luma 0 and light ones luma 255.
                frame[y * 640 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void handsBackTheTextOfTheFirstQrCodeInTheCameraFrames() throws Exception {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        Camera camera = (Camera) field(field(scanner, "mScanner"), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        // A blank frame must not end the activity. The first frame that holds a code does,
        // returning RESULT_OK with the decoded text.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("VC-1001"));

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("VC-1001", shadowOf(scanner).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void cancelAndTheIdleTimeoutCloseWithoutAResult() {
        QRCodeScannerActivity cancelled = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        // The cancel button finishes the activity with RESULT_CANCELED.
        cancelled.findViewById(R.id.qrcodescannercancelbutton).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        QRCodeScannerActivity idle = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        // The idle timeout is 60 s: the scanner is still open after 59 s and finishes after one
        // more second, also with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(idle.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(idle).getResultCode());
    }
}
