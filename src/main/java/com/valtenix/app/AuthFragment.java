/*
 * Signs the user in through Firebase, with email and password or with a Google account, and can
 * swap itself for the register or reset-password screen. onStart runs initAuth, which builds the
 * Google client, gets the FirebaseAuth instance and creates the auth-state listener, and then
 * registers that listener; onStop removes it and releases the Google client. The email button
 * first resolves a host name off the main thread and only then calls Firebase. The Google button
 * launches the sign-in intent, and its result is traded for a Firebase credential. The completion
 * callbacks only report errors; a signed-in user reaches the app through the listener, which
 * starts a full cloud sync and stores the profile via handleUser.
 */
package com.valtenix.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.service.CloudSyncService;
import com.cv.valtenix.views.CloudSync2;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AuthFragment extends Fragment implements OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    PrefsStore preferences;
    GoogleSignInOptions signInOptions;
    public ProgressDialog mProgressDialog;
    public int signInState, mode = 0;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private EditText edtEmail, edtPassword;
    /**
     * Set only in initAuth, so every sign-in path needs onStart to have run first.
     */
    private FirebaseAuth firebaseAuth;
    private GoogleApiClient apiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_auth,
                container, false);

        // handleUser checks this for null before writing or clearing profile keys.
        preferences = AppUtils.getPreferences();

        edtEmail = (EditText) view.findViewById(R.id.login_email);
        edtPassword = (EditText) view.findViewById(R.id.login_password);

        // All four buttons go to onClick, which tells them apart by view id.
        view.findViewById(R.id.sign_in_button).setOnClickListener(this);
        view.findViewById(R.id.forgot_password_in_button).setOnClickListener(this);
        view.findViewById(R.id.register_button).setOnClickListener(this);
        view.findViewById(R.id.gmail_sign_in_button).setOnClickListener(this);

        return view;
    }

    /**
     * Trades the Google ID token for a Firebase credential; the account carries the token only
     * because initAuth asked for it with requestIdToken. On success only a toast is shown here,
     * since the auth-state listener handles the signed-in user.
     */
    private void signInWithGoogle(GoogleSignInAccount googleSignInAccount) {
        this.showProgress();

        AuthCredential credential = GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            String errorMsg = task.getException().getMessage();
                            ((AuthActivity) getActivity()).showError(errorMsg);
                        } else {
                            Toast.makeText(getContext(), "Welcome! You have Signed in Successfully", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either branch, so the dialog shown at the start of this
                        // method is dismissed.
                        hideProgress();
                    }
                });
    }

    /**
     * Copies the Firebase user into preferences: a signed-in user's name, email and, when set,
     * photo URL are stored and AuthActivity is told sign-in finished; a null user clears those
     * three keys. A non-null user with null preferences falls into the else branch and returns
     * there, so onSignInComplete is not called. Exceptions go to Crashlytics.
     */
    private void handleUser(FirebaseUser user) {

        hideProgress();
        try {
            if (user != null && preferences != null) {
                preferences.putString("name", user.getDisplayName());
                preferences.putString("email", user.getEmail());
                if (user.getPhotoUrl() != null)
                    preferences.putString("profile", user.getPhotoUrl().toString());

                ((AuthActivity) getActivity()).onSignInComplete();

            } else {
                if (preferences == null)
                    return;

                preferences.remove("name");
                preferences.remove("email");
                preferences.remove("profile");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Checks the fields and the attached activity before showing progress, so no dialog appears
     * when sign-in cannot start. Success needs no handling here because the auth-state listener
     * receives the user.
     */
    private void signInWithEmail(final String email, String password) {

        if (!validateFields() || getActivity() == null)
            return;

        showProgress();

        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                try {
                    if (!task.isSuccessful()) {
                        Log.w("EmailPassword", "signInWithEmail:failed", task.getException());
                        // Maps Firebase exception types to messages: a wrong password gives
                        // error_user_pass, an unknown or disabled account gives error_email, and
                        // anything else gives the exception's own text.
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            String errorMsg = getString(R.string.error_user_pass);
                            ((AuthActivity) getActivity()).showError(errorMsg);
                        } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            String errorMsg = getString(R.string.error_email);
                            ((AuthActivity) getActivity()).showError(errorMsg);
                        } else {
                            String errorMsg = task.getException().getMessage();
                            ((AuthActivity) getActivity()).showError(errorMsg);
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // Outside the try, so the dialog is dismissed even when showing the error throws.
                hideProgress();
            }
        });
    }

    /**
     * Checks both fields before returning, so both errors can show at once, and clears an old
     * error on a field that is now filled. TextUtils.isEmpty only tests for null or zero length,
     * so a password of one space counts as filled.
     */
    private boolean validateFields() {
        boolean valid = true;

        String email = edtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            edtEmail.setError("Required.");
            valid = false;
        } else {
            edtEmail.setError(null);
        }

        String password = edtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            edtPassword.setError("Required.");
            valid = false;
        } else {
            edtPassword.setError(null);
        }

        return valid;
    }

    /**
     * onActivityResult matches this same request code, 9001, to read the result.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, 9001);
        signInState = 1;
    }

    /**
     * Builds the dialog with the loading text once and reuses it on later calls from any flow.
     */
    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    public void hideProgress() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Runs on every onStart, so a new options object, Google client and listener are built each
     * time the fragment starts.
     */
    public void initAuth() {

        // requestIdToken with the server client id makes the account carry the ID token that
        // signInWithGoogle passes to Firebase.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to the activity's lifecycle;
        // stopAutoManage in onStop releases it so the next initAuth can register a new client on
        // the same activity.
        apiClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();

        firebaseAuth = CloudSync2.getInstance().getAuth();

        // Firebase calls this when the listener is added and on each sign-in or sign-out. A
        // signed-in user first triggers a full sync and then handleUser stores the profile; a null
        // user clears it.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    new CloudSyncService(getContext()).syncAll();
                }
                handleUser(firebaseUser);
            }
        };
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here. A failed or cancelled Google sign-in goes through
        // handleUser(null), which hides progress and clears the stored profile.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                signInWithGoogle(result.getSignInAccount());
            } else {
                // Google Sign In failed, update UI appropriately
                handleUser(null);
            }
        }
    }

    /**
     * Checks connectivity before email sign-in by resolving a host name. The lookup blocks, so it
     * runs in doInBackground rather than on the main thread; execute is called with no arguments.
     */
    private class ProbeNetworkTask extends AsyncTask<InetAddress, Void, InetAddress> {

        protected InetAddress doInBackground(InetAddress... inetAddresses) {

            InetAddress inetAddress = null;
            try {
                // getByName is static, so it resolves the name without an instance. An
                // UnknownHostException leaves null, which onPostExecute reports as no network.
                inetAddress = inetAddress.getByName("www.google.com");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return inetAddress;
        }

        protected void onPostExecute(InetAddress inetAddress) {
            // Dismisses the dialog shown in onPreExecute. signInWithEmail shows it again if the
            // fields are valid. A fragment that was detached meanwhile does nothing more.
            hideProgress();
            if (inetAddress != null && getActivity() != null) {
                signInWithEmail(edtEmail.getText().toString(), edtPassword.getText().toString());
            } else if (getActivity() != null) {
                ((AuthActivity) getActivity()).showError(getString(R.string.no_network));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The register and reset buttons replace this fragment in
        // R.id.auth_menu without adding the transaction to the back stack.
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            // A new task is made on each click because an AsyncTask instance can execute only
            // once.
            new ProbeNetworkTask().execute();

        } else if (i == R.id.gmail_sign_in_button) {
            startGoogleSignIn();

        } else if (i == R.id.register_button) {
            Fragment fragment = new RegisterFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.auth_menu, fragment)
                    .commit();

        } else if (i == R.id.forgot_password_in_button) {
            Fragment fragment = new ResetPasswordFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.auth_menu, fragment)
                    .commit();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * initAuth has to come before addAuthStateListener, since it creates both firebaseAuth and the
     * listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        initAuth();
        firebaseAuth.addAuthStateListener(mAuthListener);
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            firebaseAuth.removeAuthStateListener(mAuthListener);
        }

        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
        }
    }

    @Override
    public void onDestroy() {

        // Dismisses the dialog before the fragment is destroyed, so it does not stay attached to
        // the activity window.
        if (mProgressDialog != null) {
            hideProgress();
        }

        super.onDestroy();
    }

}
