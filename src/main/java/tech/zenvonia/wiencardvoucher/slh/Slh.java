package tech.zenvonia.wiencardvoucher.slh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Slh {

    public static boolean getIgnoreValidityDateFromSettings(Context mContext) {
       if(mContext != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean ignore_date = sharedPref.getBoolean("ignore_validity_date", false);

            return ignore_date;
        }
        return false;
    }
}
