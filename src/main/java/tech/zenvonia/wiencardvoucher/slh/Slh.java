/*
 * Reads two settings from the app's default shared preferences, each with a fallback when the
 * preference is unset.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tech.zenvonia.wiencardvoucher.Defines;

public class Slh {

    public static boolean getIgnoreValidityDateFromSettings(Context mContext) {
       // A null context yields false, the same as an unset preference.
       if(mContext != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            return sharedPref.getBoolean("ignore_validity_date", false);
        }
        return false;
    }

    /**
     * The backend's address, from the "api_url" preference; every request starts with it.
     */
    public static String getApiUrlFromSettings(Context mContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to Defines.API_BASE_URL when no api_url is stored.
        return sharedPref.getString("api_url", Defines.API_BASE_URL);
    }
}
