/*
 * Turns the system UI package on or off through a root shell, writing package-manager commands to
 * su's input, starting the system UI service when enabling, then exiting the shell.
 */
package com.p13.slh;

import android.util.Log;

import java.io.DataOutputStream;

public class ZenvoniaRoothelper {
	private static final String TAG = "RootHelper";

	public static void systemUIEnabled(boolean enabled) {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("pm " + (enabled ? "enable" : "disable")
					+ " com.android.systemui\n");
			if (enabled) {
				os.writeBytes("am startservice com.android.systemui/.SystemUIService\n");
			}
			os.writeBytes("exit\n");
			os.flush();
			os.close();
		} catch (Exception e) {
			Log.e(TAG, "There was something wrong with trying  " + e.toString());
		}
	}
}
