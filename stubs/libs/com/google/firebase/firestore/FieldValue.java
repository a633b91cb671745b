/* Part of the Firestore stand-in (see FirebaseFirestore): stands for the server's time when written. */
package com.google.firebase.firestore;

public final class FieldValue {

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
