/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, which no
 * public registry serves). It holds only the members the app calls. The app reads it as a licence
 * server that this build cannot reach, so every read is refused (see DatabaseReference).
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
