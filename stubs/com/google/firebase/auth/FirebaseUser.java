// Stand-in for Firebase Auth (not served): the signed-in account, read from the local account
// store (see AccountStore). updateProfile writes the new name and photo there.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This stub is a concrete class with a few members, unlike Firebase's abstract FirebaseUser, which
 * also has getIdToken, isEmailVerified, delete and more.
 */
public class FirebaseUser {

    private final String uid;
    private String email;
    private String displayName;
    private String photoUrl;

    FirebaseUser(JSONObject account) {
        this.uid = account.optString("uid");
        this.email = account.isNull("email") ? null : account.optString("email", null);
        this.displayName = account.isNull("displayName") ? null : account.optString("displayName", null);
        this.photoUrl = account.isNull("photoUrl") ? null : account.optString("photoUrl", null);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (AccountStore.class) {
            JSONObject root = AccountStore.load();
            JSONObject account = AccountStore.findByUid(root, uid);
            if (account == null)
                return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            try {
                if (request.displayNameSet) {
                    account.put("displayName", request.displayName == null ? JSONObject.NULL : request.displayName);
                    displayName = request.displayName;
                }
                if (request.photoUriSet) {
                    String photo = request.photoUri == null ? null : request.photoUri.toString();
                    account.put("photoUrl", photo == null ? JSONObject.NULL : photo);
                    photoUrl = photo;
                }
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            AccountStore.save(root);
        }
        return Tasks.forResult(null);
    }
}
