/*
 * Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase, which no
 * public registry serves), with only the members the app calls: an object's custom metadata, read
 * by StorageReference.getMetadata from the local bucket folder.
 */
package com.google.firebase.storage;

import java.util.Map;

public class StorageMetadata {
    private final Map<String, String> customMetadata;

    StorageMetadata(Map<String, String> customMetadata) {
        this.customMetadata = customMetadata;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }
}
