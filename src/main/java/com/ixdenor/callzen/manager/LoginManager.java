/*
 * Finds which external account the user is signed in with and reports that identity to the server.
 * privateInit checks Google, then an unexpired Facebook token, then Firebase, and stops at the
 * first it finds. It fills the email, type and ID, then enqueues an identity call that includes
 * AppStateManager.getUUID(), so AppStateManager must already be initialised. When no provider is
 * found, the previous values are left in place. Signed-in means all three strings are non-empty.
 */
package com.ixdenor.callzen.manager;

import android.content.Context;
import android.os.Bundle;

import com.ixdenor.callzen.Server.ServerService;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

public class LoginManager
{

    private static LoginManager mInstance;

    private GoogleSignInAccount googleAccount;
    private AccessToken facebookAccount;
    private FirebaseUser firebaseUser;

    private String currentLoginEmail = null;
    private String currentLoginType = null;
    private String currentLoginID = null;

    private Context mContext;

    private LoginManager()
    {

    }

    /**
     * Only the first call takes effect, and it runs detection at once.
     */
    public static void init(Context context)
    {
        if(mInstance == null)
        {
            mInstance =  new LoginManager();
            mInstance.mContext = context;
            mInstance.privateInit();
        }
    }

    /**
     * Runs detection again; the stored values change only if a provider is found.
     */
    public static void login()
    {
        mInstance.privateInit();
    }

    private void privateInit()
    {
        googleAccount = GoogleSignIn.getLastSignedInAccount(mContext);

        if(googleAccount != null)
        {

            currentLoginEmail = googleAccount.getEmail();
            currentLoginType = "google";
            currentLoginID =  googleAccount.getId();

            // The request is asynchronous and its response goes to an EmptyCallback, so the server
            // result does not affect local state.
            ServerService.Identity().user(currentLoginType, currentLoginID, currentLoginEmail,AppStateManager.getUUID()).enqueue(new ServerService.EmptyCallback());

            return;
        }

        /// try facebook
        facebookAccount = AccessToken.getCurrentAccessToken();
        // An expired token falls through to the Firebase check. An unexpired one ends detection at
        // the return below, even if the Graph request fails.
        if(facebookAccount != null && (facebookAccount.isExpired() == false))
        {
            try
            {
                final GraphRequest request = GraphRequest.newMeRequest(facebookAccount, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        try
                        {
                            // org.json getString throws if "email" or "id" is missing. The catch
                            // then leaves all three fields as they were.
                            currentLoginEmail = object.getString("email");
                            currentLoginType = "facebook";
                            currentLoginID = object.getString("id");

                            ServerService.Identity().user(currentLoginType, currentLoginID, currentLoginEmail,AppStateManager.getUUID()).enqueue(new ServerService.EmptyCallback());
                        }
                        catch(Exception ex) {}
                    }
                });

                Bundle param = new Bundle();
                // Several fields are requested, but only id and email are read in the callback.
                param.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(param);

                Thread httpThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // executeAndWait blocks this worker thread until the request completes.
                        request.executeAndWait();
                    }
                });

                httpThread.start();
                // join makes privateInit wait for the worker thread to finish.
                httpThread.join();
            }
            catch (Exception ex) {
            }

            return;
        }

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if(firebaseUser != null)
        {

            currentLoginEmail = firebaseUser.getEmail();
            currentLoginType = "firebase";
            currentLoginID =  firebaseUser.getUid();

            ServerService.Identity().user(currentLoginType, currentLoginID, currentLoginEmail,AppStateManager.getUUID()).enqueue(new ServerService.EmptyCallback());

            return;
        }
    }

    public static boolean isLoggedIn()
    {
        return isLoggedIn(false);

    }

    /**
     * With reload true, detection runs once, followed by a check without reload, so it cannot
     * recurse further. Example: an empty email with reload false gives false.
     */
    public static boolean isLoggedIn(boolean reloadLoginData)
    {
        if(mInstance.currentLoginEmail != null && mInstance.currentLoginEmail.length() > 0
           && mInstance.currentLoginType != null && mInstance.currentLoginType.length() > 0
            && mInstance.currentLoginID != null && mInstance.currentLoginID.length() > 0)
        {
            return true;
        }


        if(reloadLoginData)
        {
            mInstance.privateInit();
            return isLoggedIn(false);
        }


        return false;
     }

    public static void logout()
    {
        if(isLoggedIn()) {
            // The type strings compared here are the ones set in privateInit.
            if (mInstance.currentLoginType.equalsIgnoreCase("google")) {

                // A Google client is built only to call signOut. The returned Task is not awaited.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mInstance.mContext, gso);

                googleSignInClient.signOut();
            }
            else if(mInstance.currentLoginType.equalsIgnoreCase("facebook"))
            {
                com.facebook.login.LoginManager.getInstance().logOut();
            }
            else if(mInstance.currentLoginType.equalsIgnoreCase("firebase"))
            {

                FirebaseAuth.getInstance().signOut();
            }

            // Clearing the three strings makes isLoggedIn return false from now on.
            mInstance.currentLoginEmail = null;
            mInstance.currentLoginType = null;
            mInstance.currentLoginID = null;
            mInstance.googleAccount = null;
            mInstance.facebookAccount = null;
        }
    }

    public static String loginType()
    {
        // The null check on mInstance short-circuits before isLoggedIn, so before init this
        // returns an empty string rather than throwing.
        if(mInstance != null && isLoggedIn())
            return mInstance.currentLoginType;
        else
            return "";
    }

    public static String loginEmail()
    {
        if(mInstance != null && isLoggedIn())
            return mInstance.currentLoginEmail;
        else
            return "";
    }

    public static String loginID()
    {
        if(mInstance != null && isLoggedIn())
            return mInstance.currentLoginID;
        else
            return "";
    }
}
