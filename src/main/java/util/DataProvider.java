package util;

import android.content.Context;
import android.content.SharedPreferences;

import it.lanvonor.models.ApiFunctions;

/**
 * Keeps the last reply of each API function as text in the shared preferences.
 */
public class DataProvider {

    private static final String PREFS_NAME = "api_data";

    private static DataProvider sInstance = null;

    private SharedPreferences mPreferences;

    private DataProvider(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DataProvider getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DataProvider(context);

        return sInstance;
    }

    /**
     * Returns "" when nothing is stored for the function.
     */
    public String getData(ApiFunctions method) {
        return mPreferences.getString(method.name(), "");
    }

    public void setData(ApiFunctions method, String data) {
        mPreferences.edit().putString(method.name(), data).apply();
    }
}
