/* Part of the Firestore stand-in (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(path + "/" + name);
    }

    /** Writes the fields; with SetOptions.merge() they are merged into the stored ones. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Database.INSTANCE.write(path, data, options != null && options.merge);
        return Task.forResult(null);
    }

    /** The listener hears the document now and after each write; metadata changes bring nothing more here. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return Database.INSTANCE.watch(path, listener);
    }
}
