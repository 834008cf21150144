/*
 * Shows a contact form whose fields are checked and then sent as a feedback request, with a
 * country picker that fills the dialing prefix and a link that places a phone call after asking
 * for the call permission. onCreate wires every listener, refills the fields with restoreData and
 * then chooses the country label, prefix and phone-field input mode from the stored user
 * information. The spinner, the fields and the parallel country arrays are read again when the
 * form is sent or a country is picked. The reply comes back through onResponse or errorManager,
 * because this activity is its own API handler. Form data is stored with saveData only after the
 * server answers OK and the user closes the success dialog, just before the activity finishes.
 */
package it.lanvonor;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import android.widget.Spinner;
import android.widget.TextView;

import it.lanvonor.models.ApiFunctions;
import it.lanvonor.models.KeyValueBox;

import java.util.HashMap;

import util.Base64;

/**
 * The fields mApi, mUserInformation, pbDialog and mDialog used below are not declared here, so
 * they come from CYCustomActivity. mDialog is one reference shared by the country picker, both
 * permission dialogs and the success dialog, and each listener dismisses whichever dialog it
 * points to at that moment.
 */
public class ContactUsActivity extends CYCustomActivity implements CYApi.CYApiResult {

    /**
     * Shows the chosen country name, or the select_country placeholder when none is set; saveData
     * reads it back as the country name.
     */
    private TextView tvCountry;
    private Spinner spinner;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etMessage;
    private EditText etMobilePhoneNumber;
    /**
     * Holds the dialing prefix, always written with a leading "+" by this class, for example
     * "+39".
     */
    private EditText etCountryNumber;
    /**
     * isoArr, nameArr and codeArr are loaded from the iso, name and country_code resource arrays.
     * They are read as parallel arrays, so index i of each must describe the same country.
     */
    private String[] isoArr;
    private String[] nameArr;
    private String[] codeArr;

    @Override
    protected int getLayoutResourceId(){
        // Supplies the content layout to the base class.
        return R.layout.activity_contact_us;
    }

    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        // Registers this activity as the CYApi.CYApiResult handler, so request results reach
        // onResponse and errorManager.
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        tvCountry = (TextView) findViewById(R.id.tvCountry);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etMobilePhoneNumber = (EditText) findViewById(R.id.etMobilePhoneNumber);
        etCountryNumber = (EditText) findViewById(R.id.etCountryNumber);
        etMessage = (EditText) findViewById(R.id.etMessage);
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        spinner = (Spinner) findViewById(R.id.spinner);
        TextView tvMobile = (TextView) findViewById(R.id.tvMobile);

        btnConfirm.setText(R.string.send);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so each invalid field shows its error at
                // once instead of one per tap.
                boolean error = false;
                if (!CYSendUtil.regExp(
                        etFirstName.getText().toString(),
                        CYSendUtil.Expressions.NAME
                )) {
                    error = true;
                    etFirstName.setError(getString(R.string.field_error));
                }
                if (!CYSendUtil.regExp(
                        etLastName.getText().toString(),
                        CYSendUtil.Expressions.NAME
                )) {
                    error = true;
                    etLastName.setError(getString(R.string.field_error));
                }
                if (!CYSendUtil.regExp(
                        etEmail.getText().toString(),
                        CYSendUtil.Expressions.EMAIL
                )) {
                    error = true;
                    etEmail.setError(getString(R.string.field_error));
                }
                if (!CYSendUtil.regExp(
                        etMobilePhoneNumber.getText().toString(),
                        CYSendUtil.Expressions.PHONE
                )) {
                    error = true;
                    etMobilePhoneNumber.setError(getString(R.string.field_error));
                }
                // A prefix is required only when a mobile number was typed. For example, mobile
                // "3331234" with an empty prefix fails, while both left empty pass this check.
                if (etCountryNumber.length() == 0 && etMobilePhoneNumber.length() != 0) {
                    error = true;
                    etCountryNumber.setError(getString(R.string.field_error));
                }
                if (!CYSendUtil.regExp(
                        etMessage.getText().toString(),
                        CYSendUtil.Expressions.MESSAGE
                )) {
                    error = true;
                    etMessage.setError(getString(R.string.field_error));
                }

