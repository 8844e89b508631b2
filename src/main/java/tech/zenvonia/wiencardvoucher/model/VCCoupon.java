/*
 * Models one redeemed voucher that SugarORM stores as a table row and that Gson reads and writes
 * under the names in its SerializedName annotations. A coupon starts with isUploaded false. The
 * background uploader selects rows whose is_uploaded is 0, sends each one, marks it uploaded, sets
 * isValid from the backend's answer and saves it again.
 */
package tech.zenvonia.wiencardvoucher.model;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Class which represents a single coupon and uses the SugarORM which automatically creates a table for this model
 */
public class VCCoupon extends SugarRecord implements Serializable {

    /**
     * the response from the backend
     */
    @SerializedName("is_valid")
    private Boolean isValid;

    /**
     * Uniquekey of WienCard Gutschein
     */
    @SerializedName("uniqueKey")
    private String uniqueKey;

    /**
     * whether the coupon has already been sent to the server
     */
    @SerializedName("isUploaded")
    private boolean isUploaded;

    /**
     * at which time was the coupon redeemed
     */
    @SerializedName("redeemTimestamp")
    private long redeemTimestamp;

    /**
     * getLocation_id and getLocationID read this same field, and both setters write it.
     */
    @SerializedName("location_id")
    private String location_id;

    /**
     * Not annotated, so Gson uses the field name location_pw as its JSON key.
     */
    private String location_pw;

    /**
     * needed by orm lib
     */
    public VCCoupon() {
    }

    /**
     * redeemTimestamp is taken as seconds: the uploader compares it with the current milliseconds
     * divided by 1000 and uploads only once the coupon is at least 60 seconds old.
     */
    public VCCoupon(String uniqueKey, boolean isUploaded, long redeemTimestamp, String location_id, String location_pw) {
        this.uniqueKey = uniqueKey;
        this.isUploaded = isUploaded;
        this.redeemTimestamp = redeemTimestamp;
        this.location_id = location_id;
        this.location_pw = location_pw;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public long getRedeemTimestamp() {
        return redeemTimestamp;
    }

    public void setRedeemTimestamp(long redeemTimestamp) {
        this.redeemTimestamp = redeemTimestamp;
    }

    public void setLocationID(String location_id) {
        this.location_id = location_id;
    }

    public String getLocationID() {
        return location_id;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getLocation_pw() {
        return location_pw;
    }

    public void setLocation_pw(String location_pw) {
        this.location_pw = location_pw;
    }

    /**
     * While isValid is null, as it is before any backend answer is recorded, this reports false,
     * the same as for a coupon the backend refused.
     */
    public boolean isValid() {

        if (isValid == null) return false;
        else return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String toString() {
        return "VCCoupon{" +
                "uniqueKey='" + uniqueKey + '\'' +
                ", isUploaded=" + isUploaded +
                ", redeemTimestamp=" + redeemTimestamp +
                ", location_id='" + location_id + '\'' +
                ", isValid=" + isValid +
                ", location_pw='" + location_pw + '\'' +
                '}';
    }
}
