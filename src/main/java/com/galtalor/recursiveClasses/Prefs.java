/*
 * Keeps the app's settings and session data in one private SharedPreferences file named by
 * APP_PREFS, passing every stored key and value through crypt.E_T on write and the values through
 * crypt.D_T on read. Typed getters parse the stored text, and the number getters fall back to 0
 * when parsing fails. An idle timer wired to a ForegroundCheck listener calls actionLogOut once
 * the app has stayed in the background for getIdleTime milliseconds. actionLogOut wipes the
 * session keys, routes to Login and posts a logout notice. The class also encrypts one string with
 * an AES-GCM key held in the Android Keystore and stores its IV and ciphertext as preferences.
 */
package com.galtalor.recursiveClasses;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.galtalor.R;
import com.galtalor.launch.Login;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {

    /**
     * Set once in the constructor from crypt.D_T. AreaCode prefixes phone numbers saved in local
     * form, TRANSFORMATION names the cipher, ANDROID_KEY_STORE names the keystore provider and
     * type, and APP_PREFS names the preferences file.
     */
    private final String AreaCode, TRANSFORMATION, ANDROID_KEY_STORE, APP_PREFS;
    private final Context context;
    /**
     * Used by every read, write and removal, so nearly every method depends on this having been
     * built in the constructor.
     */
    private Crypt crypt;
    private GMethods gMethods;

    /**
     * Builds crypt first, because the four final strings are derived from it before the context is
     * stored.
     */
    public Prefs(Context context) {
        // Crypt construction can throw NoSuchAlgorithmException or NoSuchPaddingException; both
        // are only printed, and crypt then stays null.
        try {
            crypt = new Crypt();
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        } catch (NoSuchPaddingException e){
            e.printStackTrace();
        }
        // Each constant comes from crypt.D_T when crypt exists and is null otherwise.
        AreaCode = crypt != null? crypt.D_T("") : null;
        TRANSFORMATION = crypt != null? crypt.D_T("") : null;
        ANDROID_KEY_STORE = crypt != null? crypt.D_T("") : null;
        APP_PREFS = crypt != null? crypt.D_T("") : null;
     this.context = context;
        gMethods = new GMethods();
    }

    /**
     * Reads the idle delay in milliseconds that delayedIdle uses; non-numeric text is logged and
     * gives 0, e.g. "300000" gives five minutes while "abc" gives 0.
     */
    public int getIdleTime(){
        int l = 0;
        try {
            l = Integer.parseInt(getPref("TIME"));
        } catch (NumberFormatException e){
            gMethods.LogThis("NumberFormatException ☼ " +e.getMessage());
        }
        return l;
    }

    public void saveIdleTime(String l) {
        putPref("TIME", l);
    }

    /**
     * Any exception while parsing, not only NumberFormatException, is logged through gMethods and
     * yields 0.
     */
    public long getL(){
        long l = 0;
        try {
            l = Long.parseLong(getPref("H"));
        } catch (Exception e){
            gMethods.LogThis("Long ☼ " +e.getMessage());
        }
        return l;
    }

    public void saveL(String l) {
        putPref("H", l);
    }

    public long getA(){
        long l = 0;
        try {
            l = Long.parseLong(getPref("AT"));
        } catch (Exception e){
            gMethods.LogThis("Long ☼ " +e.getMessage());
        }
        return l;
    }

    public void saveA(String l) {
        putPref("AT", l);
    }

    /**
     * A parse failure returns 0 silently; the e.getMessage() result is discarded.
     */
    public int getCount(){
        int l = 0;
        try {
            l = Integer.parseInt(getPref("COUNT"));
        } catch (NumberFormatException e){
           e.getMessage();
        }
        return l;
    }

    public void saveCount(String l) {
        putPref("COUNT", l);
    }

    int getTag(){
        int l = 0;
        try {
            l = Integer.parseInt(getPref("TGA"));
        } catch (NumberFormatException e){
            e.getMessage();
        }
        return l;
    }

    public void saveTag(String l) {
        putPref("TGA", l);
    }

    public String getCountry() {
        return getPref("COUNTRY");
    }

    public void saveCountry(String country) {
        putPref("COUNTRY", country);
    }

    public String getBankID() {
        return getPref("BANKID");
    }

    /**
     * Takes no argument and always writes the same fixed constant.
     */
    public void saveBankID() {
        putPref("BANKID", "9918");
    }

    public String getAppName(){
        return getPref("APPNAME");
    }

    /**
     * Takes no argument and always writes the same fixed constant, which notifyLogOut later sends
     * as appName.
     */
    public void saveAppName(){
        putPref("APPNAME", "NAKUSACCO");
    }

    /**
     * Returns a boxed Boolean decided by getPrefBool, so it is TRUE only when the stored text
     * decodes to "true".
     */
    public Boolean getSkipAds(){
        return getPrefBool("SKIPADS");
    }

    public void saveSkipAds(Boolean skipAds) {
        putPrefBool( "SKIPADS", skipAds);
    }

    public String getZygoteInit(){
        return getPref("INIT");
    }

    public void saveZygoteInit(String init) {
        putPref("INIT", init);
    }

    public Boolean getManLog(){
        return getPrefBool("FL");
    }

    public void saveManLog(Boolean manlog) {
        putPrefBool( "FL", manlog);
    }

    public String getCustomerID() {
        return getPref("CUSTOMERID");
    }

    public void saveCustomerID(String customerID) {

        putPref("CUSTOMERID", customerID);
    }


    public String getIMEI() {
        return getPref("IMEI");
    }

    public void saveIMEI(String imei) {
        putPref("IMEI", imei);
    }

    /**
     * On SDK 29 and above it stores Settings.Secure.ANDROID_ID. On older devices it stores a
     * telephony identifier, and those branches need the phone-state permission granted at run
     * time.
     */
    @SuppressLint("MissingPermission")
    public void genIMEI(){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The checks run from newest to oldest: above 28 uses ANDROID_ID, 26 to 28 uses
        // getImei(0), 23 to 25 uses getDeviceId(0), and lower levels use getDeviceId().
        if (Build.VERSION.SDK_INT > 28) {
            saveIMEI(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } else if (Build.VERSION.SDK_INT >= 26) {
            saveIMEI(telephonyManager.getImei(0));
        } else if (Build.VERSION.SDK_INT >= 23) {
            saveIMEI(telephonyManager.getDeviceId(0));
        } else {
            saveIMEI(telephonyManager.getDeviceId());
        }
    }

    /**
     * Reads the preference file directly instead of through getPref, with the same E_T key lookup
     * and D_T value step.
     */
    public String getUserPhone() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String phone = prefs.getString(crypt.E_T("PHONE"), "");
        phone = crypt.D_T(phone);
        // If nothing usable was stored, the phone comes from a crypt.D_T call chosen by whether
        // getCountry equals "KENYA" ignoring case.
        if(phone.equals("")) {
            if(getCountry().equalsIgnoreCase("KENYA")){
                phone = crypt.D_T("");
            }else {
                phone = crypt.D_T("");
            }
        }
        return phone;
    }

    /**
     * Normalises before storing. The "+" signs are removed, and a leading 0 is replaced by
     * AreaCode, e.g. "0712345678" becomes AreaCode followed by "712345678". Text without a leading
     * 0, such as "254712...", is stored unchanged.
     */
    public void saveUserPhone(String phone) {
        phone = phone.replace("+", "");
        if (phone.startsWith("0")) {
            phone = phone.substring(1);
            putPref("PHONE", AreaCode.concat(phone));
        } else {
            putPref("PHONE", phone);
        }
    }

    String getLatitude() {
        return getPref("LAT");
    }

    public void saveLatitude(String lat) {
        putPref("LAT", lat);
    }

    String getLongitude() { return getPref("LON"); }

    public void saveLongitude(String lon) { putPref("LON", lon); }

    public Boolean getFirstTimeUser() {
        return getPrefBool("FIRSTTIMEUSER");
    }

    public void saveFirstTimeUser(Boolean firstTimeUser) { putPrefBool("FIRSTTIMEUSER", firstTimeUser); }

    Boolean getChangePin() {
        return getPrefBool("PINCHANGED");
    }

    public void saveChangePin(Boolean changePIN) { putPrefBool("PINCHANGED", changePIN); }

    Boolean getChangeTrxPin() {
        return getPrefBool("TRXPINCHANGED");
    }

    public void saveChangeTrxPin(Boolean changeTrxPIN) { putPrefBool("TRXPINCHANGED", changeTrxPIN); }

    public Boolean getDoneTrx() {
        return getPrefBool("DONETRX");
    }

    public void saveDoneTrx(Boolean doneTrx) { putPrefBool("DONETRX", doneTrx); }

    public Boolean getFromLog() {
        return getPrefBool("FROM");
    }

    public void saveFromLog(Boolean fromLog) { putPrefBool("FROM", fromLog); }

    public Boolean getDoneQ() {
        return getPrefBool("QDONE");
    }

    public void saveDoneQ(Boolean doneQ) { putPrefBool("QDONE", doneQ); }

    Boolean getMissTrx() { return getPrefBool("MISSTRX"); }

    public void saveMissTrx(Boolean missTrx) { putPrefBool("MISSTRX", missTrx); }

    /**
     * Splits the comma-separated list saved by saveAccountIDS and picks one entry, e.g. "11,22"
     * with position 1 gives "22". A position past the end throws ArrayIndexOutOfBoundsException.
     */
    public String getBankAccountID(int position) {
        return getPref("BANKACCOUNTID").split(",")[position];
    }

    /**
     * Drops exactly one trailing comma, so "11,22," is stored as "11,22". A null argument skips
     * the trim and goes straight to putPref.
     */
    public void saveAccountIDS(String bankAccountID) {
        if(bankAccountID != null)
            if (bankAccountID.length() > 0 && bankAccountID.charAt(bankAccountID.length() -1) == ',') {
                bankAccountID = bankAccountID.substring(0, bankAccountID.length() - 1);
            }
        putPref("BANKACCOUNTID", bankAccountID);
    }

    public void saveAliases(String aliases) {
        if(aliases != null)
            if (aliases.length() > 0 && aliases.charAt(aliases.length() -1) == ':') {
                aliases = aliases.substring(0, aliases.length() - 1);
            }
        putPref("ALIASIDS", aliases);
    }

    /**
     * Splits on ':' into a mutable list. String.split also discards trailing empty fields, so
     * "a:b" and "a:b:" both give [a, b].
     */
    public List<String> getAliases() {
        String[] result = getPref("ALIASIDS").split(":");
        List<String> aliases = new ArrayList<>();
        Collections.addAll(aliases, result);
        return aliases;
    }

    public void setCustNo(String no) { putPref("CUSTNO", no); }

    public String getCustNo() { return getPref("CUSTNO"); }

    public void setAccLoanLmt(String lmt) { putPref("LOANLMTAMT", lmt); }

    public String getAccLoanLmt() { return getPref("LOANLMTAMT"); }

    public void setLoanAccs(String lns) { putPref("LOANACCS", lns); }

    /**
     * Each ';'-separated entry is split on both '|' and ':' and reshaped to
     * "field1;field5;field3". For example, "t|L01|p|d|q|P2" becomes "L01;P2;d". Every non-empty
     * entry must yield at least six fields.
     */
    public List<String> getLoanAccs() {
        String[] entries = getPref("LOANACCS").split(";");
        List<String> accs = new ArrayList<>();
        for (String acc : entries) {
            if (acc.isEmpty()) continue;
            // Turning '|' into ':' lets a single split handle both separators.
            String[] raw = acc.replace("|", ":").split(":");
            String loanAccount = raw[1];
            String lastDate = raw[3];
            accs.add(loanAccount + ";" + raw[5] +";"+ lastDate);
        }
        return accs;
    }

    public void setLoanAccsOnly(String lns) { putPref("LOANACCSONLY", lns); }

    /**
     * Returns only the account field, index 1, of each entry, behind a leading label.
     */
    public List<String> getLoanAccsOnly() {
        String[] entries = getPref("LOANACCSONLY").split(";");
        List<String> accs = new ArrayList<>();
        // The sel_loan_acc string always occupies index 0, so real accounts start at index 1.
        accs.add(context.getString(R.string.sel_loan_acc));
        for (String acc : entries) {
            if (acc.isEmpty()) continue;
            String[] raw = acc.replace("|", ":").split(":");
            String loanAccount = raw[1];
            String product = raw[5];
            accs.add(loanAccount);
        }
        return accs;
    }

    public String getFName() {
        return getPref("FNAME");
    }

    public void saveFName(String FName) {
        putPref("FNAME", FName);
    }

    public String getUserName() {
        return getPref("USERNAME");
    }

    public void saveUserName(String user) {
        putPref("USERNAME", user);
    }

    public String getBankName() { return getPref("BANKNAME"); }

    public void saveBankName(String Bname) { putPref("BANKNAME", Bname); }

    public String getUserEmail() {
        return getPref("USEREMAIL");
    }

    public void saveUserEmail(String email) {
        putPref("USEREMAIL", email);
    }

    public String getUserIDNumber() {
        return getPref("U_IDNUMBER");
    }

    public void saveUserIDNumber(String IDNumber) { putPref("U_IDNUMBER", IDNumber); }

    public String getLimitStatus() {
        return getPref("LIMITSTATUS");
    }

    public void saveLimitStatus(String limit) {
        putPref("LIMITSTATUS", limit);
    }

    public String getLimitAmount() {
        return getPref("LIMITAMOUNT");
    }

    public void saveLimitAmount(String amount) {
        putPref("LIMITAMOUNT", amount);
    }

    public String getLimitMessage() {
        return getPref("LIMITMESSAGE");
    }

    public void saveLimitMessage(String message) {
        putPref("LIMITMESSAGE", message);
    }

    public String getDate() {
        return getPref("CURRDATE");
    }

    public void saveDate(String date) {
        putPref("CURRDATE", date);
    }

    public String getGear() {
        return getPref("GEAR");
    }

    public void saveGear(String gear) {
        putPref("GEAR", gear);
    }

    public String getLastLogin() {
        return getPref("LAST");
    }

    public void saveLastLogin(String last) {
        putPref("LAST", last);
    }

    public String getQDat() {
        return getPref("QT");
    }

    public void saveQDat(String last) {
        putPref("QT", last);
    }

    public String getBLux() {
        return getPref("LUX");
    }

    public void saveBLux(String last) {
        putPref("LUX", last);
    }

    public String getUserPic() {
        return getPref("USERPIC");
    }

    public void saveUserPic(String pic) {
        putPref("USERPIC", pic);
    }

    public String getUtilServe() {
        return getPref("UTIL");
    }

    public void saveUtilServe(String update) {
        putPref("UTIL", update);
    }

    public String  getMerchantID() {
        return getPref("MERCHANTID");
    }

    public void saveMerchantID(String merchantID) {
        putPref("MERCHANTID", merchantID);
    }

    public String getSendPhone() {
        return getPref("SPHONE");
    }

    public void saveSendPhone(String phoneNumber) {
        phoneNumber = phoneNumber.replace("+", "");
        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
            putPref("SPHONE", AreaCode.concat(phoneNumber));
        } else {
            putPref("SPHONE", phoneNumber);
        }
    }

    public List<String> getQList() {
        String[] result = getPref("LINKS").split(",");
        List<String> list = new ArrayList<>();
        Collections.addAll(list, result);
        return list;
    }

    /**
     * Trims one trailing comma the same way saveAccountIDS does, so getQList gets no empty last
     * element from it.
     */
    public void saveQLinks(String lnks) {
        if(lnks != null)
            if (lnks.length() > 0 && lnks.charAt(lnks.length() -1) == ',') {
                lnks = lnks.substring(0, lnks.length() - 1);
            }
        putPref("LINKS", lnks);
    }

    /**
     * Holds the IV text written by keystoreEncrypt in Arrays.toString form, such as "[12, -5,
     * 40]".
     */
    public String getKeystoreIv(){
        return getPref("RULE");
    }

    public void saveKeystoreIv(String iv){
        putPref("RULE", iv);
    }

    /**
     * Holds the ciphertext in the same Arrays.toString form, which must be parsed back into bytes
     * before keystoreDecrypt is called.
     */
    public String getKeystoreCipherText(){
        return getPref("THREAD");
    }

    public void saveKeystoreCipherText(String cipherText){
        putPref("THREAD", cipherText);
    }

    public String getSumDat(){
        return getPref("SDT");
    }

    public void saveSumDat(String sdt){
        putPref("SDT", sdt);
    }

    public String getTrxBal(){
        return getPref("TBL");
    }

    public void saveTrxBal(String bal){
        putPref("TBL", bal);
    }

    /**
     * Reverses ArrayList.toString by removing spaces and brackets, then splitting on commas. For
     * example, "[A1, B2]" becomes "A1,B2" and then [A1, B2]. An account value that contains a
     * space would lose it.
     */
    public ArrayList<String> getFosaAcc(){
        String fac = getPref("FCC");
        fac = fac.replace(" ","");
        fac = fac.replace("[","");
        fac = fac.replace("]","");
        return new ArrayList<>(Arrays.asList(fac.split(",")));
    }

    /**
     * Stores the list's toString text, such as "[A1, B2]", which getFosaAcc parses back.
     */
    public void saveFosaAcc(ArrayList<String> bcc){
        putPref("FCC", bcc.toString());
    }

    /**
     * Keeps inner spaces and splits on ", " instead, so "[Savings One, Shares]" gives [Savings
     * One, Shares]. A stored "[]" gives a one-element list holding an empty string.
     */
    public ArrayList<String> getFosaNames(){
        String fnm = getPref("FNM");
        fnm = fnm.replace("[","");
        fnm = fnm.replace("]","");
        return new ArrayList<>(Arrays.asList(fnm.split(", ")));
    }

    public void saveFosaNames(ArrayList<String> bcM){
        putPref("FNM", bcM.toString());
    }

    public ArrayList<String> getLoanAcc(){
        String lac = getPref("LCC");
        lac = lac.replace(" ","");
        lac = lac.replace("[","");
        lac = lac.replace("]","");
        return new ArrayList<>(Arrays.asList(lac.split(",")));
    }

    public void saveLoanAcc(ArrayList<String> bcc){
        putPref("LCC", bcc.toString());
    }

    public ArrayList<String> getLoanNames(){
        String lnm = getPref("LNM");
        lnm = lnm.replace("[","");
        lnm = lnm.replace("]","");
        return new ArrayList<>(Arrays.asList(lnm.split(", ")));
    }

    public void saveLoanNames(ArrayList<String> bcM){
        putPref("LNM", bcM.toString());
    }

    public ArrayList<String> getBosaAcc(){
        String bac = getPref("BCC");
        bac = bac.replace(" ","");
        bac = bac.replace("[","");
        bac = bac.replace("]","");
        return new ArrayList<>(Arrays.asList(bac.split(",")));
    }

    public void saveBosaAcc(ArrayList<String> bcc){
        putPref("BCC", bcc.toString());
    }

    public ArrayList<String> getBosaNames(){
        String bnm = getPref("BNM");
        bnm = bnm.replace("[","");
        bnm = bnm.replace("]","");
        return new ArrayList<>(Arrays.asList(bnm.split(", ")));
    }

    public void saveBosaNames(ArrayList<String> bcM){
        putPref("BNM", bcM.toString());
    }

    public String  getTripId() {
        return getPref("REQUESTID");
    }

    public void saveTripId(String id) {
        putPref("REQUESTID", id);
    }

    public String  getDriverName() {
        return getPref("DRIVERNAME");
    }

    public void saveDriverName(String name) {
        putPref("DRIVERNAME", name);
    }

    public String  getDriverImage() {
        return getPref("DRIVERIMAGE");
    }

    public void saveDriverImage(String image) {
        putPref("DRIVERIMAGE", image);
    }

    public String  getDriverPhone() {
        return getPref("DRIVERMOBILE");
    }

    public void saveDriverPhone(String phone) {
        putPref("DRIVERMOBILE", phone);
    }

    public String  getDriverEmail() {
        return getPref("DRIVEREMAIL");
    }

    public void saveDriverEmail(String email) {
        putPref("DRIVEREMAIL", email);
    }

    public String  getCarModel() {
        return getPref("CARMODEL");
    }

    public void saveCarModel(String model) {
        putPref("CARMODEL", model);
    }

    public String  getCarPlate() {
        return getPref("CARPLATENUMBER");
    }

    public void saveCarPlate(String plate) {
        putPref("CARPLATENUMBER", plate);
    }

    public String  getPickUpLL() {
        return getPref("PICKUP");
    }

    public void savePickUpLL(String latlan) {
        putPref("PICKUP", latlan);
    }

    public String  getPickUpAddress() {
        return getPref("PICKADD");
    }

    public void savePickUpAddress(String add) {
        putPref("PICKADD", add);
    }

    public String  getDropOffAddress() {
        return getPref("DROPOFF");
    }

    public void saveDropOffAddress(String add) {
        putPref("DROPOFF", add);
    }

    public String  getBk() {
        return getPref("BKS");
    }

    public void saveBk(String add) {
        putPref("BKS", add);
    }

    /**
     * Looks up the value under the E_T form of the key. Reads only match writes when E_T gives the
     * same output for the same input on each call.
     */
    private String getPref(final String keyPref) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // The key is transformed with E_T, the same way putPref transforms it, so plain key names
        // are never written to the file.
        String key = crypt.E_T(keyPref);
        return crypt.D_T(prefs.getString(key, ""));
    }

    /**
     * Transforms both key and value with E_T before writing. A null text is passed to E_T as is.
     */
    private void putPref(final String keyPref, String text) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String k = crypt.E_T(keyPref);
        text = crypt.E_T(text);
        editor.putString(k, text);
        // apply updates the in-memory copy at once and writes the file asynchronously, so a
        // following getPref already sees the new value.
        editor.apply();
    }

    /**
     * The "false" default for a missing key is itself passed through D_T before parsing.
     */
    private Boolean getPrefBool(final String keyPref) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String key = crypt.E_T(keyPref);
        String value = prefs.getString(key, "false");
        value = crypt.D_T(value);
        // Boolean.valueOf returns TRUE only for "true" ignoring case; any other text, including
        // null, gives FALSE.
        return Boolean.valueOf(value);
    }

    private void putPrefBool(final String keyPref, Boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String k = crypt.E_T(keyPref);
        String v = crypt.E_T(String.valueOf(value));
        editor.putString(k, v);
        editor.apply();
    }

    /**
     * Each call returns a new random UUID as 36 characters in hyphenated form.
     */
    public String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads versionName from the installed package's PackageInfo; a lookup failure is only
     * printed.
     */
    public String version(){
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    /**
     * A Handler made with no Looper argument binds to the constructing thread's Looper, so Prefs
     * must be constructed on a thread that has one.
     */
    final  Handler idleHandler = new Handler();
    final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            actionLogOut();
        }
    };
    /**
     * Entering the foreground cancels any pending logout, and going to the background starts the
     * countdown again.
     */
    final  ForegroundCheck.Listener fore_Back_Listener = new ForegroundCheck.Listener() {
        @Override
        public void onBecameForeground() {
            idleHandler.removeCallbacks(idleRunnable);
        }

        @Override
        public void onBecameBackground() {
          delayedIdle();
        }
    };
    /**
     * Removing first keeps at most one pending logout, so repeated background events restart the
     * timer rather than stacking runs.
     */
    void delayedIdle() {
        idleHandler.removeCallbacks(idleRunnable);
        // An idle time of 0, for example when TIME is unparsable, posts the logout to run as soon
        // as the Looper reaches it.
        idleHandler.postDelayed(idleRunnable, getIdleTime());
    }

    /**
     * Deletes only session data: accounts, aliases, user name and email, merchant and ID numbers,
     * flags and cached lists. Keys such as PHONE, IMEI, COUNTRY and APPNAME remain.
     */
    public void actionLogOut(){
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removal uses the same E_T key form as putPref; a plain name would match nothing stored.
        editor.remove(crypt.E_T("BANKACCOUNTID"));
        editor.remove(crypt.E_T("ALIASIDS"));
        editor.remove(crypt.E_T("USERNAME"));
        editor.remove(crypt.E_T("MERCHANTID"));
        editor.remove(crypt.E_T("DONETRX"));
        editor.remove(crypt.E_T("QDONE"));
        editor.remove(crypt.E_T("USEREMAIL"));
        editor.remove(crypt.E_T("SDT"));
        editor.remove(crypt.E_T("UTIL"));
        editor.remove(crypt.E_T("LUX"));
        editor.remove(crypt.E_T("TBL"));
        editor.remove(crypt.E_T("U_IDNUMBER"));
        editor.remove(crypt.E_T("GEAR"));
        editor.remove(crypt.E_T("FCC"));
        editor.remove(crypt.E_T("FNM"));
        editor.remove(crypt.E_T("LCC"));
        editor.remove(crypt.E_T("LNM"));
        editor.remove(crypt.E_T("BCC"));
        editor.remove(crypt.E_T("BNM"));
        editor.apply();
        // The context given to the constructor must be an Activity here, or the cast throws
        // ClassCastException.
        Activity activity = (Activity) context;
        // When already on Login, no new Login is started, though the keys are still cleared and
        // the server is still notified.
        if (!activity.getClass().equals(Login.class)) {
            Intent intent = new Intent(activity, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tells Login through the Hide_Login extra whether the app was in the background when
            // the logout fired.
            if (ForegroundCheck.get(activity).isBackground()) {
                intent.putExtra("Hide_Login", true);
            } else {
                intent.putExtra("Hide_Login", false);
            }
            activity.startActivity(intent);
        }
        // Runs after the removals, relying on the kept phone, IMEI, location and app name keys to
        // fill the request.
        notifyLogOut();
    }

    private String logOutUrl(){
        return crypt.D_T("");
    }

    /**
     * Sends a fire-and-forget POST. The JSON body carries the phone, device ID, coordinates and
     * app name, and a JSON build error is logged while the request is still sent.
     */
    private void notifyLogOut(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MobileNumber",getUserPhone())
                    .put("Device",getIMEI())
                    .put("lat",getLatitude())
                    .put("longit",getLongitude())
                    .put("rashi","")
                    .put("appName",getAppName())
                    .put("codeBase","ANDROID");
        } catch (JSONException e) {
            gMethods.LogThis("JSONException ► " +e.getMessage());
        }
        // AndroidNetworking runs the request asynchronously and reports to the listener, so this
        // method returns before any reply arrives.
        AndroidNetworking.post(logOutUrl())
                .addJSONObjectBody(jsonObject)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String respCode = response.getString("respCode");
                            // Both "OK" and "000" count as success and show the logged_out text;
                            // any other code shows the server's message field, and a missing field
                            // is logged.
                            switch (respCode){
                                case "OK":
                                case "000":
                                    gMethods.ToastMessageLong(context, context.getString(R.string.logged_out));
                                    break;
                                default:
                                    gMethods.ToastMessageLong(context, response.getString("message"));
                                    break;
                            }
                        }catch (JSONException e){
                            gMethods.LogThis("JSON LogOut Response Error ► " +e.getMessage());
                        }
                    }
                    // Network and HTTP failures are only logged; the local logout has already
                    // happened.
                    @Override
                    public void onError(ANError error) {
                        gMethods.LogThis("ANetworking Error ► "+error.getMessage());
                    }
                });
    }

    //* Android Keystore backed encryption *//

    private KeyStore keyStore;

    /**
     * Makes a fresh keystore key on each call, encrypts the UTF-8 bytes, and saves the IV and
     * ciphertext as Arrays.toString text through saveKeystoreIv and saveKeystoreCipherText.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void keystoreEncrypt(String text) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        var cipher = Cipher.getInstance(TRANSFORMATION);
        // Because the key is restricted to GCM with no padding, init succeeds only when
        // TRANSFORMATION names a matching mode and padding.
        cipher.init(Cipher.ENCRYPT_MODE, generateSecretKey());
        // The IV is read after init, where the cipher has produced one; decryption needs this
        // exact IV.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        saveKeystoreIv(Arrays.toString(iv));
        saveKeystoreCipherText(Arrays.toString(encrypted));
    }

    /**
     * Builds an AES key inside the ANDROID_KEY_STORE provider, usable for both encryption and
     * decryption, under an alias from crypt.D_T. Generating again under the same alias replaces
     * the earlier key, so older ciphertext can no longer be decrypted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @NonNull
    private SecretKey generateSecretKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        //Get a KeyGenerator instance
        var keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        crypt.D_T(""),
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        return keyGenerator.generateKey();
    }

    //*  Decrypts what keystoreEncrypt encrypted *//

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String keystoreDecrypt(byte[] encrypted, byte[] iv) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // Needs bytes, not the stored strings, together with the IV that was saved with them; a
        // wrong IV or altered data makes doFinal throw.
        var cipher = Cipher.getInstance(TRANSFORMATION);
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        //Before we use our keyStore,we need to load it.
        try {
            // A keystore must be loaded before getEntry can be called; load errors are only
            // printed.
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses a 128-bit authentication tag, the length GCM produces when none is given at
        // encryption.
        var spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Reads the key from the keyStore field, which only keystoreDecrypt loads, so this works only
     * after that load. The entry must exist and be a secret key, or the lookup fails.
     */
    private SecretKey getSecretKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        return ((KeyStore.SecretKeyEntry)keyStore.getEntry(crypt.D_T(""),null)).getSecretKey();
    }

}
