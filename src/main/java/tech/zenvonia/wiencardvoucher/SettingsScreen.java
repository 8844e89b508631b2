/*
 * Edits the device's location ID, which is stored in default SharedPreferences, and shows the
 * device key. It also opens an update download page in the browser. Saving does not write the
 * preference at once. It sends the trimmed ID to the server through VCApiWrapper, shows a blocking
 * progress dialog, and waits for validateLocationCallback. That callback closes the dialog and,
 * only on HTTP 200, stores the ID and the "Ignore validity date" box. It then shows a success
 * dialog that closes the screen, or an error dialog that only dismisses itself. The shared dialog
 * field always holds the most recently shown alert.
 */
package tech.zenvonia.wiencardvoucher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p13.slh.P13Log;

import tech.zenvonia.wiencardvoucher.model.ApiState;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;
import tech.zenvonia.wiencardvoucher.slh.VCApiWrapper;
import tech.zenvonia.wiencardvoucher.slh.WienCardRedeemApi;

public class SettingsScreen extends Activity {


    private static final String TAG = "Settings";
    private EditText settingsLocationIDEditText;
    private CheckBox settingsIgnoreValidityDate;
    private SharedPreferences sharedPref;
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private VCApiWrapper vcApiWrapper;
    private String locationID;
    private AlertDialog dialog;
    private Boolean ignoreValidityDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);

        mActivity = this;

        vcApiWrapper = new VCApiWrapper(this,voucherApiListener);

        settingsLocationIDEditText = findViewById(R.id.location_id_edit);
        settingsIgnoreValidityDate = findViewById(R.id.ignore_validity_date);

        // Reads the same default preference file the rest of the app uses. It falls back to an
        // empty ID and an unchecked box on first run.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        locationID = sharedPref.getString("location_id","");
        ignoreValidityDate = sharedPref.getBoolean("ignore_validity_date",false);

        settingsLocationIDEditText.setText(locationID);
        settingsIgnoreValidityDate.setChecked(ignoreValidityDate);

        Button saveSettings = findViewById(R.id.settings_save_button);
        saveSettings.setOnClickListener(saveSettingsClickListener);

        Button closeActivity = findViewById(R.id.settings_close_activity);
        closeActivity.setOnClickListener(backListener);

        Button updateButton = findViewById(R.id.settings_update_button);
        updateButton.setOnClickListener(updateClickListener);

        TextView deviceKeyText = findViewById(R.id.settings_device_key);
        // The key comes from WienCardRedeemApi and is only displayed here.
        deviceKeyText.setText(WienCardRedeemApi.getDeviceKey(this));



    }

    private View.OnClickListener saveSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A blank or whitespace-only ID is rejected locally, and no server call is made.
            if(settingsLocationIDEditText.getText().toString().trim().equals("")) {
                createNegativeDialog(mActivity.getString(R.string.settings_save_alert_message));
            } else {
                try {
                    // Validation is sent with an empty password. The preference is not written
                    // here; the callback decides.
                    vcApiWrapper.validateLocationIdwithPw(settingsLocationIDEditText.getText().toString().trim(),"");
                    // The dialog opens only after the call returns without throwing, so a thrown
                    // exception leaves no dialog stuck on screen.
                    openProgressDialog(getString(R.string.validate_location_on_server));
                } catch( Exception exception) {
                    P13Log.errorLog(TAG,exception.getMessage());
                }
            }
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            P13Log.debugLog(TAG,"Updating app...");
            // Hands the page to whatever app handles ACTION_VIEW, normally the browser, instead of
            // showing it inside this app.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/res/misc/app/"));
            startActivity(browserIntent);
        }
    };

    // Returns to the launcher and closes the settings screen
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launcherIntent);
            finish();
        }
    };

    /**
     * Error alert built from a custom layout. Both the OK button and a tap on the message area
     * only dismiss it, so the user stays on the settings screen to retry.
     */
    private void createNegativeDialog(String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setView(getLayoutInflater().inflate(R.layout.custom_alert_fail_dialog,null));
        dialogBuilder.setPositiveButton(R.string.booking_error_ok_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        dialog = dialogBuilder.create();
        dialog.show();

        TextView alertErrorMainText = dialog.findViewById(R.id.alert_error_maintext);
        alertErrorMainText.setText(message);

        // Relies on the layout nesting: the message TextView's grandparent is the LinearLayout
        // that covers the dialog body, so tapping anywhere there closes the dialog.
        LinearLayout dialogContentLayout = (LinearLayout) alertErrorMainText.getParent().getParent();
        dialogContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Success alert. Unlike the error alert, both OK and a tap on the message area finish the
     * activity, returning to the previous screen.
     */
    private void createPositiveDialog(String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setView(getLayoutInflater().inflate(R.layout.custom_alert_dialog,null));
        dialogBuilder.setPositiveButton(R.string.booking_error_ok_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        dialog = dialogBuilder.create();
        dialog.show();

        TextView alertSuccessMainText = dialog.findViewById(R.id.alert_success_maintext);
        alertSuccessMainText.setText(message);

        LinearLayout dialogContentLayout = (LinearLayout) alertSuccessMainText.getParent().getParent();
        dialogContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Only location validation is started from this screen, so the two voucher callbacks have
     * nothing to handle and are left empty.
     */
    private VCApiWrapper.VCVoucherListener voucherApiListener = new VCApiWrapper.VCVoucherListener() {



        @Override
        public void voucherRedeemCallback(ApiState result, VCCoupon coupon) {

        }

        @Override
        public void validateLocationCallback(ApiState result) {
            closeProgressDialog();
            int code = result.getCode();
            // For example, 403 gives the forbidden text, 407 and 502 share the invalid-parameters
            // text, and any other code, including failures the wrapper reports with other codes,
            // gives the generic server error.
            switch (code) {
                case 200:                            //the location is valid
                    // Stores the field's current text and the box's state. The server's message is
                    // then inserted into the success string.
                    sharedPref.edit().putString("location_id",settingsLocationIDEditText.getText().toString()).putBoolean("ignore_validity_date",settingsIgnoreValidityDate.isChecked()).apply();
                    createPositiveDialog(mActivity.getString(R.string.location_success_message_with_location,result.getMessage()));


                    break;
                case 403:
                    createNegativeDialog(mActivity.getString(R.string.server_error_forbidden));
                    break;
                case 407:
                case 502:

                    createNegativeDialog(mActivity.getString(R.string.server_error_invalid_params));

                    break;
                default:

                    createNegativeDialog(mActivity.getString(R.string.server_error));
            }

        }

        @Override
        public void voucherValidateCallback(ApiState result, VCCoupon coupon, boolean multipleRedeemer, String firstName, String lastName) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Any dialog still showing is closed first, so at most one progress dialog exists and the
     * field always refers to the visible one.
     */
    private void openProgressDialog(String message) {
        if (mProgressDialog != null) {
            closeProgressDialog();
        }
        // Indeterminate and not cancelable, so Back cannot dismiss it. Only closeProgressDialog,
        // called from the validation callback, removes it.
        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.please_wait), message, true, false);
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            try {
                // dismiss can throw if the window is already gone. The error is logged and the
                // field is still cleared below.
                mProgressDialog.dismiss();
            } catch (Exception exception) {
                P13Log.errorLog(TAG,exception.getMessage());
            }
            mProgressDialog = null;
        }
    }
}
