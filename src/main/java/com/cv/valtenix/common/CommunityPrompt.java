package com.cv.valtenix.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valtenix.app.R;

import java.util.Date;

/**
 * This class monitors how many times the app is launched,
 * and decides whether to show a prompt to join the community.
 * <p/>
 * The logic is described below.
 * <p/>
 * WAS_RATED:
 * Once the "join now" button is clicked, it is saved as true and a prompt will never show again
 * NEVER_REMINDER:
 * The "no thanks" button will prevent future prompts from emerging.
 * LAUNCH_TIMES:
 * Number of recorded launches, compared with a threshold from the resources.
 * <p/>
 * FIRST_HIT_DATE:
 * Date of the first recorded launch, compared with a day limit from the resources.
 * <p/>
 * ShowCondition can be set for custom scenario to show the prompt.
 * It can replace the default condition detection by LAUNCH_TIMES and FIRST_HIT_DATE.
 */
public class CommunityPrompt {

    Context context;
    SharedPreferences preferences;
    Dialog dialog;
    /**
     * When set, replaces shouldShowPrompt() completely, including the WAS_RATED and NEVER_REMINDER
     * checks.
     */
    ShowCondition condition;

    public interface ShowCondition {
        boolean isMet();
    }

    public CommunityPrompt(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("GOOGLE_COMMUNITY_erd_rating",
                Context.MODE_PRIVATE); //data only available to this app
    }

    /**
     * Whole days by integer division of milliseconds: 129600000 ms (1.5 days) gives 1. The result
     * is negative if the clock went back.
     */
    private long daysBetween(long from, long to) {
        return (to - from) / 86400000L;
    }

    private void saveLaunchTimes(int launchTimes) {
        preferences.edit().putInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", Math.min(launchTimes, Integer
                .MAX_VALUE)).commit();
    }

    /**
     * Does nothing while a prompt is visible, so repeated maybeShow() calls don't stack dialogs.
     * Failures to build or show are logged, not thrown.
     */
    private void showDialog(Context context) {
        if (isDialogShowing()) {
            return;
        }

        try {
            // drop any previous dialog before building a new one
            dialog = null;
            dialog = buildDialog(context);
            dialog.show();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    private Dialog buildDialog(Context context) {

        // The three button callbacks call disableReminder(), remindLater() and joinCommunity().
        // These are the only ways the dialog changes the stored state.
        return new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                .setTitle(R.string.join_our_community)
                .setDescription(R.string.our_community)
                .setHeaderColor(R.color.md_teal_800)
                .setIcon(R.drawable.ic_google_plus_v)
                .withIconAnimation(true)
                .withDivider(true)
                .withDialogAnimation(true)
                .setCancelable(false)
                .setNegativeText(R.string.erd_no_thanks)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        disableReminder();
                    }
                })
                .setNeutralText(R.string.erd_remind_me_later)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        remindLater();
                    }
                })
                .setPositiveText(R.string.join_now)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        joinCommunity();
                    }
                })
                .build();
    }

    /**
     * Logic of which to show prompt if no condition set
     *
     * @return boolean
     */
    private boolean shouldShowPrompt() {
        // Either stored flag stops the prompt for good under the default logic.
        if (preferences.getBoolean("GOOGLE_COMMUNITY_KEY_NEVER_REMINDER", false)) {
            return false;
        }
        if (preferences.getBoolean("GOOGLE_COMMUNITY_KEY_WAS_RATED", false)) {
            return false;
        }
        int launchTimes = preferences.getInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", 0);
        long firstHitDate = preferences.getLong("GOOGLE_COMMUNITY_KEY_FIRST_HIT_DATE", 0L);
        long now = new Date().getTime();

        int launchTimesThreshold = context.getResources().getInteger(R.integer
                .erd_launch_times_for_google);
        int maxDaysAfter = context.getResources().getInteger(R.integer.erd_max_days_after);

        // Both tests are strict: with a threshold of 5, the prompt first shows on the 6th counted
        // launch. A missing first-hit date reads as 0, so the day count since the epoch passes any
        // usual limit. recordLaunch() needs to run before this.
        return daysBetween(firstHitDate, now) > maxDaysAfter || launchTimes > launchTimesThreshold;
    }

    private void saveFirstHitDate() {
        Date date = new Date();
        preferences.edit().putLong("GOOGLE_COMMUNITY_KEY_FIRST_HIT_DATE",
                date.getTime()).commit();
    }

    /**
     * Customize the threshold by using android-resources xml instead
     */
    public void recordLaunch() {
        //if already joined/clicked never show don't count so does not pop up again in future session
        if (wasRated() || isNeverReminder()) return;

        // -1 marks the date as absent, so it is written once here. remindLater() is the only other
        // writer.
        int launchTimes = preferences.getInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", 0);
        if (preferences.getLong("GOOGLE_COMMUNITY_KEY_FIRST_HIT_DATE", -1) == -1) {
            saveFirstHitDate();
        }
        saveLaunchTimes(++launchTimes);
    }

    /**
     * Show dialog if conditions met, this can be default or custom it
     */
    public void maybeShow() {
        //check if we have set the condition or not, if no condition is set,
        //then we will check with default logic
        if (condition != null) {
            if (condition.isMet()) {
                showDialog(context);
            }
        } else {
            if (shouldShowPrompt()) {
                showDialog(context);
            }
        }
    }

    /**
     * DO NOT ever show the prompt again.
     */
    public void disableReminder() {
        preferences.edit().putBoolean("GOOGLE_COMMUNITY_KEY_NEVER_REMINDER", true).commit();
    }

    /**
     * Tries the named package first. If nothing there handles it, a plain VIEW intent opens the
     * same link in whatever app handles it.
     */
    public void joinCommunity() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("https://community.example/join"));
            // Try the Google+ app
            intent.setPackage("com.google.android.apps.plus");

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                // Google+ app seems not installed, let's try to open a
                // webbrowser
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("https://community.example/join"));
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // Fall back to a browser
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://community.example/join"));
            context.startActivity(intent);
        }

        // Marked as joined only after the intent starts. apply() writes asynchronously, unlike the
        // commit() calls elsewhere.
        preferences.edit().putBoolean("GOOGLE_COMMUNITY_KEY_WAS_RATED", true).apply();
    }

    /**
     * Remind User later is equivalent launching to many times.
     */
    public void remindLater() {
        // Restarts the day count from now and sets the count to 0. Launches then grow from
        // there, so the prompt returns once the count exceeds the launch threshold, or after
        // maxDaysAfter days.
        saveLaunchTimes(0);
        saveFirstHitDate(); //reset date
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public boolean wasRated() {
        return preferences.getBoolean("GOOGLE_COMMUNITY_KEY_WAS_RATED", false);
    }

    public boolean isNeverReminder() {
        return preferences.getBoolean("GOOGLE_COMMUNITY_KEY_NEVER_REMINDER", false);
    }
}
