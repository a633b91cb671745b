/* Part of the Firestore stand-in (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collectionPath + "/" + id);
    }

    /** Writes a new document with a generated id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        Database.INSTANCE.write(document.getPath(), data, false);
        return Task.forResult(document);
    }
}
