/*
 * Asks for the account that receives the top-up, typed as a name and a domain chosen from a
 * spinner, then entered again to confirm. SMS_SCENARIO, set by the card screen, picks the layout
 * in getLayoutResourceId and the path taken on submit. On the online path, a CHECK_NAUTA_ACCOUNT
 * request whose OK reply saves the account and opens EmailReceiptDataActivity. On the SMS path, an
 * SMS app is opened with the card number and account filled in. onShowSms records that launch, so
 * onResume on return clears the saved numbers and goes back to the card screen.
 */
package it.lanvonor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.lanvonor.models.ApiFunctions;

import java.util.HashMap;

public class EnterNautaEmailActivity extends CYCustomActivity implements CYApi.CYApiResult {

    private String sNautaEmailSufix;
    private EditText etEmail;
    private EditText etEmailComfirm;
    private Spinner spNautaDomain;
    private Spinner spNautaComfirmDomain;
    /**
     * True only after this instance has opened the SMS app. It keeps the first onResume after
     * onCreate from leaving the screen.
     */
    private boolean onShowSms;

    private final int PICK_CONTACT = 1037;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvCardBalance = (TextView) findViewById(R.id.tvCardBalance);
        spNautaDomain = (Spinner) findViewById(R.id.spDomain);
        spNautaComfirmDomain = (Spinner) findViewById(R.id.spConfirmEmail);
        etEmail = (EditText) findViewById(R.id.etEmailSufix);
        etEmailComfirm = (EditText) findViewById(R.id.etEmailSufixConfirm);
        Button btnSendTopUp = (Button) findViewById(R.id.btnSendTopUp);
        Button btnBack = (Button) findViewById(R.id.btnBack);

        onShowSms = false;

        // Both spinners share one adapter built from R.array.nauta_domain. Each starts at the
        // saved INDEX_NAUTA_DOMAIN, which onResponse stores after a successful check.
        setSpinnerContent();

        if(!((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO))) {
            tvCardBalance = (TextView) findViewById(R.id.tvCardBalance);
        }

        // This may be null in the SMS scenario, since the card screen stored null and sent no
        // check. The residue and currency are read only when the flag is false.
        CheckVoucherResponse checkVoucherResponse =
                (CheckVoucherResponse) JsonParser.getInstance(this)
                        .restoreObject(ApiFunctions.CHECK_VOUCHER);

        if(!((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO))) {
            if (tvCardBalance != null) {
                tvCardBalance.setText(String.format(getString(R.string.price),
                        checkVoucherResponse.residue, checkVoucherResponse.currency));
            }
        }

