/*
 * Shared constants used across the app: the camera permission request code, API base URL and
 * secret taken from the build configuration, endpoint paths, location IDs by key, a request
 * timeout, and app-specific status codes.
 */
package tech.zenvonia.wiencardvoucher;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for strings that get used all over.
 */
public class Defines {
    private Defines() {
    }

    public static final int PERMISSIONS_REQUEST_CAMERA = 1;

    public static final String API_BASE_URL = BuildConfig.BASE_URL;
    public static final String API_SECRET = BuildConfig.API_SECRET;
    public static final String ENDPOINT_VALIDATE = "/coupon/validate";
    public static final String ENDPOINT_VALIDATE_LOCATION_ID_AND_PW = "/location/validatePassword";
    public static final String ENDPOINT_REDEEM = "/coupon/redeem";
    /**
     * Double-brace initialisation creates an anonymous HashMap subclass, so the map's contents can
     * still be changed even though the field is final.
     */
    public static final Map<String, Integer> oebbLocationArray = new HashMap<String, Integer>() {
        {
            put("oebb", BuildConfig.OEBB_LOCATION_ID);
            put("oebb_bus", BuildConfig.BUS_LOCATION_ID);
            put("oebb_cat", BuildConfig.CAT_LOCATION_ID);
        }
    };

    /**
     * Not final, so any code can change the timeout at runtime; 10 * 1000 gives 10000 ms.
     */
    public static long timeoutMs = 10 * 1000; // 10 sec

    /**
     * MainActivity treats this code as redeemable only when the validate callback reports multiple
     * redeemers.
     */
    public static final int COUPON_ALREADY_REDEEMED_STATE = 506;

    // Custom Error
    public static final int SERVER_ERROR_CODE = 601;
    /**
     * 601 and 602 sit just above the HTTP range, so they cannot clash with real response codes in
     * ApiState.
     */
    public static final int OFFLINE_ERROR_CODE = 602;

    public static final String UPDATE_URL = BuildConfig.UPDATE_URL;

}
