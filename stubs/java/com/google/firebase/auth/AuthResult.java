// Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: the result of a
// sign-in, of which the app reads nothing but success.
package com.google.firebase.auth;

public interface AuthResult {
}
