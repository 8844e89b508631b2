/*
 * Runs a background thread that pings the server through WienCardRedeemApi.pingServerSync every
 * ten seconds and reports each result on the activity's UI thread, as onOnline or onOffline. The
 * constructor starts pinging right away, and stopPinging ends the loop by clearing a volatile
 * flag, cancelling pending Ion requests and interrupting the thread's sleep.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.koushikdutta.ion.Ion;
import com.p13.slh.P13Log;

import tech.zenvonia.wiencardvoucher.model.ApiResponse;

public class WienCardPingingThread {
    private static final String TAG = "WCPingingThread";
    /**
     * Pause between the end of one ping and the start of the next.
     */
    private static final long sleepTimeMs = 10000;

    private Thread pingThread;
    private Activity mActivity;
    private WienCardPingingCallback mCallback;
    /**
     * Volatile, so the loop thread sees a stop made from the UI thread.
     */
    private volatile boolean isRunning;

    public WienCardPingingThread(Activity mActivity, WienCardPingingCallback mCallback) {
        this.mActivity = mActivity;
        this.mCallback = mCallback;
        startPinging();
    }

    private void startPinging() {
        // A running thread is stopped first, so at most one ping loop belongs to this object.
        if (pingThread != null) {
            stopPinging();
        }
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the device booted less than a minute ago by elapsedRealtime, the thread
                    // waits a full extra minute. For example, 20 s after boot it sleeps 60 s, not
                    // the remaining 40 s.
                    if (SystemClock.elapsedRealtime() < 1000*60) {
                        Thread.sleep(1000*60);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "got interrupted " + e.toString());
                }

                while (isRunning) {
                    try {
                        P13Log.errorLog(TAG, "ping ...");
                        ApiResponse response = WienCardRedeemApi.pingServerSync(mActivity, TAG);
                        // Online only when the response has a state with code 200. A null
                        // response, a missing state or any other code is reported as offline.
                        if (response != null && response.getState() != null && response.getState().getCode() == 200) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mCallback.onOnline();
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mCallback.onOffline();
                                }
                            });
                        }
                    } catch (Exception e) {
                        P13Log.errorLog(TAG, e.getMessage());
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mCallback.onOffline();
                            }
                        });
                    }

                    try {
                        // An interrupt from stopPinging ends this sleep early. The loop then exits
                        // because isRunning is already false.
                        Thread.sleep(sleepTimeMs);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "got interrupted " + e.toString());
                    }
                }
            }
        });
        // Set before the thread starts, so a stopPinging call made before it runs is kept.
        isRunning = true;
        pingThread.start();
    }

    public void stopPinging() {
        isRunning=false;
        // Cancels requests on the Ion instance named by TAG, then interrupts the thread to wake it
        // from sleep.
        Ion.getInstance(mActivity,TAG).cancelAll();
        pingThread.interrupt();
        // After this, startPinging creates a fresh thread rather than stopping this one again.
        pingThread = null;
    }

    /**
     * Both methods are called on the UI thread through runOnUiThread.
     */
    public interface WienCardPingingCallback {
        void onOffline();
        void onOnline();
    }
}
