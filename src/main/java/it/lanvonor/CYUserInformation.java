package it.lanvonor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

/**
 * This class provides functionality for store user data,
 * the data will be available globally for the application,
 * and will be ready for the current user available at any
 * time. Data set by the user is kept in memory and
 * stored in the shared preferences when apply() is called.
 * <p/>
 */
public class CYUserInformation {

    /**
     * The stored values live under this file name; changing it loses them.
     */
    private static final String USER_PREFS_NAME = "user_cash";
    /**
     * User preferences data Map
     */
    private static HashMap<Params, Object> paramsValues;
    /**
     * Shared preferences reference
     */
    private static SharedPreferences sSharedPreferences;
    /**
     * Singleton instance
     */
    private static CYUserInformation sInstance;

    /**
     * Enums for parameter names
     */
    public enum Params {
        USER_FIRST_NAME,
        USER_LAST_NAME,
        USER_EMAIL,
        USER_MOBILE,
        USER_COUNTRY_CODE,
        USER_COUNTRY_NAME,
        LANGUAGE,
        MOBILE,
        CONDITIONS,
        CARD_NUMBER,
        MOBILE_NUMBER,
        SMS_SCENARIO,
        COUNTRY,
        INDEX_NAUTA_DOMAIN,
        NAUTA_EMAIL_SUFIX,
        NAUTA_EMAIL,
    }

    /**
     * Only the first caller's context is used, since the instance is created once.
     */
    private CYUserInformation(Context context) {
        sSharedPreferences = context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazily created and unsynchronized; later calls ignore their context.
     */
    public static CYUserInformation getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new CYUserInformation(context);
        }
        return sInstance;
    }

    /**
     * A cached in-memory value wins. Otherwise it reads SharedPreferences with defaults "" for
     * strings, false for CONDITIONS and SMS_SCENARIO, and 0 for INDEX_NAUTA_DOMAIN.
     */
    public Object getParam(Params param) {
        Object toReturn = null;
        if (paramsValues != null) {
            toReturn = paramsValues.get(param);
        }
        if (toReturn == null) {
            switch (param) {
                case USER_FIRST_NAME:
                case USER_LAST_NAME:
                case USER_EMAIL:
                case USER_MOBILE:
                case USER_COUNTRY_CODE:
                case USER_COUNTRY_NAME:
                case LANGUAGE:
                case MOBILE:
                case CARD_NUMBER:
                case MOBILE_NUMBER:
                case COUNTRY:
                case NAUTA_EMAIL_SUFIX:
                case NAUTA_EMAIL:
                    // Keys are the enum constant names, so renaming a constant orphans its stored
                    // value.
                    toReturn = sSharedPreferences.getString(param.name(), "");
                    break;
                case CONDITIONS:
                case SMS_SCENARIO:
                    toReturn = sSharedPreferences.getBoolean(param.name(), false);
                    break;
                case INDEX_NAUTA_DOMAIN:
                    toReturn = sSharedPreferences.getInt(param.name(), 0);
                    break;
                default:
                    // Only reached by a Params constant added without a case here.
                    toReturn = null;
                    break;
            }
        }
        return toReturn;
    }

    /**
     * Memory only; nothing is stored until apply(). A null value falls back to SharedPreferences
     * in getParam.
     */
    public void setParam(Params param, Object value) {
        if (paramsValues == null) {
            paramsValues = new HashMap<>();
        }
        paramsValues.put(param, value);
    }

    /**
     * Rewrites every cached entry; the cache is never cleared, so each call writes them all again.
     */
    public void apply() {
        if (paramsValues != null) {

            final SharedPreferences.Editor editor = sSharedPreferences.edit();
            Set<Params> keys = paramsValues.keySet();
            for (Params param : keys) {
                Object value = paramsValues.get(param);
                // The write type follows the runtime type; values of other types, and nulls, are
                // skipped without error.
                if (value instanceof Boolean) {
                    editor.putBoolean(param.name(), (Boolean) value);
                } else if (value instanceof String) {
                    editor.putString(param.name(), (String) value);
                } else if (value instanceof Float) {
                    editor.putFloat(param.name(), (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(param.name(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(param.name(), (Long) value);
                }
            }

            // apply() commits asynchronously.
            editor.apply();
        }
    }

}
