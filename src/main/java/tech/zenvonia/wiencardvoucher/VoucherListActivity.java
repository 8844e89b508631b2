/*
 * Shows the locally stored coupons, newest first, in a list filtered by redeem time: all, today,
 * or today and yesterday, chosen from a spinner. It also shows how many are listed. Every spinner
 * selection reloads all coupons from storage through createVoucherList. It then refills in place
 * the one list object the adapter was built with and notifies the adapter. The count label is set
 * only from the selection handler.
 */
package tech.zenvonia.wiencardvoucher;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tech.zenvonia.wiencardvoucher.model.VCCoupon;
import tech.zenvonia.wiencardvoucher.slh.VCCouponAdapter;

public class VoucherListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_listview);

        Button backButton = findViewById(R.id.web_back_button);
        backButton.setOnClickListener(backClickListener);


        // Upper bound in epoch milliseconds. Coupons redeemed after this moment are not shown
        // until the list is rebuilt.
        long now = System.currentTimeMillis();

        // This list object is shared with the adapter below and with the spinner handler, so it
        // must be mutated, never replaced.
        final List<VCCoupon> listedCoupons = createVoucherList(0,now);

        final VCCouponAdapter adapter = new VCCouponAdapter(this,
                R.layout.rowlayout, listedCoupons);
        setListAdapter(adapter);

        Spinner spinner = findViewById(R.id.spinner1);
        String dropdownItems[] = new String[]{getString(R.string.dropdown_all),getString(R.string.dropdown_today), getString(R.string.dropdown_today_yesterday)};
        SpinnerAdapter spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dropdownItems);
        spinner.setAdapter(spinnerAdapter);

        final TextView sumVouchersRedeemed = findViewById(R.id.sum_vouchers_redeemed);

        // Android reports the spinner's initial position 0 as a selection, which fills in the
        // count label on first display.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long now = System.currentTimeMillis();

                // Subtracting the current hour, minute, second and millisecond moves the calendar
                // to local midnight today. For example, 14:30:15.250 minus those parts gives
                // 00:00:00.000.
                Calendar actTime=Calendar.getInstance();
                int h=actTime.get(Calendar.HOUR_OF_DAY);
                int m = actTime.get(Calendar.MINUTE);
                int s = actTime.get(Calendar.SECOND);
                int ms = actTime.get(Calendar.MILLISECOND);

                actTime.add(Calendar.HOUR_OF_DAY, -h);
                actTime.add(Calendar.MINUTE, -m);
                actTime.add(Calendar.SECOND, -s);
                actTime.add(Calendar.MILLISECOND, -ms);

                if (position == 0) {
                    listedCoupons.clear();
                    listedCoupons.addAll(createVoucherList(0,now));
                    sumVouchersRedeemed.setText(getString(R.string.sum_vouchers_redeemed_all) + " " + listedCoupons.size());

                }

                if (position == 1) {
                    listedCoupons.clear();
                    // Today's filter spans local midnight up to now. The lower bound is exclusive,
                    // so a coupon stamped exactly at midnight is left out.
                    listedCoupons.addAll(createVoucherList(actTime.getTimeInMillis(),now));
                    sumVouchersRedeemed.setText(getString(R.string.sum_vouchers_today) + " " + listedCoupons.size());
                }

                if (position == 2) {
                    listedCoupons.clear();
                    // One calendar day before today's midnight is yesterday's midnight, so the list
                    // covers yesterday and today.
                    actTime.add(Calendar.DATE, -1);
                    listedCoupons.addAll(createVoucherList(actTime.getTimeInMillis(),now));
                    sumVouchersRedeemed.setText(getString(R.string.sum_vouchers_today_yesterday) + " " + listedCoupons.size());
                }

                // The adapter already holds listedCoupons, so this redraws the list with the
                // refilled contents.
                adapter.notifyDataSetChanged();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
    }

    /**
     * Loads every stored coupon, sorts it by redeem timestamp in descending order, and keeps those
     * strictly between the two millisecond bounds. Passing 0 as the start admits every coupon with
     * a positive timestamp up to endDate.
     */
    private ArrayList<VCCoupon> createVoucherList(long startDate, long endDate) {
        List<VCCoupon> coupons = VCCoupon.listAll(VCCoupon.class);
        // Returning -1 when x is later puts the newest redemption first. Equal timestamps compare
        // as 0, so their relative order is kept by the stable sort.
        Collections.sort(coupons, new Comparator<VCCoupon>(){
            public int compare(VCCoupon x, VCCoupon y)
            {
                if(x.getRedeemTimestamp()>y.getRedeemTimestamp()){
                    return -1;
                }
                if(x.getRedeemTimestamp()==y.getRedeemTimestamp()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        ArrayList<VCCoupon> filteredCoupons = new ArrayList<VCCoupon>();

        for(int i=0; i<coupons.size(); i++) {
            // Redeem timestamps are stored in seconds and converted to milliseconds before
            // comparison. For example, 1,000 s becomes 1,000,000 ms. Both bounds are exclusive.
            if (startDate < TimeUnit.SECONDS.toMillis(coupons.get(i).getRedeemTimestamp()) && TimeUnit.SECONDS.toMillis(coupons.get(i).getRedeemTimestamp()) < endDate  ) {
                filteredCoupons.add(coupons.get(i));
            }
        }

        return filteredCoupons;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
