// Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here.
// The signed-in user is kept, as the real SDK keeps it, in the app's private storage:
// SharedPreferences file "firebase_auth", keys "uid" and "email". signOut() removes it.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences store = store();
        String uid = store.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, store.getString("email", null));
    }

    public void signOut() {
        store().edit().clear().apply();
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }
}
