// Stand-in for Cloud Firestore's DocumentReference (not served here).
package com.google.firebase.firestore;

public class DocumentReference {
    public final String id;

    /**
     * No getId(), unlike Firestore's.
     */
    DocumentReference(String id) {
        this.id = id;
    }
}
