package it.lanvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Settings, the support call and the screens opened from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndContactTest extends AppTestBase {

    @Before
    public void acceptConditions() {
        user().setParam(CYUserInformation.Params.CONDITIONS, true);
    }

    @Test
    public void settingsAreSavedAndSurviveARestart() throws Exception {
        ActivityController<SettingsActivity> settings = start(SettingsActivity.class);
        Activity screen = settings.get();
        assertEquals(View.GONE, screen.findViewById(R.id.btnBack).getVisibility());
        type(screen, R.id.etFirstName, "Ana3");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etFirstName, "Ana");
        type(screen, R.id.etEmail, "ana@example.com");
        screen.findViewById(R.id.tvCountry).performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.lvCountries);
        int cuba = Arrays.asList(app.getResources().getStringArray(R.array.name)).indexOf("Cuba");
        countries.performItemClick(null, cuba, cuba);
        type(screen, R.id.etMobilePhoneNumber, "52123456");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.user_info_stored), dialogMessage());

        settings.pause().stop().destroy();
        resetProcess();
        screen = start(SettingsActivity.class).get();
        assertEquals("Ana", text(screen, R.id.etFirstName));
        assertEquals("ana@example.com", text(screen, R.id.etEmail));
        assertEquals("Cuba", text(screen, R.id.tvCountry));
        assertEquals("+53", text(screen, R.id.etCountryNumber));
        assertEquals("52123456", text(screen, R.id.etMobilePhoneNumber));
    }

    @Test
    public void savingWithoutACountryKeepsThePhoneLockedUntilOneIsPicked() {
        Activity screen = start(SettingsActivity.class).get();
        type(screen, R.id.etFirstName, "Ana");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("", user().getParam(CYUserInformation.Params.USER_COUNTRY_NAME));
        screen = start(SettingsActivity.class).get();
        assertEquals(app.getString(R.string.select_country), text(screen, R.id.tvCountry));
        assertEquals(InputType.TYPE_NULL, ((EditText) screen.findViewById(R.id.etMobilePhoneNumber)).getInputType());
    }

    @Test
    public void supportCallNeedsThePermission() {
        Activity contact = start(ContactUsActivity.class).get();
        contact.findViewById(R.id.tvMobile).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        contact.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_phone_dialog_2_message), dialogMessage());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.tvMobile).performClick();
        Intent call = nextStarted(contact);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(R.string.support_phone_full), call.getDataString());
    }

    @Test
    public void menuScreensShowTheirTextWithoutMenuAndCloseOnUp() {
        Class<?>[] screens = {BuyPinActivity.class, ConditionsActivity.class, SettingsActivity.class, ContactUsActivity.class};
        for (Class<?> type : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<? extends Activity>) type).get();
            assertEquals(0, ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().size());
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
        }
        Activity buyPin = start(BuyPinActivity.class).get();
        assertTrue(text(buyPin, R.id.tvFirstConditions).startsWith("Buy a PIN"));
        assertEquals(View.GONE, buyPin.findViewById(R.id.btnAccept).getVisibility());
        assertTrue(text(start(ConditionsActivity.class).get(), R.id.tvFirstConditions).startsWith("Terms and conditions"));
    }

    @Test
    public void formPatternsTakeBothPhoneFormsAndNoEmptyValue() {
        assertTrue(CYSendUtil.regExp("+393331234567", CYSendUtil.Expressions.PHONE));
        assertTrue(CYSendUtil.regExp("3331234567", CYSendUtil.Expressions.PHONE));
        assertFalse(CYSendUtil.regExp("333-CALL-ME", CYSendUtil.Expressions.PHONE));
        for (CYSendUtil.Expressions expression : CYSendUtil.Expressions.values())
            assertFalse(expression.name(), CYSendUtil.regExp("", expression));
    }
}
