/* Part of the Firestore stand-in (see FirebaseFirestore): snapshots here are always the server's. */
package com.google.firebase.firestore;

public class SnapshotMetadata {

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
