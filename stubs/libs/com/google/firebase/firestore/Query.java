/* Part of the Firestore stand-in (see FirebaseFirestore): the documents of a collection, in order. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class Query {

    final String collectionPath;
    final String orderBy;

    Query(String collectionPath, String orderBy) {
        this.collectionPath = collectionPath;
        this.orderBy = orderBy;
    }

    public Query orderBy(String field) {
        return new Query(collectionPath, field);
    }

    public Task<QuerySnapshot> get() {
        // Changes stay null here, so getDocumentChanges is empty; Firestore lists each document as
        // added.
        return Task.forResult(new QuerySnapshot(Database.INSTANCE.query(collectionPath, orderBy), null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return Database.INSTANCE.watch(collectionPath, orderBy, listener);
    }
}
