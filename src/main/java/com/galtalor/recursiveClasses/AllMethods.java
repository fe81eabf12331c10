package com.galtalor.recursiveClasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galtalor.R;
import com.galtalor.launch.AppSettings;
import com.galtalor.launch.Login;
import com.galtalor.shoppersMenu.AboutUs;
import com.galtalor.shoppersMenu.Payments;
import com.galtalor.shoppersMenu.ShoppersContact;
import com.galtalor.shoppersMenu.ShoppersMainMenu;
import com.galtalor.shoppersMenu.ShoppersMobileMoney;
import com.galtalor.shoppersMenu.StandingOrder;
import com.galtalor.shoppersMenu.Statement;
import com.galtalor.shoppersMenu.StopPayment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static android.content.Context.MODE_PRIVATE;

public class AllMethods {

    private final Context context;
    public static String AC_STATUS_PREFS = "AcStatusPrefsFile" ;
    SharedPreferences prefs = null ;
    private final String APP_PREFS = D_T("");
    // Create the progressDialog
    private final Dialog loadDialog;
    private final TextView progressMessage;
    private final TextView cancelTrx;
    private static final String AreaCode = "254" ;
    private final Handler cancelHandler = new Handler();
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelTrx.setVisibility(View.VISIBLE);
            animate_Text(cancelTrx);
        }
    };

    public void setBecomeMemberVerify(String firstKey, String firstValue, String secondKey, String secondValue) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AC_STATUS_PREFS , MODE_PRIVATE).edit();
        editor.putString(firstKey, firstValue);
        editor.putString(secondKey, secondValue);
        editor.apply();
    }

    public String getBecomeMemberVerify(String firstKey , String secondKey) {

        prefs = context.getSharedPreferences(AC_STATUS_PREFS, MODE_PRIVATE);
        return prefs.getString(firstKey,null)+"$$"+prefs.getString(secondKey,null);
    }

    public AllMethods(Context context) {
        this.context = context;

        // Create the progressDialog
        loadDialog = new Dialog(context);
        loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.dialog_loading);
        loadDialog.setCancelable(true);
        progressMessage = loadDialog.findViewById(R.id.messageText);
        cancelTrx = loadDialog.findViewById(R.id.cancelReq);
        cancelTrx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDialog.cancel();
                ToastMessageLong(context, context.getString(R.string
                        .cancelRequest));
            }
        });
        cancelTrx.setVisibility(View.GONE);
        loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (stringRequest != null) {
                    stringRequest.cancel();
                }
                stringRequest = null;
                cancelHandler.removeCallbacks(cancelRunnable);
                cancelTrx.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
    }

    public int getIdleTime() {
        int seconds = 0;
        try {
            seconds = Integer.parseInt(getPref("TIME"));
        }catch (NumberFormatException ex){
            LogThis("NumberFormatException ☼ "+ex.getMessage());
        }
        return seconds;
    }
    public void saveIdleTime(String seconds) {
        savePref("TIME", seconds);
    }

    public String getCountry() {
        return getPref("COUNTRY");
    }
    public void saveCountry(String imei) {
        savePref("COUNTRY", imei);
    }

    public String getAppName() {
        return getPref("APPNAME");
    }
    public void saveAppName() {
        savePref("APPNAME", "EXAMPLEAPP");
    }

    public String getBankID() {
        return getPref("BANKID");
    }
    public void saveBankID() {
        savePref("BANKID", "9918");
    }

    public String getIfFirstDownload() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        return D_T(prefs.getString("ISFIRST", ""));
    }
    public void saveIsFirstDownload() {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit();
        editor.putString("ISFIRST", E_P("NO"));
        editor.apply();
    }

    public String getIMEI() {
        return getPref("IMEI");
    }
    public void saveIMEI(String imei) {
        savePref("IMEI", imei);
    }

    public String getCustomerIdLaunch() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        String text = prefs.getString("CUSTOMERID","");
        if (!text.equals("")){
            text = decryptOldApp(text);
        }
        return !text.equalsIgnoreCase("Cipher error") ? text : "";
    }

    public String getCustomerID() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        String id = D_T(prefs.getString("CUSTOMERID",""));
        if (id.equals("")){
            return getPref("CUSTOMERID");
        }
        return id;
    }
    public void saveCustomerID(String number) {
        savePref("CUSTOMERID", number);
    }

    private String getRandomKey() {
        return getPref("RANDOMKEY");
    }
    public void saveRandomKey(String randomKey) {
        savePref("RANDOMKEY", randomKey);
    }

    public Boolean getFirstTimeUser() { return getPrefBool("FIRSTTIMEUSER"); }
    public void saveFirstTimeUser(Boolean status) {
        savePrefBool("FIRSTTIMEUSER", status);
    }

    Boolean getChangePin() { return getPrefBool("PINCHANGED"); }
    public void saveChangePin(Boolean status) {
        savePrefBool("PINCHANGED", status);
    }

    Boolean getChangeTrxPin() { return getPrefBool("TRXPINCHANGED"); }
    public void saveChangeTrxPin(Boolean status) {
        savePrefBool("TRXPINCHANGED", status);
    }

    private Boolean getPrefBool(String key) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        return Boolean.valueOf(D_T(prefs.getString(E_P(key),"false")));
    }
    private void  savePrefBool(String key, Boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit();
        editor.putString(E_P(key), E_P(String.valueOf(value)));
        editor.apply();
    }

    public String get_p_URL_test() {
        return D_T("");
    }

    public String getURLp() {
        return D_T("");
    }

    private String getRequestUrl() {
        if (getCountry().equalsIgnoreCase("UGANDA")){
            return D_T("");
        }
        return D_T("");
    }

    private String getKeyRequestUrl() {
        if (getCountry().equalsIgnoreCase("UGANDA")){
            return D_T("");
        }
        return D_T("");
    }

    public String getUserPhone() {
        return getPref("PHONE");
    }
    public void saveUserPhone(String phone) {
        String ph = phone.replace("+","");
        // Remove first chart if 0 else return the same characters
        if(ph.startsWith("0")){
            savePref("PHONE", AreaCode.concat(ph.substring(1)));
        }else{
            savePref("PHONE", ph);
        }
    }

    public String getSendPhone() {
        return getPref("SPHONE");
    }
    public void saveSendPhone(String phone) {

        String ph = phone.replace("+","");
        if(ph.startsWith("0")){
            savePref("SPHONE", AreaCode.concat(ph.substring(1)));
        }else{
            savePref("SPHONE", ph);
        }
    }

    public String getUserName() {
        return getPref("USERNAME");
    }
    public void saveUserName(String userName) {
        savePref("USERNAME", userName);
    }

    public String getUserPic() {
        return getPref("USERPIC");
    }
    public void saveUserPic(String imageEncoded) {
        savePref("USERPIC", imageEncoded);
    }

    public String getUserEmail() {
        return getPref("USEREMAIL");
    }
    public void saveUserEmail(String userEmail) {
        savePref("USEREMAIL", userEmail);
    }

    public String getMerchantID() {
        return getPref("MERCHANTID");
    }
    public void saveMerchantID(String code) {
        savePref("MERCHANTID", code);
    }

    public String getBankName() {
        return getPref("BANKNAME");
    }
    public void saveBankName(String code) {
        savePref("BANKNAME", code);
    }

    public String getBankAccountID(int selectedAccount) {
        String[] accounts = getPref("BANKACCOUNTID").split(",");
        return accounts[selectedAccount - 1 ];
    }
    public void saveAccountIDS(String code) {
        if(code != null && code.length() > 0 && code.charAt(code.length()-1)==',') {
            code = code.substring(0, code.length()-1);
        }
        savePref("BANKACCOUNTID", code);
    }

    public List<String> getAliases(){
        String[] accounts = getPref("ALIASIDS").split(":");
        List<String> listOfSpinner = new ArrayList<>();
        listOfSpinner.add(context.getString(R.string.selectFosaAcc));
        Collections.addAll(listOfSpinner, accounts);
        return listOfSpinner;
    }
    public void saveAliases(String code) {
        if(code != null && code.length() > 0 && code.charAt(code.length()-1)==':') {
            code = code.substring(0, code.length()-1);
        }
        savePref("ALIASIDS", code);
    }

    public List<String> getSftAccounts(){
        String[] accounts = getPref("SFTACCOUNTS").split(",");
        List<String> listOfSpinner = new ArrayList<>();
        listOfSpinner.add(context.getString(R.string.selectOne));
        Collections.addAll(listOfSpinner, accounts);
        return listOfSpinner;
    }
    public void saveSftAccounts(String code) {
        if(code != null && code.length() > 0 && code.charAt(code.length()-1)==',') {
            code = code.substring(0, code.length()-1);
        }
        savePref("SFTACCOUNTS", code);
    }

    public String getAreas() {
        return getPref("AREAS");
    }
    public void saveAreas(String code) {
        if(code != null && code.length() > 0 && code.charAt(code.length()-1)==',') {
            code = code.substring(0, code.length()-1);
        }
        savePref("AREAS", code);
    }

    private String getPref(String val) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        return D_T(prefs.getString(E_P(val),""));
    }
    private void  savePref(String name, String val){
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit();
        editor.putString(E_P(name), E_P(val));
        editor.apply();
    }

    private String encodeForUrl(String sData){
        String encData = "";
        try {
            encData = new Crypt().encrypt(sData, Crypt.SHA256(""));
            encData = encData.replaceAll("","");
            try {
                encData = URLEncoder.encode(encData,"UTF-8");
            }catch (UnsupportedEncodingException ex){
                LogThis("Cry ☼ "+ex.getMessage());
            }
        }catch (Exception ex) {
            LogThis("Cry ☼ "+ex.getMessage());
        }
        return encData;
    }

    private String encryptWithKey(String msg, String key){
        String sData = "";
        try {
            sData = new Crypt().encrypt(msg, Crypt.SHA256(key));
            sData = sData.replaceAll("","");
        }catch (Exception ex) {
            LogThis("Cry ☼ "+ex.getMessage());
        }
        return sData;
    }

    String E_P(String msg){
        String sData = "";
        try {
            sData = new Crypt().E_T(msg);
        }catch (Exception ex) {
            LogThis("Cry ☼ "+ex.getMessage());
        }
        return sData;
    }

    private String decryptWithKey(String msg, String key){
        String plainText;
        try {
            plainText = new Crypt().decrypt(msg, Crypt.SHA256(key));
        } catch (Exception ex) {
            plainText = "";
            LogThis("Cry ☼ "+ex.getMessage());
        }
        return plainText;
    }

    public String D_T(String msg){
        String plainText;
        try {
            plainText = new Crypt().D_T(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
            plainText = "";
        }
        return plainText;
    }

    private String decryptOldApp(String text) {
        Encryption encrypt = new Encryption();
        try {
            text = new String(encrypt.DESPasswdDecrypt(Base64.Base64Decode(text.toCharArray()), "".toCharArray()));
            text = text.replace('\u0000',' ').trim();
        }
        catch (Exception e) {
            try {
                text = new String(Base64.Base64Decode(text.toCharArray()));
                text = text.replace('\u0000',' ').trim();
            }
            catch (Exception ex) {
                LogThis("Cry ☼ "+ex.getMessage());
            }
        }
        return text;
    }

    // Check the drawer_menu selected item & open the related intent
    public void Drawer_Item_Clicked(Context packageContext , int id) {

        if (id == R.id.settings) {
            packageContext.startActivity(new Intent(packageContext,AppSettings.class));
        } else if (id == R.id.contacUs) {
            packageContext.startActivity(new Intent(packageContext,ShoppersContact.class));
        } else if (id == R.id.atm_Locations) {
            try {
                packageContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.co-opbank.co"
                        + ".ke/branch-atm-locator")));
            } catch (ActivityNotFoundException ex) {
                myDialog(packageContext, packageContext.getString(R.string.alert), packageContext.getString(R.string.linkfailed));
            }
        } else if (id == R.id.aboutUs) {
            packageContext.startActivity(new Intent(packageContext,AboutUs.class));
        } else if (id == R.id.myProfile) {
        } else if (id == R.id.logOut) {
            out();
        }
    }

    // Open the screen for the selected menu item
    public void Menu_Item_Clicked(Context packageContext , int id) {
        if (id == R.id.action_home) {
            packageContext.startActivity(new Intent(packageContext,ShoppersMainMenu.class));
        } else if (id == R.id.action_payments) {
            packageContext.startActivity(new Intent(packageContext,Payments.class));
        } else if (id == R.id.action_loans) {
            Toast.makeText(packageContext,"Coming soon",Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_spayment) {
            packageContext.startActivity(new Intent(packageContext,StopPayment.class));
        } else if (id == R.id.action_standing_orders) {
            packageContext.startActivity(new Intent(packageContext,StandingOrder.class));
        } else if (id == R.id.action_statements) {
            packageContext.startActivity(new Intent(packageContext,Statement.class));
        } else if (id == R.id.action_settings) {
            packageContext.startActivity(new Intent(packageContext,AppSettings.class));
        } else if (id == R.id.action_mobile_money) {
            packageContext.startActivity(new Intent(packageContext,ShoppersMobileMoney.class));
        }

    }

    // Logout user and clear preferences
    public void out() {

        if(stringRequest != null) {
            stringRequest.cancel();
        }
        stringRequest = null;

        int timer = getIdleTime();
        String imei=getIMEI();
        String phone=getCustomerID();
        String img=getUserPic();

        //Removing all Saved Preferences
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        saveBankID();
        saveAppName();
        saveIsFirstDownload();
        saveIdleTime(String.valueOf(timer));
        saveIMEI(imei);
        saveCustomerID(phone);
        saveUserPic(img);
        Activity activity = (Activity) context;
        if(!activity.getClass().equals(Login.class)){
            Intent intent = new Intent(activity, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (ForegroundCheck.get(activity).isBackground()) {
                intent.putExtra("Hide_Login", true);
            } else {
                intent.putExtra("Hide_Login", false);
            }
            activity.finish();
            activity.startActivity(intent);
        }
    }

    // Send an array of items to animate in order
    public void Set_Items_2_Animate(List<LinearLayout> items) {
        int delay = 250 ;
        for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
            animate_Linear_Layout(items.get(i), delay);
            delay = delay + 200;
        }
    }

    // Animate linear layouts
    private void animate_Linear_Layout(LinearLayout items ,int delay){
        YoYo.with(Techniques.FlipInY)
                .duration(1500)
                .delay(delay)
                .playOn(items);
    }

    // Bounce View
    public void animate_View(View view) {
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .delay(5)
                .playOn(view);
    }

    // Animate Text
    public void animate_Text(TextView text) {
        YoYo.with(Techniques.FadeIn)
                .duration(1000)
                .playOn(text);
    }

    // Create dialog to inform user
    public void myDialog(Context activity, String title, String message){

        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_info);

        TextView dialogTitle = mDialog.findViewById(R.id.dialog_title);
        TextView dialogMessage = mDialog.findViewById(R.id.dialog_message);
        TextView dialogOK  = mDialog.findViewById(R.id.dialog_button);

        dialogTitle.setText(title);
        dialogMessage.setText(message);

        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        mDialog.setCancelable(true);
        mDialog.show();

        animate_Text(dialogTitle);
        animate_Text(dialogMessage);
        animate_Text(dialogOK);
    }

    // Show or dismisses progress dialog
    public void progressDialog(String status){
        if (status.equals("1")) {
            idleHandler.removeCallbacks(idleRunnable);
            cancelHandler.postDelayed(cancelRunnable, 35 * 1000);
            loadDialog.show();
        } else {
            loadDialog.cancel();
        }
    }

    // Set the message of the progress dialog
    private void setProgressMessage(String message){
        progressMessage.setText(message);
        animate_Text(progressMessage);
    }

    // Show toast message for a short duration
    public void ToastMessage(Context context,String message){
        Toast toast = Toast.makeText(context,message,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
    public void ToastMessageLong(Context context,String message){
        Toast toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM,0,100);
        toast.show();
    }

    public String FindInArray(String[] option , String[] code , String name) {
        String element_Code = "";
        if (name.equals(""))
            return element_Code;
        for (int i = 0 ; i < option.length ; i++){
            try {
                if (option[i].equalsIgnoreCase(name)){
                    element_Code = code[i];
                    break;
                }
            }catch (Exception ex){
                LogThis("FindInArrayException : "+ex.getMessage());
            }
        }
        return element_Code;
    }

    public String Amount_Thousands(String amt) {
        String dig_ = "";
        if (!amt.contains(",")){
            if (amt.contains(".")){
                String[] parts = amt.split("\\.");
                String digits = parts[0];
                String[] tmp = digits.split("");
                int count = 0;
                for (int i = tmp.length;i > 1; i--) {
                    if(i < tmp.length - 3) {
                        if (count == 2){
                            count = 0;
                            dig_ = String.format("%s,%s", tmp[  i - 1 ], dig_);
                            continue;
                        }else {
                            dig_ = tmp[ i - 1 ] + dig_;
                        }
                    }else{
                        if (count == 3){
                            count = 0;
                            dig_ = tmp[ i - 1 ] + "," + dig_ ;
                            continue;
                        }else {
                            dig_ = tmp[ i - 1 ] + dig_;
                        }
                    }
                    count++;
                }
                dig_ = dig_ + "." +parts[1];
            }else {
                String digits = amt;
                String[] tmp = digits.split("");
                int count = 0;
                for (int i = tmp.length;i > 1; i--) {
                    if(i < tmp.length - 3) {
                        if (count == 2){
                            count = 0;
                            dig_ = String.format("%s,%s", tmp[  i - 1 ], dig_);
                            continue;
                        }else {
                            dig_ = tmp[ i - 1 ] + dig_;
                        }
                    }else{
                        if (count == 3){
                            count = 0;
                            dig_ = tmp[ i - 1 ] + "," + dig_ ;
                            continue;
                        }else {
                            dig_ = tmp[ i - 1 ] + dig_;
                        }
                    }
                    count++;
                }
                dig_ = dig_ + ".00";
            }
        }else {
            return amt;
        }
        return dig_;
    }

    public void disableScreenShot(Activity current)
    {
        // FLAG_SECURE prevents screenshots of the activity
        current.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    final Handler idleHandler = new Handler();
    final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            out();
        }
    };
    ForegroundCheck.Listener fore_Back_Listener = new ForegroundCheck.Listener() {
        @Override
        public void onBecameForeground() {

            idleHandler.removeCallbacks(idleRunnable);
        }

        @Override
        public void onBecameBackground() {
            delayedIdle();
        }
    };

    void delayedIdle() {
        idleHandler.removeCallbacks(idleRunnable);
        idleHandler.postDelayed(idleRunnable, getIdleTime());
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, Activity a){

        DisplayMetrics displaymetrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int w = displaymetrics.widthPixels;
        if (w > 480)
            w = 480;

        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize= calculateInSampleSize( options , w);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    private static int calculateInSampleSize(BitmapFactory.Options options , int reqWidth){

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int reqHeight = 250;

        if (height > reqHeight || width > reqWidth){

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight+50 && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    // reference for network warning dialog
    public  Dialog net ;

    // Ask user to enable network connectivity
    public void promptUser(final Activity alertActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(alertActivity);
        builder.setCancelable(true)
                .setTitle(R.string.internetError)
                .setMessage(R.string.internetEnable)
                .setPositiveButton(alertActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertActivity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                })
                .setNeutralButton(alertActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        net = builder.show();
    }

    // Network listener to check connectivity change
    public final BroadcastReceiver Network = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            if (noConnectivity) {
                Toast toast = Toast.makeText(context, reason, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM,0,100);
                if (reason != null) {
                    toast.show();
                }
                context.sendBroadcast(new Intent("OFF"));
            } else {
                context.sendBroadcast(new Intent("ON"));
            }
        }
    };

    public String randomUuid() {
        return UUID.randomUUID().toString();
    }

    private static RequestQueue rq = null;
    private StringRequest stringRequest = null;
    public Dialog mDialog = null ;

    public String version() {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pInfo = null;
        }
        return pInfo.versionName;
    }

    // Method to connect to Webservice and read response string
    public void connect(String waitMessage, String msg, final oldVolleyResponse listen, final String request){
        if (rq == null) rq = Volley.newRequestQueue(context.getApplicationContext());
        LogThis("send ►getKeyRequestUrl = "+getKeyRequestUrl()+"\ngetRequestUrl = "+getRequestUrl()+"\n"+msg);
        String url = "";
        switch (request) {
            case "RS":
            case "RV":
                url = getKeyRequestUrl() + encodeForUrl(msg);
                break;
            default:
                url = getRequestUrl() + encodeForUrl(getRandomKey().concat(":".concat(encryptWithKey(msg,getRandomKey()))));
                break;
        }
        setProgressMessage(waitMessage);
        progressDialog("1");

        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            LogThis("raw response ◄§►"+response);
                            progressDialog("0");
                            response = response.replace("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">","").replace("\r\n","");
                            switch (request) {
                                case "RS":
                                case "RV":
                                    response = D_T(response);
                                    break;
                                default:
                                    response = decryptWithKey(response, getRandomKey());
                                    break;
                            }
                            LogThis("response ◄§►"+response);
                            if (((Activity)context).getClass().equals(Login.class) || request.contains("FX")) {
                                listen.onResponse(response , request);
                            } else {
                                String[] split = response.split(":");
                                String responseCode = split[1];
                                String message = split[3];
                                switch (responseCode) {
                                    case "000":
                                    case "OK":
                                        listen.onResponse(message, request);
                                        break;
                                    default:
                                        myDialog(context, context.getString(R.string.alert), message);
                                }
                            }
                        } catch (Exception e) {
                            LogThis("Format Error ►" + e.getMessage() );
                            myDialog(context, context.getString(R.string.alert), context.getString(R.string.tryLater));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog( "0");
                LogThis("Volley Error ►" + error.getMessage());
                myDialog(context, context.getString(R.string.alert), context.getString(R.string.connectionError));
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        rq.add(stringRequest);
    }

    public void LogThis(String message) {
    }
}
