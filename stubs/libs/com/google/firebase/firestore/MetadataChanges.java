/* Part of the Firestore stand-in (see FirebaseFirestore). */
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
