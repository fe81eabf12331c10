/*
 * Offers three actions through view handlers: start key recreation, show a placeholder toast, or
 * open mobile-banking registration.
 */
package com.galtalor.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.mbankingreg.RegisterMBanking;

public class RegisterActivate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_activate);


    }


    public void activate(View view) {

        // Finishing first removes this screen, so Back from RecreateKey_Send does not come back
        // here; registerForMBanking leaves it on the stack.
        finish();
        startActivity(new Intent(this, RecreateKey_Send.class));
    }


    public void becomeMember(View view) {
        Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
    }


    public void registerForMBanking(View view) {


        startActivity(new Intent(this, RegisterMBanking.class));
    }
}
