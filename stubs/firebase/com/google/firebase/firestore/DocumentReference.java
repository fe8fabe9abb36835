/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, which no public
 * registry serves), with only the members the app calls. The licence server behind it always
 * refuses: every get fails with PERMISSION_DENIED and never delivers a document. The result is a
 * real play-services Task, so listeners run on the main thread as with the real client.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get(Source source) {
        return Tasks.forException(new Exception("PERMISSION_DENIED: the licence server refused the read of " + path));
    }
}
