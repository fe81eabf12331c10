/*
 * Sends app requests in two network steps and manages the loading dialog around them. get posts a
 * JSON body with device details and a SHA-256 hash of the parameters to the auth URL. On success
 * it builds a key from the response, decrypts the service URL with it, and hands over to connect,
 * which encrypts the request field into a GET URL and decrypts the reply. The reply is then routed
 * by operation code to the ResponseListener, a toast or the SuccessDialog screen. The request
 * field must be set before get is called, because connect sends that field while params is only
 * hashed.
 */
package com.galtalor.recursiveClasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.galtalor.R;
import com.galtalor.launch.Login;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    /**
     * Plain-text request that connect encrypts and sends. It is read inside get's response
     * callback, so it must hold the request before get runs and should stay unchanged until the
     * auth reply arrives.
     */
    public String request;
    public Prefs ps;
    /**
     * Set by promptUser to the network prompt dialog; null until then.
     */
    public Dialog netLog = null;
    public GMethods gm = new GMethods();
    /**
     * cancelHandler and cancelRunnable reveal the loading dialog's cancel link after a delay. The
     * dialog's cancel listener removes the pending runnable, so the link cannot reappear after the
     * dialog closes.
     */
    private final Handler cancelHandler = new Handler();
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelTrx.setVisibility(View.VISIBLE);
            gm.fade_In(cancelTrx);
        }
    };
    private Context context;
    private TextView progressMessage;
    private Dialog loadDialog;
    /**
     * Last tag value stored to Prefs; get and connect each raise it by one before sending.
     */
    private int tag;
    /**
     * Stays null if the Crypt constructor throws, because the constructor below only prints those
     * exceptions.
     */
    private Crypt crypt;
    private TextView cancelTrx;

    /**
     * Builds the loading dialog once per handler; progressDialog later shows or cancels this same
     * instance.
     */
    public RequestHandler(Context context) {
        try {
            crypt = new Crypt();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        this.context = context;

        ps = new Prefs(context) {
        };

        loadDialog = new Dialog(context);
        loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.dialog_loading);

        // Back presses and outside touches cannot close the loading dialog. Only the cancel link,
        // or progressDialog with a status other than 1, does.
        loadDialog.setCancelable(false);
        progressMessage = loadDialog.findViewById(R.id.messageText);
        cancelTrx = loadDialog.findViewById(R.id.cancelReq);

        // Cancelling rather than dismissing fires the cancel listener below, which clears the
        // delayed runnable.
        cancelTrx.setOnClickListener(view -> {
            gm.ToastMessageLong(context, context.getString(R.string.cancelRequest));
            loadDialog.cancel();
        });

        // Hidden at first; cancelRunnable makes it visible only after the delay posted by
        // progressDialog.
        cancelTrx.setVisibility(View.GONE);

        loadDialog.setOnCancelListener(dialogInterface -> {
            cancelHandler.removeCallbacks(cancelRunnable);
            cancelTrx.setVisibility(View.GONE);
            dialogInterface.dismiss();
        });
    }

    /**
     * Returns true only when the active network is mobile or Wi-Fi. No active network, another
     * network type, or any exception from the connectivity service gives false.
     */
    private boolean isNet(Context context) {
        final int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            for (int networkType : networkTypes) {
                if (networkInfo != null &&
                        networkInfo.getType() == networkType) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Shows a non-cancelable prompt about the internet connection. Its yes button opens the system
     * Settings screen, and its no button just closes the prompt.
     */
    public void promptUser(Activity alertActivity) {
        netLog = new Dialog(alertActivity);
        netLog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        netLog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        netLog.setContentView(R.layout.dialog_confirm);

        TextView titleText = netLog.findViewById(R.id.dialog_title);
        TextView messageText = netLog.findViewById(R.id.dialog_message);
        TextView noButton = netLog.findViewById(R.id.noBTN);
        TextView yesButton = netLog.findViewById(R.id.yesBTN);

        titleText.setText(context.getString(R.string.internet));
        messageText.setText(context.getString(R.string.internetEnable));
        yesButton.setText(context.getString(R.string.settings));

        noButton.setOnClickListener(view -> netLog.dismiss());

        yesButton.setOnClickListener(view -> {
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            alertActivity.startActivity(settings);
            netLog.dismiss();
        });

        netLog.setCancelable(false);
        netLog.show();
    }

    /**
     * On each broadcast it receives, checks connectivity and re-broadcasts action ON or OFF
     * through the receiving context, for receivers registered for those actions.
     */
    public final BroadcastReceiver Network = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            // Connectivity is judged both by isNet on the handler's own context and by the
            // broadcast's no-connectivity extra, which defaults to false when missing.
            if (isNet(RequestHandler.this.context) && !noConn) {
                Intent enable = new Intent("ON");
                context.sendBroadcast(enable);
            } else {
                Toast toast = Toast.makeText(context, reason, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 100);
                // The reason extra can be absent, so the toast appears only when it carries text;
                // the OFF broadcast is sent either way.
                if (reason != null)
                    toast.show();
                Intent turnOff = new Intent("OFF");
                context.sendBroadcast(turnOff);
            }
        }
    };

    /**
     * A status of 1 removes the Prefs idle runnable from its handler and shows the loading dialog.
     * Any other value cancels the dialog, which through the cancel listener also drops the pending
     * cancel-link runnable and hides the link.
     */
    public void progressDialog(String status) {
        if (status.equals("1")) {
            // Offer the cancel option after 46 seconds
            ps.idleHandler.removeCallbacks(ps.idleRunnable);
            cancelHandler.postDelayed(cancelRunnable, 46000);
            loadDialog.show();
        } else {
            loadDialog.cancel();
        }
    }

    /**
     * Sets the loading text and fades it in; get calls this before showing the dialog, so the
     * message is in place when the dialog appears.
     */
    private void setProgressDialogMessage(String message) {
        progressMessage.setText(message);
        gm.fade_In(progressMessage);
    }

    /**
     * Builds the colon-separated trailer appended to most requests. For customer 42, app name X
     * and version 3 it returns CUSTOMERID:42:APPNAME:X:VERSION:3:TRXSOURCE:APP:.
     */
    public String end() {
        // An empty stored customer ID is replaced by the result of crypt.D_T, whatever the
        // country.
        String customerID = ps.getCustomerID().equals("") ? ps.getCountry().equalsIgnoreCase("KENYA") ? crypt.D_T("") : crypt.D_T("") : ps.getCustomerID();
        return "CUSTOMERID:" + customerID + ":APPNAME:" + ps.getAppName() + ":VERSION:" + ps.version() + ":TRXSOURCE:APP:";
    }

    /**
     * Appends the result of crypt.D_T to input, hashes the combined string with SHA-256 using the
     * charset named by R.string.utf, and returns lowercase hex, so 32 bytes become 64 characters.
     */
    private String hashRequest(String input) {
        String salted = input + crypt.D_T("");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hashBytes = new byte[0];
        try {
            hashBytes = md.digest(salted.getBytes(context.getString(R.string.utf)));
        } catch (UnsupportedEncodingException e) {
            // If that charset is unsupported, hashBytes stays empty and the method returns an
            // empty string.
            e.printStackTrace();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hashBytes) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 becomes ff rather than
            // ffffffff. The padding below turns 0x0a into 0a, so every byte takes two characters.
            String hs = Integer.toHexString(b & 0xff);
            if (hs.length() == 1)
                hex.append('0');
            hex.append(hs);
        }
        return hex.toString();
    }

    public interface R2Activity {
        void communicate(Bundle bundle);
    }

    /**
     * First step: posts device and location details plus the hash of params to authUrl, and on a
     * 000 or OK reply hands over to connect. params gets the end() trailer except for
     * REG-M-BANKING, RS and RV, so the hash covers the trailer too.
     */
    public void get(final ResponseListener result, String params, String message, String operation) {
        tag = ps.getTag() + 1;
        ps.saveTag(String.valueOf(tag));
        boolean noTrailer = operation.equals("REG-M-BANKING") || operation.equals("RS") || operation.equals("RV");
        if (!noTrailer)
            params += end();
        //SHA-256
        JSONObject body = new JSONObject();
        try {
            body.put("MobileNumber", ps.getUserPhone())
                    .put("Device", ps.getIMEI())
                    .put("lat", ps.getLatitude())
                    .put("longit", ps.getLongitude())
                    .put("rashi", hashRequest(params))
                    .put("appName", ps.getAppName())
                    .put("codeBase", "ANDROID");
        } catch (JSONException e) {
            gm.LogThis("JSONException \u25ba " + e.getMessage());
        }
        // Operations whose code contains BK run without the loading dialog, so the later
        // progressDialog("0") calls only cancel a dialog that is not showing.
        if (!operation.contains("BK")) {
            setProgressDialogMessage(message);
            progressDialog("1");
        }
        AndroidNetworking.post(authUrl())
                .addJSONObjectBody(body)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            switch (response.getString("respCode")) {
                                case "000":
                                case "OK":
                                    // retrieve token and payload;
                                    String token = response.getString("token");
                                    String payload = response.getString("payload");
                                    String data = response.getString("data");
                                    JSONObject payloadJson = new JSONObject(payload);
                                    String device = payloadJson.getString("Device");
                                    String uri = payloadJson.getString("Uri");
                                    // data holds a bracketed list of indices into the Device
                                    // string, and the characters at those indices, in list order,
                                    // form the key. For data [2,0,3] and Device ABCD, the key is
                                    // CAD.
                                    String[] keyIndexes = data.replace("[", "").replace("]", "").split(",");
                                    String key = "";
                                    char[] deviceChars = device.toCharArray();
                                    for (String value : keyIndexes) {
                                        key = String.format("%s%s", key, deviceChars[Integer.valueOf(value)]);
                                    }
                                    // The decrypted Uri is the service address; connect appends
                                    // ?c=S and the encrypted request to it.
                                    String serviceUrl = crypt.decryptWithPassword(uri, key);
                                    //send Req
                                    String url = serviceUrl + "?c=S";
                                    // Passes the request field, not params, to connect, together
                                    // with the token that connect puts in its header.
                                    connect(request, url, key, result, token, operation);
                                    break;

                                default:
                                     {
                                        // Any other response code closes the loading dialog and
                                        // shows the server's message field as a toast.
                                        progressDialog("0");
                                        CharSequence text = response.getString("message");
                                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                                        toast.show();
                                        break;
                                    }
                            }
                        } catch (JSONException t) {
                            // A missing field in the reply or in the payload lands here, which
                            // closes the dialog and asks the user to try later.
                            gm.LogThis("JSON Response Error \u25ba " + t.getMessage());
                            progressDialog("0");
                            gm.ToastMessageLong(context, context.getString(R.string.tokenTryLater));
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        // A network failure on the auth step always shows the alert dialog,
                        // whatever the operation.
                        gm.LogThis("ANetworking Error \u25ba " + e.getMessage());
                        progressDialog("0");
                        gm.myDialog(context, context.getString(R.string.alert), context.getString(R.string.connectionFail));
                    }
                });
    }

    /**
     * Second step: encrypts request with key, appends it to url, and sends it as a GET that
     * carries the token in header T. The end() trailer is added except for REG-M-BANKING,
     * REG-M-BANKING-VERIFY, RS and RV.
     */
    private void connect(String request, String url, final String key, final ResponseListener resp, final String token, final String operation) {
        tag = ps.getTag() + 1;
        ps.saveTag(String.valueOf(tag));
        boolean noTrailer = operation.equals("REG-M-BANKING") || operation.equals("RS") || operation.equals("RV") || operation.equals("REG-M-BANKING-VERIFY");
        if (!noTrailer)
            request = request.concat(end());

        AndroidNetworking.get(url + crypt.encryptForUrl(request, key))
                .addHeaders("T", token)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // strip the HTML doctype and line breaks
                            String reply = response.replace("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">", "");
                            // After stripping, the remaining text is decrypted with the same key
                            // that encrypted the request.
                            reply = reply.replace("\r\n", "");
                            reply = crypt.decryptWithPassword(reply, key);
                            // On the Login screen, and for CON and CUST-NO, the decrypted reply
                            // goes straight to the listener and the loading dialog is left open
                            // here.
                            if (((Activity) context).getClass().equals(Login.class) || operation.equals("CON") || operation.equals("CUST-NO")) {
                                resp.onResponse(reply, operation);
                            } else {
                                progressDialog("0");
                                // These operations receive the whole decrypted reply; all other
                                // operations have it parsed as colon-separated fields.
                                if (operation.equals("REG-M-BANKING") || operation.equals("REG-M-BANKING-VERIFY") || operation.equals("LOAN-LMT") || operation.equals("LOAN-CAL") || operation.equals("LOAN-ACCS") || operation.equals("LOAN-APPLY") || operation.equals("LOAN-BAL") || operation.equals("LOAN-PAY-MPESA") || operation.equals("LOAN-PAY-FOSA") || operation.equals("RS") || operation.equals("RV"))
                                    resp.onResponse(reply, operation);
                                else {
                                    // fields[1] holds the response code and fields[3] the message.
                                    // For reply A:000:B:Done the listener gets Done; a reply with
                                    // fewer than four fields throws and is handled by the catch
                                    // below.
                                    String[] fields = reply.split(":");

                                    boolean success;
                                    switch (fields[1]) {
                                        default:
                                            success = false;
                                            break;
                                        case "000":
                                        case "OK":
                                            success = true;
                                            break;
                                    }
                                    if (success) {
                                        resp.onResponse(fields[3], operation);
                                    } else {
                                        // Failures for BK, MIN, SMM, QPL and BEN-containing
                                        // operations are shown as toasts. Failures for all other
                                        // operations set the missed-transaction flag and open
                                        // SuccessDialog, which then shows its fail image.
                                        if (operation.contains("BK")) {
                                            Toast t = Toast.makeText(context, fields[3], Toast.LENGTH_LONG);
                                            t.setGravity(Gravity.BOTTOM, 0, 100);
                                            t.show();
                                        } else {
                                            if (operation.equals("MIN") || operation.equals("SMM") || operation.equals("QPL") || operation.contains("BEN")) {
                                                Toast t = Toast.makeText(context, fields[3], Toast.LENGTH_LONG);
                                                t.setGravity(Gravity.BOTTOM, 0, 100);
                                                t.show();
                                            } else {
                                                ps.saveMissTrx(true);
                                                context.startActivity(new Intent(context, SuccessDialog.class).putExtra("message", fields[3]));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while decrypting or parsing ends here. Similar
                            // operation groups then decide between a toast and SuccessDialog with
                            // the try-later text.
                            progressDialog("0");
                            gm.LogThis("Format Error \u25ba " + e.getMessage());
                            if (operation.contains("BK") || operation.contains("MIN") || operation.equals("SMM") || operation.equals("QPL") || operation.contains("BEN")) {
                                gm.ToastMessageLong(context, context.getString(R.string.tryLater));
                            } else {
                                ps.saveMissTrx(true);
                                context.startActivity(new Intent(context, SuccessDialog.class).putExtra("message", context.getString(R.string.tryLater)));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        gm.LogThis("ANetworking Error \u25ba " + anError.getMessage());
                        progressDialog("0");
                        // Connection failures on this step show a toast for BK, MIN and SMM
                        // operations and the alert dialog for all others.
                        if (operation.contains("BK") || operation.contains("MIN") || operation.equals("SMM")) {
                            gm.ToastMessageLong(context, context.getString(R.string.connectionFail));
                        } else {
                            gm.myDialog(context, context.getString(R.string.alert), context.getString(R.string.connectionFail));
                        }
                    }
                });
    }

    /**
     * The property is read on every call, so a change to galtalor.authUrl applies to the next get.
     */
    private String authUrl() {
        // the setting galtalor.authUrl points the app at another auth server, such as the stand-in here
        return System.getProperty("galtalor.authUrl", "https://auth-server.example/AuthServ/api/auth/apps");
    }

    /**
     * Receives the result together with its operation code, so one listener can serve several
     * operations. Depending on the operation, result is the whole decrypted reply or only its
     * fourth colon-separated field.
     */
    public interface ResponseListener {
        void onResponse(String result, String operation);
    }
}
