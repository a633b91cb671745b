/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): the
 * members the live chat calls. Documents live in memory for the process (Database) and every
 * snapshot listener hears each write, so two users' chat screens in one process see each other's
 * messages.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
