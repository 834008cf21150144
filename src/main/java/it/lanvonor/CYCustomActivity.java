package it.lanvonor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is a abstract class for activities. Provide some functionalities for
 * handle operations and request to CYSEND API
 * <p>
 */
public abstract class CYCustomActivity extends AppCompatActivity {


    private static final String TAG = "APILogs";
    /**
     * Activity references
     */
    public static Class activityClass; // Class of the last stopped activity
    /* Value to identify log in flurry */

    protected static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    protected static final String BUG_SENSE_KEY = "YOUR_MINT_API_KEY";

    /* Google EasyTracker */
    private static EasyTracker sEasyTracker = null;

    public ProgressDialog pbDialog;

    protected Dialog mDialog;
    /**
     * CYSEND API
     */
    protected CYApi mApi;
    /**
     * Result handlers
     */
    protected CYApi.CYApiResult mApiResultHandler;
    /* User Information */
    protected CYUserInformation mUserInformation;

    /**
     * Toolbar
     */
    protected Toolbar toolbar;


    /**
     * Subclasses supply the layout; onCreate passes it to setContentView before looking up
     * R.id.toolbar.
     */
    protected abstract int getLayoutResourceId();

    /**
     * Returning null means initCYSENDAPI is never called, so mApi stays null for that activity.
     */
    protected abstract CYApi.CYApiResult cysendAPIHandler();
    /**
     * ---- Android Activity Life Cycle ----
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below finds nothing.
        setContentView(getLayoutResourceId());
        /**
         * USER Information Initializations
         */
        mUserInformation = CYUserInformation.getInstance(this);

        // The toolbar is optional: layouts without R.id.toolbar keep the default action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // sEasyTracker is only assigned here, outside DEV_MODE. onStop and sendEasyTracker use it
        // under the same condition.
        if (!CYSendUtil.DEV_MODE) {
            // get a Flurry Agent
            FlurryAgent.init(this, FLURRY_KEY);
            // set logs to false for upload with real App
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.onStartSession(this, FLURRY_KEY);
            /* Bug tracker for reports */
            Mint.initAndStartSession(this, BUG_SENSE_KEY);
            // Get easy tracker instance
            sEasyTracker = EasyTracker.getInstance(this);
        }
        // Create handler for REST result
        mApiResultHandler = cysendAPIHandler();
        // The API client exists only when the subclass returned a handler.
        if (mApiResultHandler != null) {
            initCYSENDAPI();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        CYSendUtil.d(this,"onSaveInstanceState()");
        // Writes in-memory user params to SharedPreferences whenever state is saved.
        mUserInformation.apply();
    }

    /**
     * Analytics activity tracking starts only outside DEV_MODE and when R.bool.analytics_enabled
     * is true.
     */
    @Override
    protected void onStart() {
        /**
         * Google Analytics start session
         */
        if ( !CYSendUtil.DEV_MODE && getResources().getBoolean(R.bool.analytics_enabled))
            EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (!CYSendUtil.DEV_MODE) {
            // Disable flurry
            FlurryAgent.onEndSession(this);
            // GA tracker, stopped only where onStart started it
            if (getResources().getBoolean(R.bool.analytics_enabled))
                sEasyTracker.activityStop(this);
        }
        // Records the class of the last stopped activity. Any onDestroy sets it back to null,
        // whichever class it held.
        activityClass = this.getClass();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Returns the same singleton once created, so this only refreshes the field.
        mUserInformation = CYUserInformation.getInstance(this);
        // Holds the simple name while this activity is resumed; onPause clears it to null.
        CYSendUtil.sRunningActivity = this.getClass().getSimpleName();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the Flurry session that onCreate started, so a restart starts it again.
        if (!CYSendUtil.DEV_MODE)
            FlurryAgent.onStartSession(this, FLURRY_KEY);
    }

    @Override
    protected void onDestroy() {
        // Dismiss the progress dialog
        if (pbDialog != null && pbDialog.isShowing()) {
            pbDialog.dismiss();
        }
        activityClass = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CYSendUtil.d(this,"Pause activity: " + this.getClass().getSimpleName());
        CYSendUtil.sRunningActivity = null;
        // Persists the cached params on every pause, so values set on this screen are stored
        // before it leaves the foreground.
        mUserInformation.apply();
        super.onPause();
    }


    private void initCYSENDAPI() {
        mApi = new CYApi(this, mApiResultHandler , mUserInformation);
        // LANGUAGE is only cached in memory here; it reaches SharedPreferences at the next
        // apply().
        mUserInformation.setParam(CYUserInformation.Params.LANGUAGE, getPhoneData());
    }




