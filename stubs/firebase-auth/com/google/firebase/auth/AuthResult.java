/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * is not served here. Only the members the app calls; see PhoneAuthProvider for how codes are sent.
 */
package com.google.firebase.auth;

/**
 * A class holding only getUser here, whereas Firebase's AuthResult is an interface that also gives
 * getAdditionalUserInfo and getCredential.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
