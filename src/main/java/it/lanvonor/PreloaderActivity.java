/*
 * Splash screen that waits a second, checks the location permissions, starts a background country
 * lookup and then routes the user. Granted, refused and skipped permissions all end in
 * locateInBackground followed by checkConditions, except the dialog's back button, which asks
 * again. checkConditions sends users who have not accepted the conditions to
 * FirstConditionsActivity and the others to card number entry. The API callbacks only dismiss the
 * progress dialog on error.
 */
package it.lanvonor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.lanvonor.models.ApiFunctions;

public class PreloaderActivity extends CYCustomActivity implements CYApi.CYApiResult {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A plain thread sleeps 1000 ms, so checkLocationPermissions and everything it calls runs
		// off the main thread.
		Thread delayedPermissionCheck = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					checkLocationPermissions();
				} catch (Exception e) {
					// A failure here ends the check, and nothing retries it.
					e.getLocalizedMessage();
				}
			}
		});

		delayedPermissionCheck.start();
	}


	public void checkLocationPermissions()
	{
		// Both permissions must be granted here, while Locator proceeds with either one.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			locateInBackground();
			checkConditions();

		}
		else
		{
			requestPermissions();
		}
	}

	/**
	 * Locating and geocoding can block on network I/O, so they run on a thread of their own.
	 */
	private void locateInBackground()
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Locator.getInstance(PreloaderActivity.this).getLocation();
				} catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
		});
		thread.start();
	}

	private void requestPermissions()
	{
		// Request code 1 is the only case handled in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Results follow the requested order: index 0 is coarse and index 1 is fine. The
				// length check covers the empty array returned when the request is interrupted.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					locateInBackground();
					checkConditions();

				} else {
					// After a denial, a false rationale for both permissions means the system will
					// not show the prompt again. The user gets a single-button notice and the flow
					// continues without location.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						mDialog = new Dialog(this);
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						// The dialog is not cancelable, so the flow resumes only through its
						// buttons.
						mDialog.setCancelable(false);
						mDialog.setContentView(R.layout.material_info_dialog);

						TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
						TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
						Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);

						tvDialogTitle.setText(R.string.permission_dialog_title);
						tvDialogMessage.setText(R.string.permission_phone_dialog_2_message);

						btnAgree.setText(android.R.string.ok);
						btnAgree.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Continues without permission. Locator checks permissions itself
								// and reads no location in that case.
								locateInBackground();
								checkConditions();
								mDialog.dismiss();
							}
						});

						mDialog.show();
					} else {
						mDialog = new Dialog(this);
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mDialog.setCancelable(false);
						mDialog.setContentView(R.layout.material_action_dialog);

						TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
						TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
						Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);
						Button btnDisagree = (Button) mDialog.findViewById(R.id.btnDisagree);

						tvDialogTitle.setText(R.string.permission_dialog_title);
						tvDialogMessage.setText(R.string.permission_phone_dialog_1_message);

						// Skip continues without location. Back re-runs the system request, which
						// comes back to this method.
						btnAgree.setText(R.string.skip);
						btnAgree.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								locateInBackground();
								checkConditions();
								mDialog.dismiss();
							}
						});

						btnDisagree.setText(R.string.back);
						btnDisagree.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestPermissions();
								mDialog.dismiss();
							}
						});

						mDialog.show();
						return;
					}
				}
			}
		}
	}

	/**
	 * Example: CONDITIONS false starts FirstConditionsActivity and finishes this screen, so Back
	 * will not return here. CONDITIONS true with mApi set goes to card entry. With mApi null,
	 * nothing happens and this screen stays open.
	 */
	private void checkConditions() {

		boolean conditions = (boolean) mUserInformation.getParam(CYUserInformation.Params.CONDITIONS);

		if (!conditions)
		{
			Intent iCond = new Intent(this, FirstConditionsActivity.class);

			startActivity(iCond);
			finish();
		}
		else if (mApi != null)
			goToEnterCardNumberActivity();
	}



	/**
	 * Responses are ignored on this screen.
	 */
	@Override
	public void onResponse(ApiFunctions method, Object response) {


	}

	@Override
	public Boolean errorManager(ApiFunctions method, Object response, String error_code, String error_msg) {

		// pbDialog comes from the base activity. Only the dialog is closed, and no retry or
		// navigation follows.
		if (pbDialog != null)
			pbDialog.dismiss();

		return false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_preloader;
	}

	@Override
	protected CYApi.CYApiResult cysendAPIHandler() {
		return this;
	}

}
