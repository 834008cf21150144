/*
 * Collects the sender's name, email and mobile number for a receipt, then starts a top-up either
 * by SMS or through the recharge API. At creation the form is filled from the stored user
 * parameters, and the country prefix comes from the stored ISO code, a previously chosen country
 * name, or a pick from the countries dialog. Confirm validates the fields and calls startRecharge,
 * which writes the form back into the user parameters before building the API request from them.
 * onResume, onResponse and errorManager handle the return from the SMS app, a successful reply and
 * a failed request.
 */
package it.lanvonor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.lanvonor.models.ApiFunctions;
import it.lanvonor.models.KeyValueBox;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Registers itself as the API result handler through cysendAPIHandler, so onResponse and
 * errorManager receive the outcome of the RECHARGE_VOUCHER request sent in startRecharge.
 */
public class EmailReceiptDataActivity extends CYCustomActivity implements CYApi.CYApiResult {

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etMobilePhoneNumber;
    private EditText etCountryNumber;
    private TextView tvCountry;
    /**
     * Parallel resource arrays: the same index refers to one country's ISO code, display name and
     * dialling code, and they are loaded only when a lookup or a dialog pick needs them.
     */
    private String[] isoArr;
    private String[] nameArr;
    private String[] codeArr;
    private ScrollView svMain;
    /**
     * Set only when the SMS app is launched, so onResume can tell a return from that app apart
     * from an ordinary resume.
     */
    private boolean onShowSms;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_email_receipt_data;
    }

    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onShowSms = false;
        svMain = (ScrollView) findViewById(R.id.svMain);
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        etCountryNumber = (EditText) findViewById(R.id.etCountryNumber);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etMobilePhoneNumber = (EditText) findViewById(R.id.etMobilePhoneNumber);
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        Button btnBack = (Button) findViewById(R.id.btnBack);

        // Runs before the country logic below, which may overwrite the restored country code with
        // the one matching the stored ISO code.
        restoreData();

        //Show main layout
        svMain.setVisibility(View.VISIBLE);

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A field fails only when it is non-empty and its pattern check rejects it, so
                    // empty fields are accepted. The phone check tests the prefix joined to the
                    // number, e.g. "+53" and "5551234" as "+535551234", and runs only when a
                    // number was typed.
                    if ((!CYSendUtil.regExp(etFirstName.getText().toString(), CYSendUtil.Expressions.NAME)
                            && etFirstName.length() != 0)
                            || (!CYSendUtil.regExp(etLastName.getText().toString(), CYSendUtil.Expressions.NAME)
                            && etLastName.length() != 0)
                            || (!CYSendUtil.regExp(etEmail.getText().toString(), CYSendUtil.Expressions.EMAIL)
                            && etEmail.length() != 0)
                            || (!CYSendUtil.regExp(etCountryNumber.getText().toString() + etMobilePhoneNumber.getText().toString(), CYSendUtil.Expressions.PHONE)
                            && etMobilePhoneNumber.length() != 0)) {
                        //Fields wrong format
                        Toast.makeText(EmailReceiptDataActivity.this, R.string.field_error, Toast.LENGTH_LONG).show();
                    } else {
                        startRecharge();
                    }
                }
            });
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToEnterNautaEmailActivity();
                }
            });
        }

        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountriesDialog();
            }
        });

        etCountryNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showCountriesDialog();
                }
            }
        });
        etCountryNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountriesDialog();
            }
        });

        etMobilePhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The number field opens the country picker until a prefix is present, so a number
                // is never typed without one.
                if (hasFocus && etCountryNumber.getText().toString().isEmpty()) {
                    showCountriesDialog();
                }
            }
        });
        etMobilePhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etCountryNumber.getText().toString().isEmpty()) {
                    showCountriesDialog();
                }
            }
        });


        //Check if the user/phone has a country prefix already

        String iso = ((String) mUserInformation.getParam(CYUserInformation.Params.COUNTRY));

        //Check if a user can enter a real phone number manually
        if (iso.isEmpty()) { //No prefix found - force user to choose from a list

            //Check if a user choose a country from the list preiously
            if (((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME)).length() != 0) {
                //User choose the country before
                tvCountry.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
            } else {
                //First time usage or does not remember country
                tvCountry.setText(R.string.select_country);
            }

            // With TYPE_NULL no keyboard opens, so a click or focus goes to the listeners above
            // and opens the countries dialog until a country is chosen.
            etMobilePhoneNumber.setClickable(true);
            etMobilePhoneNumber.setInputType(InputType.TYPE_NULL);
        } else { //Country prefix found - init with it
            // Returns null when the ISO code is not in the iso array, which falls through to the
            // same forced country selection as an empty code.
            KeyValueBox keyValueBox = getCountryFromIso(iso);

            if (keyValueBox != null) {
                //Set country prefix for mobile phone number
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);

                //Set country name and country prefix to our form
                tvCountry.setText(keyValueBox.getKey());
                // Prefixes are shown with a leading '+', so a stored code "53" becomes "+53".
                if (!keyValueBox.getValue().startsWith("+"))
                    keyValueBox.setValue("+" + keyValueBox.getValue());
                etCountryNumber.setText(keyValueBox.getValue());
            } else {
                //First time usage or does not remember country
                tvCountry.setText(R.string.select_country);

                etMobilePhoneNumber.setClickable(true);
                etMobilePhoneNumber.setInputType(InputType.TYPE_NULL);
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void showCountriesDialog() {
        // Cancels a dialog that is still open, so repeated clicks and focus changes don't stack
        // several pickers.
        if (mDialog != null)
            mDialog.cancel();

        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.material_countries_dialog);

        TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
        ListView lvCountries = (ListView) mDialog.findViewById(R.id.lvCountries);

        // The list shows the name array, so a clicked position is also the index into
        // country_code; the two arrays must stay in the same order and length.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.name, android.R.layout.simple_list_item_1);
        lvCountries.setAdapter(adapter);
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a country is picked, the number field gets a phone keyboard and no longer
                // opens the picker.
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);

                nameArr = getResources().getStringArray(R.array.name);
                codeArr = getResources().getStringArray(R.array.country_code);
                tvCountry.setText(nameArr[position]);
                // Writes the '+' form back into codeArr, so the entry keeps its prefix for later
                // picks until the arrays are reloaded.
                if (!codeArr[position].startsWith("+"))
                    codeArr[position] = "+" + codeArr[position];
                etCountryNumber.setText(codeArr[position]);
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Linear search over the iso array; the first match returns that index's name and dialling
     * code, e.g. a match at index 3 gives nameArr[3] and codeArr[3], and no match returns null.
     */
    private KeyValueBox getCountryFromIso(String iso) {
        KeyValueBox keyValueBox = null;
        isoArr = getResources().getStringArray(R.array.iso);
        nameArr = getResources().getStringArray(R.array.name);
        codeArr = getResources().getStringArray(R.array.country_code);
        for (int i = 0; i < isoArr.length; i++) {
            if (iso.equals(isoArr[i])) {
                keyValueBox = new KeyValueBox(nameArr[i], codeArr[i]);
                return keyValueBox;
            }
        }
        return keyValueBox;
    }

    private void startRecharge() {
        // The SMS route is taken when the SMS flag is already set or there is no internet
        // connection; setting the flag keeps later recharges on SMS and, with onShowSms, lets
        // onResume reset the flow after the SMS app returns.
        if ((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO) || !CYSendUtil.checkInternetConnection(this)) {
            mUserInformation.setParam(CYUserInformation.Params.SMS_SCENARIO, true);
            onShowSms = true;
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + getString(R.string.sms_topup_number)));
            // The body is the card number and Nauta email joined by '*'.
            // Every '-' and '+' is removed from the card number; the email is sent as stored.
            String smsBody = ((String) mUserInformation.getParam(CYUserInformation.Params.CARD_NUMBER)).replaceAll("[-+]", "") + "*" + mUserInformation.getParam(CYUserInformation.Params.NAUTA_EMAIL);
            // In developer mode the body is prefixed with "abcd ", e.g. "abcd 12345678*a@b".
            if (CYSendUtil.DEV_MODE)
                smsBody = "abcd " + smsBody;
            // The SMS route opens the messaging app with the prepared body and does not save the
            // form fields.
            smsIntent.putExtra("sms_body", smsBody);
            startActivity(smsIntent);
        } else { //Send a call to API
            pbDialog = ProgressDialog.show(this, getString(R.string.progress_title), Html.fromHtml(getString(R.string.progress_message)));
            // Saving must happen before the parameters are read, because every sender value below
            // comes from the stored user parameters, not from the form views.
            if (svMain.getVisibility() == View.VISIBLE) {
                saveData(etFirstName.getText().toString(), etLastName.getText().toString(), etEmail.getText().toString(), etCountryNumber.getText().toString(), tvCountry.getText().toString(), etMobilePhoneNumber.getText().toString());
            }

            TimeZone timeZone = TimeZone.getDefault();

            HashMap<String, String> params = new HashMap<>();
            String sCode = (String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_CODE);
            String sNumber = (String) mUserInformation.getParam(CYUserInformation.Params.USER_MOBILE);
            // Joined without a separator, e.g. code "+53" and number "5551234" give "+535551234";
            // the code holds the '+' added when it was displayed.
            String sFullMobileNumber = sCode + sNumber;
            params.put("voucher", (String) mUserInformation.getParam(CYUserInformation.Params.CARD_NUMBER));
            params.put("account", (String) mUserInformation.getParam(CYUserInformation.Params.NAUTA_EMAIL));
            params.put("lang", (String) mUserInformation.getParam(CYUserInformation.Params.LANGUAGE));
            params.put("first_name", (String) mUserInformation.getParam(CYUserInformation.Params.USER_FIRST_NAME));
            params.put("last_name", (String) mUserInformation.getParam(CYUserInformation.Params.USER_LAST_NAME));
            params.put("sender_email", (String) mUserInformation.getParam(CYUserInformation.Params.USER_EMAIL));
            params.put("sender_mobile", sFullMobileNumber);
            // The device's default time zone ID is sent with the request.
            params.put("timezone", timeZone.getID());

            mApi.sendRequest(ApiFunctions.RECHARGE_VOUCHER, params);
        }
    }

    private void restoreData() {
        etFirstName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_FIRST_NAME));
        etLastName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_LAST_NAME));
        etEmail.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_EMAIL));
        etMobilePhoneNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_MOBILE));
        etCountryNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_CODE));
    }

    private void saveData(String firstName, String lastName, String email, String countryCode, String countryName, String mobile) {
        mUserInformation.setParam(CYUserInformation.Params.USER_FIRST_NAME, firstName);
        mUserInformation.setParam(CYUserInformation.Params.USER_LAST_NAME, lastName);
        mUserInformation.setParam(CYUserInformation.Params.USER_EMAIL, email);
        mUserInformation.setParam(CYUserInformation.Params.USER_MOBILE, mobile);
        mUserInformation.setParam(CYUserInformation.Params.USER_COUNTRY_CODE, countryCode);
        // The "select country" placeholder is no country, so none is stored for it.
        mUserInformation.setParam(CYUserInformation.Params.USER_COUNTRY_NAME,
                countryName.equals(getString(R.string.select_country)) ? "" : countryName);

    }

    private void goToEnterNautaEmailActivity() {
        Intent intent = new Intent(this, EnterNautaEmailActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so going back from the next screen does
        // not return here.
        finish();
    }

    private void goToResultActivity() {
        Intent intent = new Intent(this, ResultActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the user has chosen SMS scenario and we return after sending sms - let's clear all the fields to start a new recharge
        if ((Boolean) mUserInformation.getParam(CYUserInformation.Params.SMS_SCENARIO) && onShowSms) {
            mUserInformation.setParam(CYUserInformation.Params.CARD_NUMBER, "");
            mUserInformation.setParam(CYUserInformation.Params.NAUTA_EMAIL, "");
            goToEnterCardNumberActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the Nauta email screen through the same path as the Back button, instead of
        // the default back behaviour.
        goToEnterNautaEmailActivity();
    }

    @Override
    public void onResponse(ApiFunctions method, Object response) {
        if (method == ApiFunctions.RECHARGE_VOUCHER) {

            RechargeVoucherResponse res = (RechargeVoucherResponse) response;

            // Only an "OK" status moves on to the result screen; any other status leaves this
            // screen as it is.
            if (res.status.equals("OK")) {
                goToResultActivity();
            }
        }
    }

    @Override
    public Boolean errorManager(ApiFunctions method, Object response, String error_code, String error_msg) {
        // Dismisses the progress dialog shown when the request was sent, so the form can be used
        // again.
        if (pbDialog != null)
            pbDialog.dismiss();

        return false;
    }
}
