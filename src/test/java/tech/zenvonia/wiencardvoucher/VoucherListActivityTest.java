/*
 * Checks VoucherListActivity, opened from MainActivity's stats button, over three coupons saved
 * directly through VCCoupon: one from three days before today's midnight, one from a second ago
 * and one from noon yesterday. Spinner positions 0, 1 and 2 select all vouchers, today's, and
 * today's plus yesterday's. count sets the position, idles the main looper so the selection
 * listener runs, and reads the summary line. Rows come newest first with status icons.
 */
package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import tech.zenvonia.wiencardvoucher.model.VCCoupon;

@RunWith(RobolectricTestRunner.class)
public class VoucherListActivityTest {

    private static void store(String key, long redeemSeconds, boolean uploaded, boolean valid) {
        // Redemption times are given in epoch seconds, and the valid flag is set separately before
        // saving.
        VCCoupon coupon = new VCCoupon(key, uploaded, redeemSeconds, "1001", "");
        coupon.setIsValid(valid);
        coupon.save();
    }

    private static String count(VoucherListActivity list, int position) {
        ((Spinner) list.findViewById(R.id.spinner1)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewById(R.id.sum_vouchers_redeemed)).getText().toString();
    }

    private static int icon(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void listsStoredVouchersNewestFirstWithFiltersAndRowIcons() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Midnight today in the default time zone. Milliseconds are left as they are, and dividing
        // by 1000 drops them.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long midnightSeconds = midnight.getTimeInMillis() / 1000;
        // 3 × 24 × 3600 = 259200 s before midnight is three days back. Below, 12 × 3600 s before
        // midnight is noon yesterday, and TODAY is one second before now.
        store("OLD", midnightSeconds - 3 * 24 * 3600, true, true);
        store("TODAY", System.currentTimeMillis() / 1000 - 1, false, false);
        store("YESTERDAY", midnightSeconds - 12 * 3600, true, false);

        main.get().findViewById(R.id.open_stats_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VoucherListActivity.class.getName(), intent.getComponent().getClassName());
        VoucherListActivity list = Robolectric.buildActivity(VoucherListActivity.class, intent).setup().get();

        assertEquals("Vouchers redeemed: 3", count(list, 0));
        ListView listView = list.getListView();
        ListAdapter adapter = listView.getAdapter();
        // The adapter's items are the VCCoupon objects themselves.
        assertEquals(VCCoupon.class, adapter.getItem(0).getClass());
        View today = adapter.getView(0, null, listView);
        View yesterday = adapter.getView(1, null, listView);
        View old = adapter.getView(2, null, listView);
        assertEquals("TODAY", ((TextView) today.findViewById(R.id.label)).getText().toString());
        assertEquals("YESTERDAY", ((TextView) yesterday.findViewById(R.id.label)).getText().toString());
        assertEquals("OLD", ((TextView) old.findViewById(R.id.label)).getText().toString());
        assertTrue(((TextView) old.findViewById(R.id.label_date)).getText().toString().startsWith("Redeemed: "));
        // The coupon that is not uploaded shows only the offline icon, with its false validity not
        // marked. The uploaded invalid coupon shows only the invalid icon, and the uploaded valid
        // one shows neither.
        assertEquals(View.VISIBLE, icon(today, R.id.offline_icon));
        assertEquals(View.GONE, icon(today, R.id.invalid_icon));
        assertEquals(View.GONE, icon(yesterday, R.id.offline_icon));
        assertEquals(View.VISIBLE, icon(yesterday, R.id.invalid_icon));
        assertEquals(View.GONE, icon(old, R.id.offline_icon));
        assertEquals(View.GONE, icon(old, R.id.invalid_icon));

        // Filtering changes the adapter's row count as well as the summary line.
        assertEquals("Vouchers redeemed today: 1", count(list, 1));
        assertEquals(1, adapter.getCount());
        assertEquals("Vouchers redeemed today and yesterday: 2", count(list, 2));
        assertEquals(2, adapter.getCount());

        // The back button finishes the list. MainActivity is then torn down by hand, since it was
        // built with a controller.
        list.findViewById(R.id.web_back_button).performClick();
        assertTrue(list.isFinishing());
        main.pause().stop().destroy();
    }
}
