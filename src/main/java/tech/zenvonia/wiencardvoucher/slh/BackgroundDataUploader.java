package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.ion.Ion;
import com.p13.slh.P13Log;

import java.util.ArrayList;
import java.util.List;

import tech.zenvonia.wiencardvoucher.model.ApiRedeemVCVoucherResponse;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;

/**
 * continuously uploads the coupons which are not uploaded yet
 */
public class BackgroundDataUploader {
    public static final String BUFFERED_WIEN_CARD_KEYS_KEY = "bufferedWienCardKeys";
    private static final String TAG = "BackgroundDataUploader";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private long sleepErrorTime = 1000; // one second if error
    private long sleepIdleTime = 30000; // 30 seconds

    private long firstStartIdleTime                 = 1000 * 60;
    private long minimumAgeOfCouponInSeconds        = 60; // read only coupons if they are at least one min old

    private volatile boolean isRunning;
    private volatile Thread uploadThread;

    public BackgroundDataUploader(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        startBackgroundUploading();
    }

    /**
     * @return only local cards which are not uploaded yet
     */
    private List<VCCoupon> getOnlyLocalVCVoucher() {
        List<VCCoupon> coupons = VCCoupon.find(VCCoupon.class, "is_uploaded = 0");

        if (coupons == null) coupons = new ArrayList<>();
        return coupons;
    }

    /**
     * uploads the voucher to the backend and sets the isUploaded and isValid flags
     *
     * @param vccoupon the coupon to upload
     * @return false if the upload failed
     */
    private boolean upload(VCCoupon vccoupon) {

        try {
            P13Log.debugAlert(TAG, "trying to upload");

            ApiRedeemVCVoucherResponse response = VCApiWrapper.redeemVCCouponSync(vccoupon, mContext);
            vccoupon.setUploaded(true);
            vccoupon.setIsValid(false);

            if (response != null && response.getState() != null && response.getState().getCode() == 200) {
                vccoupon.setIsValid(true);
            }
            vccoupon.save();
            return true;
        } catch (Exception e) {
            P13Log.errorLog(TAG, e.getMessage());
        }
        return false;
    }


    /**
     * uploads the pending coupons in a background thread until stopUploading is called
     */
    public void startBackgroundUploading() {
        if (uploadThread != null) {
            stopUploading();
        }

        uploadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(firstStartIdleTime); // wait for 60 sec on init
                } catch (InterruptedException ex) {
                    Log.e(TAG, "got interrupted " + ex.toString());
                }

                // A thread that stopUploading or a newer start has replaced ends here.
                while (isRunning && uploadThread == Thread.currentThread()) {
                    List<VCCoupon> coupons = getOnlyLocalVCVoucher();
                    P13Log.debugAlert(TAG, "looking for uploads possible found:"+coupons.size());

                    for (VCCoupon coupon : coupons) {
                        if ((System.currentTimeMillis() / 1000) - coupon.getRedeemTimestamp() >= minimumAgeOfCouponInSeconds) {

                            if (!upload(coupon)) {
                                try {
                                    Thread.sleep(sleepErrorTime);
                                } catch (InterruptedException ex) {
                                    Log.e(TAG, "got interrupted " + ex.toString());
                                }
                            }
                        } else {
                            // sleep if coupon is younger than 1 minute
                            try {
                                Thread.sleep(sleepIdleTime);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, "got interrupted " + ex.toString());
                            }
                        }
                    }
                    if (coupons.size() <= 0) {
                        try {
                            Thread.sleep(sleepIdleTime);
                        } catch (InterruptedException ex) {
                            Log.e(TAG, "got interrupted " + ex.toString());
                        }
                    }
                }
            }
        });
        isRunning = true;
        uploadThread.start();
    }

    public void stopUploading() {
        isRunning = false;
        Ion.getDefault(mContext).cancelAll();
        if (uploadThread != null) {
            uploadThread.interrupt();
            uploadThread = null;
        }
    }

}
