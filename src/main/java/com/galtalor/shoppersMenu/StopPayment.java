/*
 * Collects a stop-payment request: an account, the transaction type to stop, an effective date
 * picked from a calendar dialog, an amount and a comment. The date dialog reports back through
 * onDateSet, which writes the chosen day into the effective-date field. sendStpPay then checks
 * each input in turn, joins them into one colon-separated "STOPCHEQUE" request and sends it
 * through RequestHandler. Its reply arrives in onResponse, which closes this screen and shows the
 * reply text in SuccessDialog.
 */
package com.galtalor.shoppersMenu;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class StopPayment extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener, RequestHandler.ResponseListener {

    Spinner spnFosaAcc, spnToStop, spnFreq;
    TextInputEditText edtEffDate, edtSPAmt, edtComment;

    /**
     * Last date picked in the dialog; the month is kept zero-based, as the picker gives it.
     */
    int reqYear, reqMonth, reqDay;
    RequestHandler rh;
    Prefs ps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_payment);


        rh = new RequestHandler(this);
        ps = new Prefs(this);

        spnFosaAcc = findViewById(R.id.spnFosaAcc);
        spnToStop = findViewById(R.id.spnToStop);


        spnFreq = findViewById(R.id.spnFreq);
        edtEffDate = findViewById(R.id.edtEffDate);
        edtSPAmt = findViewById(R.id.edtSPAmt);
        edtComment = findViewById(R.id.edtComment);

        // Both setup calls need the views found above: getDate attaches to edtEffDate and
        // getBankAccounts fills spnFosaAcc.
        getDate();
        getBankAccounts();

    }

    public void getBankAccounts() {
        // Only the account spinner is filled in this class, with the aliases stored in Prefs.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_item, ps.getAliases());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnFosaAcc.setAdapter(arrayAdapter);
    }


    public void getDate() {
        edtEffDate.setOnClickListener(v -> {
            // The dialog opens on today's date in the device's time zone and reports the pick to
            // this activity's onDateSet.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(StopPayment.this,
                    StopPayment.this, currentYear, currentMonth, currentDay);

            datePickerDialog.show();
        });
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        reqDay = dayOfMonth;
        reqMonth = month;
        reqYear = year;
        // Written as day/month/year with the month raised by one, because the picker's months
        // start at 0: day 5 of month index 0 shows as "5/1/" followed by the year.
        StringBuilder date = new StringBuilder().append(reqDay).append("/")
                .append(reqMonth + 1).append("/").append(reqYear).append("");
        edtEffDate.setText(date);

    }


    public void sendStpPay(View view) {
        // Any exception here is swallowed with no message, for instance an empty spinner returning
        // no selected item.
        try {
            String fosaAcc = spnFosaAcc.getSelectedItem().toString().trim();
            String toStop = spnToStop.getSelectedItem().toString().trim();
            String effDate = Objects.requireNonNull(edtEffDate.getText()).toString().trim();
            String stpAmt = Objects.requireNonNull(edtSPAmt.getText()).toString().trim();
            // ":" is removed from the comment because it separates the fields of the request.
            String stpComment = Objects.requireNonNull(edtComment.getText()).toString().replace(":", "");

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh.mm.ss a", Locale.getDefault());
            Date currentTime = new Date();
            String sendTime = sdf.format(currentTime);

            // Checks run in order and only the first failing one is shown; the request goes out
            // only when all pass, and the spinners' prompt texts count as no selection.
            if (fosaAcc.equals("Select account")) {
                Snackbar.make(view, "Select Fosa account", Snackbar.LENGTH_SHORT).show();

            } else if (toStop.equals("Select transaction type")) {
                Snackbar.make(view, "Select transaction type", Snackbar.LENGTH_SHORT).show();
            } else if (effDate.isEmpty()) {
                Snackbar.make(view, "Select Effective date", Snackbar.LENGTH_SHORT).show();

            } else if (stpAmt.isEmpty()) {
                Snackbar.make(view, "Enter amount", Snackbar.LENGTH_SHORT).show();

            } else if (stpComment.isEmpty()) {
                Snackbar.make(view, "Enter comment", Snackbar.LENGTH_SHORT).show();

            } else {
                // Values are joined without escaping; the comment's own ":" are dropped above and
                // the amount field takes digits only.
                rh.request = "FORMID:B-:"
                        + "MERCHANTID:" + "STOPCHEQUE"
                        + ":BANKACCOUNTID:" + fosaAcc
                        + ":INFOFIELD1:" + toStop
                        + ":INFOFIELD2:" + effDate
                        + ":INFOFIELD3:" + stpAmt
                        + ":INFOFIELD4:" + stpComment
                        + ":INFOFIELD5:" + sendTime
                        + ":BANKID:" + ps.getBankID()
                        + ":DEVICEID:" + ps.getIMEI()
                        + ":UNIQUEID:" + ps.randomUuid() + ":";

                // Tagged "STP-PAY"; onResponse treats every reply the same way, whatever its tag.
                rh.get(this
                        , rh.request
                        , getString(R.string.stop_pay)
                        , "STP-PAY");
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResponse(String response, String requestname) {
        try {
            // finish only schedules the close, so the lines after it still run: the saveMissTrx
            // flag is cleared and the reply text is passed to SuccessDialog as the "message"
            // extra.
            finish();
            rh.ps.saveMissTrx(false);
            startActivity(new Intent(getApplicationContext(),
                    SuccessDialog.class).putExtra("message", response));
        } catch (Exception ex) {
            rh.gm.myDialog(this
                    , getString(R.string.alert)
                    , getString(R.string.tryLater));
        }
    }
}
