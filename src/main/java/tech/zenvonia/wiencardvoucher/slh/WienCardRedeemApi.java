/*
 * Holds the settings for the card API: a listener, a base URL, the device key, and path constants
 * for ping, validate, redeem and card-type endpoints. Creating an instance stores these values and
 * installs the platform's default trust managers on Ion's default instance. The static
 * pingServerSync is a blocking server check that reads its base URL from settings, not from the
 * stored URL.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.koushikdutta.ion.Ion;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import tech.zenvonia.wiencardvoucher.Defines;
import tech.zenvonia.wiencardvoucher.model.ApiResponse;
import tech.zenvonia.wiencardvoucher.model.ApiState;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;

public class WienCardRedeemApi {
    private static final String TAG = "WienCardApi";

    /**
     * Path segments appended to a base URL. VERSION_APPENDIX and WIENCARD_VALIDATE_APPENDIX are
     * public so other classes can build URLs with them.
     */
    private static final String WIEN_CARD_PING_APPENDIX = "/ping/";
    public static final String VERSION_APPENDIX = "/v1";
    public static final String WIENCARD_VALIDATE_APPENDIX = "/card/validate/";
    private static final String WIENCARD_REDEEM_APPENDIX = "/card/redeem/";
    private static final String WIEN_CARD_CARD_TYPES = "/card/type/list";

    private WienCardListener mListener;
    private Context mCurrentContext;
    private String mDeviceKey;
    /**
     * Static, so each constructor call replaces the URL seen by every instance.
     */
    private static String mApiUrl;

    VCApiWrapper voucherAPI;

    public WienCardRedeemApi(WienCardListener listener, String url, Context context) {
        mListener = listener;
        mCurrentContext = context;
        mApiUrl = url;
        mDeviceKey = getDeviceKey(context);
        // The trust setup runs on every construction and changes Ion's shared default instance for
        // all its requests.
        useDefaultTrustManagers(context);
    }

    public interface WienCardListener {
        void cardRedeemCallback(ApiState _result);
        void cardValidateCallback(ApiState _result, VCCoupon coupon);
    }

    /**
     * Builds the same context as VCApiWrapper's method: platform default trust managers in a TLS
     * context. Ion is changed only when no step threw.
     */
    private static void useDefaultTrustManagers(Context context) {
        SSLContext sc = null ;
        TrustManager[] trustManagers = null ;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            sc = null ;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            sc = null ;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            sc = null ;
        }
        if (sc != null) {
            Ion.getDefault(context).getHttpClient()
                    .getSSLSocketMiddleware()
                    .setTrustManagers(trustManagers);
            Ion.getDefault(context).getHttpClient()
                    .getSSLSocketMiddleware().setSSLContext(sc);
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID of the device.
     */
    public static String getDeviceKey(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    public static ApiResponse pingServerSync(Context mContext, String tag) throws InterruptedException, ExecutionException, TimeoutException {
        // Installs the trust managers again before every ping, so the ping works even when no
        // instance was ever constructed.
        useDefaultTrustManagers(mContext);
        // Builds the settings base URL followed by "/ping/".
        String url = Slh.getApiUrlFromSettings(mContext) + WIEN_CARD_PING_APPENDIX;
        Log.d(TAG, url);
        // Blocks for at most Defines.timeoutMs. A slow server raises TimeoutException, and
        // transport failures surface as ExecutionException, both thrown to the caller.
        return Ion.with(mContext)
                .load(url)
                .noCache()
                .as(ApiResponse.class).get(Defines.timeoutMs, TimeUnit.MILLISECONDS);
    }
}
