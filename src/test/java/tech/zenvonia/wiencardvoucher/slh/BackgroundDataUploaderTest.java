/*
 * Checks that the background uploader sends stored coupons that are two minutes old to a locally
 * started voucher backend and marks each as uploaded, while a coupon stored just now stays
 * unmarked. The coupon the backend redeems stays valid and the one it rejects is marked invalid.
 * Coupons are stored through Sugar. The uploader's private waiting thread is interrupted through
 * reflection so its first pass runs at once. The test then idles until the rejected coupon is
 * marked, and stops the uploader and the backend before asserting.
 */
package tech.zenvonia.wiencardvoucher.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.orm.SugarContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import tech.zenvonia.wiencardvoucher.TestSupport;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;
import voucherbackend.VoucherBackend;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDataUploaderTest {

    private static VCCoupon store(String key, long ageSeconds) {
        // The redeem time is in Unix seconds, backdated by ageSeconds. "1001" is the location id
        // and the location password is empty, as the coupon's JSON in CryptoAndDatesTest shows for
        // the same argument order.
        VCCoupon coupon = new VCCoupon(key, false, System.currentTimeMillis() / 1000 - ageSeconds, "1001", "");
        coupon.save();
        return coupon;
    }

    @Test
    public void uploadsCouponsOlderThanAMinuteAndMarksThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoucherBackend backend = TestSupport.startBackend();
        SugarContext.init(app);
        VCCoupon known = store("VC-1001", 120);
        VCCoupon unknown = store("VC-0000", 120);
        VCCoupon young = store("VC-1002", 0);

        BackgroundDataUploader uploader = new BackgroundDataUploader(app);
        // Skip the uploader's first minute of waiting.
        Field thread = BackgroundDataUploader.class.getDeclaredField("uploadThread");
        thread.setAccessible(true);
        ((Thread) thread.get(uploader)).interrupt();
        // Stops waiting once the coupon the backend refuses has been marked uploaded.
        TestSupport.idleUntil(() -> VCCoupon.findById(VCCoupon.class, unknown.getId()).isUploaded());
        uploader.stopUploading();
        backend.stop();

        assertTrue(VCCoupon.findById(VCCoupon.class, known.getId()).isUploaded());
        assertTrue(VCCoupon.findById(VCCoupon.class, known.getId()).isValid());
        assertTrue(VCCoupon.findById(VCCoupon.class, unknown.getId()).isUploaded());
        assertFalse(VCCoupon.findById(VCCoupon.class, unknown.getId()).isValid());
        assertFalse(VCCoupon.findById(VCCoupon.class, young.getId()).isUploaded());
        // Only the accepted coupon reaches the backend's redemption list; the refused coupon and
        // the fresh one add nothing.
        assertEquals(1, backend.redemptions.size());
        assertEquals("VC-1001", backend.redemptions.get(0)[0]);
    }
}
