package it.lanvonor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Shared helpers: logging, the connection check and the input patterns of the forms.
 */
public class CYSendUtil {

    /**
     * In DEV_MODE analytics stay off, debug logs are written and SMS bodies are marked as tests.
     */
    public static final boolean DEV_MODE = false;

    /**
     * Simple name of the resumed activity, or null while none is resumed.
     */
    public static String sRunningActivity = null;

    public enum Expressions {
        NAME, EMAIL, PHONE, MESSAGE
    }

    private static final Pattern NAME = Pattern.compile("[\\p{L} .'-]{1,50}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{6,15}");
    private static final Pattern MESSAGE = Pattern.compile("(?s)\\s*\\S.*");

    public static void d(Object from, String message) {
        if (DEV_MODE)
            Log.d(from.getClass().getSimpleName(), message);
    }

    public static void i(Object from, String message) {
        Log.i(from.getClass().getSimpleName(), message);
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the whole value matches the pattern; an empty value matches none.
     */
    public static boolean regExp(String value, Expressions expression) {
        Pattern pattern;
        switch (expression) {
            case NAME:
                pattern = NAME;
                break;
            case EMAIL:
                pattern = EMAIL;
                break;
            case PHONE:
                pattern = PHONE;
                break;
            default:
                pattern = MESSAGE;
                break;
        }
        return value != null && pattern.matcher(value).matches();
    }
}
