// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, a sign-in service; not served).
// Plain and local: the accounts live in a file on this machine (see AccountStore). It creates
// accounts, signs in with e-mail and password or with a Google credential (the ID token the
// Google Sign-In stand-in issues), records password-reset mails, keeps the signed-in user across
// starts and tells the auth-state listeners, on the main thread, as the real library does. The
// failures are the real exception classes with the real error codes. Tasks are the served
// play-services-tasks ones.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;

    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<AuthStateListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp in this stub, unlike Firebase, whose getInstance throws
     * IllegalStateException when the default app is not initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        JSONObject root = AccountStore.load();
        JSONObject account = AccountStore.findByUid(root, root.optString("currentUid", null));
        return account == null ? null : new FirebaseUser(account);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        JSONObject account;
        // The returned Task is already complete in this stub, unlike Firebase, whose sign-in tasks
        // finish only after the server answers.
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            if (!isValidEmail(email))
                return Tasks.forException(invalidEmail());
            if (password.length() < 6)
                return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]"));
            if (AccountStore.findByEmail(root, email) != null)
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            try {
                account = newAccount(root, email.trim());
                account.put("salt", AccountStore.newSalt());
                account.put("passwordHash", AccountStore.hashPassword(account.getString("salt"), password));
                account.getJSONArray("providers").put("password");
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            AccountStore.save(root);
        }
        return signIn(account);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        JSONObject account;
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            if (!isValidEmail(email))
                return Tasks.forException(invalidEmail());
            account = AccountStore.findByEmail(root, email);
            if (account == null)
                return Tasks.forException(userNotFound());
            String hash = account.optString("passwordHash", null);
            if (hash == null || !hash.equals(AccountStore.hashPassword(account.optString("salt"), password)))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
        }
        return signIn(account);
    }

    /**
     * A Google credential carries the ID token issued by the Google Sign-In stand-in: its payload
     * (the middle part, base64url JSON) holds the account's e-mail, name and picture. The Firebase
     * account with that e-mail is used, or created.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null)
            throw new NullPointerException("credential cannot be null");
        // Only Google credentials are accepted here; Firebase also takes those of other providers,
        // such as e-mail or phone credentials.
        if (!(credential instanceof GoogleAuthCredential))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        // The token's signature and expiry are not checked here, unlike the Firebase server, which
        // verifies the ID token.
        JSONObject claims = readIdToken(((GoogleAuthCredential) credential).idToken);
        String email = claims == null ? null : claims.optString("email", null);
        if (email == null || !isValidEmail(email))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        JSONObject account;
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            account = AccountStore.findByEmail(root, email);
            try {
                if (account == null) {
                    account = newAccount(root, email);
                    account.put("displayName", claims.isNull("name") ? JSONObject.NULL : claims.optString("name"));
                    account.put("photoUrl", claims.isNull("picture") ? JSONObject.NULL : claims.optString("picture"));
                }
                JSONArray providers = account.getJSONArray("providers");
                if (!providers.toString().contains("\"" + GoogleAuthProvider.PROVIDER_ID + "\""))
                    providers.put(GoogleAuthProvider.PROVIDER_ID);
                if (account.isNull("displayName") && !claims.isNull("name"))
                    account.put("displayName", claims.optString("name"));
                if (account.isNull("photoUrl") && !claims.isNull("picture"))
                    account.put("photoUrl", claims.optString("picture"));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            AccountStore.save(root);
        }
        return signIn(account);
    }

    /** The mail is recorded in the account store ("resetMails") and logged. */
    public Task<Void> sendPasswordResetEmail(String email) {
        // No e-mail is sent in this stub, unlike Firebase, whose server mails a reset link.
        checkNotEmpty(email);
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            if (!isValidEmail(email))
                return Tasks.forException(invalidEmail());
            JSONObject account = AccountStore.findByEmail(root, email);
            if (account == null)
                return Tasks.forException(userNotFound());
            try {
                JSONArray mails = root.optJSONArray("resetMails");
                if (mails == null) {
                    mails = new JSONArray();
                    root.put("resetMails", mails);
                }
                mails.put(new JSONObject().put("email", account.getString("email"))
                        .put("time", System.currentTimeMillis()));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            AccountStore.save(root);
        }
        Log.i(TAG, "Password reset e-mail sent to " + email);
        return Tasks.forResult(null);
    }

    public void signOut() {
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            if (root.optString("currentUid", null) == null)
                return;
            root.remove("currentUid");
            AccountStore.save(root);
        }
        notifyAuthStateListeners();
    }

    /** The listener is called on the main thread right after it is added, and on each change. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        authStateListeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authStateListeners.contains(listener))
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private Task<AuthResult> signIn(JSONObject account) {
        final String uid = account.optString("uid");
        boolean changed;
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            changed = !uid.equals(root.optString("currentUid", null));
            try {
                root.put("currentUid", uid);
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            AccountStore.save(root);
        }
        if (changed)
            notifyAuthStateListeners();
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    private void notifyAuthStateListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : authStateListeners)
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static JSONObject newAccount(JSONObject root, String email) throws JSONException {
        JSONObject account = new JSONObject();
        String uid = AccountStore.newUid();
        account.put("uid", uid);
        account.put("email", email);
        account.put("displayName", JSONObject.NULL);
        account.put("photoUrl", JSONObject.NULL);
        account.put("providers", new JSONArray());
        account.put("created", System.currentTimeMillis());
        root.getJSONObject("accounts").put(uid, account);
        return account;
    }

    private static JSONObject readIdToken(String idToken) {
        if (idToken == null) return null;
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, Charset.forName("UTF-8")));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private static FirebaseAuthInvalidCredentialsException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static void checkNotEmpty(String value) {
        if (TextUtils.isEmpty(value))
            throw new IllegalArgumentException("Given String is empty or null");
    }
}
