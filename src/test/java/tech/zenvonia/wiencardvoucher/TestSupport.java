package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import voucherbackend.VoucherBackend;

/** Starts the backend stand-in for a test and waits for what the app delivers on its main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in on a free port and points the app's "api_url" at it. */
    public static VoucherBackend startBackend() throws Exception {
        VoucherBackend backend = new VoucherBackend(0, Path.of("stubs/backend/backend-data.txt"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "http://127.0.0.1:" + backend.getPort()).commit();
        return backend;
    }

    /** Runs the main looper until the condition holds; Ion delivers its results there. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
