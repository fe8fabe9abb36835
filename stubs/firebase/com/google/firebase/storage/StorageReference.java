/*
 * Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase, which no
 * public registry serves), with only the members the app calls. An object is the file at the same
 * relative path in the local bucket folder (FirebaseStorage). Its custom metadata is the JSON
 * object (string values) in the file beside it named "<object>.metadata.json"; an object without
 * that file has no custom metadata. A request for an object whose file is absent fails with
 * "Object does not exist at location.", as the real client does. Results are real play-services
 * Tasks, so listeners run on the main thread as with the real client.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.length() == 0 ? child : path + "/" + child);
    }

    public Task<StorageMetadata> getMetadata() {
        File file = objectFile();
        if (file == null) {
            return Tasks.forException(notFound());
        }
        Map<String, String> custom = new HashMap<>();
        File metadataFile = new File(file.getPath() + ".metadata.json");
        if (metadataFile.isFile()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(metadataFile.toPath()), StandardCharsets.UTF_8));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    custom.put(key, json.getString(key));
                }
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new StorageMetadata(custom));
    }

    public Task<Uri> getDownloadUrl() {
        File file = objectFile();
        if (file == null) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    /** The object's file, or null when there is no bucket folder or no such file. */
    private File objectFile() {
        File root = FirebaseStorage.rootDir();
        if (root == null) {
            return null;
        }
        File file = new File(root, path);
        return file.isFile() ? file : null;
    }

    private Exception notFound() {
        return new Exception("Object does not exist at location.");
    }
}
