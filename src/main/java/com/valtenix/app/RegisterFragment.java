/*
 * Shows the sign-up form and creates an email and password account with Firebase Authentication. A
 * click on register first runs NetworkCheckTask, which resolves a host name in the background.
 * Only if that succeeds does it call registerUser, which checks the fields are filled and the two
 * passwords agree, then creates the account and sets its display name. An auth state listener,
 * added in onStart and removed in onStop, starts a cloud sync and tells AuthActivity when a user
 * is signed in; when no user is signed in, it clears the stored name, email and profile. One
 * ProgressDialog is shared by the network check, the account request and that listener.
 */
package com.valtenix.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.service.CloudSyncService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RegisterFragment extends Fragment implements View.OnClickListener{
    /**
     * Created on first use by showProgress and reused after that; hideProgress is also called when
     * it was never created or shown.
     */
    public ProgressDialog progressDialog;
    private FirebaseAuth auth;
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Set in onCreateView. Holds the name and email saved after sign-up, and loses them when the
     * listener reports no user.
     */
    PrefsStore dataStore;

    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Takes a failed lookup (a null address) as no network. The task holds an implicit reference
     * to the fragment until it finishes.
     */
    private class NetworkCheckTask extends AsyncTask<InetAddress, Void, InetAddress> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
        @Override
        protected InetAddress doInBackground(InetAddress... params) {
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName("www.google.com");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return inetAddress;
        }

        @Override
        protected void onPostExecute(InetAddress result) {
            // The dialog is hidden before registerUser runs. registerUser shows it again only
            // after both checks pass, so a validation failure leaves no dialog open.
            hideProgress();
            // A fragment that was detached meanwhile (left or rotated) does nothing more.
            if (getActivity() == null) {
                return;
            }
            if (result != null) {
                // The arguments follow registerUser's order, with the confirmation third and the
                // password fourth; the account is created with the fourth.
                registerUser(nameField.getText().toString(), emailField.getText().toString(), confirmPasswordField.getText().toString(), passwordField.getText().toString());
            } else {
                ((AuthActivity) getActivity()).showError(getString(R.string.no_network));
            }
        }
    }
    /**
     * Called from the auth listener on every state change, including the call Firebase makes as
     * soon as the listener is added in onStart. It always hides the dialog. A signed-in user ends
     * the flow in AuthActivity.
     */
    private void handleAuthResult(FirebaseUser user) {
        hideProgress();
        if(user != null) {
            // User is signed in
            AuthActivity activity = (AuthActivity) getActivity();
            activity.onSignInComplete();
        }
        else {
            dataStore.remove("name");
            dataStore.remove("email");
            dataStore.remove("profile");
            // User is signed out
        }
    }
    private void registerUser(final String name, final String emailString, String conPassword, final String passwordString) {

        if (!validateFields()) {
            return;
        }
        if (!passwordsMatch()){
            return;
        }
        showProgress();
        // On success Firebase signs the new user in, which triggers the auth listener. The display
        // name update is started without waiting for its result.
        auth
                .createUserWithEmailAndPassword(emailString, passwordString)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            FirebaseUser user = auth.getCurrentUser();
                            if (user != null) {
                                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(name).build();
                                user.updateProfile(profileUpdates);
                            }
                            // Stored only when the account was created.
                            dataStore.putString("name",name);
                            dataStore.putString("email",emailString);

                        } else {
                            // Known failures map to localized messages: a weak password, a
                            // malformed email, or an email already in use. Any other error shows
                            // the exception's own message, and a failure with no exception shows
                            // nothing.
                            if(task.getException() != null){
                                if(task.getException() instanceof FirebaseAuthWeakPasswordException){
                                    String error = getString(R.string.pass_weak);
                                    AuthActivity activity = (AuthActivity) getActivity();
                                    activity.showError(error);
                                } else if(task.getException() instanceof FirebaseAuthInvalidCredentialsException){
                                    String error = getString(R.string.not_valid_email);
                                    AuthActivity activity = (AuthActivity) getActivity();
                                    activity.showError(error);
                                } else if(task.getException() instanceof FirebaseAuthUserCollisionException){
                                    String error = getString(R.string.already_email);
                                    AuthActivity activity = (AuthActivity) getActivity();
                                    activity.showError(error);
                                } else {
                                    String error = task.getException().getMessage();
                                    AuthActivity activity = (AuthActivity) getActivity();
                                    activity.showError(error);
                                }
                            }
                        }
                        // Runs on both outcomes, after the saved values or after any error
                        // message.
                        hideProgress();
                    }
                });
    }

    /**
     * Compares the raw text exactly, with nothing trimmed, so "abc" and "abc " do not match.
     */
    private boolean passwordsMatch() {
        String pass = passwordField.getText().toString();
        String cPass = confirmPasswordField.getText().toString();
        if(!pass.equals(cPass)){
            AuthActivity activity = (AuthActivity) getActivity();
            activity.showError("Not mach password");
            return false;
        }
        return true;
    }

    /**
     * Checks all four fields without stopping at the first empty one, so every empty field gets
     * its Required error in one pass, and filled fields have their error cleared. Only emptiness
     * is checked here; email format and password strength are left to Firebase.
     */
    private boolean validateFields() {
        boolean valid = true;
        String nameString = nameField.getText().toString();
        String emailString = emailField.getText().toString();
        if (TextUtils.isEmpty(nameString)) {
            nameField.setError("Required.");
            valid = false;
        } else {
            nameField.setError(null);
        }
        if (TextUtils.isEmpty(emailString)) {
            emailField.setError("Required.");
            valid = false;
        } else {
            emailField.setError(null);
        }
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Required.");
            valid = false;
        } else {
            passwordField.setError(null);
        }
        String cPassword = confirmPasswordField.getText().toString();
        if (TextUtils.isEmpty(cPassword)) {
            confirmPasswordField.setError("Required.");
            valid = false;
        } else {
            confirmPasswordField.setError(null);
        }
        return valid;
    }

    public void showProgress() {
        if (progressDialog == null) {
            // Needs an attached context; it is called from onPreExecute and from registerUser.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The register button starts the network check, not the registration itself. The login
        // button replaces this fragment with AuthFragment in auth_menu without a back stack entry.
        if (i == R.id.register_button) {
            new NetworkCheckTask().execute();
        }else if(i == R.id.login_button){
            AuthFragment loginFragment = new AuthFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.auth_menu, loginFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_activity, container, false);

        // Fields and the listener are set up here, before onStart adds the listener.
        dataStore = AppUtils.getPreferences();
        nameField = (EditText) view.findViewById(R.id.name);
        emailField = (EditText) view.findViewById(R.id.email);
        passwordField = (EditText) view.findViewById(R.id.password);
        confirmPasswordField = (EditText) view.findViewById(R.id.conform_password);
        view.findViewById(R.id.register_button).setOnClickListener(this);
        view.findViewById(R.id.login_button).setOnClickListener(this);

        // [START initialize_auth]
        auth = FirebaseAuth.getInstance();
        // [END initialize_auth]
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    // sync
                    CloudSyncService cloudSyncService = new CloudSyncService(getContext());
                    cloudSyncService.syncAll();
                }
                handleAuthResult(firebaseUser);
            }
        };
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the dialog so it is not left showing after the fragment is destroyed.
        hideProgress();
        super.onDestroy();
    }

    /**
     * Check if the user is already signed in and if that is true, get the user and handle it in {@link AuthActivity}
     */
    @Override
    public void onStart() {
        super.onStart();
        // [START on_start_add_listener]
        auth.addAuthStateListener(authListener);
        // [END on_start_add_listener]
    }

    @Override
    public void onStop() {
        // Once the listener is removed, no sync or AuthActivity call happens while the fragment is
        // stopped.
        super.onStop();
        // [START on_stop_remove_listener]
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
        // [END on_stop_remove_listener]
    }
}
