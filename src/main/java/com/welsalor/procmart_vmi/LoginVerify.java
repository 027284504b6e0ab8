/*
 * Second login step. It asks Firebase phone auth to send a code to the number from LoginInitiate,
 * then signs in with the code the user types or that Firebase reads from the SMS. After that it
 * fetches the user's record from the user-details script over HTTP on a background task. A body
 * that looks like a JSON array starting with an object opens Dashboard with that body as an extra,
 * and anything else shows a not-found toast and returns to LoginInitiate. verificationId links the
 * code-sent callback to verifyCode, and loading is the dialog AsynctoMain closes.
 */
package com.welsalor.procmart_vmi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class LoginVerify extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private ProgressBar progressBar;
    private EditText editText;

    private static final String TAG = "LOGIN";


    /**
     * Null until signInWithCredential shows it. The instant-verification path never creates it,
     * which is why AsynctoMain checks it for null.
     */
    ProgressDialog loading;
    public String phonenumber;

    /**
     * Same text as Dashboard.USER_DETAILS_STRING, the constant Dashboard reads the extra with.
     */
    public static final String USER_DETAILS_STRING = "com.welsalor.procmart_vmi.USER_DETAILS_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.login_verify);

        mAuth = FirebaseAuth.getInstance();
        progressBar = findViewById(R.id.progressbar);
        editText = findViewById(R.id.editTextCode);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        phonenumber = getIntent().getStringExtra("phonenumber");
        // Sending starts as soon as the screen opens. mCallBack is a field initializer, so it is
        // already set when onCreate runs this.
        sendVerificationCode(phonenumber);

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editText.getText().toString().trim();
                // Codes shorter than 6 characters are refused before any network check.
                if (code.isEmpty() || code.length() < 6) {

                    editText.setError("Enter code...");
                    editText.requestFocus();
                    return;
                }
                verifyCode(code);
            }
        });
    }

    private void verifyCode(String code) {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        android.net.NetworkInfo datac = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A missing network type (e.g. no mobile radio) counts as not connected
        if ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
                || (datac != null && datac.getState() == NetworkInfo.State.CONNECTED))
        {

            // verificationId is null until onCodeSent has run, and stays null when verification
            // failed; no code was sent then, so none is valid.
            if (verificationId == null) {
                editText.setError("Invalid code.");
                return;
            }
            // The credential pairs the id from onCodeSent with the typed code, and Firebase checks
            // the pair during sign-in below.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);

        }
        else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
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

    private void signInWithCredential(PhoneAuthCredential credential) {

        // Cancelable dialog, dismissed in AsynctoMain or when sign-in fails.
        loading = ProgressDialog.show(this,"Verifying..." ,"Please Wait",false,true);

        // The bar shown while the SMS was being sent is hidden now that the dialog covers the
        // wait.
        progressBar.setVisibility(View.INVISIBLE);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this,new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful()){

                    FirebaseUser current_user = task.getResult().getUser();
                    // The phone number on the signed-in Firebase user is the key sent to the
                    // user-details script.
                    new Get_User_Details().execute(current_user.getPhoneNumber());

                }else{
                    // A wrong or expired code sets an error on the field, and any other failure
                    // shows Firebase's message. In both cases the dialog is closed so the user can
                    // try again.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        editText.setError("Invalid code.");
                    } else {
                        Toast.makeText(LoginVerify.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loading.dismiss();
                }
            }
        });
    }

    private void sendVerificationCode(String number){
        progressBar.setVisibility(View.VISIBLE);
        // With a 60-second timeout and the main-thread executor, the callbacks below run on the UI
        // thread and may touch views directly.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                60,
                TimeUnit.SECONDS,
                TaskExecutors.MAIN_THREAD,
                mCallBack
        );
    }

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            verificationId = s;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            String code = phoneAuthCredential.getSmsCode(); // NULL if instant. Else exists
            // With an SMS code the normal path is reused: the code is shown, and verifyCode signs
            // in through Firebase.
            if (code != null) {
                editText.setText(code);
                verifyCode(code);
            }
            else{
                // Without a code the phone was verified instantly, so the record is fetched from
                // the phone number in the intent, with no Firebase sign-in and no loading dialog.
                Get_User_Details fetch_user_code = new Get_User_Details();
                Log.e(TAG,phonenumber);

                fetch_user_code.execute(phonenumber);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Toast.makeText(LoginVerify.this,e.getMessage(),Toast.LENGTH_LONG).show();
        }

    };
    public String verificationId;

    public class Get_User_Details extends AsyncTask<String, Void, String > {

        @Override
        protected String doInBackground(String... params) {

            // Example: +447700900123 encodes to %2B447700900123, so the URL ends with
            // user_id=%2B447700900123. Without encoding, the plus would be read as a space.
            String user_URL = ServerSideScripts.user_details_link + "user_id="; //user_ID will be fed here

            String concat = new String();
            try {
                String user_id_encoded = URLEncoder.encode(params[0], "utf-8");
                concat = user_URL+user_id_encoded;
            } catch (IOException e) {
                // utf-8 is always supported
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(concat)
                    .build();
            // A failed call leaves response null and result empty, which AsynctoMain treats as
            // user not found.
            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String result = new String();
            if (response != null) {
                try {
                    result = response.body().string(); // After finishing everything, this is the return value
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            AsynctoMain(string);
        }
    }

    public void AsynctoMain(String string){
        if(loading!=null){
            loading.dismiss();
        }
        // Index 1 must be '{'. A body such as [{"user_id":...},[...]] passes, matching the
        // array-then-object shape Dashboard parses. An empty body, a plain error message, or
        // anything shorter than two characters goes to the else branch.
        if (string.length() > 1 && String.valueOf(string.charAt(1)).equalsIgnoreCase("{")) {
            Intent intent_send = new Intent(getApplicationContext(), Dashboard.class);
            intent_send.putExtra(USER_DETAILS_STRING,string);
            startActivity(intent_send);
            finish();
        } else {
            Toast notification = Toast.makeText(getApplicationContext(), "User Not Found!\n Please Contact your RM at Acme Supplies", Toast.LENGTH_LONG);
            notification.setGravity(Gravity.CENTER, 0, 0);
            notification.show();
            progressBar.setVisibility(View.INVISIBLE);
            // A fresh LoginInitiate is started because the earlier one was finished. It will not
            // redirect, since this path has stored no user_id.
            Intent intent = new Intent(this,LoginInitiate.class);
            startActivity(intent);
            finish();
        }
    }
}
