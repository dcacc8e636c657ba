/*
 * Keeps the screen in step with the account stored in the preferences, with no listener on them.
 * onCreateView caches the views and wires the three buttons. showAccount is the single place that
 * works out the signed-in state and sets text and visibility, and both onResume and signOut call
 * it. Sign-in happens in a separate activity, so a new account appears only when this fragment
 * resumes. The cached view fields are filled in onCreateView, which the fragment lifecycle runs
 * before onResume and before any button can be clicked.
 */
package com.cv.valtenix.model;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.service.CloudSyncService;
import com.cv.valtenix.views.CloudSync2;
import com.google.firebase.auth.FirebaseAuth;
import com.valtenix.app.AuthActivity;
import com.valtenix.app.R;

/**
 * The backup screen (drawer item 7): shows the signed-in account stored in the preferences (name
 * and e-mail), opens AuthActivity to sign in, starts a full sync (CloudSyncService), and signs out
 * (clears the stored account and signs out of Firebase). Syncing needs a purchase; a signed-in
 * user without one is told so.
 */
public class CloudSync extends Fragment {

    /**
     * These view references are set once in onCreateView; showAccount reads them on every refresh.
     */
    private TextView nameText;
    private TextView emailText;
    private TextView statusText;
    private Button signInButton;
    private Button syncNowButton;
    private Button signOutButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cloud_sync, container, false);
        nameText = (TextView) view.findViewById(R.id.cloud_sync_name);
        emailText = (TextView) view.findViewById(R.id.cloud_sync_email);
        statusText = (TextView) view.findViewById(R.id.cloud_sync_status);
        signInButton = (Button) view.findViewById(R.id.cloud_sync_sign_in);
        syncNowButton = (Button) view.findViewById(R.id.cloud_sync_now);
        signOutButton = (Button) view.findViewById(R.id.cloud_sync_sign_out);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            }
        });
        syncNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncNow();
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account may have changed in AuthActivity.
        showAccount();
    }

    private void showAccount() {
        PrefsStore preferences = AppUtils.getPreferences();
        String name = preferences.getString("name", null);
        String email = preferences.getString("email", null);
        // Either stored value alone counts as signed in. For example, a null name with a non-empty
        // e-mail gives signedIn true, so the sync and sign-out buttons appear.
        boolean signedIn = !TextUtils.isEmpty(name) || !TextUtils.isEmpty(email);

        if (signedIn) {
            // When there is no name, the e-mail is shown in the name row, so that row is never
            // blank while signed in. The e-mail then appears twice.
            nameText.setText(!TextUtils.isEmpty(name) ? name : email);
            emailText.setText(email);
            emailText.setVisibility(View.VISIBLE);
            // Either purchase flag hides the warning. A signed-in user with neither flag sees the
            // warning string instead.
            if (AppUtils.isDonated() || AppUtils.isSubscribed()) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setText(R.string.show_without_subscription_stop_warning);
                statusText.setVisibility(View.VISIBLE);
            }
        } else {
            nameText.setText(R.string.sign_in_to_sync);
            emailText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
        // The buttons split by state: sign-in alone when signed out, sync and sign-out together
        // when signed in.
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        syncNowButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    /** Uploads everything and listens for remote changes; CloudSyncService tells a user who can't sync. */
    private void syncNow() {
        new CloudSyncService(getContext()).syncAll();
        // The toast depends on CloudSync2 having a user id after syncAll returns. Without one,
        // this method shows nothing itself.
        if (CloudSync2.getInstance().getUserId() != null) {
            Toast.makeText(getContext(), R.string.sync_started, Toast.LENGTH_SHORT).show();
        }
    }

    private void signOut() {
        // Remote listening is stopped before the Firebase sign-out. The keys removed below are the
        // name and e-mail that showAccount reads, so the refresh that follows shows the signed-out
        // state.
        CloudSync2.getInstance().stopListening();
        FirebaseAuth.getInstance().signOut();
        PrefsStore preferences = AppUtils.getPreferences();
        preferences.remove("name");
        preferences.remove("email");
        preferences.remove("profile");
        showAccount();
        // The drawer header is refreshed only when AppMainActivity hosts the fragment. The
        // instanceof test is also false when getActivity() returns null.
        if (getActivity() instanceof AppMainActivity) {
            ((AppMainActivity) getActivity()).refreshProfile();
        }
    }
}
