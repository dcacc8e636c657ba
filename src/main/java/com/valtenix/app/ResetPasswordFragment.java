/*
 * Lets the user request a password reset email through Firebase Authentication, with a back button
 * that returns to AuthFragment. An empty email is rejected with a toast before any request is
 * made. Otherwise the progress bar stays visible until the request completes, and a toast reports
 * success or failure.
 */
package com.valtenix.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ResetPasswordFragment extends Fragment {

    private FirebaseAuth auth;
    private EditText emailField;
    private Button resetPassButton, backBtn;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reset_password, container, false);

        emailField = (EditText) view.findViewById(R.id.reset_email);
        resetPassButton = (Button) view.findViewById(R.id.btn_reset_password);
        backBtn = (Button) view.findViewById(R.id.btn_back);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        auth = FirebaseAuth.getInstance();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this fragment in auth_menu without a back stack entry, so Back does not
                // return here.
                AuthFragment authFragment = new AuthFragment();
                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.auth_menu, authFragment).commit();
            }
        });
        resetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are trimmed, so an entry of only spaces counts as
                // empty.
                String email = emailField.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.register_email, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // This callback is not tied to the activity, so it may run after the fragment has
                // left; each toast first checks getActivity.
                auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.reset_password, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.fail_to_email, Toast.LENGTH_SHORT).show();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
        return view;
    }
}
