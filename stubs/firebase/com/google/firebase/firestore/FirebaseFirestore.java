/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, which no public
 * registry serves). It holds only the members the app calls. The app reads it as a licence server
 * (the user record that restores a purchase), which this build cannot reach, so every read is
 * refused (see DocumentReference).
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(documentPath);
    }
}
