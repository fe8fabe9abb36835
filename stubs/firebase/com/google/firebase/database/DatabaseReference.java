/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, which
 * no public registry serves), with only the members the app calls. The licence server behind it
 * always refuses: a read reports PERMISSION_DENIED to onCancelled, on the main thread as the real
 * client does, and never delivers data.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    DatabaseReference() {
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference();
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelled(DatabaseError.fromCode(DatabaseError.PERMISSION_DENIED));
            }
        });
    }
}
