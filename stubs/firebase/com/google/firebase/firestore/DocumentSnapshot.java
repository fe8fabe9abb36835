/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, which no public
 * registry serves), with only the members the app calls. The licence server stand-in never
 * delivers a document (see DocumentReference), so no snapshot is ever made and no field is set.
 */
package com.google.firebase.firestore;

public class DocumentSnapshot {
    private DocumentSnapshot() {
    }

    public String getString(String field) {
        return null;
    }
}
