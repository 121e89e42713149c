/*
 * Drives Google sign-in, sign-out and access revocation for an activity, and reports each outcome
 * through native callbacks. Sign-in tries the last signed-in account first, then the client's
 * silent sign-in, and only then launches the interactive sign-in activity, whose result returns
 * through onActivityResult under RC_SIGN_IN. The sign-in outcomes handled here all pass through
 * onSignedIn, which clears m_SigningIn. The GoogleSignInClient is built lazily and dropped after
 * sign-out, after revocation or after a failed sign-in, so the next call builds a fresh one.
 * onCreate must run first, because it sets the activity the client is built from.
 */
package com.dravaren.featurepack.google.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.module.ActivityModule;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleAccount extends ActivityModule {
    private static final String TAG = "GoogleAccount-Spark";
    private static final String WEB_CLIENT_ID_KEY = "default_web_client_id";

    /**
     * Status codes passed as the first argument of notifySignInResult.
     */
    private static final int STATUS_SUCCESS      = 1;
    private static final int STATUS_ERROR_UNKNOWN = 0;
    private static final int STATUS_USER_CANCELED = 2;
    private static final int STATUS_ERROR_NETWORK = 3;
    private static final int STATUS_ERROR_BUSY = 4;
    /**
     * Request code for the interactive sign-in activity; onActivityResult handles only results
     * that carry it and passes others to the parent module.
     */
    private static final int RC_SIGN_IN = 1150;

    private Activity m_Activity;
    private GoogleSignInClient m_Client;
    private GoogleSignInAccount m_Account;
    private String m_WebClientId;
    /**
     * True from the start of a sign-in until onSignedIn reports its result; sign-in requests made
     * while it is set return without doing anything.
     */
    private boolean m_SigningIn = false;
    /**
     * Set while a sign-out task is pending and cleared in that task's completion listener.
     */
    private boolean m_SigningOut = false;
    /**
     * Set while a revocation task is pending and cleared in that task's completion listener.
     */
    private boolean m_Disconnecting = false;

    public void destroy() {}
    @Override
    public void onSaveInstanceState(Bundle outState) {}
    public void pause() {}
    public void resume() {}
    public void start() {}
    public void stop() {}

    public synchronized void loudSignIn() {
        // Only a running attempt stops it: a signed-in player is signed out to choose again.
        if (m_SigningIn) {
            return;
        }
        m_SigningIn = true;
        // The sign-in activity is launched once the sign-out task completes, whether or not it
        // succeeded, so the chooser appears even when sign-out fails.
        signOut(new Notifiable() {
            @Override
            public void notify(boolean success, String message) {
                forceSignIn();
            }
        });
    }
    /**
     * Sign-in without UI: if both the cached account and the client's silent sign-in fail, it
     * reports STATUS_ERROR_UNKNOWN instead of showing the chooser.
     */
    public synchronized void silentSignIn() {
        if (checkSignIn()) {
            return;
        }
        silentSignIn(new Runnable() {
            @Override
            public void run() {
                onSignedIn(STATUS_ERROR_UNKNOWN, "Silent sign in failed");
            }
        });
    }
    /**
     * Tries silent sign-in first and falls back to the interactive sign-in activity only when that
     * fails.
     */
    public synchronized void signIn() {
        if (checkSignIn()) {
            return;
        }
        silentSignIn(new Runnable() {
            @Override
            public void run() {
                forceSignIn();
            }
        });
    }

    /**
     * Gate shared by signIn and silentSignIn. It returns true when the caller should stop, either
     * because an account is held (success is reported again) or because a sign-in is already
     * running; otherwise it claims the running flag and returns false.
     */
    private synchronized boolean checkSignIn() {
        if (isSignedIn()) {
            onSignedIn(STATUS_SUCCESS, "");
            return true;
        }
        if (m_SigningIn) {
            return true;
        }
        m_SigningIn = true;
        return false;
    }
    private synchronized void silentSignIn(final Runnable onFailed) {
        // The last signed-in account is checked first, with no network call; a non-null value ends
        // sign-in at once.
        m_Account = GoogleSignIn.getLastSignedInAccount(m_Activity);
        if (m_Account != null) {
            onSignedIn(STATUS_SUCCESS, "");
            return;
        }
        Task<GoogleSignInAccount> pendingResult = getClient().silentSignIn();
        // The task may already be complete when it is returned; its result is then used directly
        // instead of waiting for the listener.
        if (pendingResult.isSuccessful()) {
            m_Account = pendingResult.getResult();
            onSignedIn(STATUS_SUCCESS, "");
            return;
        }
        pendingResult.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    m_Account = task.getResult();
                    onSignedIn(STATUS_SUCCESS, "");
                    return;
                }

                // This listener runs later, outside the synchronized method. A cancelled task
                // has no exception.
                if (task.getException() != null) {
                    task.getException().printStackTrace();
                }
                // onFailed decides what failure means: an error report for silentSignIn, or the
                // interactive flow for signIn.
                onFailed.run();
            }
        });
    }

    public synchronized void signOut() {
        signOut(new Notifiable() {
            @Override
            public void notify(boolean success, String error) {
                notifySignOutResult(success, error);
            }
        });
    }
    /**
     * Sign-out is asynchronous, and the notifiable receives the task's outcome once it completes.
     */
    private synchronized void signOut(final Notifiable notifiable) {
        m_SigningOut = true;
        getClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                m_SigningOut = false;
                // The message is the exception's message only for a failed task that carries one;
                // success, or a failure without an exception, gives an empty string.
                notifiable.notify(task.isSuccessful(), (!task.isSuccessful() && task.getException() != null) ?
                        task.getException().getMessage() : "");
            }
        });

        // Cleared right after the task starts on the old client, so isSignedIn turns false before
        // the task completes and the next getClient call builds a new client.
        m_Client = null;
        m_Account = null;
    }

    /**
     * Revokes the app's access for the account asynchronously and reports through
     * notifyDisconnectResult; the flag stays set until the task completes.
     */
    public synchronized void disconnect() {
        m_Disconnecting = true;
        getClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                m_Disconnecting = false;
                notifyDisconnectResult(task.isSuccessful(), (!task.isSuccessful() && task.getException() != null) ?
                        task.getException().getMessage() : "");
            }
        });

        // Revoking access signs the player out as well.
        m_Client = null;
        m_Account = null;
    }

    /**
     * Reflects only the locally held account; nothing is checked against the server here.
     */
    public boolean isSignedIn() {
        return m_Account != null;
    }
    public boolean isSigningOut() {
        return m_SigningOut;
    }
    public boolean isDisconnecting() { return m_Disconnecting; }
    public boolean isSigningIn() {
        return m_SigningIn;
    }

    public GoogleSignInAccount getAccount() {
        return m_Account;
    }

    @Override
    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return super.onActivityResult(requestCode, resultCode, data);
        }

        // Turns the returned intent into a sign-in result; a null result or an unsuccessful one
        // counts as a failure.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        if (result == null || !result.isSuccess()) {
            m_Account = null;

            // Failures are classified in order: network status first, then a cancelled activity
            // result, else unknown. For example, a user backing out of the chooser with no network
            // error gives RESULT_CANCELED and so STATUS_USER_CANCELED.
            if (result != null && result.getStatus().getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR) {
                onSignedIn(STATUS_ERROR_NETWORK, "Network error");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onSignedIn(STATUS_USER_CANCELED, "User canceled sign in");
            } else {
                onSignedIn(STATUS_ERROR_UNKNOWN, "Unknown error");
            }

            // Both outcomes return true for this request code, while other codes take the parent's
            // result.
            return true;
        }

        m_Account = result.getSignInAccount();
        onSignedIn(STATUS_SUCCESS, "");

        return true;
    }

    /**
     * Clears the running flag before notifying, so a sign-in requested from inside the native
     * callback is not rejected as already running.
     */
    private void onSignedIn(int status, String error) {
        m_SigningIn = false;

        if (status != STATUS_SUCCESS) {
            // Null client to force the creation of a new one for the next sign in
            m_Client = null;
        }

        notifySignInResult(status, error);
    }

    /**
     * Starts the chooser activity; the outcome arrives later in onActivityResult with RC_SIGN_IN.
     */
    private void forceSignIn() {
        Intent signInIntent = getClient().getSignInIntent();
        m_Activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Builds the client on first use with email and profile requested, and asks for an ID token
     * only when onCreate found a web client ID.
     */
    private GoogleSignInClient getClient() {
        if (m_Client != null) {
            return m_Client;
        }

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile();

        if (m_WebClientId != null) {
            builder.requestIdToken(m_WebClientId);
        }

        m_Client = GoogleSignIn.getClient(m_Activity, builder.build());

        return m_Client;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        m_Activity = activity;
        // Looked up by name in the app's string resources; when it is null, getClient requests no
        // ID token.
        m_WebClientId = getString(m_Activity, "string", WEB_CLIENT_ID_KEY);

        if (m_WebClientId == null) {
            Log.e(TAG, "Could not get " + WEB_CLIENT_ID_KEY + " from app res.");
        }
    }

    /**
     * Resolves a resource by name and type at runtime; it returns null when the identifier is 0
     * (not found) or when the lookup throws.
     */
    private static String getString(Context context, String type, String name) {
        String str = null;
        try {
            int id = context.getResources().getIdentifier(name, type,
                    context.getPackageName());
            if (id != 0) {
                str = context.getResources().getString(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // Natives
    private native void notifySignInResult(int status, String error);
    private native void notifySignOutResult(boolean success, String error);
    private native void notifyDisconnectResult(boolean success, String error);

    /**
     * Callback for the private signOut, so that loudSignIn and the public signOut can react to the
     * same sign-out task differently.
     */
    private interface Notifiable {
        void notify(boolean success, String error);
    }
}
