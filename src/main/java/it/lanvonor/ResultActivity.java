/*
 * Shows the outcome of a voucher recharge. On creation it opens a non-cancelable countdown dialog
 * and starts TRANSACTION_SEARCH queries with the tid from the stored RECHARGE_VOUCHER response.
 * Each pending answer triggers another search about a second later, until a final result arrives
 * or the countdown sets m_finished. A final result fills the views from the stored
 * TRANSACTION_SEARCH, RECHARGE_VOUCHER and CHECK_VOUCHER responses and clears the saved card and
 * mobile numbers. The countdown and the response handler share m_finished.
 */
package it.lanvonor;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.lanvonor.models.ApiFunctions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ResultActivity extends CYCustomActivity implements CYApi.CYApiResult {

	private final String APP_SMS_ADDRESS = "777";

	private TextView tvResult;
	private TextView tvResultDate;
	private TextView tvResultTid;
	private TextView tvResultTopUpAccount;
	private TextView tvResultTopUpValue;

	private Button btnSendAnotherTopUp;
	private Button btnResultShare;

	/**
	 * Decremented on a Timer thread and read on the main thread through handler.
	 */
	private int progress_counter = 30;
	/**
	 * Set once the transaction is final (-1 or 1) or the countdown has run out. This stops both the
	 * countdown and re-querying; a search still pending then shows the pending result.
	 */
	private Boolean m_finished = false;

	private String smsAddress = "", smsBody = "";

	private TextView m_progressvalue;
	private Handler handler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvResult = (TextView) findViewById(R.id.tvResult);
		tvResultDate = (TextView) findViewById(R.id.tvResultDate);
		tvResultTid = (TextView) findViewById(R.id.tvResultTid);
		tvResultTopUpAccount = (TextView) findViewById(R.id.tvResultTopUpNumber);
		tvResultTopUpValue = (TextView) findViewById(R.id.tvResultTopUpValue);

		btnSendAnotherTopUp = (Button) findViewById(R.id.btnSendAnotherTopUp);
		btnResultShare = (Button) findViewById(R.id.btnResultShare);

		btnSendAnotherTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToEnterCardNumberActivity();

			}
		});

		btnResultShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sharePost();

			}
		});

		// Closes any progress dialog left open by the base activity before the countdown dialog
		// replaces it.
		if (pbDialog != null)
			pbDialog.dismiss();

		// Created in onCreate, so it is bound to the main looper. Posts from the Timer thread
		// therefore update views on the main thread.
		handler = new Handler();

		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.material_progress_dialog);

		m_progressvalue = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
		// For example, this shows "30 " followed by the pending text.
		m_progressvalue.setText(String.format("%1$d %2$s",progress_counter, getString(R.string.result_pending)));

		mDialog.show();

		// The countdown starts before the first search, so a very fast final result still has a
		// running timer to close the dialog.
		progressCounter();
		checkRecharge();

	}

	private void progressCounter() {

		// Each tick schedules the next one. The TimerTask runs on a Timer thread and posts the
		// view update to the main thread. Starting at 30, the dialog closes when the counter
		// reaches 0, about 30 s later, or sooner once finished. Running out also ends the polling.
		TimerTask progressCounter_task = new TimerTask() {
			@Override
			public void run() {
				// Example: the first tick lowers 30 to 29 and shows it. The tick that reaches 0
				// takes the else branch. Each tick makes a new one-shot Timer with a 1000 ms
				// delay.
				progress_counter--;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If a final result has set m_finished, the dialog closes on the next tick
						// rather than at once, up to a second later.
						if (progress_counter > 0 && !m_finished) {
							CYSendUtil.d(this, "progressCounter = " + progress_counter + ", m_finished = " + String.valueOf(m_finished));
							m_progressvalue.setText(String.format("%1$d %2$s",progress_counter, getString(R.string.result_pending)));
							progressCounter();
						} else {
							m_finished = true;
							if (mDialog != null)
								mDialog.dismiss();
						}
					}
				});
			}
		};
		CYSendUtil.d(this, "progressCounter");
		new Timer().schedule(progressCounter_task, 1000);
	}

	private void checkRecharge() {

		// The tid is read again from storage on every poll and is the only search parameter.
		RechargeVoucherResponse rechargeVoucherResponse = (RechargeVoucherResponse) JsonParser.getInstance(this).restoreObject(ApiFunctions.RECHARGE_VOUCHER);

		HashMap<String, String> params = new HashMap<>();
		params.put("tid", rechargeVoucherResponse.tid);

		// The answer comes back through onResponse, which decides whether to poll again.
		mApi.sendRequest(ApiFunctions.TRANSACTION_SEARCH, params);
	}

	@Override
	public void onResponse(ApiFunctions method, Object response) {

		if (method == ApiFunctions.TRANSACTION_SEARCH) {
			TransactionSearchResponse transactionSearchResponse = (TransactionSearchResponse) response;
			// Any status other than "OK" leaves the views unchanged and sends no further search,
			// so polling stops.
			if (transactionSearchResponse.status.equals("OK")) {
				//
				// result can be:
				//  -1 = Failed
				//   0 = Pending
				//   1 = Successful
				//
				switch (Integer.parseInt(transactionSearchResponse.result)) {
					case -1:
						tvResult.setText(R.string.result_failed);
						tvResult.setTextColor(getResources().getColor(R.color.red));
						m_finished = true;
						showResult();
						break;
					case 0:
						if (!m_finished) {
							try {
								// A one-second pause between polls, so while pending there is
								// about one search per second plus the round-trip time.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							checkRecharge();
						} else {
							// The countdown ran out while the transaction was still pending.
							// Polling stops, showResult is not called, and the date, tid, account
							// and value fields stay unfilled.
							tvResult.setText(R.string.result_pending);
							tvResult.setTextColor(getResources().getColor(R.color.primary_text));
						}
						break;
					case 1:
						tvResult.setText(R.string.result_successful);
						tvResult.setTextColor(getResources().getColor(R.color.primary_text));
						m_finished = true;
						showResult();
						break;
				}
			}
		}
	}

	private void showResult() {

		TransactionSearchResponse transactionSearchResponse = (TransactionSearchResponse) JsonParser.getInstance(this).restoreObject(ApiFunctions.TRANSACTION_SEARCH);
		RechargeVoucherResponse rechargeVoucherResponse = (RechargeVoucherResponse) JsonParser.getInstance(this).restoreObject(ApiFunctions.RECHARGE_VOUCHER);
		CheckVoucherResponse checkVoucherResponse = (CheckVoucherResponse) JsonParser.getInstance(this).restoreObject(ApiFunctions.CHECK_VOUCHER);

		// The stored timestamp is in seconds and Date needs milliseconds. For example, "60"
		// becomes 60000.
		long timestamp = Long.parseLong(transactionSearchResponse.timestamp) * 1000;

		TimeZone tz = TimeZone.getDefault();

		CYSendUtil.i(this, tz.getDisplayName());

		// The locale is built from the lan and locale string resources. The time zone is the
		// device default, and tz above is only logged.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy  HH:mm", new Locale(getString(R.string.lan), getString(R.string.locale)));

		try {
			Date netDate = (new Date(timestamp));

			tvResultDate.setText(sdf.format(netDate));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		tvResultTid.setText(rechargeVoucherResponse.tid);

		tvResultTopUpAccount.setText((String) mUserInformation.getParam(CYUserInformation.Params.NAUTA_EMAIL));

		// The value shown is the voucher's residue and currency from the earlier CHECK_VOUCHER
		// response, inserted into the price format string.
		tvResultTopUpValue.setText(String.format(getString(R.string.price), checkVoucherResponse.residue, checkVoucherResponse.currency));

		// Clears the card and mobile numbers so the next top-up starts empty. NAUTA_EMAIL is kept.
		mUserInformation.setParam(CYUserInformation.Params.CARD_NUMBER, "");
		mUserInformation.setParam(CYUserInformation.Params.MOBILE_NUMBER, "");

	}

	/**
	 * Back always goes to card entry instead of returning to the screens before this one.
	 */
	@Override
	public void onBackPressed() {
		goToEnterCardNumberActivity();
	}

	@Override
	public Boolean errorManager(ApiFunctions method, Object response, String error_code, String error_msg) {

		if (pbDialog != null)
			pbDialog.dismiss();

		return false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_result;
	}

	@Override
	protected CYApi.CYApiResult cysendAPIHandler() {
		return this;
	}

}
