/*
 * Part of the Firestore stand-in (com.google.firebase:firebase-firestore is not served here): the
 * documents, kept in memory for the process, and the snapshot listeners, which hear every write on
 * the main thread, as Firestore's listeners do.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Database {

    static final Database INSTANCE = new Database();

    /** Document path ("chats/i1/messages/m1") -> its fields. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<DocumentWatch> documentWatches = new ArrayList<>();
    private final List<QueryWatch> queryWatches = new ArrayList<>();

    private Database() {
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        // Merging here replaces only top-level fields; Firestore's merge also merges nested maps
        // field by field.
        Map<String, Object> fields = merge && documents.containsKey(path) ? documents.get(path) : new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // A FieldValue is stored as this device's current Date, unlike Firestore, which sets
            // the server's time and reads it back as a Timestamp.
            fields.put(entry.getKey(), entry.getValue() instanceof FieldValue ? new Date() : entry.getValue());
        }
        documents.put(path, fields);
        changed(path);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        Map<String, Object> fields = documents.get(path);
        return new DocumentSnapshot(path, fields == null ? null : new HashMap<>(fields));
    }

    /** The documents right under a collection, in the order of a field (unordered when null). */
    synchronized List<QueryDocumentSnapshot> query(String collection, final String orderBy) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(collection + "/") && path.indexOf('/', collection.length() + 1) < 0) {
                result.add(new QueryDocumentSnapshot(path, new HashMap<>(entry.getValue())));
            }
        }
        if (orderBy != null) {
            // Documents that lack the field are kept and sorted first here, while Firestore's
            // orderBy leaves such documents out.
            result.sort((a, b) -> compare(a.getData().get(orderBy), b.getData().get(orderBy)));
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    synchronized ListenerRegistration watch(String path, EventListener<DocumentSnapshot> listener) {
        final DocumentWatch watch = new DocumentWatch(path, listener);
        documentWatches.add(watch);
        deliver(listener, snapshot(path));
        return () -> {
            synchronized (Database.this) {
                documentWatches.remove(watch);
            }
        };
    }

    synchronized ListenerRegistration watch(String collection, String orderBy, EventListener<QuerySnapshot> listener) {
        final QueryWatch watch = new QueryWatch(collection, orderBy, listener);
        queryWatches.add(watch);
        watch.update();
        return () -> {
            synchronized (Database.this) {
                queryWatches.remove(watch);
            }
        };
    }

    private void changed(String path) {
        for (DocumentWatch watch : new ArrayList<>(documentWatches)) {
            if (watch.path.equals(path)) {
                deliver(watch.listener, snapshot(path));
            }
        }
        for (QueryWatch watch : new ArrayList<>(queryWatches)) {
            if (path.startsWith(watch.collection + "/") && path.indexOf('/', watch.collection.length() + 1) < 0) {
                watch.update();
            }
        }
    }

    private static <T> void deliver(final EventListener<T> listener, final T value) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(value, null));
    }

    private static final class DocumentWatch {
        final String path;
        final EventListener<DocumentSnapshot> listener;

        DocumentWatch(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private final class QueryWatch {
        final String collection;
        final String orderBy;
        final EventListener<QuerySnapshot> listener;
        /** What the listener was last told: document id -> fields. */
        Map<String, Map<String, Object>> seen = new HashMap<>();

        QueryWatch(String collection, String orderBy, EventListener<QuerySnapshot> listener) {
            this.collection = collection;
            this.orderBy = orderBy;
            this.listener = listener;
        }

        /** Tells the listener the query's documents and what changed since it was last told. */
        void update() {
            List<QueryDocumentSnapshot> now = query(collection, orderBy);
            List<DocumentChange> changes = new ArrayList<>();
            Map<String, Map<String, Object>> next = new HashMap<>();
            for (QueryDocumentSnapshot document : now) {
                next.put(document.getId(), document.getData());
                Map<String, Object> before = seen.get(document.getId());
                if (before == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!before.equals(document.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            for (Map.Entry<String, Map<String, Object>> entry : seen.entrySet()) {
                if (!next.containsKey(entry.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new QueryDocumentSnapshot(collection + "/" + entry.getKey(), entry.getValue())));
                }
            }
            seen = next;
            deliver(listener, new QuerySnapshot(now, changes));
        }
    }
}
