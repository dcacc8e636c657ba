// Stand-in for Firebase Auth (not served): the accounts of the sign-in service, kept on this
// machine in one JSON file (firebase_auth_accounts.json in the app's files dir, or in the temp dir
// when no app is running). It holds every account (uid, e-mail, salted password hash, name, photo,
// providers), the signed-in uid and the password-reset mails sent. Read and written on every call,
// so each running app sees its own files dir.
package com.google.firebase.auth;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

final class AccountStore {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FILE_NAME = "firebase_auth_accounts.json";

    private AccountStore() {
    }

    /** The running application, found the way Android code outside an Activity can reach it. */
    static Context appContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    static File file() {
        Context context = appContext();
        File dir = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        return new File(dir, FILE_NAME);
    }

    static synchronized JSONObject load() {
        File file = file();
        try {
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                    JSONObject root = new JSONObject(new String(data, 0, read, UTF8));
                    if (!root.has("accounts")) root.put("accounts", new JSONObject());
                    return root;
                } finally {
                    in.close();
                }
            }
            JSONObject root = new JSONObject();
            root.put("accounts", new JSONObject());
            return root;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    static synchronized void save(JSONObject root) {
        File file = file();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(root.toString().getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** The account with this e-mail (compared without case), or null. */
    static JSONObject findByEmail(JSONObject root, String email) {
        JSONObject accounts = root.optJSONObject("accounts");
        JSONArray uids = accounts.names();
        if (uids == null || email == null) return null;
        email = email.trim();
        for (int i = 0; i < uids.length(); i++) {
            JSONObject account = accounts.optJSONObject(uids.optString(i));
            if (account != null && email.equalsIgnoreCase(account.optString("email", null)))
                return account;
        }
        return null;
    }

    static JSONObject findByUid(JSONObject root, String uid) {
        if (uid == null) return null;
        return root.optJSONObject("accounts").optJSONObject(uid);
    }

    static String newUid() {
        SecureRandom random = new SecureRandom();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++)
            uid.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return uid.toString();
    }

    static String newSalt() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hashPassword(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + ":" + password).getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
