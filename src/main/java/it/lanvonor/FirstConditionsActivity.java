/*
 * Shows the usage conditions, rendered from HTML, and waits for the user to choose. Accepting sets
 * CONDITIONS to true in the shared mUserInformation and moves to the card number screen. Declining
 * finishes the activity and then ends the whole process with System.exit(0). No API calls are
 * made, so cysendAPIHandler returns null.
 */
package it.lanvonor;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FirstConditionsActivity extends CYCustomActivity {

    private Button btnAccept;
    private Button btnDecline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnDecline = (Button) findViewById(R.id.btnDecline);
        TextView tvFirstConditions = (TextView) findViewById(R.id.tvFirstConditions);

        tvFirstConditions.setText(Html.fromHtml(getString(R.string.conditions_text)));

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstConditionsActivity.this.finish();
                System.exit(0);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before navigation so the accepted state is recorded even if
                // the next screen fails to open.
                mUserInformation.setParam(CYUserInformation.Params.CONDITIONS, true);
                goToEnterCardNumberActivity();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_first_conditions;
    }

    @Override
    protected CYApi.CYApiResult cysendAPIHandler() {
        return null;
    }
}
