/*
 * Collects a voucher card number, typed or read from a QR code, and decides whether the top-up
 * goes on online or by SMS. onCreate clears the stored API results and wires the Next button. The
 * input is cut to digits and checked for length; online it is sent as a CHECK_VOUCHER request, and
 * offline the SMS scenario flag is set and the email screen opens at once. onResponse opens the
 * email screen only for an OK reply with a non-zero balance. The QR path runs from
 * checkCameraPermissions through onRequestPermissionsResult and the scanner to onActivityResult
 * and decodeResponse, which fill the field.
 */
package it.lanvonor;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.lanvonor.models.ApiFunctions;

import java.util.HashMap;

/**
 * Acts as its own API result handler: cysendAPIHandler returns this, and the CHECK_VOUCHER reply
 * lands in onResponse or errorManager.
 */
public class EnterCardNumberActivity extends CYCustomActivity implements CYApi.CYApiResult {

    private EditText etEnterCardNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        etEnterCardNumber = (EditText) findViewById(R.id.etEnterCardNumber);
        ImageButton ibQrScan = (ImageButton) findViewById(R.id.ibQrScan);
        Button btnNext = (Button) findViewById(R.id.btnNext);

        // Null is stored under each of the three API keys held by JsonParser, so nothing saved
        // from an earlier pass through the flow is read back after the flow restarts here.
        JsonParser.getInstance(this).storeObject(ApiFunctions.CHECK_VOUCHER, null);
        JsonParser.getInstance(this).storeObject(ApiFunctions.CHECK_NAUTA_ACCOUNT, null);
        JsonParser.getInstance(this).storeObject(ApiFunctions.RECHARGE_VOUCHER, null);

