/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, which no
 * public registry serves), with only the member the app calls. The stand-in database never
 * delivers a snapshot.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
