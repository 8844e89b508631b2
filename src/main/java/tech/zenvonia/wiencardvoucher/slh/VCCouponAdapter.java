/*
 * Fills list rows for VCCoupon items with the coupon's unique key, its redeem time formatted as
 * day.month.year hour:minute, and at most one status icon. An offline icon marks a coupon not yet
 * uploaded, and an invalid icon marks an uploaded coupon the server rejected.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tech.zenvonia.wiencardvoucher.R;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;

public class VCCouponAdapter extends ArrayAdapter<VCCoupon> {
    public VCCouponAdapter(Context context, int resource, List<VCCoupon> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list supplies one, and a new one is inflated only when
        // it does not.
        View v = convertView;

        VCCoupon coupon = getItem(position);

        // For a null item, convertView is returned untouched, which may be null.
        if (coupon != null) {
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout, parent, false);
            }

            TextView keyText = v.findViewById(R.id.label);
            TextView dateText = v.findViewById(R.id.label_date);
            ImageView offlineIcon = v.findViewById(R.id.offline_icon);
            ImageView invalidIcon = v.findViewById(R.id.invalid_icon);

            // Both icons are hidden first because a recycled row may still show the previous
            // coupon's icon.
            if (offlineIcon != null) {
                offlineIcon.setVisibility(View.GONE);
            }
            if (invalidIcon != null) {
                invalidIcon.setVisibility(View.GONE);
            }

            // Upload state takes priority: an uploaded coupon shows the invalid icon only when
            // isValid is false, and a valid uploaded coupon shows no icon.
            if (!coupon.isUploaded()) {
                //means offline!
                if (offlineIcon != null) {
                    offlineIcon.setVisibility(View.VISIBLE);
                }
            }else if (invalidIcon != null && !coupon.isValid()) {
                //means wrong!
                invalidIcon.setVisibility(View.VISIBLE);
            }

            keyText.setText(coupon.getUniqueKey());

            // The redeem timestamp is stored in seconds, so it is converted to milliseconds for
            // Date and then read in the device's default time zone.
            Date parsed = new Date(TimeUnit.SECONDS.toMillis(coupon.getRedeemTimestamp()));
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(parsed);
            int _hour = cal.get(Calendar.HOUR_OF_DAY);
            int _minute = cal.get(Calendar.MINUTE);
            int _day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, which is why one is added when printing.
            int _month = cal.get(Calendar.MONTH);
            int _year = cal.get(Calendar.YEAR);

            // Single-digit hours and minutes get a leading zero, so 9:05 prints as "09:05".
            int lengthOfHour = String.valueOf(_hour).length();
            int lengthOfMinute = String.valueOf(_minute).length();

            String redeemDateText = String.valueOf(v.getContext().getText(R.string.redeem_date));
            // Day and month are printed without zero padding. Only hour and minute are padded to
            // two digits.
            dateText.setText(redeemDateText + " " + _day + "." + (_month + 1) + "." + _year + " " +
                    ((lengthOfHour < 2) ? ("0" + _hour) : _hour) + ":" +
                    ((lengthOfMinute < 2) ? ("0" + _minute) : _minute));
        }

        return v;
    }
}
