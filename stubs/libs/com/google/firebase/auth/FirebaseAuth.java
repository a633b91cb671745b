/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): the custom-token
 * sign-in the live chat calls. A token the backend issued (any non-empty one) signs in; an empty
 * or missing token fails, as Firebase rejects it.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return Task.forException(new IllegalArgumentException("The custom token is missing"));
        }
        return Task.<AuthResult>forResult(new AuthResult() {
        });
    }
}
