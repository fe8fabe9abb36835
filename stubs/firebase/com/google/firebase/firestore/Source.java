/*
 * Stand-in for com.google.firebase.firestore.Source (Cloud Firestore, which no public registry
 * serves): where a read is served from. Only the constant the app uses.
 */
package com.google.firebase.firestore;

public enum Source {
    SERVER
}
