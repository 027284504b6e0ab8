/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * is not served here. Only the members the app calls; see PhoneAuthProvider for how codes are sent.
 */
package com.google.firebase.auth;

/**
 * Extends nothing here, whereas Firebase's PhoneAuthCredential extends AuthCredential and also
 * gives getProvider and getSignInMethod.
 */
public class PhoneAuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
