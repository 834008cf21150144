/*
 * Drives the online top-up across its screens against a local ApiServer seeded with two vouchers
 * and three accounts. Before each test the server starts on the port of R.string.api_url and the
 * conditions are accepted; after each test the server stops. toReceiptScreen and recharge chain
 * card entry, account entry, receipt data and result with clickAndFollow, which waits for each API
 * reply before following the next intent. The remaining tests check each form's input rules and
 * the server's error text.
 */
package it.lanvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

/**
 * The online top-up from card entry to the result, against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTopUpTest extends AppTestBase {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The voucher lines give number, balance and currency; the accounts marked fails and
        // pending are those the tests below expect to end failed and pending.
        server = new ApiServer(Arrays.asList(
                "voucher 1234567890 10.00 CUC",
                "voucher 7777777 0 CUC",
                "account maria@nauta.com.cu",
                "account blocked@nauta.com.cu fails",
                "account waiting@nauta.com.cu pending"));
        // Taking the port from api_url makes the requests CYApi posts there reach this server.
        server.start(URI.create(app.getString(R.string.api_url)).getPort());
        user().setParam(CYUserInformation.Params.CONDITIONS, true);
    }

    @After
    public void stopServer() {
        // The server is stopped after each test, since the next test starts a new server on the
        // same port.
        server.stop();
    }

    private ActivityController<? extends Activity> toReceiptScreen(String card, String account) throws Exception {
        ActivityController<EnterCardNumberActivity> cards = start(EnterCardNumberActivity.class);
        type(cards.get(), R.id.etEnterCardNumber, card);
        ActivityController<? extends Activity> accountScreen = clickAndFollow(cards, R.id.btnNext);
        assertTrue(accountScreen.get() instanceof EnterNautaEmailActivity);
        // The balance comes from the server's voucher entry and is shown as amount and currency.
        assertEquals("10.00 CUC", text(accountScreen.get(), R.id.tvCardBalance));
        type(accountScreen.get(), R.id.etEmailSufix, account);
        type(accountScreen.get(), R.id.etEmailSufixConfirm, account);
        return clickAndFollow(accountScreen, R.id.btnSendTopUp);
    }

    private Activity recharge(String account) throws Exception {
        // The dashed form of a seeded voucher is accepted and looked up as its digits.
        ActivityController<? extends Activity> receipt = toReceiptScreen("1234-5678-90", account);
        assertTrue(receipt.get() instanceof EmailReceiptDataActivity);
        return clickAndFollow(receipt, R.id.btnConfirm).get();
    }

    @Test
    public void topUpRunsFromCardToSuccessfulResult() throws Exception {
        Activity result = recharge("maria");
        assertTrue(result instanceof ResultActivity);
        waitFor(() -> text(result, R.id.tvResult).equals(result.getString(R.string.result_successful)));
        // The transaction id is the one the server returned for this recharge.
        assertEquals("1000", text(result, R.id.tvResultTid));
        assertEquals("maria@nauta.com.cu", text(result, R.id.tvResultTopUpNumber));
        assertEquals("10.00 CUC", text(result, R.id.tvResultTopUpValue));
        // The date depends on the clock, so only its presence is checked.
        assertFalse(text(result, R.id.tvResultDate).isEmpty());

        result.findViewById(R.id.btnResultShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(result).getNextStartedActivity().getAction());
        result.findViewById(R.id.btnSendAnotherTopUp).performClick();
        assertEquals(EnterCardNumberActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedRechargeIsShownInRed() throws Exception {
        Activity result = recharge("blocked");
        waitFor(() -> text(result, R.id.tvResult).equals(result.getString(R.string.result_failed)));
        assertEquals(result.getResources().getColor(R.color.red), ((TextView) result.findViewById(R.id.tvResult)).getCurrentTextColor());
    }

    @Test
    public void rechargeStillPendingWhenTheCountdownEndsIsShownAsPending() throws Exception {
        Activity result = recharge("waiting");
        // The countdown runs out at its next tick rather than after 30 s.
        Field counter = ResultActivity.class.getDeclaredField("progress_counter");
        counter.setAccessible(true);
        // The counter is private, so it is set by reflection.
        counter.setInt(result, 1);
        waitFor(() -> text(result, R.id.tvResult).equals(result.getString(R.string.result_pending)));
    }

    @Test
    public void cardEntryRejectsShortAndEmptyCards() throws Exception {
        ActivityController<EnterCardNumberActivity> cards = start(EnterCardNumberActivity.class);
        // Only six digits remain once the dashes are dropped, so the entry is refused at once with
        // the field_error toast.
        type(cards.get(), R.id.etEnterCardNumber, "12-34-56");
        cards.get().findViewById(R.id.btnNext).performClick();
        assertEquals(app.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());

        // With the space dropped, this is the seeded voucher 7777777, whose zero balance brings
        // the empty_voucher_text dialog instead of the next screen.
        type(cards.get(), R.id.etEnterCardNumber, "777 7777");
        cards.get().findViewById(R.id.btnNext).performClick();
        // Waits for a showing dialog that has the message view, so the progress dialog alone does
        // not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage) != null);
        assertEquals(app.getString(R.string.empty_voucher_text), dialogMessage());
        assertEquals(null, shadowOf(cards.get()).getNextStartedActivity());
    }

    @Test
    public void unknownVoucherShowsTheServersErrorText() throws Exception {
        ActivityController<EnterCardNumberActivity> cards = start(EnterCardNumberActivity.class);
        type(cards.get(), R.id.etEnterCardNumber, "5555555555");
        cards.get().findViewById(R.id.btnNext).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage) != null);
        // 5555555555 is not seeded, so the error_text of the server's reply is shown unchanged
        // through CYApi.
        assertEquals("Unknown voucher card", dialogMessage());
        assertFalse(cards.get().pbDialog.isShowing());
    }

    @Test
    public void accountEntriesMustMatch() throws Exception {
        ActivityController<EnterCardNumberActivity> cards = start(EnterCardNumberActivity.class);
        type(cards.get(), R.id.etEnterCardNumber, "1234567890");
        ActivityController<? extends Activity> accountScreen = clickAndFollow(cards, R.id.btnNext);
        type(accountScreen.get(), R.id.etEmailSufix, "maria");
        // The confirmation differs from the first entry, so the form is refused with a toast and
        // no screen starts.
        type(accountScreen.get(), R.id.etEmailSufixConfirm, "mario");
        accountScreen.get().findViewById(R.id.btnSendTopUp).performClick();
        assertEquals(app.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(accountScreen.get()).getNextStartedActivity());
    }

    @Test
    public void receiptDataIsCheckedOnlyWhenFilled() throws Exception {
        ActivityController<? extends Activity> receipt = toReceiptScreen("1234567890", "maria");
        // An email without '@' is refused even though the other receipt fields are empty.
        type(receipt.get(), R.id.etEmail, "maria.at.home");
        receipt.get().findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(receipt.get()).getNextStartedActivity());

        type(receipt.get(), R.id.etEmail, "ana@example.com");
        type(receipt.get(), R.id.etFirstName, "Ana");
        // A valid email and a first name are enough; the fields left empty are not checked.
        Activity result = clickAndFollow(receipt, R.id.btnConfirm).get();
        assertTrue(result instanceof ResultActivity);
        assertEquals("", user().getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
        // The result's requests end here, so that no reply reaches the next test.
        waitFor(() -> text(result, R.id.tvResult).equals(result.getString(R.string.result_successful)));
    }

    @Test
    public void contactFormSendsFeedbackOrMarksTheBadField() throws Exception {
        ActivityController<ContactUsActivity> contact = start(ContactUsActivity.class);
        Activity form = contact.get();
        type(form, R.id.etFirstName, "José");
        type(form, R.id.etLastName, "Pérez");
        // This address has no dot after '@', so the EMAIL pattern, which must end with a '.' and
        // at least two letters, rejects it.
        type(form, R.id.etEmail, "jose@example");
        type(form, R.id.etCountryNumber, "+53");
        type(form, R.id.etMobilePhoneNumber, "52123456");
        // The line break in the message must survive the round trip; the MESSAGE pattern is
        // compiled with (?s), so '.' also matches it.
        type(form, R.id.etMessage, "My top-up of 10 CUC\nnever arrived.");
        form.findViewById(R.id.btnConfirm).performClick();
        // The contact form marks the bad field with an error instead of a toast, and sends
        // nothing.
        assertEquals(app.getString(R.string.field_error), ((EditText) form.findViewById(R.id.etEmail)).getError().toString());
        assertTrue(server.feedback().isEmpty());

        type(form, R.id.etEmail, "jose@example.com");
        form.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> dialogMessage().equals(app.getString(R.string.feedback_sent)));
        // server.feedback() holds the parameter maps the server received; this test sends one.
        Map<String, String> received = server.feedback().get(0);
        assertEquals("My top-up of 10 CUC\nnever arrived.", received.get("message"));
        assertEquals("José", received.get("first_name"));
        assertEquals("Pérez", received.get("last_name"));
        assertEquals("1", received.get("topic"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        assertTrue(form.isFinishing());
        // The email typed is kept in the user information, while the country name stays empty.
        assertEquals("jose@example.com", user().getParam(CYUserInformation.Params.USER_EMAIL));
        assertEquals("", user().getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
    }
}
