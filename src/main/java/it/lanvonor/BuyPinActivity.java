package it.lanvonor;

/**
 * Tells where voucher cards with a PIN can be bought, on the conditions screen's layout.
 */
public class BuyPinActivity extends ConditionsActivity {

    @Override
    protected int getTextResourceId() {
        return R.string.buy_pin_text;
    }
}
