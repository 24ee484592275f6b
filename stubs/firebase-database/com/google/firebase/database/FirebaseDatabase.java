/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves. It keeps the
 * values in this process's memory under their paths; nothing is sent anywhere.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
