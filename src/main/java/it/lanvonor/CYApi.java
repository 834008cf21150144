/*
 * Runs each API call on its own worker thread and hands the outcome to one CYApiResult on the main
 * thread. sendRequest posts through post, stores the raw reply with DataProvider and reads it back
 * parsed through JsonParser. deliver then calls onResponse for a reply whose status is "OK", and
 * errorManager for anything else, including a failed connection or an unreadable reply. Only when
 * errorManager returns false does showError put up a dialog.
 */
package it.lanvonor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.lanvonor.models.ApiFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import util.DataProvider;

/**
 * Client of the top-up API. Each request is posted form-encoded to the address in R.string.api_url
 * followed by the function name, off the main thread. The JSON reply is stored for its function,
 * so JsonParser.restoreObject returns it, and the result is handed back on the main thread.
 */
public class CYApi {

    /**
     * Receives the replies: status "OK" goes to onResponse, anything else to errorManager.
     */
    public interface CYApiResult {
        void onResponse(ApiFunctions method, Object response);

        /**
         * Returns true when the error was handled; with false the error is shown to the user.
         */
        Boolean errorManager(ApiFunctions method, Object response, String error_code, String error_msg);
    }

    private final Activity mActivity;
    private final CYApiResult mHandler;

    public CYApi(Activity activity, CYApiResult handler, CYUserInformation userInformation) {
        mActivity = activity;
        mHandler = handler;
    }

    public void sendRequest(final ApiFunctions method, final HashMap<String, String> params) {
        // Nothing is inserted between the two parts, so a constant named GET_BALANCE would be
        // posted to api_url followed directly by "get_balance".
        final String address = mActivity.getString(R.string.api_url) + method.name().toLowerCase();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This text remains the error when no exception occurs but restoreObject yields
                // null, so the user still gets a message.
                String error = "Unreadable reply";
                Object response = null;
                try {
                    // The reply is stored before it is parsed because restoreObject reads it from
                    // storage by function; when post throws, the function's previous reply stays.
                    DataProvider.getInstance(mActivity).setData(method, post(address, params));
                    response = JsonParser.getInstance(mActivity).restoreObject(method);
                } catch (IOException e) {
                    error = e.toString();
                }
                // Reached after both a success and an I/O failure, so the handler hears back in
                // both cases.
                deliver(method, (StandardApiResponse) response, error);
            }
        }).start();
    }

    private void deliver(final ApiFunctions method, final StandardApiResponse response, final String failure) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CYSendUtil.d(CYApi.this, method + " replied " + (response == null ? failure : response.status));
                if (response != null && "OK".equals(response.status)) {
                    mHandler.onResponse(method, response);
                    return;
                }
                // Without a parsed reply the code is null and the message is the failure text;
                // otherwise both come from the reply's error and error_text fields.
                String code = response == null ? null : response.error;
                String message = response == null ? failure : response.error_text;
                if (!mHandler.errorManager(method, response, code, message))
                    showError(message);
            }
        });
    }

    private void showError(String message) {
        if (mActivity.isFinishing())
            return;
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.material_error_dialog);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(R.string.general_api_problem_title);
        ((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
        ((Button) dialog.findViewById(R.id.btnAgree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Joins the parameters as URL-encoded key=value pairs separated by '&', in the map's iteration
     * order, and sends a null value as empty: pin with 12 34 and lang with null give
     * "pin=12+34&lang=" in some order.
     */
    private static String post(String address, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Waits at most 15 s to connect and 30 s per read; running out throws
            // SocketTimeoutException, an IOException, which sendRequest turns into the error text.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // For status 400 and above the error stream is read, so the server's error body still
            // reaches the parser; a null stream leaves the reply empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; )
                reply.write(buffer, 0, n);
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
