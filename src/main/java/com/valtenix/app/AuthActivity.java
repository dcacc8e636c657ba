/*
 * Hosts the sign-in, register and reset-password fragments in one container and turns their
 * outcome into either a long toast or a finished screen. The fragments call showError on failure
 * and onSignInComplete on success. Only the first creation adds AuthFragment; a recreated activity
 * keeps whatever fragment was showing.
 */
package com.valtenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.cv.valtenix.leftmenu.AppMainActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The account screen: hosts AuthFragment (sign in), and in its place RegisterFragment and
 * ResetPasswordFragment, in the container auth_menu. Opened from the drawer header's signed-out
 * area and from the backup screen. Fragment results (the Google sign-in, request 9001) reach the
 * fragment through FragmentActivity.onActivityResult.
 */
public class AuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_activity);

        // After a recreation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.auth_menu, new AuthFragment())
                    .commit();
        }
    }

    /**
     * Shows a failure of sign-in, register or reset (the message is already localized or the
     * exception's own text).
     */
    public void showError(String message) {
        // A callback that arrives after the screen has started finishing is dropped, so a late
        // failure cannot toast over the next screen.
        if (isFinishing())
            return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called once the user is signed in (name, e-mail and photo are stored by then or right
     * after). The main screen recreates itself on the sticky PlaceholderEvent, so its drawer
     * header shows the account; when this screen is the only one, the main screen is started.
     */
    public void onSignInComplete() {
        if (isFinishing())
            return;
        EventBus.getDefault().postSticky(new Events.PlaceholderEvent());
        // With no activity below this one in the task, finishing alone would leave the app without
        // a screen, so the main screen is started first.
        if (isTaskRoot()) {
            startActivity(new Intent(this, AppMainActivity.class));
        }
        // RESULT_OK lets a caller that used startActivityForResult tell a sign-in apart from Back.
        setResult(RESULT_OK);
        finish();
    }
}