    /**
     * A locale with no "_" is returned unchanged, e.g. "it" stays "it".
     */
    public String getPhoneData() {
        // Keep only the language part of the locale (e.g. "en" from "en_US")
        String mPhoneLanguage = Locale.getDefault().toString();
        if (mPhoneLanguage.contains("_")) {
            mPhoneLanguage = mPhoneLanguage.split("_")[0];
        }

        return mPhoneLanguage;
    }

    /**
     * Does nothing in DEV_MODE.
     */
    public void sendFlurryLog(String log, Map<String, String> params, boolean state) {
        if (!CYSendUtil.DEV_MODE)
            FlurryAgent.logEvent(log, params, state);
    }

    /**
     * Does nothing in DEV_MODE; otherwise relies on sEasyTracker set in onCreate.
     */
    public void sendEasyTracker(String category, String action, String label, Long value) {
        if (!CYSendUtil.DEV_MODE)
            sEasyTracker.send(MapBuilder.createEvent(category, action, label, value).build());

    }


    /** BASIC ACTIVITY FEATURES SETTINGS, ABOUT, CONTACT US, SHARE ETC **/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if((Boolean)mUserInformation.getParam(CYUserInformation.Params.CONDITIONS) &&
                (!getClass().getSimpleName().equals("SettingsActivity") &&
                !getClass().getSimpleName().equals("ContactUsActivity") &&
                !getClass().getSimpleName().equals("BuyPinActivity") &&
                !getClass().getSimpleName().equals("ConditionsActivity"))) {
            // Inflated only when CONDITIONS is true and this is not Settings, ContactUs, BuyPin or
            // Conditions. Those screens get no menu. The cast relies on CONDITIONS holding a
            // Boolean.
            getMenuInflater().inflate(R.menu.menu, menu);
        }
        // Returning true displays the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Stays null when the chosen entry is the current screen, so no second copy is started.
        Intent intentToOpen = null;

        //pull up side menu actions
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just closes this screen.
                finish();
                break;
            case R.id.action_settings:
                // Screens are matched by simple class name, so renaming one of these classes
                // breaks the check.
                if (!this.getClass().getSimpleName().equals("SettingsActivity"))
                    intentToOpen = new Intent(CYCustomActivity.this, SettingsActivity.class);
                break;
            case R.id.action_contact_us:
                if (!this.getClass().getSimpleName().equals("ContactUsActivity"))
                    intentToOpen = new Intent(this, ContactUsActivity.class);
                break;
            case R.id.action_buy_pin:
                if (!this.getClass().getSimpleName().equals("BuyPinActivity"))
                    intentToOpen = new Intent(this, BuyPinActivity.class);
                break;
            case R.id.action_conditions:
                if (!this.getClass().getSimpleName().equals("ConditionsActivity"))
                    intentToOpen = new Intent(this, ConditionsActivity.class);
                break;
            case R.id.action_share:
                sharePost();
                break;
        }
        if (intentToOpen != null)
            startActivity(intentToOpen);
        // Always delegates to super, whether or not the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    protected void sharePost() {
        try {
            /* Create the Intent object of this sample */
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            emailIntent.setType("text/plain");

            final PackageManager pm = getPackageManager();
            Intent openInChooser = Intent.createChooser(emailIntent, getString(R.string.share_using));

            // Flag 0 lists every activity that accepts ACTION_SEND with text/plain.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                // Packages whose name contains "android.email" only get setPackage on the shared
                // intent and are not added to the extra list.
                if (packageName.contains("android.email")) {
                    emailIntent.setPackage(packageName);
                } else {

                    // Each app gets its own copy, so the chooser's own intent keeps no component
                    // and the plain text.
                    Intent appIntent = new Intent(emailIntent);
                    appIntent.setComponent(
                            new ComponentName(
                                    packageName,
                                    ri.activityInfo.name));
                    if (packageName.contains("facebook")) {
                        appIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_facebook));
                    } else {
                        appIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                    }

                    intentList.add(new LabeledIntent(appIntent, packageName, ri.loadLabel(pm), ri.icon));
                }

            }

            // convert intentList to array
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            // The labelled intents are offered in the chooser alongside its own targets.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            startActivity(openInChooser);
        } catch (Exception e) {
            // Any failure is only logged, and the share silently does nothing.
            e.printStackTrace();
        }
    }

    public void goToEnterCardNumberActivity() {

        // Does nothing when already on EnterCardNumberActivity; otherwise the current screen is
        // finished so it is left off the back stack.
        if (!this.getClass().getSimpleName().equals("EnterCardNumberActivity")) {
            Intent iEnterCardNumber = new Intent(this, EnterCardNumberActivity.class);
            startActivity(iEnterCardNumber);
            finish();
        }
    }

}
