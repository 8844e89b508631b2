/*
 * Drives MainActivity end to end under Robolectric, against a local VoucherBackend that
 * TestSupport starts before each test and writes into the app's "api_url" preference. Vouchers
 * come in as a faked scanner result or as keys typed into the manual field. The tests then pump
 * the main looper until the coupon is stored through VCCoupon, a toast or error dialog appears, or
 * the backend has recorded the redemption. open writes the location id into the default shared
 * preferences before it builds the activity. After each test the controller is paused, stopped and
 * destroyed before the backend stops.
 */
package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.zenvonia.wiencardvoucher.TestSupport.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import tech.zenvonia.wiencardvoucher.model.VCCoupon;
import voucherbackend.VoucherBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text expected after each accepted redemption.
     */
    private static final String REDEEMED = "Voucher redeemed successfully.";

    private VoucherBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /**
     * With a null location the preference is left as it is, and the first test shows the app then
     * opening SettingsScreen. commit writes the value at once, before setup runs.
     */
    private MainActivity open(String locationId) {
        if (locationId != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("location_id", locationId).commit();
        }
        // The controller is kept so that the @After method can tear the activity down.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Sets the key and clicks the submit button, as opposed to the keyboard action used in one
     * test.
     */
    private static void type(MainActivity activity, String key) {
        ((EditText) activity.findViewById(R.id.manual_key_input)).setText(key);
        activity.findViewById(R.id.manual_key_input_button).performClick();
    }

    private static String awaitErrorDialog() throws InterruptedException {
        // Waits for an alert whose view holds the error text and reads that text. It then
        // dismisses the dialog and resets the shadow's record, so the next call cannot find this
        // dialog again.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_error_maintext) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.alert_error_maintext)).getText().toString();
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return text;
    }

    private static VCCoupon stored(String key) {
        // Looks the coupon up in the local database by its unique_key column and returns null when
        // none is stored.
        List<VCCoupon> coupons = VCCoupon.find(VCCoupon.class, "unique_key = ?", key);
        return coupons.isEmpty() ? null : coupons.get(0);
    }

    @Test
    public void opensWithTitleVersionAndSettingsOnTop() {
        MainActivity activity = open(null);

        // The toolbar shows the release label with the version, and the same version is stored in
        // the "settings" preferences.
        assertEquals("release: 1.2.28", ((TextView) activity.findViewById(R.id.toolbar_textfield)).getText().toString());
        assertEquals("1.2.28", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("version", null));
        // With no location stored, the app opens SettingsScreen right away.
        assertEquals(SettingsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedVoucherIsRedeemedAndARescanWithin30sAsksNoOne() throws Exception {
        MainActivity activity = open("1001");
        ShadowActivity shadow = shadowOf(activity);
        // With a location stored, nothing else is started on launch.
        assertEquals(null, shadow.getNextStartedActivity());

        activity.findViewById(R.id.scan_qr_code_button).performClick();
        // Without the camera permission, the scan button first requests it.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as an activity started for result, so it is
        // taken off the queue here to reach the scanner intent behind it.
        shadow.getNextStartedActivityForResult(); // the permission request itself
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission callback is called by hand with a granted result. After that the activity
        // starts QRCodeScannerActivity.
        activity.onRequestPermissionsResult(Defines.PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());

        // The scanner hands its decoded text back in the "text" extra.
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("text", "VC-1001"));
        // The coupon is saved locally and marked uploaded once the backend answers. idleUntil
        // pumps the main looper, where that answer is delivered.
        idleUntil(() -> stored("VC-1001") != null && stored("VC-1001").isUploaded());
        assertTrue(stored("VC-1001").isValid());
        assertTrue(ShadowToast.showedToast(REDEEMED));
        assertEquals(1, backend.redemptions.size());
        // The backend records each redemption as an array, and the test expects the location id
        // from the preferences at index 1.
        assertEquals("1001", backend.redemptions.get(0)[1]);

        // Scanning the same code again right away must show the redeemed toast again, with no new
        // dialog and no second stored coupon.
        ShadowToast.reset();
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("text", "VC-1001"));
        // A single idle is enough here, while the first scan needed idleUntil to wait for the
        // backend.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REDEEMED, ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, VCCoupon.count(VCCoupon.class));
    }

    @Test
    public void typedVoucherIsRedeemedOrRefusedWithTheBackendsMessage() throws Exception {
        MainActivity activity = open("1001");

        EditText input = activity.findViewById(R.id.manual_key_input);
        input.setText("VC-1002");
        // The keyboard's done action submits the typed key like the button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> stored("VC-1002") != null && stored("VC-1002").isUploaded());
        assertTrue(stored("VC-1002").isValid());
        assertTrue(ShadowToast.showedToast(REDEEMED));

        // An empty key gives an error dialog asking for a code.
        type(activity, "");
        assertEquals("Please enter a voucher code.", awaitErrorDialog());
        // For unknown and expired keys the backend's message is shown as it is, and neither key
        // adds a redemption.
        type(activity, "VC-0000");
        assertEquals("Unknown voucher VC-0000", awaitErrorDialog());
        type(activity, "VC-0999");
        assertEquals("Voucher expired on 2020-01-31", awaitErrorDialog());
        assertEquals(1, backend.redemptions.size());

        // With the backend stopped the request fails: a generic server error is shown and the
        // connection indicator becomes visible.
        backend.stop();
        type(activity, "VC-1003");
        assertEquals("Server error. Please try again later.", awaitErrorDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_view_holder).getVisibility());
    }

    @Test
    public void alreadyRedeemedVoucherIsRedeemedAgainOnlyOnAMultipleRedeemerDevice() throws Exception {
        MainActivity activity = open("1001");
        // The first redemption of VC-1003 succeeds and is recorded.
        type(activity, "VC-1003");
        idleUntil(() -> backend.redemptions.size() == 1 && stored("VC-1003").isUploaded());

        // On a normal device a second try shows the backend's refusal.
        type(activity, "VC-1003");
        assertEquals("Voucher already redeemed", awaitErrorDialog());

        // With "multiple_redeemer" set, the same key is sent again and recorded a second time, and
        // the toast names the holder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("multiple_redeemer", true).commit();
        type(activity, "VC-1003");
        idleUntil(() -> backend.redemptions.size() == 2);
        assertTrue(ShadowToast.showedToast("This voucher was already redeemed before.\nHolder: Lena Wagner"));
    }

    @Test
    public void connectionIndicatorShowsWhileTheBackendIsDownAndHidesWhenItAnswers() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // The port is kept so a new backend can be started at the address the app already uses.
        int port = backend.getPort();
        backend.stop();
        MainActivity activity = open("1001");
        View indicator = activity.findViewById(R.id.connection_view_holder);

        // With nothing listening on the port, the indicator appears with the text "Offline".
        idleUntil(() -> indicator.getVisibility() == View.VISIBLE);
        assertEquals("Offline", ((TextView) indicator).getText().toString());
        // A new backend on the saved port makes the indicator hide again while the same activity
        // stays open, so the app has to check the connection more than once.
        backend = new VoucherBackend(port, Path.of("stubs/backend/backend-data.txt"));
        idleUntil(() -> indicator.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
    }
}