        if(btnSendTopUp != null) {
            btnSendTopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sNautaEmailSufix = etEmail.getText().toString();
                    // The suffix text is joined directly to the selected item's text, with nothing
                    // inserted between them.
                    final String sNautaEmail = sNautaEmailSufix + spNautaDomain.getSelectedItem();
                    final String confirmNautaEmailSufix = etEmailComfirm.getText().toString();

                    if((!sNautaEmailSufix.isEmpty() && !confirmNautaEmailSufix.isEmpty()) ||
                            (spNautaComfirmDomain.getSelectedItemPosition() !=
                                    spNautaDomain.getSelectedItemPosition())) {
                        // Both the typed suffix and the selected domain must equal their
                        // confirmation copies; otherwise the field error toast is shown.
                        if (sNautaEmailSufix.equals(confirmNautaEmailSufix) &&
                                spNautaComfirmDomain.getSelectedItem().equals(spNautaDomain.getSelectedItem())) {

                            // The online path needs the flag false and a live connection. A lost
                            // connection at this point also falls to the SMS path, which then sets
                            // the flag to true.
                            if(!((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO)) &&
                                    CYSendUtil.checkInternetConnection(EnterNautaEmailActivity.this)) {
                                // Show dialog
                                pbDialog = ProgressDialog.show(EnterNautaEmailActivity.this,
                                        getString(R.string.progress_title),
                                        Html.fromHtml(getString(R.string.progress_message)));

                                mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO,
                                        false);

                                final HashMap<String, String> params = new HashMap<String, String>();
                                params.put("account", sNautaEmail);
                                mApi.sendRequest(ApiFunctions.CHECK_NAUTA_ACCOUNT, params);
                            } else {
                                // Setting the flag to true and onShowSms together is what makes
                                // onResume send the user back once the SMS app returns.
                                mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO,
                                        true);
                                onShowSms = true;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("sms:"
                                        + getString(R.string.sms_topup_number)));
                                // For example, card "1234-5678" and account "name@domain" give
                                // "12345678*name@domain". Every '-' and '+' is removed from the
                                // card number; the account is sent as typed.
                                intent.putExtra("sms_body", String.format("%s%s%s",
                                        ((String) mUserInformation.getParam(CYUserInformation.Params.CARD_NUMBER)).replaceAll("[-+]", ""),
                                        "*", sNautaEmail));

                                // On the SMS path the account is saved here, because no server
                                // reply will save it.
                                mUserInformation.setParam(CYUserInformation.Params.NAUTA_EMAIL_SUFIX,
                                        etEmail.getText().toString());

                                mUserInformation.setParam(CYUserInformation.Params.NAUTA_EMAIL,
                                        sNautaEmail);

                                // The activity is not finished, so returning from the SMS app runs
                                // onResume on this same instance.
                                startActivity(intent);
                            }
                        } else {
                            Toast toast = Toast.makeText(EnterNautaEmailActivity.this,
                                    R.string.field_error, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(EnterNautaEmailActivity.this, R.string.field_error,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }

        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToEnterCardNumberActivity();
                }
            });
        }

        // The soft keyboard stays hidden when the screen opens, until a field is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    protected int getLayoutResourceId() {
        // mUserInformation may not be set yet when the layout is chosen, so the singleton is
        // fetched here before the flag is read.
        if(mUserInformation == null) {
            mUserInformation = CYUserInformation.getInstance(this);
        }

        // False gives the online layout, which includes the balance view. True gives the SMS
        // layout.
        return ((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO)) == false ?
                R.layout.activity_enter_nauta_email :
                R.layout.activity_enter_sms_mobile_number;
    }

    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        return this;
    }

    private void setSpinnerContent() {
        spNautaDomain.setPrompt(getString(R.string.nauta_domain_promt));
        spNautaComfirmDomain.setPrompt(getString(R.string.nauta_domain_promt));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.nauta_domain, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNautaDomain.setAdapter(adapter);
        spNautaComfirmDomain.setAdapter(adapter);

        spNautaDomain.setSelection((int) mUserInformation.getParam(CYUserInformation.Params.INDEX_NAUTA_DOMAIN));
        spNautaComfirmDomain.setSelection((int) mUserInformation.getParam(CYUserInformation.Params.INDEX_NAUTA_DOMAIN));
    }

    private void goToEmailReceiptDataActivity() {
        Intent intent = new Intent(EnterNautaEmailActivity.this, EmailReceiptDataActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so returning from the receipt screen
        // does not land here.
        finish();
    }

    /**
     * Back always goes to the card screen through the shared helper rather than the default stack
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        goToEnterCardNumberActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both conditions are needed, because the flag alone is already true when the screen first
        // opens in the SMS scenario.
        if((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO) && onShowSms) {
            mUserInformation.setParam(CYUserInformation.Params.CARD_NUMBER,
                    "");
            mUserInformation.setParam(CYUserInformation.Params.MOBILE_NUMBER,
                    "");

            goToEnterCardNumberActivity();
        }
    }

    @Override
    public void onResponse(ApiFunctions method, Object response) {
        if (method == ApiFunctions.CHECK_NAUTA_ACCOUNT) {
            CheckNautaAccountResponse checkNautaAccountResponse = (CheckNautaAccountResponse) response;

            // The address is rebuilt from the suffix saved at click time and the spinner's current
            // selection.
            final String sNautaEmail = sNautaEmailSufix + spNautaDomain.getSelectedItem();

            if(checkNautaAccountResponse.status.equals("OK")) {
                mUserInformation.setParam(CYUserInformation.Params.NAUTA_EMAIL_SUFIX,
                        etEmail.getText().toString());

                mUserInformation.setParam(CYUserInformation.Params.NAUTA_EMAIL, sNautaEmail);

                // The spinner position is saved so setSpinnerContent preselects the same domain on
                // the next visit.
                mUserInformation.setParam(CYUserInformation.Params.INDEX_NAUTA_DOMAIN,
                        spNautaDomain.getSelectedItemPosition());

                goToEmailReceiptDataActivity();
            }
        }
    }

    @Override
    public Boolean errorManager(ApiFunctions method, Object response, final String error_code, final String error_msg) {
        // Only the progress dialog is closed. The fields keep their values so the user can submit
        // again.
        if (pbDialog != null) {
            pbDialog.dismiss();
        }
        return false;
    }
}
