/*
 * Lets the user enter an optional first name, last name, email and phone number, pick a country
 * from a list, and store them in the shared mUserInformation object. onCreate fills the fields
 * from stored values and then chooses the country to show: first from the stored COUNTRY iso code
 * through getCountryFromIso, then from a saved country name, and otherwise a placeholder that
 * keeps the phone field locked. Tapping the country label or the dial-code field opens
 * showCountriesDialog, and a pick there fills both and unlocks the phone field. The save button
 * checks the non-empty fields, passes them to saveData and shows a confirmation dialog; both
 * dialogs reuse the inherited mDialog field.
 */
package it.lanvonor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

import it.lanvonor.models.KeyValueBox;

/**
 * Lets the user edit and store personal data and the phone country.
 */
public class SettingsActivity extends CYCustomActivity {

    //<editor-fold desc="UI">
    private TextView tvCountry;
    private EditText etCountryNumber;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etMobilePhoneNumber;

    //</editor-fold>

    //<editor-fold desc="Others">
    private String[] isoArr;
    /**
     * These are parallel arrays loaded from the iso, name and country_code resources, and the same
     * index means the same country in each; both country lookups depend on that alignment.
     */
    private String[] nameArr;
    private String[] codeArr;

    //</editor-fold>

    //<editor-fold desc="Overridden Methods">
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_email_receipt_data;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finding the toolbar and passing it to the super class to set it as an action bar (as we use custom one)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Initialize fields.
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        etCountryNumber = (EditText) findViewById(R.id.etCountryNumber);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etMobilePhoneNumber = (EditText) findViewById(R.id.etMobilePhoneNumber);
        final Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        final Button btnBack = (Button) findViewById(R.id.btnBack);
        final ScrollView svMain = (ScrollView) findViewById(R.id.svMain);

