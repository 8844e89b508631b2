/*
 * Sends voucher validation, voucher redemption and location credential checks to a remote API as
 * Ion HTTP GET requests. Each request URL is the API base URL from settings, an endpoint, a slash
 * and the encrypted string of an ApiDataParameter, so all request data travels in the URL path.
 * The asynchronous methods report each completed request to one method of the VCVoucherListener
 * given to the constructor, and turn network failures into an ApiState with an offline or server
 * error code. The device key is read once at construction and reused for every request.
 * redeemVCCouponSync is static and blocks the calling thread until the server answers.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.p13.slh.P13DefaultHelper;
import com.p13.slh.P13Log;

import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import tech.zenvonia.wiencardvoucher.Defines;
import tech.zenvonia.wiencardvoucher.R;
import tech.zenvonia.wiencardvoucher.model.ApiDataParameter;
import tech.zenvonia.wiencardvoucher.model.ApiRedeemVCVoucherResponse;
import tech.zenvonia.wiencardvoucher.model.ApiResponse;
import tech.zenvonia.wiencardvoucher.model.ApiState;
import tech.zenvonia.wiencardvoucher.model.ApiValidateVCVoucherResponse;
import tech.zenvonia.wiencardvoucher.model.CCSFirstLastName;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;

public class VCApiWrapper {
    private static final String TAG = "VCApiWrapper";

    private Context mCurrentContext;
    private VCVoucherListener mListener;
    /**
     * The ANDROID_ID read once in the constructor and packed into every request's
     * ApiDataParameter.
     */
    private String mDeviceKey;

    //instantiate with remote api
    public VCApiWrapper(Context mContext, VCVoucherListener listener) {
        mCurrentContext = mContext;
        mDeviceKey = getDeviceKey(mContext);
        mListener = listener;
    }

    /**
     * Builds a TLS SSLContext from the platform's default trust managers and installs both the
     * trust managers and the context on the SSL middleware of Ion's default instance. This changes
     * every later request made through that shared instance. If any step throws, sc is reset to
     * null and Ion is left unchanged.
     */
    private static void useDefaultTrustManagers(Context context) {
        P13Log.debugLog("be insecure", "be insecure");
        SSLContext sc = null;
        TrustManager[] trustManagers = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's default CA store.
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
            sc = SSLContext.getInstance("TLS");
            // A null key manager array means the client offers no certificate of its own.
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            sc = null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            sc = null;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            sc = null;
        }
        // Ion is changed only when every step above succeeded.
        if (sc != null) {
            Ion.getDefault(context).getHttpClient()
                    .getSSLSocketMiddleware()
                    .setTrustManagers(trustManagers);
            Ion.getDefault(context).getHttpClient()
                    .getSSLSocketMiddleware().setSSLContext(sc);
        }
    }

    /**
     * checks if coupon can be redeemed
     *
     *
     * @param coupon the coupon to check
     */
    public void validateVCCoupon(final VCCoupon coupon) throws Exception {
        P13Log.debugAlert(TAG, coupon.toString());
        // The flag is read from settings on every call, so a changed setting applies to the next
        // request.
        boolean bIgnoreValidityDate = Slh.getIgnoreValidityDateFromSettings(mCurrentContext);
        // Builds base URL + validate endpoint + "/" + encrypted parameter. The coupon, device key
        // and flag are encrypted together into one path segment, with no query string.
        String url = Slh.getApiUrlFromSettings(mCurrentContext) + Defines.ENDPOINT_VALIDATE + "/"
                + (new ApiDataParameter(coupon, mDeviceKey, bIgnoreValidityDate)).getEncryptedString();

        P13Log.debugLog(TAG, url);

        // The request runs asynchronously, and the outcome arrives in onCompleted.
        Ion.with(mCurrentContext)
                .load( url )
                .noCache()
                .setTimeout((int) Defines.timeoutMs)
                .as(ApiValidateVCVoucherResponse.class)
                .setCallback(new FutureCallback<ApiValidateVCVoucherResponse>() {
                    @Override
                    public void onCompleted(Exception e, ApiValidateVCVoucherResponse result) {
                        // TimeoutException or UnknownHostException count as "offline" and use
                        // OFFLINE_ERROR_CODE. Any other failure uses SERVER_ERROR_CODE. Both cases
                        // pass false and null names, and then return before result is read.
                        if (e != null) {
                            if ((e instanceof TimeoutException) || (e instanceof UnknownHostException)) {
                                P13Log.errorLog(TAG, e.getMessage());
                                mListener.voucherValidateCallback(new ApiState(Defines.OFFLINE_ERROR_CODE, mCurrentContext.getString(R.string.offline_error)), coupon,false,null,null);
                            } else {
                                P13Log.errorLog(TAG, e.getMessage());
                                mListener.voucherValidateCallback(new ApiState(Defines.SERVER_ERROR_CODE, mCurrentContext.getString(R.string.validation_error)), coupon,false,null,null);
                            }
                            return;
                        }

                        P13Log.debugLog(TAG, "Validate VCCoupon onCompleted no exception");

                        ApiState currentApiState = result.getState();
                        // A response without a state is reported as a server error with the
                        // invalid_response text, so the listener never receives a null state.
                        if (currentApiState == null) {
                            P13Log.debugLog("state is null", "state is null");
                            currentApiState = new ApiState(Defines.SERVER_ERROR_CODE, mCurrentContext.getString(R.string.invalid_response));
                        }
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mCurrentContext);
                        // The multiple_redeemer preference defaults to false. It is read when the
                        // response arrives, not when the request is sent.
                        boolean bMultipleRedeemer = SP.getBoolean("multiple_redeemer",false);

                        CCSFirstLastName ccsFirstLastName = result.getData();
                        String firstname=null;
                        String lastname=null;
                        // The name data is optional. When it is absent, both names are passed to
                        // the listener as null.
                        if (ccsFirstLastName != null) {
                            firstname = ccsFirstLastName.getFirstname();
                            lastname = ccsFirstLastName.getLastname();
                        }
                        mListener.voucherValidateCallback(currentApiState, coupon, bMultipleRedeemer, firstname, lastname);
                    }
                });
    }

    /**
     * redeems the coupon
     *
     *
     * @param coupon the coupon to redeem
     */
    public void redeemVCCoupon(final VCCoupon coupon) throws Exception {
        boolean bIgnoreValidityDate = Slh.getIgnoreValidityDateFromSettings(mCurrentContext);
        // Same URL layout as validation, but with the redeem endpoint.
        String url = Slh.getApiUrlFromSettings(mCurrentContext) + Defines.ENDPOINT_REDEEM + "/"
                + (new ApiDataParameter(coupon, mDeviceKey, bIgnoreValidityDate)).getEncryptedString();

        P13Log.debugLog(TAG, url);

        Ion.with(mCurrentContext)
                .load( url )
                .setTimeout((int) Defines.timeoutMs)
                .noCache()
                .as(ApiRedeemVCVoucherResponse.class)
                .setCallback(new FutureCallback<ApiRedeemVCVoucherResponse>() {
                    @Override
                    public void onCompleted(Exception e, ApiRedeemVCVoucherResponse result) {

                        if (e != null) {
                            P13Log.errorLog(TAG, e.getMessage());
                            if ((e instanceof TimeoutException) || (e instanceof UnknownHostException)) {
                                //means: no connection
                                P13Log.errorLog(TAG, e.getMessage());
                                // Unlike validation, the error messages here are fixed English
                                // strings, not string resources.
                                mListener.voucherRedeemCallback(new ApiState(Defines.OFFLINE_ERROR_CODE, "offline error"), coupon);
                            } else {
                                // generic error
                                P13Log.errorLog(TAG, e.getMessage());
                                mListener.voucherRedeemCallback(new ApiState(Defines.SERVER_ERROR_CODE, "redeem error"), coupon);
                            }
                            return;
                        }

                        ApiState currentApiState = result.getState();
                        // Missing state becomes a server error so the listener always gets a
                        // non-null ApiState.
                        if (currentApiState == null) {
                            currentApiState = new ApiState(Defines.SERVER_ERROR_CODE, mCurrentContext.getString(R.string.invalid_response));
                        }

                        mListener.voucherRedeemCallback(currentApiState, coupon);
                        return;
                    }
                });
    }

    /**
     * checks the location id against its password
     *
     *
     */
    public void validateLocationIdwithPw(final String locationId, final String locationPw) throws Exception {
        // The parameter is built from the device key alone. The location id and password must be
        // set before getEncryptedString is called so that they end up in the URL.
        ApiDataParameter params = new ApiDataParameter(mDeviceKey);
        params.setLocation_id(locationId);
        params.setLocation_password(locationPw);
        String url = Slh.getApiUrlFromSettings(mCurrentContext) + Defines.ENDPOINT_VALIDATE_LOCATION_ID_AND_PW + "/"
                + params.getEncryptedString();

        P13Log.debugLog(TAG, url);

        Ion.with(mCurrentContext)
                .load( url )
                .setTimeout((int) Defines.timeoutMs)
                .noCache()
                .as(ApiResponse.class)
                .setCallback(new FutureCallback<ApiResponse>() {
                    @Override
                    public void onCompleted(Exception e, ApiResponse result) {

                        if (e != null) {
                            P13Log.errorLog(TAG, e.getMessage());
                            if ((e instanceof TimeoutException) || (e instanceof UnknownHostException)) {
                                //means: no connection
                                P13Log.errorLog(TAG, e.getMessage());
                                mListener.validateLocationCallback(new ApiState(Defines.OFFLINE_ERROR_CODE, "offline error"));
                            } else {
                                // generic error
                                P13Log.errorLog(TAG, e.getMessage());
                                mListener.validateLocationCallback(new ApiState(Defines.SERVER_ERROR_CODE, "redeem error"));
                            }
                            return;
                        }

                        // The success path uses the server's state as is, and substitutes
                        // invalid_response only when the state is missing.
                        ApiState currentApiState = result.getState();
                        if (currentApiState == null) {
                            currentApiState = new ApiState(Defines.SERVER_ERROR_CODE, mCurrentContext.getString(R.string.invalid_response));
                        }

                        mListener.validateLocationCallback(currentApiState);
                        return;
                    }
                });
    }

    /**
     * redeems the coupon and waits for the response
     *
     *
     * @param coupon the coupon to redeem
     */
    public static ApiRedeemVCVoucherResponse redeemVCCouponSync(final VCCoupon coupon, Context mContext) throws Exception {
        // Static, so it uses no listener or stored device key. The key is read again from the
        // given context.
        boolean bIgnoreValidityDate = Slh.getIgnoreValidityDateFromSettings(mContext);
        String url = Slh.getApiUrlFromSettings(mContext) + Defines.ENDPOINT_REDEEM + "/"
                + (new ApiDataParameter(coupon, getDeviceKey(mContext), bIgnoreValidityDate)).getEncryptedString();

        // get() blocks until the response is parsed or the request fails, and a failure is thrown
        // to the caller instead of being mapped to an ApiState. Call it from a background thread
        // only.
        return Ion.with(mContext)
                .load( url )
                .setTimeout((int) Defines.timeoutMs)
                .noCache()
                .as(ApiRedeemVCVoucherResponse.class)
                .get();
    }

    /**
     * Returns the Settings.Secure ANDROID_ID of the device.
     */
    public static String getDeviceKey(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Receives the outcome of each asynchronous request. Implementations get exactly one call per
     * completed request.
     */
    public interface VCVoucherListener {
        /**
         * firstname and lastname may be null when the response carries no name data or the request
         * failed.
         */
        void voucherValidateCallback(ApiState _result, VCCoupon _coupon, boolean bMultipleRedeemer, String firstname, String lastname);
        void voucherRedeemCallback(ApiState _result, VCCoupon _coupon);
        void validateLocationCallback(ApiState _result);
    }

    /**
     * Joins the map into a query string: the first pair gets "?" and the rest get "&", with each
     * value passed through P13DefaultHelper.encodeUrlParam. For example, {a=1, b=2} gives
     * "?a=1&b=2" in the map's iteration order, and an empty map gives "".
     */
    protected String getGETParameters(Map<String, String> _params) {
        String params = "";
        boolean firstRun = true;
        for (String key: _params.keySet()) {
            params = params.concat((firstRun ? "?" : "&" )).concat(key).concat("=").concat(P13DefaultHelper.encodeUrlParam(_params.get(key)));
            firstRun = false;
        }

        return params;
    }
}
