/*
 * Helps update the app. updateApp starts the activity UpdateMe in a separate updater package and
 * passes it an update URL and this app's main activity. isAppInstalled checks whether a package
 * has a launch intent, installApp installs an APK through a root shell, and copy writes a stream
 * to a file.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import tech.zenvonia.wiencardvoucher.MainActivity;

public class Updater {

    private static final String updaterpackageName = "tech.zenvonia.updater";
    private static final String apkName = "sample_updater.apk";
    private static final String TAG = "Updater";

    public static String getApkName() {
        return apkName;
    }

    public static String getUpdaterpackageName(){
        return updaterpackageName;
    }

    public static void updateApp(String update_url, Activity mContext){

        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString(updaterpackageName + "/" + updaterpackageName + ".UpdateMe"));

            intent.putExtra("APP_LOCATION", update_url);
            intent.putExtra("APP_CALL", new ComponentName(mContext, MainActivity.class));
            mContext.startActivity(intent);

        } catch (Exception e) {

            // Reached when startActivity fails, for example because the updater package is not
            // installed.
            Log.wtf(TAG, "Couldn't find the updater");
        }
    }

    public static boolean isAppInstalled(String packageName, Activity activity) {
        // Null when the package is absent or has no launcher activity, so both cases count as not
        // installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            return true;
        }
    }

    public static void installApp(String apkLocation){
        try {
            // The path is single-quoted for the shell, and each quote inside it is written as '\''
            // so that a path like a'b becomes 'a'\''b'.
            Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "pm install -r '" + apkLocation.replace("'", "'\\''") + "'" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Output is read to its end before waitFor, so the process is not left blocked on a
            // full output pipe.
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            process.waitFor();

        } catch (IOException e) {
            Log.e(TAG, "error while installing " +e.toString());
        } catch (InterruptedException e) {
            Log.e(TAG, "error while installing " +e.toString());
        }
    }

    public static void copy(InputStream in, File dst) throws IOException {

        try (OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // The input stream is closed here even when writing fails, so callers cannot reuse it
            // afterwards.
            in.close();
        }
    }

}
