/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * is not served here. Only the members the app calls; see PhoneAuthProvider for how codes are sent.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * No SMS can be sent here: verifyPhoneNumber makes a six-digit code and writes it to the log under
 * the tag "SMS", where a tester reads it as the message would be read.
 */
public class PhoneAuthProvider {

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    private final SecureRandom random = new SecureRandom();
    /** Verification id to {number, code}. */
    private final Map<String, String[]> sent = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    /** As Firebase's, it takes no null verification id: no code was sent without one. */
    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null) {
            throw new IllegalArgumentException("Cannot create a PhoneAuthCredential without a verification id.");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Ignores timeout and unit and never calls onVerificationCompleted, whereas Firebase uses the
     * timeout for automatic code retrieval and may complete without a typed code.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
            final FirebaseException e = new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.");
            executor.execute(() -> callbacks.onVerificationFailed(e));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i("SMS", "Code for " + phoneNumber + ": " + code);
        executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** The number the credential's code was sent to, or null when the code is not that one. */
    String numberFor(PhoneAuthCredential credential) {
        String[] numberAndCode;
        synchronized (sent) {
            numberAndCode = sent.get(credential.verificationId);
        }
        if (numberAndCode == null || !numberAndCode[1].equals(credential.getSmsCode())) {
            return null;
        }
        return numberAndCode[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    public static class ForceResendingToken {
    }
}
