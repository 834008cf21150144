/*
 * Covers the card-entry paths that need no answer from the API. Without a network the top-up goes
 * to an SMS app from both the account and receipt screens, and coming back leads to an empty card
 * entry; with a network but no server, the connection error is shown. Other tests drive the QR
 * scan, the two-step camera permission, the browser links, the menu and the share chooser through
 * Robolectric shadows, with the conditions already accepted.
 */
package it.lanvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Card entry's offline, scanning, link and menu jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEntryTest extends AppTestBase {

    private ActivityController<EnterCardNumberActivity> cards;

    @Before
    public void acceptConditions() {
        // JUnit runs AppTestBase.resetProcess first, so this writes into freshly created user
        // information.
        user().setParam(CYUserInformation.Params.CONDITIONS, true);
    }

    private void openCardEntry() {
        cards = start(EnterCardNumberActivity.class);
    }

    private void goOffline() {
        // Leaves the connectivity service with no active network, which is the offline state these
        // tests rely on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void assertSms(Intent sms, String body) {
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:777", sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));
    }

    @Test
    public void offlineTopUpGoesBySmsAndBackToAnEmptyCard() throws Exception {
        goOffline();
        openCardEntry();
        // The dashes are dropped: the SMS body below starts with the ten digits alone.
        type(cards.get(), R.id.etEnterCardNumber, "1234-5678-90");
        cards.get().findViewById(R.id.btnNext).performClick();
        ActivityController<? extends Activity> account = follow(cards);
        assertTrue(account.get() instanceof EnterNautaEmailActivity);
        // When offline, the account screen comes up without the balance view at all.
        assertNull(account.get().findViewById(R.id.tvCardBalance));

        type(account.get(), R.id.etEmailSufix, "ana-maria");
        type(account.get(), R.id.etEmailSufixConfirm, "ana-maria");
        account.get().findViewById(R.id.btnSendTopUp).performClick();
        // The account name is completed with the domain and joined to the card number by '*'.
        assertSms(shadowOf(account.get()).getNextStartedActivity(), "1234567890*ana-maria@nauta.com.cu");

        // Pausing and resuming plays the return from the SMS app; the screen then opens card entry
        // with an empty field.
        account.pause().resume();
        assertEquals("", text(follow(account).get(), R.id.etEnterCardNumber));
    }

    @Test
    public void receiptScreenWithoutConnectionGoesBySms() throws Exception {
        // The card number is stored with a leading '+', which the SMS body no longer has.
        user().setParam(CYUserInformation.Params.CARD_NUMBER, "+1234567890");
        user().setParam(CYUserInformation.Params.NAUTA_EMAIL, "ana-maria@nauta.co.cu");
        goOffline();
        ActivityController<EmailReceiptDataActivity> receipt = start(EmailReceiptDataActivity.class);
        receipt.get().findViewById(R.id.btnConfirm).performClick();
        assertSms(shadowOf(receipt.get()).getNextStartedActivity(), "1234567890*ana-maria@nauta.co.cu");

        receipt.pause().resume();
        assertTrue(follow(receipt).get() instanceof EnterCardNumberActivity);
        // After the return, the stored card number is cleared to an empty string.
        assertEquals("", user().getParam(CYUserInformation.Params.CARD_NUMBER));
    }

    @Test
    public void unreachableApiIsReportedToTheUser() throws Exception {
        openCardEntry();
        type(cards.get(), R.id.etEnterCardNumber, "1234567890");
        cards.get().findViewById(R.id.btnNext).performClick();
        // No server is started in this class, so the post fails to connect and CYApi's dialog
        // carries the exception text once the progress dialog has closed.
        waitFor(() -> !cards.get().pbDialog.isShowing());
        assertTrue(dialogMessage().contains("ConnectException"));
        assertNull(shadowOf(cards.get()).getNextStartedActivity());
    }

    @Test
    public void scannedQrCodeFillsTheCardOrIsRefused() {
        // With the permission granted, the scan button starts the scanner at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openCardEntry();
        cards.get().findViewById(R.id.ibQrScan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(cards.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        shadowOf(cards.get()).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "SMSTO:777:PIN 123456789*x"));
        assertEquals("123456789", text(cards.get(), R.id.etEnterCardNumber));

        shadowOf(cards.get()).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://example.com/"));
        assertEquals(app.getString(R.string.wrong_qr_code), dialogMessage());
    }

    @Test
    public void deniedCameraAsksAgainThenInforms() {
        // The rationale flag is set to true, which means the screen should explain why it needs
        // the camera.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        openCardEntry();
        EnterCardNumberActivity activity = cards.get();
        activity.findViewById(R.id.ibQrScan).performClick();
        Object request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // A first refusal while a rationale is due shows the first explanation dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(app.getString(R.string.permission_phone_dialog_1_message), dialogMessage());
        // That dialog's btnDisagree button asks for the permission again, so a new request object
        // is recorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDisagree).performClick();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // A refusal without a rationale, as Android reports once the user chose not to be asked
        // again, shows the second message instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(app.getString(R.string.permission_phone_dialog_2_message), dialogMessage());
    }

    @Test
    public void linksOpenTheBrowser() {
        openCardEntry();
        int[] links = {R.string.shop_locations, R.string.website, R.string.nauta_link};
        String[] addresses = {"http://shortlink.example/Mloz", "http://shortlink.example/links/wG0n", "http://shortlink.example/PteU"};
        for (int i = 0; i < links.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            // Each link is found by its shown text, and the first match is clicked.
            cards.get().getWindow().getDecorView().findViewsWithText(found, app.getString(links[i]), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            Intent browser = shadowOf(cards.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(addresses[i], browser.getDataString());
        }
    }

    @Test
    public void menuOpensEachScreen() {
        openCardEntry();
        // The menu has five items: the four below plus share, which is checked in its own test.
        assertEquals(5, ((Toolbar) cards.get().findViewById(R.id.toolbar)).getMenu().size());
        int[] items = {R.id.action_settings, R.id.action_contact_us, R.id.action_buy_pin, R.id.action_conditions};
        Class<?>[] screens = {SettingsActivity.class, ContactUsActivity.class, BuyPinActivity.class, ConditionsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(cards.get()).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(cards.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Builds the package manager entry for a sharing app, with the activity name and label made
     * from its package.
     */
    private static ResolveInfo sharer(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = packageName;
        return info;
    }

    @Test
    public void shareOffersTheTextAndFacebookItsOwn() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharer("org.example.chat"));
        // The chooser's initial intents are expected in this registration order.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharer("com.facebook.katana"));
        openCardEntry();
        shadowOf(cards.get()).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(cards.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), target.getStringExtra(Intent.EXTRA_TEXT));
        // The main target names no component, so it is the plain send intent with the general
        // text.
        assertNull(target.getComponent());
        Parcelable[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, apps.length);
        assertEquals(app.getString(R.string.share_text), ((Intent) apps[0]).getStringExtra(Intent.EXTRA_TEXT));
        // The second package gets the share_text_facebook text in place of the general one.
        assertEquals(app.getString(R.string.share_text_facebook), ((Intent) apps[1]).getStringExtra(Intent.EXTRA_TEXT));
    }
}
