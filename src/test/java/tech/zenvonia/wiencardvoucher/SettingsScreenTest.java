/*
 * Tests SettingsScreen against a local VoucherBackend. A location id is typed and saved, the
 * backend's verdict appears in an error or success dialog, and only an accepted id is written to
 * the default shared preferences, together with the ignore-validity-date checkbox. A second test
 * checks what the screen shows from the secure ANDROID_ID and the stored preferences, and where
 * its update and close buttons lead.
 */
package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.zenvonia.wiencardvoucher.TestSupport.idleUntil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import voucherbackend.VoucherBackend;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private VoucherBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Types the id, saves and returns the text of the dialog that answers, which stays open. */
    private static String save(SettingsScreen screen, String id, int textId) throws InterruptedException {
        // Without this reset the dialog from an earlier save would already satisfy idleUntil.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.location_id_edit)).setText(id);
        screen.findViewById(R.id.settings_save_button).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(textId) != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(textId)).getText().toString();
    }

    @Test
    public void saveStoresOnlyALocationTheBackendAccepts() throws Exception {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();

        // A blank id is refused, and this is the only dialog shown so far.
        assertEquals("Please enter a location ID.", save(screen, "  ", R.id.alert_error_maintext));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A refused id (1002) and an unknown one (9999) get different messages from the backend.
        assertEquals("Access denied for this location.", save(screen, "1002", R.id.alert_error_maintext));
        assertEquals("Unknown location ID.", save(screen, "9999", R.id.alert_error_maintext));
        // Confirming the error closes only the dialog: the screen stays open and no location is
        // stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(screen).getString("location_id", ""));

        ((CheckBox) screen.findViewById(R.id.ignore_validity_date)).setChecked(true);
        // An accepted id shows the location's name in the success dialog and stores both the id
        // and the checkbox state.
        assertEquals("Location saved: Main entrance", save(screen, "1001", R.id.alert_success_maintext));
        // The latest dialog is the success alert, not a progress dialog left open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(screen).getString("location_id", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("ignore_validity_date", false));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // OK on the success dialog finishes the screen, and a new screen reads the stored checkbox
        // state back.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        SettingsScreen reopened = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.ignore_validity_date)).isChecked());

        // With the backend stopped, saving reports the generic server error.
        backend.stop();
        SettingsScreen offline = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertEquals("Server error. Please try again later.", save(offline, "1001", R.id.alert_error_maintext));
    }

    @Test
    public void showsDeviceKeyAndSettingAndClosesOrOpensTheDownloadPage() {
        // Writing ANDROID_ID into the secure settings makes the shown device key predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ignore_validity_date", true).putString("location_id", "1001").commit();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();

        assertEquals("device-42", ((TextView) screen.findViewById(R.id.settings_device_key)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.ignore_validity_date)).isChecked());
        assertEquals("1001", ((EditText) screen.findViewById(R.id.location_id_edit)).getText().toString());

        // The update button opens the download page with ACTION_VIEW, and the close button
        // finishes the screen.
        screen.findViewById(R.id.settings_update_button).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://downloads.example/res/misc/app/", browser.getDataString());
        screen.findViewById(R.id.settings_close_activity).performClick();
        assertTrue(screen.isFinishing());
    }
}
