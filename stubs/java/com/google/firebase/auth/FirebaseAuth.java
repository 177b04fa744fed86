// Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here.
// The signed-in user is kept, as the real SDK keeps it, in the app's private storage:
// SharedPreferences file "firebase_auth", keys "uid" and "email". signOut() removes it.
// The password service is not rebuilt: signInWithEmailAndPassword signs in any address (text@text)
// with a non-empty password, under a user id made from the address (the same address, the same id).
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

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

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.indexOf('@') < 1)
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        if (password == null || password.isEmpty())
            return Tasks.forException(new IllegalArgumentException("The password is empty."));
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        store().edit().putString("uid", uid).putString("email", email).apply();
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        store().edit().clear().apply();
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }
}
