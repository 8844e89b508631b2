/*
 * Main scanning screen: a coupon key comes from the QR scanner or from manual input, is validated
 * through VCApiWrapper, and, if redeemable, is saved locally and then redeemed on the server.
 * onCreate wires up the views and starts a background uploader and a pinging thread, which toggles
 * an offline banner; both are stopped in onDestroy. onResume rebuilds the API objects and sound
 * pool each time, and opens settings while no location is stored. A single progress dialog field
 * is shared by the validate and redeem paths, and each result callback closes it first. Error
 * dialogs and successful validations lead back to the scanner, so staff can scan in a loop.
 */
package tech.zenvonia.wiencardvoucher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orm.SugarContext;
import com.p13.slh.P13AlertDialogCountdown;
import com.p13.slh.P13DefaultHelper;
import com.p13.slh.P13Log;

import java.util.List;

import tech.zenvonia.wiencardvoucher.model.ApiState;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;
import tech.zenvonia.wiencardvoucher.slh.BackgroundDataUploader;
import tech.zenvonia.wiencardvoucher.slh.Slh;
import tech.zenvonia.wiencardvoucher.slh.VCApiWrapper;
import tech.zenvonia.wiencardvoucher.slh.WienCardPingingThread;
import tech.zenvonia.wiencardvoucher.slh.WienCardRedeemApi;

/**
 * FinishCallback's finish() is satisfied by the inherited Activity.finish(), so a countdown that
 * calls it on this object would close the activity.
 */
public class MainActivity extends Activity implements P13AlertDialogCountdown.FinishCallback {
    /**
     * Passed to startActivityForResult for the scanner and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE = 5543; // request id for scanner
    private static final String TAG = "MainActivity";
    private static final long COUNTDOWN_TIME = 5000; // in ms

    private Activity mActivity;
    private WienCardRedeemApi mWienCardRedeemApi;
    private BackgroundDataUploader mBackgroundUploader;
    private WienCardPingingThread mPingingThread;
    private ProgressDialog mProgressDialog;
    private AlertDialog errorDialog;
    private AlertDialog wasRedeemedDialog;

    /**
     * Built in onResume and released and nulled in onPause.
     */
    private SoundPool mSoundPool;

    private int successSoundId;
    private int errorSoundId;

    private VCApiWrapper vcApiWrapper;

    /**
     * Window in seconds: a scan whose key matches the last redeemed coupon within this many
     * seconds of its redeem timestamp is not sent to the server again.
     */
    private long maxTimeDiffInSec = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sugar ORM must be initialised before VCCoupon.find and save run in the scan and callback
        // paths.
        SugarContext.init(this);
        setContentView(R.layout.activity_main);

        if (BuildConfig.DEBUG_MODE) {
            P13Log.DEBUG = true;
        } else {
            P13Log.DEBUG = false;
        }

        mActivity = this;

