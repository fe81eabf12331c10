/*
 * Collects standing-order details (account, effective date from a date picker, frequency, amount
 * and comment) and sends them as one colon-delimited request. onCreate wires the date field to a
 * DatePickerDialog whose result returns through onDateSet, and sendSO validates the fields in
 * order before submitting with tag "S-ORDER". Any reply to that request finishes the screen and
 * opens SuccessDialog with the reply text.
 */
package com.galtalor.shoppersMenu;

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

public class StandingOrder extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, RequestHandler.ResponseListener {
    Prefs prefs;
    RequestHandler requestHandler;
    Spinner spnFosaAcc, spnFreq;
    TextInputEditText edtEffDate, edtSOAmt, edtComment;
    /**
     * Holds the last picked date; reqMonth stays zero-based, as DatePicker delivers it.
     */
    int reqDay, reqMonth, reqYear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standing_order);
        spnFosaAcc = findViewById(R.id.spnFosaAcc);
        spnFreq = findViewById(R.id.spnFreq);

        edtEffDate = findViewById(R.id.edtEffDate);
        edtSOAmt = findViewById(R.id.edtSOAmt);
        edtComment = findViewById(R.id.edtComment);

        requestHandler = new RequestHandler(this);
        prefs = new Prefs(this);

        getDate();

        getBankAccounts();
    }

    public void getBankAccounts() {
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, prefs.getAliases());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnFosaAcc.setAdapter(arrayAdapter);
    }

    public void getDate() {
        edtEffDate.setOnClickListener(v -> {
            // The picker always opens on today's date in the default time zone, not on the
            // previous choice.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            new DatePickerDialog(this, StandingOrder.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        reqDay = dayOfMonth;
        reqMonth = monthOfYear;
        reqYear = year;

        // Day, then month plus one, then year, with no zero padding; picking day 5 of month index
        // 0 shows "5/1/" followed by the year.
        StringBuilder date = new StringBuilder().append(reqDay).append("/").append(reqMonth + 1).append("/").append(reqYear).append("");

        edtEffDate.setText(date);
    }

    public void sendSO(View view) {
        try {
            // Reads all fields before checking them; a null text or empty spinner throws, and the
            // catch at the end ends the call silently.
            String fosaAcc = spnFosaAcc.getSelectedItem().toString().trim();
            String effDate = Objects.requireNonNull(edtEffDate.getText()).toString().trim();
            String frequency = spnFreq.getSelectedItem().toString().trim();
            String stoAmt = Objects.requireNonNull(edtSOAmt.getText()).toString().trim();
            String soComment = Objects.requireNonNull(edtComment.getText()).toString().trim().replace(":", "");
            // Local send time in a 12-hour format with an AM/PM marker, sent as INFOFIELD6.
            String sendDate = new SimpleDateFormat("dd/MM/yyyy hh.mm.ss a", Locale.getDefault()).format(new Date());

            // The first missing or placeholder value shows a snackbar and stops the send.
            if (fosaAcc.equals("Select account")) {
                Snackbar.make(view, "Select Fosa account", Snackbar.LENGTH_SHORT).show();
            } else if (effDate.isEmpty()) {
                Snackbar.make(view, "Select Effective date", Snackbar.LENGTH_SHORT).show();
            } else if (frequency.equals("Select frequency")) {
                Snackbar.make(view, "Select frequency", Snackbar.LENGTH_SHORT).show();
            } else if (stoAmt.isEmpty()) {
                Snackbar.make(view, "Enter amount", Snackbar.LENGTH_SHORT).show();
            } else if (soComment.isEmpty()) {
                Snackbar.make(view, "Enter comment", Snackbar.LENGTH_SHORT).show();
            } else {
                // Every value sits between ':' separators; the comment's own ':' are dropped above
                // and the amount field takes digits only.
                requestHandler.request = "FORMID:B-:MERCHANTID:STANDINGORDERS:BANKACCOUNTID:" + fosaAcc + ":INFOFIELD1:Standing Order" +
                        ":INFOFIELD2:" + effDate + ":INFOFIELD3:" + frequency + ":INFOFIELD4:" + stoAmt + ":INFOFIELD5:" + soComment +
                        ":INFOFIELD6:" + sendDate +
                        ":BANKID:" + prefs.getBankID() + ":DEVICEID:" + prefs.getIMEI() + ":UNIQUEID:" + prefs.randomUuid()
                        + ":";

                requestHandler.get(StandingOrder.this, requestHandler.request, getString(R.string.sending_standing_order_), "S-ORDER");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResponse(String response, String what) {
        try {
            requestHandler.ps.saveMissTrx(false);
            finish();
            startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", response));
        } catch (Exception e) {
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }
}
