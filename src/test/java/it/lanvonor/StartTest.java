package it.lanvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountryGeocoder.class)
public class StartTest extends AppTestBase {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void launcherLeadsThroughConditionsToCardEntry() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> preloader.get().isFinishing());

        ActivityController<? extends Activity> conditions = follow(preloader);
        assertTrue(conditions.get() instanceof FirstConditionsActivity);
        conditions.get().findViewById(R.id.btnAccept).performClick();

        assertTrue(follow(conditions).get() instanceof EnterCardNumberActivity);
        assertTrue(app.getSharedPreferences("user_cash", Context.MODE_PRIVATE).getBoolean("CONDITIONS", false));
    }

    /** Feeds the system's denial back and returns the dialog that the screen shows. */
    private Dialog deny(ActivityController<PreloaderActivity> preloader) {
        preloader.get().onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deniedLocationInformsThenGoesOn() throws Exception {
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> shadowOf(preloader.get()).getLastRequestedPermission() != null);
        Dialog dialog = deny(preloader);
        assertEquals(app.getString(R.string.permission_phone_dialog_2_message), dialogMessage());
        dialog.findViewById(R.id.btnAgree).performClick();
        assertTrue(follow(preloader).get() instanceof FirstConditionsActivity);
    }

    @Test
    public void deniedLocationWithRationaleAsksAgainOrSkips() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> shadowOf(preloader.get()).getLastRequestedPermission() != null);
        Object firstRequest = shadowOf(preloader.get()).getLastRequestedPermission();

        deny(preloader);
        assertEquals(app.getString(R.string.permission_phone_dialog_1_message), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDisagree).performClick();
        assertNotSame(firstRequest, shadowOf(preloader.get()).getLastRequestedPermission());

        deny(preloader).findViewById(R.id.btnAgree).performClick();
        assertTrue(follow(preloader).get() instanceof FirstConditionsActivity);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void countryComesFromLastKnownFixIntoSettings() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(manager.getBestProvider(new Criteria(), true), at(41.9, 12.5));
        user().setParam(CYUserInformation.Params.CONDITIONS, true);
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> "IT".equals(user().getParam(CYUserInformation.Params.COUNTRY)) && preloader.get().isFinishing());
        assertTrue(follow(preloader).get() instanceof EnterCardNumberActivity);

        ActivityController<SettingsActivity> settings = start(SettingsActivity.class);
        assertEquals("Italy", text(settings.get(), R.id.tvCountry));
        assertEquals("+39", text(settings.get(), R.id.etCountryNumber));
    }

    @Test
    public void locationGrantedInTheSystemDialogIsLookedUpOffTheMainThread() throws Exception {
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> shadowOf(preloader.get()).getLastRequestedPermission() != null);
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(manager.getBestProvider(new Criteria(), true), at(41.9, 12.5));
        preloader.get().onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "IT".equals(user().getParam(CYUserInformation.Params.COUNTRY)));
        assertNotSame(Looper.getMainLooper().getThread(), CountryGeocoder.caller);
    }

    @Test
    public void countryComesFromALaterFix() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> preloader.get().isFinishing());
        waitFor(() -> {
            shadowOf(manager).simulateLocation(at(23.1, -82.4));
            return "CU".equals(user().getParam(CYUserInformation.Params.COUNTRY));
        });
        assertNotSame(Looper.getMainLooper().getThread(), CountryGeocoder.caller);
    }
}
