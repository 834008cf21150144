package it.lanvonor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherLeadsThroughConditionsToCardEntry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<PreloaderActivity> preloader = start(PreloaderActivity.class);
        waitFor(() -> preloader.get().isFinishing());

        ActivityController<? extends Activity> conditions = follow(preloader);
        assertTrue(conditions.get() instanceof FirstConditionsActivity);
        conditions.get().findViewById(R.id.btnAccept).performClick();

        assertTrue(follow(conditions).get() instanceof EnterCardNumberActivity);
        assertTrue(app.getSharedPreferences("user_cash", Context.MODE_PRIVATE).getBoolean("CONDITIONS", false));
    }
}
