/*
 * Makes an already shown AlertDialog timed: each tick rewrites the positive button with the
 * minutes and seconds left, and at the end the dialog is dismissed and an optional callback runs.
 */
package com.p13.slh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

public class P13AlertDialogCountdown extends CountDownTimer {

	private AlertDialog current_dialog;
	private Button current_positive_button;
	private FinishCallback finishCallback;

	public P13AlertDialogCountdown(long millisInFuture, long countDownInterval,
			AlertDialog current_dialog) {
		super(millisInFuture, countDownInterval);
		this.current_dialog = current_dialog;
		current_dialog.setCanceledOnTouchOutside(false);
		// The dialog must already be shown, because its buttons exist only after show().
		this.current_positive_button = this.current_dialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		current_positive_button.setTextSize(30.0F);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Seconds are what is left after whole minutes: 125000 ms gives 2 minutes and 125 - 120 =
		// 5 seconds, so the label reads "OK ( 02:05 )".
		current_positive_button.setText("OK "
				+ "( "
				+ String.format(
						"%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(millisUntilFinished))) + ")");
		current_positive_button.invalidate();
	}

	public void setFinishCallback(FinishCallback finishCallback) {
		this.finishCallback = finishCallback;
	}

	@Override
	public void onFinish() {
		current_dialog.dismiss();
		// The callback is optional, and it runs only after the dialog is dismissed.
		if (finishCallback != null) {
			finishCallback.finish();
		}
	}

	public interface FinishCallback {
		public void finish();
	}
}
