/*
 * Stand-in for the Firebase Realtime Database client: a path into FirebaseDatabase's in-memory values.
 */
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public void setValue(Object value) {
        database.values.put(path, value);
    }
}