        View rootView = findViewById(R.id.main_root_view);
        // With sound effects off, a tap on empty space silently hides the soft keyboard.
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Writes the installed versionName to the private "settings" preferences; commit() writes
        // synchronously, and a NameNotFoundException is only logged.
        try {
            SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("version", info.versionName);
            editor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "err while trying to get appverison" + e.toString());
        }

        Button scanQrCode = findViewById(R.id.scan_qr_code_button);
        scanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQRCodeScanner();
            }
        });

        ImageButton openStatsButton = findViewById(R.id.open_stats_button);
        openStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, VoucherListActivity.class);
                startActivity(intent);
            }
        });

        ImageButton openSettingsButton = findViewById(R.id.open_settings_button);
        // The settings button and the toolbar text are null-checked, so a layout without them
        // still loads.
        if (openSettingsButton != null) {
            openSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SettingsScreen.class);
                    startActivity(intent);
                }
            });
        }

        TextView toolbarTextView = findViewById(R.id.toolbar_textfield);
        if (toolbarTextView != null) {
            toolbarTextView.setText(BuildConfig.BUILD_TYPE + ": " + BuildConfig.VERSION_NAME);
        }

        EditText manualKeyEditText = mActivity.findViewById(R.id.manual_key_input);

        manualKeyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send or Done clears focus, hides the keyboard and runs the same path as the
                // manual-input button; returning true consumes the action, while other actions
                // return false and are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {

                    v.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    manualKeyButtonClick();
                    return true;
                }
                return false;
            }
        });

        Button manualInputButton = findViewById(R.id.manual_key_input_button);
        manualInputButton.setOnClickListener(manualKeyButtonClickListener);

        // The uploader starts at once; the pinging thread gets a callback that toggles the offline
        // banner.
        mBackgroundUploader = new BackgroundDataUploader(this);
        mBackgroundUploader.startBackgroundUploading();
        mPingingThread = new WienCardPingingThread(this, wienCardPingingCallback);
    }

    /**
     * Without camera permission this only asks for it, and onRequestPermissionsResult calls back
     * here once it is granted. With permission, the scanner starts with no history, so it leaves
     * the back stack once it returns.
     */
    public void openQRCodeScanner() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    Defines.PERMISSIONS_REQUEST_CAMERA);
        } else {
            Intent i = new Intent(this, QRCodeScannerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.putExtra("SCAN_WIDTH", 300);
            i.putExtra("SCAN_HEIGHT", 200);
            // display scan results before returning
            i.putExtra("RESULT_DISPLAY_DURATION_MS", 3000L);
            i.putExtra("PROMPT_MESSAGE", "Scanning");
            i.putExtra("SCAN_MODE", "ONE_D_MODE");
            startActivityForResult(i, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A denied or cancelled request does nothing, so the user must press scan again.
        if (requestCode == Defines.PERMISSIONS_REQUEST_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQRCodeScanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so an API URL changed on the settings screen takes effect on
        // return.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String apiUrl = Slh.getApiUrlFromSettings(this);
        mWienCardRedeemApi = new WienCardRedeemApi(null, apiUrl, this);
        vcApiWrapper = new VCApiWrapper(this, voucherApiListener);

        // Up to 10 streams; load returns the sound IDs at once, while the sounds themselves load
        // asynchronously.
        mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
        errorSoundId = mSoundPool.load(mActivity, R.raw.error, 10);
        successSoundId = mSoundPool.load(mActivity, R.raw.success, 10);
        // With no stored location_id, settings opens on each resume until one is saved.
        String current_location = sharedPref.getString("location_id", "");
        if (current_location.equals("")) {
            Intent intent = new Intent(mActivity, SettingsScreen.class);
            startActivity(intent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //retrieve result of scanning

                String scannedCode = intent.getStringExtra("text");

                boolean alreadyRedeemed = false;

                // Fetches only the most recently redeemed coupon, ordered by redeem_timestamp
                // descending with a limit of 1.
                List<VCCoupon> lastRedeemedCoupons = VCCoupon.find(VCCoupon.class, null, null, null, "redeem_timestamp DESC", "1");
                if (lastRedeemedCoupons != null && lastRedeemedCoupons.size() > 0) {
                    VCCoupon lastRedeemedCoupon = lastRedeemedCoupons.get(0);

                    // Both values are seconds, since the validate callback stores
                    // currentTimeMillis / 1000. Example: last redeemed at 1000 s and scanned again
                    // at 1020 s gives timeDiff 20 < 30, so the scan only shows a toast and reopens
                    // the scanner.
                    long timeStamp = System.currentTimeMillis() / 1000;
                    long timeDiff = timeStamp - lastRedeemedCoupon.getRedeemTimestamp();

                    if (scannedCode.equals(lastRedeemedCoupon.getUniqueKey()) && timeDiff < maxTimeDiffInSec) {
                        alreadyRedeemed = true;
                        Toast.makeText(mActivity, mActivity.getString(R.string.was_successfully_redeemed), Toast.LENGTH_SHORT).show();
                        openQRCodeScanner();
                    }
                }

                if (!alreadyRedeemed) {
                    // A fresh wrapper replaces the one from onResume before each scanned
                    // validation.
                    vcApiWrapper = new VCApiWrapper(this, voucherApiListener);
                    P13Log.errorLog(TAG, "QRCODE TEXT");
                    P13Log.errorLog(TAG, scannedCode);
                    // If no location is stored, settings opens, yet validation still goes ahead
                    // with these defaults of "0" and an empty password.
                    String locationID = "0";
                    String location_pw = "";
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    String current_location = sharedPref.getString("location_id", "");
                    if (current_location.equals("")) {
                        Intent intent_settings = new Intent(mActivity, SettingsScreen.class);
                        startActivity(intent_settings);
                    } else {
                        locationID = sharedPref.getString("location_id", "");
                        location_pw = sharedPref.getString("location_pw", "");
                    }
                    validCouponCode(scannedCode, locationID, location_pw);
                }

            }
        }
    }

    /**
     * Builds an unsaved coupon flagged false, stamped with currentTimeMillis, and shows a blocking
     * progress dialog before calling the wrapper; the result arrives in voucherValidateCallback,
     * which closes the dialog.
     */
    public void validCouponCode(String key, String locationID, String location_pw) {
        VCCoupon vcCoupon = new VCCoupon(key, false, System.currentTimeMillis(), locationID, location_pw);
        try {
            openProgressDialog(getString(R.string.validating_card));
            vcApiWrapper.validateVCCoupon(vcCoupon);
        } catch (Exception e) {
            P13Log.errorLog(TAG, "error in validate key card");
            P13Log.errorLog(TAG, e.getMessage());
            Toast.makeText(mActivity, R.string.general_error_try_again, Toast.LENGTH_LONG).show();
            // On a synchronous failure the progress dialog closes, and the scanner reopens for
            // another attempt.
            closeProgressDialog();
            openQRCodeScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Released on every pause because onResume builds a new pool and reloads both sounds.
        try {
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
        } catch (Exception e) {
            P13Log.errorLog(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {

        // Both background workers are stopped before the activity is torn down.
        if (mBackgroundUploader != null) {
            mBackgroundUploader.stopUploading();
        }
        if (mPingingThread != null) {
            mPingingThread.stopPinging();
        }

        super.onDestroy();
    }

    /**
     * Keeps at most one progress dialog: any open one is closed first. It is indeterminate and not
     * cancelable, so it stays until closeProgressDialog runs.
     */
    private void openProgressDialog(String message) {
        if (mProgressDialog != null) {
            closeProgressDialog();
        }

        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.please_wait), message, true,
                false);
    }

    /**
     * A failed dismiss is only logged, and the field is cleared either way so the next open starts
     * fresh.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                P13Log.errorLog(TAG, e.getMessage());
            }
            mProgressDialog = null;
        }
    }

    /**
     * Shows the connection banner; used by the pinging callback and on the 601 server-error code.
     */
    private void setViewOffline() {
        P13Log.debugLog(TAG, "offline ...");
        View connectionViewHolder = findViewById(R.id.connection_view_holder);
        connectionViewHolder.setVisibility(View.VISIBLE);

    }

    private void setViewOnline() {
        P13Log.debugLog(TAG, "online ...");
        View connectionViewHolder = findViewById(R.id.connection_view_holder);
        connectionViewHolder.setVisibility(View.GONE);
    }

    /**
     * Maps the pinging thread's results onto banner visibility.
     */
    private WienCardPingingThread.WienCardPingingCallback wienCardPingingCallback = new WienCardPingingThread.WienCardPingingCallback() {
        @Override
        public void onOffline() {
            setViewOffline();
        }

        @Override
        public void onOnline() {
            setViewOnline();
        }
    };
    private VCApiWrapper.VCVoucherListener voucherApiListener = new VCApiWrapper.VCVoucherListener() {
        @Override
        public void voucherValidateCallback(final ApiState apiState, final VCCoupon vcCoupon, final boolean multipleRedeemer, final String firstName, final String lastName) {
            closeProgressDialog();
            String message = "";
            if (apiState != null) {
                // A coupon counts as redeemable on a 200, or on an already-redeemed 506 on a
                // multiple-redeemer device. Any other code shows an error dialog.
                if (apiState.getCode() == 200 || (apiState.getCode() == Defines.COUPON_ALREADY_REDEEMED_STATE && multipleRedeemer)) {
                    // For a 506 on a multiple-redeemer device, the toast notes the earlier
                    // redemption and adds the first and last name when either is present.
                    if (apiState.getCode() == Defines.COUPON_ALREADY_REDEEMED_STATE) {
                        message = getString(R.string.multiple_redeemer_notification);
                        if (!P13DefaultHelper.isStringEmptyOrNull(firstName) || !P13DefaultHelper.isStringEmptyOrNull(lastName)) {
                            message += getString(R.string.first_last_name, firstName, lastName);
                        }
                    } else if (apiState.getCode() == Defines.OFFLINE_ERROR_CODE) {
                        message = getString(R.string.offline_redeemer_notification);
                    }
                    // A message is set only on the 506 path, so a plain 200 shows no toast here.
                    if (!message.isEmpty()) {
                        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                    }
                    // The redeem time is saved locally in seconds before the server call; the
                    // duplicate check in onActivityResult reads it back.
                    vcCoupon.setRedeemTimestamp(System.currentTimeMillis() / 1000);
                    vcCoupon.save();
                    // The redeem request starts and a progress dialog opens, then the scanner
                    // opens straight away; the redeem result is handled later in
                    // voucherRedeemCallback.
                    try {
                        vcApiWrapper.redeemVCCoupon(vcCoupon);
                        openProgressDialog(getString(R.string.vcvoucher_redeeming_on_server));
                    } catch (Exception e) {
                        P13Log.errorLog(TAG, e.getMessage());
                    }
                    openQRCodeScanner();
                } else {
                    // Code 601 with a coupon shows the offline banner and a generic server error;
                    // any other code shows the server's own message, and dismissing that dialog
                    // reopens the scanner.
                    if (vcCoupon != null && apiState.getCode() == Defines.SERVER_ERROR_CODE) {
                        setViewOffline();
                        createNegativeDialog(getString(R.string.server_error));
                    } else {
                        createNegativeDialog(apiState.getMessage());
                    }
                }
            }
        }

        @Override
        public void voucherRedeemCallback(ApiState apiState, VCCoupon vcCoupon) {
            closeProgressDialog();
            if (apiState.getCode() == 200) {
                String successMessage = mActivity.getString(R.string.was_successfully_redeemed);
                Toast.makeText(mActivity, successMessage, Toast.LENGTH_SHORT).show();
            } else {
                if (apiState.getCode() == Defines.SERVER_ERROR_CODE) {
                    setViewOffline();
                    createNegativeDialog(getString(R.string.server_error));
                } else {
                    createNegativeDialog(apiState.getMessage());
                }
            }
            if (apiState.getCode() == 200) {
                if (vcCoupon != null) {
                    vcCoupon.setUploaded(true);
                    vcCoupon.setIsValid(true);
                    vcCoupon.save();
                }
            }
        }

        @Override
        public void validateLocationCallback(ApiState apiState) {

        }
    };

    public void hideKeyboard(View view) {
    }

    /**
     * The message text is set after show(), because the dialog's views are built only once it is
     * shown. Pressing OK or tapping the content area both dismiss the dialog and reopen the
     * scanner.
     */
    private void createNegativeDialog(String errorMsg) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_alert_fail_dialog, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.booking_error_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                openQRCodeScanner();
            }
        });

        errorDialog = dialogBuilder.create();
        errorDialog.show();
        TextView errorDialogTextView = errorDialog.findViewById(R.id.alert_error_maintext);
        errorDialogTextView.setText(errorMsg);

        // The cast relies on the custom layout having a LinearLayout two levels above the message
        // text.
        LinearLayout dialogContentLayout = (LinearLayout) errorDialogTextView.getParent().getParent();

        dialogContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                openQRCodeScanner();
            }
        });
    }

    private View.OnClickListener manualKeyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            manualKeyButtonClick();
        }
    };

    /**
     * Unlike a scan, manual entry skips the 30-second duplicate check and the missing-location
     * redirect, and it uses the current wrapper without building a new one. Empty input shows the
     * error dialog instead.
     */
    private void manualKeyButtonClick() {
        EditText manualKeyInput = mActivity.findViewById(R.id.manual_key_input);
        String inputString = manualKeyInput.getText().toString();
        if (inputString.length() > 0) {
            VCCoupon vcCoupon = new VCCoupon();
            vcCoupon.setUniqueKey(inputString);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String locationID = sharedPref.getString("location_id", "");
            vcCoupon.setLocationID(locationID);
            vcCoupon.setLocation_pw(sharedPref.getString("location_pw", ""));
            try {
                openProgressDialog(getString(R.string.validating_card));
                vcApiWrapper.validateVCCoupon(vcCoupon);
            } catch (Exception e) {
                P13Log.errorLog(TAG, "error in validate key card");
                P13Log.errorLog(TAG, e.getMessage());
                Toast.makeText(mActivity, R.string.general_error_try_again, Toast.LENGTH_LONG).show();
            }
        } else {
            createNegativeDialog(getString(R.string.empty_key_input_error));
        }
    }

    private void playNegativeSound() {
        mSoundPool.play(errorSoundId, 1, 1, 1, 0, 1);
    }

    private void playPositiveSound() {
        mSoundPool.play(successSoundId, 1, 1, 1, 0, 1);
    }

    private P13AlertDialogCountdown.FinishCallback countdownFinishCallback = new P13AlertDialogCountdown.FinishCallback() {
        @Override
        public void finish() {
        }
    };

    private P13AlertDialogCountdown alertDialogCountdown;
}
