// Stand-in for Google Sign-In (play-services-auth, not served): the sign-in screen the sign-in
// intent opens, and the Auth.GoogleSignInApi behind it. Plain: it offers the Google accounts of
// this device (AccountManager, type "com.google"); one account is taken at once, several are listed
// to pick from, none (or Back) ends the sign-in as cancelled. The picked account comes back in the
// result intent with an ID token: an unsigned JWT ("alg":"none") whose payload carries the
// account's id, e-mail and name for the server client id of the options, which the Firebase Auth
// stand-in reads. Must be declared in the manifest.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignInHubActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL_REQUESTED = "emailRequested";
    static final String EXTRA_ID_TOKEN_REQUESTED = "idTokenRequested";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EXTRA_STATUS = "googleSignInStatus";
    static final String ACCOUNT_TYPE = "com.google";

    public static final GoogleSignInApi API = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
            if (options == null)
                throw new IllegalStateException("GoogleApiClient is not configured to use Auth.GOOGLE_SIGN_IN_API");
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.setClass(client.getContext(), SignInHubActivity.class);
            intent.putExtra(EXTRA_EMAIL_REQUESTED, options.isEmailRequested());
            intent.putExtra(EXTRA_ID_TOKEN_REQUESTED, options.isIdTokenRequested());
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || (!data.hasExtra(EXTRA_STATUS) && !data.hasExtra(EXTRA_ACCOUNT)))
                return null;
            GoogleSignInAccount account = data.getParcelableExtra(EXTRA_ACCOUNT);
            Status status = data.getParcelableExtra(EXTRA_STATUS);
            if (account != null)
                status = Status.RESULT_SUCCESS;
            if (status == null)
                status = Status.RESULT_INTERNAL_ERROR;
            return new GoogleSignInResult(account, status);
        }
    };

    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving the screen without a pick reports a cancelled sign-in.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS,
                new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));

        accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        // With no Google account the library leads the user to add one; here the screen finishes
        // at once and the result stays cancelled.
        if (accounts.length == 0) {
            finish();
            return;
        }
        if (accounts.length == 1) {
            pick(accounts[0]);
            return;
        }
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].name;
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(accounts[position]);
            }
        });
        setTitle("Choose an account");
        setContentView(list);
    }

    private void pick(Account account) {
        Intent request = getIntent();
        boolean emailRequested = request.getBooleanExtra(EXTRA_EMAIL_REQUESTED, false);
        String email = account.name;
        String id = accountId(email);
        String name = displayName(account);
        String idToken = null;
        if (request.getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false))
            idToken = idToken(request.getStringExtra(EXTRA_SERVER_CLIENT_ID), id, email, name, emailRequested);
        // The photo URL is always null here, where the library gives the profile photo.
        GoogleSignInAccount signInAccount = new GoogleSignInAccount(id, idToken,
                emailRequested ? email : null, name, (Uri) null);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_ACCOUNT, signInAccount)
                .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS));
        finish();
    }

    /** The name the account manager keeps for the account, else the part of the e-mail before "@". */
    private String displayName(Account account) {
        String name = null;
        try {
            name = AccountManager.get(this).getUserData(account, "displayName");
        } catch (SecurityException ignored) {
        }
        if (name == null) {
            int at = account.name.indexOf('@');
            name = at > 0 ? account.name.substring(0, at) : account.name;
        }
        return name;
    }

    /** A stable numeric id for the account, derived from its e-mail. */
    static String accountId(String email) {
        // The library returns the account's Google id; here it is made from the e-mail: "1", then
        // two digits for each of the first ten SHA-256 bytes (the byte mod 100, so 0xff gives
        // "55"). That makes 21 digits, the same for any letter case of the e-mail.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(Charset.forName("UTF-8")));
            StringBuilder id = new StringBuilder("1");
            for (int i = 0; i < 10; i++)
                id.append(String.format("%02d", (digest[i] & 0xff) % 100));
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String idToken(String audience, String id, String email, String name, boolean withEmail) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", audience)
                    .put("sub", id)
                    .put("name", name)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (withEmail)
                payload.put("email", email).put("email_verified", true);
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