        // A non-empty saved card number is put back into the field. goToEnterNautaEmailActivity
        // saves it in digit-only form; an empty value leaves the field untouched.
        if(((String) mUserInformation.getParam(CYUserInformation.Params.CARD_NUMBER)).length() != 0) {
            etEnterCardNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.CARD_NUMBER));
        }

        // The flag starts false on each visit. EnterNautaEmailActivity reads it to choose its
        // layout and its submit path, so it must be settled before that screen opens.
        mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO,
                false);

        if(ibQrScan != null) {
            ibQrScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermissions();
                }
            });
        }

        if(btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every non-digit is removed before validation, for example "1234-5678 90"
                    // becomes "123456789" plus "0", ten digits in all.
                    String cardNumberWithoutDash = keepNumbersOnly(etEnterCardNumber.getText().toString());

                    // Only 7 to 49 digits pass. For example, six digits or an empty field shows
                    // the field error toast and sends nothing.
                    if(cardNumberWithoutDash.length() > 6 && cardNumberWithoutDash.length() < 50) {
                        // With a connection the number is checked by the server first. Without
                        // one, the SMS scenario is chosen and the email screen opens with no
                        // check.
                        if(CYSendUtil.checkInternetConnection(EnterCardNumberActivity.this)) {
                            // Show dialog
                            pbDialog = ProgressDialog.show(EnterCardNumberActivity.this,
                                    getString(R.string.progress_title),
                                    Html.fromHtml(getString(R.string.progress_message)));

                            // The digit-only number goes under the "voucher" key. The progress
                            // dialog shown above stays until onResponse or errorManager dismisses
                            // it.
                            final HashMap<String, String> params = new HashMap<String, String>();
                            params.put("voucher", cardNumberWithoutDash);
                            mApi.sendRequest(ApiFunctions.CHECK_VOUCHER, params);
                        } else {
                            mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO,
                                    true);
                            goToEnterNautaEmailActivity();
                        }
                    } else {
                        Toast toast = Toast.makeText(EnterCardNumberActivity.this,
                                R.string.field_error, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }
    }

    /**
     * With the camera already allowed the scan starts at once. Otherwise a request is made, and
     * onRequestPermissionsResult takes over.
     */
    public void checkCameraPermissions() {
        int permissionCheckCamera = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permissionCheckCamera == PackageManager.PERMISSION_GRANTED) {
            // Initiate the scan
            IntentIntegrator.initiateScan(EnterCardNumberActivity.this);
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // Request code 1 is the value matched by case 1 in onRequestPermissionsResult, so the two
        // must stay equal.
        ActivityCompat.requestPermissions(EnterCardNumberActivity.this,
                new String[] {
                        Manifest.permission.CAMERA
                }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Initiate the scan
                    IntentIntegrator.initiateScan(EnterCardNumberActivity.this);
                } else {
                    // On Android this is true after a denial where the user did not ask never to
                    // be asked again. Here a two-button dialog gives the choice of asking once
                    // more.
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (EnterCardNumberActivity.this,
                             Manifest.permission.CAMERA)) {
                        mDialog = new Dialog(EnterCardNumberActivity.this);
                        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mDialog.setCancelable(false);
                        mDialog.setContentView(R.layout.material_action_dialog);

                        TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                        TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                        Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);
                        Button btnDisagree = (Button) mDialog.findViewById(R.id.btnDisagree);

                        tvDialogTitle.setText(R.string.permission_dialog_title);
                        tvDialogMessage.setText(R.string.permission_phone_dialog_1_message);

                        // The button labelled with R.string.skip only closes the dialog, so the
                        // scan is dropped and the number can still be typed.
                        btnAgree.setText(R.string.skip);
                        btnAgree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });

                        btnDisagree.setText(R.string.back);
                        btnDisagree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button labelled with R.string.back asks for the permission
                                // again, which leads back into this method with the new result.
                                requestPermissions();
                                mDialog.dismiss();
                            }
                        });

                        mDialog.show();
                    } else {
                        // If no rationale is called for, no new request is made. A one-button info
                        // dialog only tells the user, and the scan does not start.
                        mDialog = new Dialog(EnterCardNumberActivity.this);
                        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
                                mDialog.dismiss();

                            }
                        });

                        mDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_enter_card_number;
    }

    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        return this;
    }

    /**
     * For example, "12-34 56" gives "123456", and a string with no digits gives "".
     */
    private String keepNumbersOnly(CharSequence cardNumber) {
        return cardNumber.toString().replaceAll("[^0-9]", "");
    }

    private void goToEnterNautaEmailActivity() {
        // The digits-only form is stored, the same one that was validated and checked.
        mUserInformation.setParam(CYUserInformation.Params.CARD_NUMBER,
                keepNumbersOnly(etEnterCardNumber.getText()));

        // finish removes this screen from the back stack. The email screen comes back here through
        // goToEnterCardNumberActivity, not by popping the stack.
        Intent intent = new Intent(EnterCardNumberActivity.this, EnterNautaEmailActivity.class);
        startActivity(intent);
        finish();
    }

    // The scanner's request code is wider than the 16 bits that FragmentActivity accepts, so the
    // scan is started under its lower 16 bits and its result is parsed under the full code.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode == IntentIntegrator.REQUEST_CODE ? requestCode & 0xffff : requestCode);
    }

    // QR code scanning
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode == (IntentIntegrator.REQUEST_CODE & 0xffff) ? IntentIntegrator.REQUEST_CODE : requestCode, resultCode, intent);
        // parseActivityResult gives null when the code is not the scanner's, which is logged below
        // as an unsuccessful scan.
        if (scanResult != null) {
            //we have a result
            String scanContent = scanResult.getContents();

            // Contents are null when the scan was cancelled, and then nothing happens.
            if(scanContent != null) {

                CYSendUtil.i(this, "Scan result received");

                // A payload without the expected SMSTO form gives null and the wrong-QR error
                // dialog. A decoded PIN only fills the field, and the user must still press Next.
                String scannCode = decodeResponse(scanContent);
                if (scannCode == null) {

                    mDialog = new Dialog(EnterCardNumberActivity.this);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setCancelable(false);
                    mDialog.setContentView(R.layout.material_error_dialog);

                    TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                    TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                    Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);

                    tvDialogTitle.setText(getString(R.string.general_api_problem_title));
                    tvDialogMessage.setText(getString(R.string.wrong_qr_code));

                    btnAgree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();
                } else {
                    CYSendUtil.i(this, "Scan result decoded");
                    etEnterCardNumber.setText(scannCode);
                }
            }
        }
        else{
            CYSendUtil.i(this, "Scan unsuccessful");
        }
    }

    // Extracts the PIN from an "SMSTO:<number>:<text>*<...>" QR payload, or returns null
    public String decodeResponse(String response) {
        String scannerCode = null;
        if (response.startsWith("SMSTO:")) {
            // For example, "SMSTO:12345:PIN 9876*x" splits into "SMSTO", "12345", "PIN 9876" and
            // "x". Four parts pass, and "PIN 9876" splits on its space to give "9876". Trailing
            // empty pieces are dropped by split, so "SMSTO:1:2*" yields three parts and null.
            String[] parts = response.split("[:*]");
            if (parts.length == 4) {
                String[] pin = parts[2].split("[ ]");
                // If the text has no space, or more than one, the whole third part is used as the
                // code.
                scannerCode = pin.length == 2 ? pin[1] : parts[2];
            }
        }
        return scannerCode;
    }

    /**
     * Each of these three handlers opens a fixed web address in whatever app handles ACTION_VIEW.
     * Their single View parameter is the form an android:onClick layout attribute requires.
     */
    public void onClickShopLocationsLink(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlink.example/Mloz"));
        startActivity(browserIntent);
    }

    public void onClickWebsiteLink(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlink.example/links/wG0n"));
        startActivity(browserIntent);
    }

    public void onClickNautaLink(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlink.example/PteU"));
        startActivity(browserIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResponse(ApiFunctions method, Object response) {
        // Only CHECK_VOUCHER replies are handled. Any other method, or a status other than "OK",
        // leaves this method without action.
        if (method == ApiFunctions.CHECK_VOUCHER) {
            CheckVoucherResponse checkVoucherResponse = (CheckVoucherResponse) response;

            if(checkVoucherResponse.status.equals("OK")) {
                // Dismiss dialog
                if(pbDialog != null) {
                    pbDialog.dismiss();
                }

                // A missing residue is treated like a zero one and shows the same empty-voucher
                // dialog, so the flow stays on this screen.
                if(checkVoucherResponse.residue != null) {
                    // The residue arrives as text. For example, "0.00" parses to 0 and is
                    // rejected, while "5.5" moves on to the email screen.
                    if (Float.parseFloat(checkVoucherResponse.residue) == 0) {
                        mDialog = new Dialog(EnterCardNumberActivity.this);
                        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mDialog.setCancelable(false);
                        mDialog.setContentView(R.layout.material_info_dialog);

                        TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                        TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                        Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);

                        tvDialogTitle.setText(R.string.information);
                        tvDialogMessage.setText(R.string.empty_voucher_text);

                        btnAgree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });

                        mDialog.show();
                    } else {
                        // False keeps the next screen on the online layout. That screen reads the
                        // balance back from JsonParser under CHECK_VOUCHER.
                        mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO,
                                false);
                        goToEnterNautaEmailActivity();
                    }

                } else {
                    mDialog = new Dialog(EnterCardNumberActivity.this);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setCancelable(false);
                    mDialog.setContentView(R.layout.material_info_dialog);

                    TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                    TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                    Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);

                    tvDialogTitle.setText(R.string.information);
                    tvDialogMessage.setText(R.string.empty_voucher_text);

                    btnAgree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();
                }

            }
        }
    }

    /**
     * Only the progress dialog is closed here. No message is shown and the field keeps its value
     * for another try.
     */
    @Override
    public Boolean errorManager(ApiFunctions method, Object response, final String error_code, final String error_msg) {
        if (pbDialog != null) {
            pbDialog.dismiss();
        }
        return false;
    }

}