        // Only the save action is offered here, because the back button is hidden and the form's
        // scroll view is made visible.
        btnBack.setVisibility(View.GONE);
        svMain.setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.save);
        // This runs before the country setup further down, so a stored dial code written here can
        // be replaced by the one matched from the COUNTRY iso code.
        restoreData();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is checked only when it is non-empty, so blank fields pass and are
                // saved as empty strings. The phone check joins the dial code and the number, so
                // "+44" and "123456" are tested as "+44123456", and it is skipped unless both
                // parts are filled. Any failure shows one generic error toast and saves nothing.
                if ((!CYSendUtil.regExp(etFirstName.getText().toString(), CYSendUtil.Expressions.NAME) && etFirstName.length() != 0)
                        || (!CYSendUtil.regExp(etLastName.getText().toString(), CYSendUtil.Expressions.NAME) && etLastName.length() != 0)
                        || (!CYSendUtil.regExp(etEmail.getText().toString(), CYSendUtil.Expressions.EMAIL) && etEmail.length() != 0)
                        || ((!CYSendUtil.regExp(etCountryNumber.getText().toString() + etMobilePhoneNumber.getText().toString(), CYSendUtil.Expressions.PHONE))
                        && etMobilePhoneNumber.length() != 0 && etCountryNumber.length() != 0
                )) {
                    Toast.makeText(SettingsActivity.this, R.string.field_error, Toast.LENGTH_LONG).show();
                }
                else {
                    // The country name saved is whatever tvCountry shows, unless it still shows
                    // the placeholder.
                    saveData(etFirstName.getText().toString(), etLastName.getText().toString(), etEmail.getText().toString(),
                            etCountryNumber.getText().toString(), tvCountry.getText().toString(), etMobilePhoneNumber.getText().toString());
                    // The dialog is not cancelable, so the message closes only through the agree
                    // button.
                    mDialog = new Dialog(SettingsActivity.this);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setCancelable(false);
                    mDialog.setContentView(R.layout.material_info_dialog);

                    TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
                    TextView tvDialogMessage = (TextView) mDialog.findViewById(R.id.tvDialogMessage);
                    Button btnAgree = (Button) mDialog.findViewById(R.id.btnAgree);

                    tvDialogTitle.setText(R.string.information);
                    tvDialogMessage.setText(R.string.user_info_stored);

                    btnAgree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEnterNautaEmailActivity();
            }
        });

        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountriesDialog();
            }
        });

        // Focusing the dial-code field opens the country picker instead of letting the user type a
        // code. The click listener below reopens the picker when the field already has focus and
        // is tapped again.
        etCountryNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCountriesDialog();
                }
            }
        });

        etCountryNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountriesDialog();
            }
        });

        // Until a dial code exists, focusing or tapping the phone field sends the user to the
        // country picker first.
        etMobilePhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etCountryNumber.getText().toString().isEmpty()) {
                        showCountriesDialog();
                    }
                }
            }
        });

        etMobilePhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etCountryNumber.getText().toString().isEmpty()) {
                    showCountriesDialog();
                }
            }
        });

        // The country shown at start is chosen in this order: the name matched from the stored
        // COUNTRY iso code, then a saved country name, then the select_country placeholder.
        // TYPE_NULL stops typing into the phone field until a country is known, and
        // TYPE_CLASS_PHONE turns phone input on.
        String iso = (String) mUserInformation.getParam(CYUserInformation.Params.COUNTRY);
        if (iso.isEmpty()) {
            if (((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME)).length() != 0) {
                tvCountry.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            else {
                etMobilePhoneNumber.setClickable(true);
                etMobilePhoneNumber.setInputType(InputType.TYPE_NULL);
                tvCountry.setText(R.string.select_country);
            }
        } else {
            // An iso code that has no entry in the iso resource falls back to the placeholder,
            // just as an empty code does.
            KeyValueBox keyValueBox = getCountryFromIso(iso);
            if (keyValueBox != null) {
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                tvCountry.setText(keyValueBox.getKey());
                // Dial codes in the resource may lack the plus sign, so it is added here and a
                // stored "44" is shown as "+44", the same form that showCountriesDialog writes.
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
        // Keeps the soft keyboard hidden when the screen opens, so no field takes typed input
        // before the user acts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * This screen gives the base class no API result.
     */
    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        return null;
    }

    //</editor-fold>

    private void showCountriesDialog() {
        // This replaces the inherited mDialog reference. The item listener dismisses through that
        // field, so this dialog must still be the current mDialog when a row is picked. Because it
        // is cancelable, closing it without a pick leaves the country unchanged.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.material_countries_dialog);

        final TextView tvDialogTitle = (TextView) mDialog.findViewById(R.id.tvDialogTitle);
        ListView lvCountries = (ListView) mDialog.findViewById(R.id.lvCountries);

        // Rows come from the name array, so a row's position also indexes the parallel
        // country_code array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SettingsActivity.this, R.array.name, android.R.layout.simple_list_item_1);
        lvCountries.setAdapter(adapter);
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A pick turns on typed phone input and fills both the country label and the dial
                // code, with a plus sign added when the code lacks one.
                etMobilePhoneNumber.setClickable(false);
                etMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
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
     * @param iso ISO code of the country
     * @return KeyValueBox with the country name and dial code for the given iso. Null if none matches.
     */
    private KeyValueBox getCountryFromIso(String iso) {
        // Scans the iso resource in order, and the first equal entry gives the index into the name
        // and country_code arrays; iso must be non-null. The three array fields are refreshed as a
        // side effect, and the dial code is returned as stored, with no plus sign added.
        KeyValueBox keyValueBox;
        isoArr = getResources().getStringArray(R.array.iso);
        nameArr = getResources().getStringArray(R.array.name);
        codeArr = getResources().getStringArray(R.array.country_code);
        for (int i = 0; i < isoArr.length; i++) {
            if (iso.equals(isoArr[i])) {
                keyValueBox = new KeyValueBox(nameArr[i], codeArr[i]);
                return keyValueBox;
            }
        }
        return null;
    }

    /**
     * Save the given user data in the user information.
     */
    private void saveData(String firstName, String lastName, String email, String countryCode, String countryName, String mobile) {
        // Every value is stored as given, including empty strings, so clearing a field and saving
        // erases its stored value.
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
     * Only the text fields are filled here. The country label is not set in this method; onCreate
     * chooses it afterwards.
     */
    private void restoreData() {
        etFirstName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_FIRST_NAME));
        etLastName.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_LAST_NAME));
        etEmail.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_EMAIL));
        etMobilePhoneNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_MOBILE));
        etCountryNumber.setText((String) mUserInformation.getParam(CYUserInformation.Params.USER_COUNTRY_CODE));
    }

    //<editor-fold desc="Navigation">
    private void goToEnterNautaEmailActivity() {
        // Opens EnterNautaEmailActivity and finishes this activity, so going back from there does
        // not return to this screen.
        Intent intent = new Intent(SettingsActivity.this, EnterNautaEmailActivity.class);
        startActivity(intent);
        finish();
    }
    //</editor-fold>

}
