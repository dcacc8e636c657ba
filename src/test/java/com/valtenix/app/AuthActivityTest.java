/*
 * Drives the account screens of AuthActivity through their widgets and checks the outcome in the
 * FirebaseAuth current user, the preferences store, toasts and started activities. Each test seeds
 * accounts with createAccount, opens the screen with start, fills fields with type and presses
 * buttons with click. Each click drains the main looper so callbacks have run before the asserts.
 * setUp replaces the AsyncTask executor with one that runs work inline, so network checks and
 * photo loads finish inside the click. One test swaps in a queuing executor instead to hold those
 * checks back, and tearDown winds down every activity that start built.
 */
package com.valtenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Account screens in AuthActivity (sign in, register, reset, Google) against the Firebase Auth and
 * Google Sign-In stand-ins. The connectivity check (www.google.com) is answered by the test JVM's
 * hosts file (surefire argLine -Djdk.net.hosts.file), never by outside DNS.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * A file URI of a launcher icon from the app's own resources, made absolute from the working
     * directory, so the profile photo loads from disk; the sign-in test expects the loaded bitmap
     * to be 96 pixels wide.
     */
    private static final String PHOTO = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();

    /**
     * Every activity built by start, kept so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private PrefsStore prefs;

    @Before
    public void setUp() {
        // Background work of AsyncTasks (network probe, photo load) runs at once on this thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // prefs is fetched after the reset; it is the store whose name, email and profile entries
        // the tests read back.
        FreshProcess.reset();
        prefs = AppUtils.getPreferences();
    }

    @After
    public void tearDown() {
        // Controllers are wound down in the order start built them, including activities that have
        // already called finish.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    @Test
    public void signInStoresAccountAndMainScreenHeaderShowsIt() {
        // The account is created and then signed out, so only the sign-in form can make it the
        // current user again.
        createAccount("ann@example.com", "secret1", "Ann", PHOTO);
        AuthActivity auth = start(AuthActivity.class);

        type(auth, R.id.login_email, "ann@example.com");
        type(auth, R.id.login_password, "secret1");
        click(auth, R.id.sign_in_button);

        assertEquals("Ann", prefs.getString("name"));
        assertEquals("ann@example.com", prefs.getString("email"));
        assertEquals(PHOTO, prefs.getString("profile"));
        assertTrue(auth.isFinishing());
        assertEquals(AppMainActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // Sign-in posts a sticky PlaceholderEvent. A non-null return from removal proves it was
        // posted, and removing it keeps it from being delivered to the main screen started next.
        assertNotNull(EventBus.getDefault().removeStickyEvent(Events.PlaceholderEvent.class));

        // A main screen started after sign-in shows the profile header with the signed-in name and
        // email.
        AppMainActivity main = start(AppMainActivity.class);
        assertEquals(View.VISIBLE, main.profileLayout.getVisibility());
        assertEquals("Ann", main.userNameText.getText().toString());
        assertEquals("ann@example.com", main.userEmailText.getText().toString());
        // ImageLoadTask put the downloaded photo (96 px) in place of the default icon (64 px).
        assertEquals(96, ((BitmapDrawable) main.profileImage.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void signInMarksEmptyFieldsAndReportsWrongPasswordAndUnknownEmail() {
        createAccount("ann@example.com", "secret1", "Ann", null);
        AuthActivity auth = start(AuthActivity.class);

        // With both fields empty, each field gets the Required. error.
        click(auth, R.id.sign_in_button);
        assertEquals("Required.", ((EditText) auth.findViewById(R.id.login_email)).getError().toString());
        assertEquals("Required.", ((EditText) auth.findViewById(R.id.login_password)).getError().toString());

        type(auth, R.id.login_email, "ann@example.com");
        type(auth, R.id.login_password, "wrong-password");
        click(auth, R.id.sign_in_button);
        assertEquals(auth.getString(R.string.error_user_pass), ShadowToast.getTextOfLatestToast());

        // Only the email changes here; the wrong password stays in its field, and the unknown
        // address gets its own message rather than the wrong-password one.
        type(auth, R.id.login_email, "bob@example.com");
        click(auth, R.id.sign_in_button);
        assertEquals(auth.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());

        // None of the three attempts signed in or stored an email, and the screen stays open.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs.getString("email", null));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void registerCreatesAccountWithNameAndSignsIn() {
        AuthActivity auth = start(AuthActivity.class);
        // The first press of register_button brings up the form that fillRegister fills; the
        // second press submits it.
        click(auth, R.id.register_button);

        fillRegister(auth, "Carl", "carl@example.com", "secret1", "secret1");
        click(auth, R.id.register_button);

        // The name typed on the form becomes the new Firebase user's display name as well as the
        // stored name.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("carl@example.com", user.getEmail());
        assertEquals("Carl", user.getDisplayName());
        assertEquals("Carl", prefs.getString("name"));
        assertEquals("carl@example.com", prefs.getString("email"));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void registerFailuresShowTheirMessagesAndStoreNothing() {
        createAccount("ann@example.com", "secret1", "Ann", null);
        AuthActivity auth = start(AuthActivity.class);
        click(auth, R.id.register_button);

        // Each attempt overwrites all four fields, so the cases differ only in the field under
        // test: a mismatched confirmation, a three-character password, an address with no @, and
        // the email createAccount already registered.
        fillRegister(auth, "Carl", "carl@example.com", "secret1", "secret2");
        click(auth, R.id.register_button);
        assertEquals("Not mach password", ShadowToast.getTextOfLatestToast());

        fillRegister(auth, "Carl", "carl@example.com", "123", "123");
        click(auth, R.id.register_button);
        assertEquals(auth.getString(R.string.pass_weak), ShadowToast.getTextOfLatestToast());

        fillRegister(auth, "Carl", "carl-at-example", "secret1", "secret1");
        click(auth, R.id.register_button);
        assertEquals(auth.getString(R.string.not_valid_email), ShadowToast.getTextOfLatestToast());

        fillRegister(auth, "Carl", "ann@example.com", "secret1", "secret1");
        click(auth, R.id.register_button);
        assertEquals(auth.getString(R.string.already_email), ShadowToast.getTextOfLatestToast());

        // No failed registration signed in or stored a name or email.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs.getString("name", null));
        assertNull(prefs.getString("email", null));
    }

    @Test
    public void leavingSignInOrRegisterWhileItsNetworkCheckRunsDoesNothingMore() {
        createAccount("ann@example.com", "secret1", "Ann", null);
        List<Runnable> checks = new ArrayList<>();
        // From here on, AsyncTask work is queued in checks instead of run, so the network check of
        // each submit stays pending while the screen switches away.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        AuthActivity auth = start(AuthActivity.class);
        type(auth, R.id.login_email, "ann@example.com");
        type(auth, R.id.login_password, "secret1");
        click(auth, R.id.sign_in_button);
        // Sign-in is submitted, then the register form is opened and submitted, then the screen
        // switches back to sign-in; each submit leaves one pending check.
        click(auth, R.id.register_button);
        fillRegister(auth, "Carl", "carl@example.com", "secret1", "secret1");
        click(auth, R.id.register_button);
        click(auth, R.id.login_button);

        // The pending checks run only after both forms were left. Their results are posted to the
        // main looper, which is drained next.
        for (Runnable check : checks) check.run();
        ShadowLooper.idleMainLooper();
        // Exactly one check per submit was queued, and neither led to a sign-in or to the screen
        // finishing.
        assertEquals(2, checks.size());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void resetPasswordAsksForEmailThenReportsMailSent() {
        createAccount("ann@example.com", "secret1", "Ann", null);
        AuthActivity auth = start(AuthActivity.class);
        click(auth, R.id.forgot_password_in_button);

        click(auth, R.id.btn_reset_password);
        assertEquals(auth.getString(R.string.register_email), ShadowToast.getTextOfLatestToast());

        // The padded address still reaches the sent-mail message, so the spaces around it are
        // removed or ignored before the request.
        type(auth, R.id.reset_email, " ann@example.com ");
        click(auth, R.id.btn_reset_password);
        assertEquals(auth.getString(R.string.reset_password), ShadowToast.getTextOfLatestToast());
        // Once the request completes, the progress bar is hidden again.
        assertEquals(View.GONE, auth.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void googleSignInSignsInWithTheDeviceAccount() {
        // The Google flow below signs in with this device account; the part of the address before
        // @ becomes the stored name.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("dana@gmail.com", "com.google"));
        AuthActivity auth = start(AuthActivity.class);

        click(auth, R.id.gmail_sign_in_button);
        // The Google button starts SignInHubActivity for a result. The test runs that activity
        // itself with the same intent and hands its result code and data back to AuthActivity.
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        // The hub finishes during setup, so its result is already set when it is read.
        assertTrue(hub.isFinishing());
        shadowOf(auth).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals("dana@gmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("dana", prefs.getString("name"));
        assertEquals("dana@gmail.com", prefs.getString("email"));
        assertTrue(auth.isFinishing());
    }

    /**
     * Seeds an account by registering it, which signs it in so the profile update can go to
     * getCurrentUser. Signing out afterwards means each test starts with no current user. A null
     * photo leaves the photo URI unset.
     */
    private static void createAccount(String email, String password, String name, String photo) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        UserProfileChangeRequest.Builder profile = new UserProfileChangeRequest.Builder().setDisplayName(name);
        if (photo != null) profile.setPhotoUri(Uri.parse(photo));
        auth.getCurrentUser().updateProfile(profile.build());
        auth.signOut();
        // Drains callbacks posted by the sign-up and sign-out before any screen is built.
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void fillRegister(Activity a, String name, String email, String password, String confirm) {
        type(a, R.id.name, name);
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        type(a, R.id.conform_password, confirm);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Every click is followed by a drain of the main looper, so toasts, field errors and callbacks
     * posted by the click are in place for the next assert.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
