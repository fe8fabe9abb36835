/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, which no
 * public registry serves). It carries the refusal that the stand-in database reports.
 */
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;

    private final int code;

    private DatabaseError(int code) {
        this.code = code;
    }

    public static DatabaseError fromCode(int code) {
        return new DatabaseError(code);
    }
}
