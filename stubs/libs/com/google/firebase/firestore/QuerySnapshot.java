/* Part of the Firestore stand-in (see FirebaseFirestore): a query's documents and what changed. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuerySnapshot {

    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    /** The changes since the listener's last snapshot (all documents, as added, in the first). */
    public List<DocumentChange> getDocumentChanges() {
        return changes == null ? Collections.<DocumentChange>emptyList() : changes;
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }
}
