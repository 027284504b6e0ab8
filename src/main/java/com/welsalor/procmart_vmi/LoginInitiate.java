/*
 * First login screen: a user whose user_id is stored in TinyDB is sent straight to Dashboard, and
 * anyone else picks a country and types a phone number. On Continue, if Wi-Fi or mobile data is
 * connected, the CountryData code and the typed digits form an international number, which is
 * passed to LoginVerify. With no connection, a dialog asks the user to connect.
 */
package com.welsalor.procmart_vmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class LoginInitiate extends AppCompatActivity {

    private EditText editText;
    private Spinner spinner;

    /**
     * Back is ignored, so the login screen is not closed by it.
     */
    @Override
    public void onBackPressed(){
        //nothing here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirect to Dashboard if previously logged in.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.getCurrentUser();
        TinyDB tinydb = new TinyDB(this);
        String user_id = tinydb.getString("user_id");
        // The check rests on the stored user_id, not on Firebase's signed-in user. Dashboard's
        // sign_out removes that key, which makes the check fail and keeps the user here.
        if(!user_id.equals("")) {
            Intent prev_intent = new Intent(this,Dashboard.class);
            startActivity(prev_intent);
            finish();
        }

        getSupportActionBar().hide();

        setContentView(R.layout.login_initiate);

        spinner = findViewById(R.id.spinnerCountries);

        // countryNames fills the spinner, and countryAreaCodes is read below at the same position,
        // so the two arrays must stay in matching order.
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                CountryData.countryNames));

        editText = findViewById(R.id.editTextPhone);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        spinner.setSelection(0);

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo datac = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // A missing network type (e.g. no mobile radio) counts as not connected
                if ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
                        || (datac != null && datac.getState() == NetworkInfo.State.CONNECTED))
                {
                    String code = CountryData.countryAreaCodes[spinner.getSelectedItemPosition()];
                    String number = editText.getText().toString().trim();
                    // Input shorter than 10 characters after trimming is rejected; longer input is
                    // passed on as typed.
                    if (number.isEmpty() || number.length() < 10) {
                        editText.setError("Valid number is required");
                        editText.requestFocus();
                        return;
                    }
                    // Country code 44 with number 7700900123 gives +447700900123. No leading zero
                    // is stripped from the typed part.
                    String phoneNumber = "+" + code + number;
                    Intent intent = new Intent(LoginInitiate.this, LoginVerify.class);
                    intent.putExtra("phonenumber", phoneNumber);
                    startActivity(intent);
                    // This screen is finished, and LoginVerify starts a new LoginInitiate when the
                    // user is not found.
                    finish();
                }
                else{

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                    alertDialogBuilder.setTitle("No Network Found!");
                    alertDialogBuilder.setMessage("Please connect to the internet to continue...");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
