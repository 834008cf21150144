package util;

/**
 * Base64 encoding, handed on to the platform's encoder.
 */
public class Base64 {

    /**
     * lineSep breaks the output into lines of 76 characters ended by CRLF.
     */
    public static String encodeToString(byte[] data, boolean lineSep) {
        return android.util.Base64.encodeToString(data,
                lineSep ? android.util.Base64.CRLF : android.util.Base64.NO_WRAP);
    }
}