                if (!error) {
                    // The progress dialog stays up while the request runs; errorManager dismisses
                    // it on failure.
                    pbDialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.progress_title), Html.fromHtml(getString(R.string.progress_message)));
                    HashMap<String, String> params = new HashMap<String, String>();
                    // getBytes() uses the platform default charset, so the Base64 text depends on
                    // that charset for non-ASCII input.
                    params.put("message_base64", Base64.encodeToString(etMessage.getText().toString().getBytes(), false));
                    // Spinner positions start at 0 but topics are sent from 1: the first item
                    // sends "1" and the third sends "3".
                    params.put("topic", String.valueOf(spinner.getSelectedItemPosition() + 1));
                    params.put("first_name64", Base64.encodeToString(etFirstName.getText().toString().getBytes(), false));
                    params.put("last_name64", Base64.encodeToString(etLastName.getText().toString().getBytes(), false));
                    params.put("email", etEmail.getText().toString());
                    // Only the typed number is sent; the prefix in etCountryNumber is not part of
                    // the request.
                    params.put("mobile", etMobilePhoneNumber.getText().toString());
                    mApi.sendRequest(ApiFunctions.FEEDBACK, params);
                }
            }
        });

        tvMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCallPermissions();
            }
        });
        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountriesDialog();
            }
        });
        // The focus and click listeners both open the picker, so tabbing into the prefix field and
        // tapping it both show the country list.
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
        // The phone field opens the picker only while no prefix is set; once a prefix exists these
        // listeners do nothing.
        etMobilePhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (etCountryNumber.getText().toString().isEmpty()) {
                        showCountriesDialog();
                    }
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

        // restoreData runs before the country logic below, so a prefix found from the stored ISO
        // code replaces the restored one.
        restoreData();

        String iso = (String) mUserInformation.getParam(CYUserInformation.Params.COUNTRY);

        // There are three outcomes. With an empty ISO code but a stored country name, that name is
        // shown and typing is allowed. With neither, the field takes no input and shows the
        // placeholder. With an ISO code, the match or the placeholder decides.
        if (iso.isEmpty()) {
            if (((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME)).length() != 0) {
                etMobilePhoneNumber.setClickable(false);
                // The phone class opens the keyboard. TYPE_NULL (no input) below keeps the field
                // from taking text, so while no country is set, a tap opens the country picker
                // instead.
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                tvCountry.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
            } else {
                etMobilePhoneNumber.setClickable(true);
                etMobilePhoneNumber.setInputType(InputType.TYPE_NULL);
                tvCountry.setText(R.string.select_country);
            }
        } else {
            KeyValueBox keyValueBox = getCountryFromIso(iso);
            if (keyValueBox != null) {
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                tvCountry.setText(keyValueBox.getKey());
                // Adds the plus sign only when missing: "39" becomes "+39", while "+39" stays as
                // it is.
                if (!keyValueBox.getValue().startsWith("+")) {
                    keyValueBox.setValue("+" + keyValueBox.getValue());
                }
                etCountryNumber.setText(keyValueBox.getValue());
            } else {
                tvCountry.setText(R.string.select_country);
                etMobilePhoneNumber.setClickable(true);
                etMobilePhoneNumber.setInputType(InputType.TYPE_NULL);
            }
        }
        // Keeps the soft keyboard closed when the activity opens, even if a field has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Builds a new Dialog on every call and stores it in mDialog. The list shows the name resource
     * array, so the clicked position also indexes country_code.
     */
    private void showCountriesDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.material_countries_dialog);
        TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
        ListView lvCountries = (ListView) mDialog.findViewById(R.id.lvCountries);
        ArrayAdapter arrayAdapter = ArrayAdapter.createFromResource(this, R.array.name, android.R.layout.simple_list_item_1);
        lvCountries.setAdapter(arrayAdapter);
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a country turns the phone field back into a typing field with the phone
                // input type.
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                // The arrays are read again on each click. This makes the edit to codeArr below
                // start from the resource values each time, and it works even if getCountryFromIso
                // has never run.
                nameArr = getResources().getStringArray(R.array.name);
                codeArr = getResources().getStringArray(R.array.country_code);
                tvCountry.setText(nameArr[position]);
                if (!codeArr[position].startsWith("+")) {
                    codeArr[position] = "+" + codeArr[position];
                }
                etCountryNumber.setText(codeArr[position]);
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Scans isoArr in order and returns the first index whose ISO code is exactly equal, as a name
     * and prefix pair. For example, a match at index 5 gives nameArr[5] and codeArr[5]. With no
     * match it returns null, which onCreate treats as no country.
     */
    private KeyValueBox getCountryFromIso(String iso) {
        isoArr = getResources().getStringArray(R.array.iso);
        nameArr = getResources().getStringArray(R.array.name);
        codeArr = getResources().getStringArray(R.array.country_code);
        KeyValueBox box = null;
        for (int i = 0; i < isoArr.length; i++) {
            if (iso.equals(isoArr[i])) {
                box = new KeyValueBox(nameArr[i], codeArr[i]);
                break;
            }
        }
        return box;
    }

    /**
     * Builds an ACTION_CALL intent for the support number. It starts the intent only when
     * CALL_PHONE is granted, since ACTION_CALL without that permission raises a SecurityException.
     * Otherwise it does nothing.
     */
    private void call() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.support_phone_full)));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }
    }

    /**
     * Calls at once if the permission is already granted. Otherwise it asks for it, and
     * onRequestPermissionsResult makes the call after a grant.
     */
    public void checkCallPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            call();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // Request code 1 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request is interrupted, so the length check keeps
                // that case out of call() and sends it to the denial dialogs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call();
                } else {
                    // A rationale is expected after a plain denial. In that case the dialog offers
                    // to ask again: its back button calls requestPermissions, and its skip button
                    // only closes.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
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
                                requestPermissions();
                                mDialog.dismiss();
                            }
                        });
                        mDialog.show();
                    } else {
                        // No rationale means the system will not show the prompt again, so this
                        // dialog only informs the user and closes.
                        mDialog = new Dialog(this);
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

    /**
     * Persists the form so restoreData can prefill it on the next visit. The country name is taken
     * from the label text, unless it still shows the placeholder.
     */
    private void saveData(
            String firstName,
            String lastName,
            String email,
            String countryCode,
            String countryName,
            String mobile
    ) {
        // Called only from the success dialog's button, so fields are stored only after the server
        // answered OK.
        mUserInformation.setParam(CYUserInformation.Params.USER_FIRST_NAME, firstName);
        mUserInformation.setParam(CYUserInformation.Params.USER_LAST_NAME, lastName);
        mUserInformation.setParam(CYUserInformation.Params.USER_EMAIL, email);
        mUserInformation.setParam(CYUserInformation.Params.USER_MOBILE, mobile);
        mUserInformation.setParam(CYUserInformation.Params.USER_COUNTRY_CODE, countryCode);
        // The "select country" placeholder is no country, so none is stored for it.
        mUserInformation.setParam(CYUserInformation.Params.USER_COUNTRY_NAME,
                countryName.equals(getString(R.string.select_country)) ? "" : countryName);
    }

    /**
     * Fills the form from stored user information and does not touch the country label, which
     * onCreate sets afterwards.
     */
    private void restoreData() {
        etFirstName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_FIRST_NAME));
        etLastName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_LAST_NAME));
        etEmail.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_EMAIL));
        etMobilePhoneNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_MOBILE));
        etCountryNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_CODE));
    }

    @Override
    public void onResponse(ApiFunctions method, Object response) {
        // Only a FEEDBACK reply whose status equals "OK" shows the dialog; any other reply is not
        // acted on here.
        if (method == ApiFunctions.FEEDBACK) {
            FeedbackResponse feedbackResponse = (FeedbackResponse) response;
            if (feedbackResponse.status.equals("OK")) {
                mDialog = new Dialog(this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setCancelable(false);
                mDialog.setContentView(R.layout.material_info_dialog);
                TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);
                tvDialogTitle.setText(getString(R.string.information));
                tvDialogMessage.setText(getString(R.string.feedback_sent));
                // Closing the dialog stores the form as it stands now and then finishes the
                // activity, so edits made while the request ran are the ones saved.
                btnAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        saveData(
                                etFirstName.getText().toString(),
                                etLastName.getText().toString(),
                                etEmail.getText().toString(),
                                etCountryNumber.getText().toString(),
                                tvCountry.getText().toString(),
                                etMobilePhoneNumber.getText().toString()
                        );
                        finish();
                    }
                });
                mDialog.show();
            }
        }
    }

    @Override
    public Boolean errorManager(ApiFunctions method, Object response, String error_code, String error_msg) {
        // The null check covers the case where no progress dialog was shown. The method returns
        // false for every method and error code.
        if (pbDialog != null) {
            pbDialog.dismiss();
        }
        return false;
    }
}
