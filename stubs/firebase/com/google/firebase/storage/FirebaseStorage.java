/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, which no
 * public registry serves), with only the members the app calls. The bucket is a local folder:
 * the system property "firebase.storage.dir" names it; without that property it is the folder
 * "firebase-storage" in the files dir of the default FirebaseApp's context. An object path maps to
 * the file of the same relative path in that folder (see StorageReference).
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "firebase.storage.dir";

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /**
     * Read at each request, so a setting made after start-up applies. Null when no folder is set.
     */
    static File rootDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        try {
            return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");
        } catch (IllegalStateException e) {
            // No default FirebaseApp: there is no bucket.
            return null;
        }
    }
}
