/*
 * Carries the fields of one backend request and turns them into an encrypted string: Gson writes
 * every instance field under its own name to JSON, and getEncryptedString hands that JSON to
 * P13AESCrypt. The constructor used decides which fields appear, because Gson skips null fields by
 * default.
 */
package tech.zenvonia.wiencardvoucher.model;

import com.google.gson.Gson;

import tech.zenvonia.wiencardvoucher.slh.P13AESCrypt;

public class ApiDataParameter {

    private static final String TAG = "ApiDataParameter";
    private String device_key;
    private String coupon_key;
    private String location_id;
    private boolean ignore_validity_date;
    private String location_password;
    /**
     * Boxed so that redeem_date is left out of the JSON when a constructor never set it, while the
     * primitive ignore_validity_date is always written, as false unless set.
     */
    private Long redeem_date;


    public ApiDataParameter(String device_key) {
        this.device_key = device_key;
    }

    public ApiDataParameter(VCCoupon coupon, String device_key, boolean ignore_validity_date) {
        this.coupon_key = coupon.getUniqueKey();
        this.location_id = coupon.getLocationID();
        this.location_password = coupon.getLocation_pw();
        this.ignore_validity_date = ignore_validity_date;
        this.redeem_date = coupon.getRedeemTimestamp();
        this.device_key = device_key;
    }

    public ApiDataParameter(String coupon_key, String device_key, String location_id, boolean ignore_validity_date){
        this.coupon_key = coupon_key;
        this.device_key = device_key;
        this.location_id = location_id;
        this.ignore_validity_date = ignore_validity_date;
    }

    public String getCoupon_key() {
        return coupon_key;
    }

    public void setCoupon_key(String coupon_key) {
        this.coupon_key = coupon_key;
    }

    public String getDevice_key() {
        return device_key;
    }

    public void setDevice_key(String device_key) {
        this.device_key = device_key;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public void setLocation_password(String location_password) {
        this.location_password = location_password;
    }

    /**
     * With only a device key set, the JSON holds just device_key and ignore_validity_date, since
     * Gson also skips the static TAG.
     */
    public String getEncryptedString() throws Exception {
        Gson gson = new Gson();
        String data = gson.toJson(this);
        P13AESCrypt aes = new P13AESCrypt("YOUR_32_BYTE_AES_KEY_PLACEHOLDER");

        return aes.encrypt(data);
    }
}
