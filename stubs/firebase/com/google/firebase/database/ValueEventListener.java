/*
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database, which
 * no public registry serves): the callback pair the app implements.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
