package it.lanvonor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the conditions again, opened from the options menu. Up closes it.
 */
public class ConditionsActivity extends CYCustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The conditions were accepted already, so the first screen's buttons are not offered.
        findViewById(R.id.btnAccept).setVisibility(View.GONE);
        findViewById(R.id.btnDecline).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvFirstConditions)).setText(Html.fromHtml(getString(getTextResourceId())));
    }

    protected int getTextResourceId() {
        return R.string.conditions_text;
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
