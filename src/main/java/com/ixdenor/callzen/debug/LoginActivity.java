/*
 * Connects one button to one asynchronous sign-in call. The completion listener is registered
 * against this activity, so the Task API drops it if the activity stops before the sign-in ends.
 */
package com.ixdenor.callzen.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.manager.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sign-in screen opened from the settings: an email and a password signed in through Firebase Auth,
 * one of the providers LoginManager reads. On success LoginManager reads the providers again and the
 * screen closes; a failure shows its reason.
 */
public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallZen.setupTheme(this);
        setContentView(R.layout.activity_login);

        // Declared final so the click listener can read them, and it reads their text when the
        // button is clicked, not when the screen is created.
        final EditText email = (EditText) findViewById(R.id.login_email);
        final EditText password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // FirebaseAuth now has a current user, so LoginManager reads
                                    // the providers again before the screen closes.
                                    LoginManager.login();
                                    finish();
                                } else {
                                    // A failed task carries the exception that caused it, and its
                                    // message is shown as the reason.
                                    Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}
