/*
 * Checks the ten fields of the account form in form order and, once all are filled, starts
 * RegisterMBankingVerify with each trimmed value under its extra name. openAccount walks three
 * parallel arrays (extra names, fields and missing-field messages) with one index, so the first
 * empty field ends the walk.
 */
package com.galtalor.mbankingreg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Open-an-account form: collects the applicant's details and hands them to
 * RegisterMBankingVerify in its Intent. An empty field is refused with a Snackbar, naming the
 * first empty field in form order.
 */
public class BM extends AppCompatActivity {

    /**
     * Bound in onCreate, and openAccount reads them, so the button only works once onCreate has
     * run.
     */
    EditText edtTitle, edtFName, edtLName, edtPhone, edtEmail, edtCity, edtAccID, edtBranchID,
            edtIdNo, edtIdType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bm);

        edtTitle = findViewById(R.id.edtTitle);
        edtFName = findViewById(R.id.edtFName);
        edtLName = findViewById(R.id.edtLName);
        edtPhone = findViewById(R.id.edtPhone);
        edtEmail = findViewById(R.id.edtEmail);
        edtCity = findViewById(R.id.edtCity);
        edtAccID = findViewById(R.id.edtAccID);
        edtBranchID = findViewById(R.id.edtBranchID);
        edtIdNo = findViewById(R.id.edtIdNo);
        edtIdType = findViewById(R.id.edtIdType);
    }

    // Submit button onClick
    public void openAccount(View view) {
        // The Intent extra names are the ones RegisterMBankingVerify reads, in form order
        String[] keys = {"title", "firstname", "lastname", "phone", "email", "city", "accNo",
                "branchName", "idNo", "idType"};
        EditText[] fields = {edtTitle, edtFName, edtLName, edtPhone, edtEmail, edtCity, edtAccID,
                edtBranchID, edtIdNo, edtIdType};
        // keys, fields and missing must keep the same length and order, because index i names,
        // holds and reports the same field; a shorter array would throw inside the loop.
        int[] missing = {R.string.bm_enter_title, R.string.bm_enter_first_name,
                R.string.bm_enter_last_name, R.string.bm_enter_phone, R.string.bm_enter_email,
                R.string.bm_enter_city, R.string.bm_enter_acc_no, R.string.bm_enter_branch,
                R.string.bm_enter_id_no, R.string.bm_enter_id_type};

        // Extras are added as each field passes, and an early return drops the Intent, so nothing
        // is started with a partial form.
        Intent intent = new Intent(this, RegisterMBankingVerify.class);
        for (int i = 0; i < fields.length; i++) {
            // Trimming makes a field of spaces count as empty. With title and phone both empty,
            // only the title message shows.
            String value = fields[i].getText().toString().trim();
            if (value.length() == 0) {
                Snackbar.make(view, getString(missing[i]), Snackbar.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(keys[i], value);
        }
        startActivity(intent);
    }
}
