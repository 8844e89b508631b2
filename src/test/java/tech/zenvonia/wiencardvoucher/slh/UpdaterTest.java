/*
 * Checks the updater helpers under Robolectric. updateApp must launch the updater app's UpdateMe
 * activity with the download location and a component naming MainActivity to call back.
 * isAppInstalled must be true for the test's own package and false for the updater package. copy
 * must write an input stream to a file byte for byte.
 */
package tech.zenvonia.wiencardvoucher.slh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import tech.zenvonia.wiencardvoucher.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so copy has a writable
     * target.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateAppStartsTheUpdaterWithTheLocationAndTheAppToCallBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        Updater.updateApp("https://downloads.example/app.apk", activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("tech.zenvonia.updater", "tech.zenvonia.updater.UpdateMe"), intent.getComponent());
        assertEquals("https://downloads.example/app.apk", intent.getStringExtra("APP_LOCATION"));
        assertEquals(new ComponentName(activity, MainActivity.class), intent.getParcelableExtra("APP_CALL"));
    }

    @Test
    public void isAppInstalledAsksForTheLaunchIntent() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        assertTrue(Updater.isAppInstalled(activity.getPackageName(), activity));
        // In Robolectric only the test's own package is installed, so the updater package has no
        // launch intent.
        assertFalse(Updater.isAppInstalled(Updater.getUpdaterpackageName(), activity));
    }

    @Test
    public void copyWritesTheWholeStreamToTheFile() throws Exception {
        // Values repeat every 256 bytes (byte 300 holds 44), so a dropped, repeated or reordered
        // stretch shows up as a mismatch.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File target = folder.newFile(Updater.getApkName());

        Updater.copy(new ByteArrayInputStream(data), target);

        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }
}
