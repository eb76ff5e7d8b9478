/*
 * Wraps the Google sign-in client. startSignIn launches the Google sign-in screen, the owner
 * forwards the resulting intent to onActivityResult, and handleSignInResult turns it into one call
 * on the registered SignInCallback. Only one callback is held at a time: setCallback replaces it,
 * removeCallback clears it only for the same instance, and results arriving while none is set are
 * dropped. signOut blocks until Google sign-out completes.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

import se.melroro.common.backend.Server;
import se.melroro.common.misc.Logging;

public class GoogleLoginHelper {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.GoogleLoginHelper");

    private final GoogleSignInClient client;

    private SignInCallback callback;

    private String displayName;

    private final Context context;
    private final Server server;

    public GoogleLoginHelper(Context context, Server server) {
        this.context = context;
        this.server = server;

        // Requests an ID token along with the default profile and the email address, so onSuccess
        // can hand the token to the server login in GoogleLoginTask.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        client = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Waits on the sign-out task on the calling thread. Interruption or failure is only printed,
     * so the caller continues as if sign-out had happened.
     */
    public void signOut() {
        try {
            Tasks.await(client.signOut());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by identity, so a UI releasing late does not clear a callback that another UI has
     * registered since.
     */
    public void removeCallback(SignInCallback callback) {
        if (this.callback == callback)
            this.callback = null;
    }

    public void startSignIn(Activity activity) {
        Intent intent = client.getSignInIntent();
        activity.startActivityForResult(intent, 11);
    }

    /**
     * The request code is only logged; whenever a callback is set, the data is parsed as a Google
     * sign-in result.
     */
    public void onActivityResult(int requestCode, Intent data) {
        LOG.info("onActivityResult GOOGLE_REQUEST: %d", requestCode);

        if (callback != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, callback);
        }
    }

    public void setCallback(SignInCallback callback) {
        this.callback = callback;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, SignInCallback callback) {
        try {
            // getResult rethrows a failed task's error as ApiException, and its status code picks
            // the callback below: cancelled goes to onCancelled, sign-in required to onExpired,
            // anything else to onError.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            LOG.info("Login ok");

            displayName = account.getDisplayName();

            callback.onSuccess(account.getIdToken(), account.getId(), account.getDisplayName(), account.getEmail());

        } catch (ApiException e) {
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                LOG.warn("Login cancelled");
                callback.onCancelled();
            } else if (e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                LOG.warn("Login expired");
                callback.onExpired();
            } else {
                LOG.error(e, "Login failed: %s", e.getMessage());
                callback.onError(e);
            }
        }
    }

    //region Callback interface
    public interface SignInCallback {
        void onError(Exception exception);

        void onCancelled();

        void onExpired();

        void onSuccess(String idToken, String userId, String userName, String userEmail);
    }
    //endregion
}
