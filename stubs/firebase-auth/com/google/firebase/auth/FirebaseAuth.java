/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * is not served here. Only the members the app calls; see PhoneAuthProvider for how codes are sent.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds when the credential's code is the one sent for its verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Decides locally and returns an already completed task, whereas Firebase checks the
        // credential with its servers and completes the task later.
        String number = PhoneAuthProvider.getInstance().numberFor(credential);
        if (number == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The SMS verification code is invalid."));
        }
        currentUser = new FirebaseUser(number);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }
}
