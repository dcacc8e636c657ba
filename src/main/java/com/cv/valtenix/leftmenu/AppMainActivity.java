/*
 * Hosts the main screen: a toolbar, a navigation drawer managed by DrawerManager, a content frame
 * of fragments, and banner, interstitial and exit ads. A back-stack listener keeps the drawer
 * selection and toolbar title in step with the fragment in content_frame. onBackPressed works
 * through a fixed order: the open tag dialog, then the open drawer, then popping fragments, and
 * finally a two-press exit or an exit-ad dialog. onCreate runs several one-time prompts that are
 * gated by preference flags, and it starts cloud sync. onPause/onResume and onDestroy take sync
 * offline and online and shut it down, and onStart/onStop register this activity on EventBus for
 * sticky events that recreate it or renew the exit ad.
 */
package com.cv.valtenix.leftmenu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BannerAdManager;
import com.valtenix.app.DrawerManager;
import com.valtenix.app.Events;
import com.valtenix.app.InterstitialAdManager;
import com.valtenix.app.MainFragment;
import com.valtenix.app.R;
import com.valtenix.app.SettingsFragment;
import com.valtenix.app.TagEditFragment;
import com.cv.valtenix.ads.AdLoader;
import com.cv.valtenix.ads.ExitDialog;
import com.cv.valtenix.common.AppStateMonitor;
import com.cv.valtenix.common.CommunityPrompt;
import com.cv.valtenix.common.ImageLoadTask;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.dialog.BaseDialogFragment;
import com.cv.valtenix.donation.DonationManager;
import com.cv.valtenix.faq.FaqFragment;
import com.cv.valtenix.intro.ProductTourActivity;
import com.cv.valtenix.model.CloudSync;
import com.cv.valtenix.service.CloudSyncService;
import com.cv.valtenix.subscription.InAppActivity;
import com.cv.valtenix.support.SupportTickets;
import com.cv.valtenix.views.CloudSync2;
import com.cv.valtenix.views.HelpFragment;
import com.cv.valtenix.views.NeedWebsiteFragment;
import com.cv.valtenix.views.TrashFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppMainActivity extends AppCompatActivity implements BaseDialogFragment.ConfirmListener, BaseDialogFragment.CancelListener {
    /**
     * Static, so the last signed-in profile values stay shared across activity instances; only
     * refreshProfile writes them, and only when a name is stored.
     */
    static String profileImageUrl;
    static String userEmail;
    static String userName;
    public static String mainFragmentTag = "MAIN_FRAG_TAG";
    public Handler handler;
    /**
     * Set by the first back press on the exit path and cleared 2 seconds later, so only a second
     * press inside that window finishes the activity.
     */
    boolean backPressedOnce = false;
    public BannerAdManager bannerAdManager;
    /**
     * Maps the fragment currently in content_frame to a drawer identifier and a toolbar title. The
     * settings identifier 5 is the same one onCreate uses for the sticky footer selection. A
     * fragment class not listed here leaves the selection and title unchanged, but the options
     * menu is still invalidated after every back-stack change.
     */
    FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment currentFragment = AppMainActivity.this.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFragment != null) {
                String fragmentName = currentFragment.getClass().getName();
                if (fragmentName.equals(MainFragment.class.getName())) {
                    drawerNavigator.setSelection(1, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.home));
                } else if (fragmentName.equals(NeedWebsiteFragment.class.getName())) {
                    drawerNavigator.setSelection(4, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.need_a_website));
                } else if (fragmentName.equals(HelpFragment.class.getName())) {
                    drawerNavigator.setSelection(6, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.help));
                } else if (fragmentName.equals(FaqFragment.class.getName())) {
                    drawerNavigator.setSelection(3, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.faq_settings));
                } else if (fragmentName.equals(SettingsFragment.class.getName())) {
                    drawerNavigator.setSelection(5, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.settings));
                } else if (fragmentName.equals(CloudSync.class.getName())) {
                    drawerNavigator.setSelection(7, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.backup_settings));
                } else if (fragmentName.equals(TrashFragment.class.getName())) {
                    drawerNavigator.setSelection(8, false);
                    AppMainActivity.this.setToolbarTitle(AppMainActivity.this.getString(R.string.trash));
                }
            }
            AppMainActivity.this.invalidateOptionsMenu();
        }
    };
    /**
     * Kept so onBackPressed can close the tag dialog first. After recreation it is looked up again
     * by tag in onCreate.
     */
    private BaseDialogFragment addTagDialog;
    AppStateMonitor connectivityMonitor;
    CommunityPrompt communityPrompt;
    public DrawerManager drawerNavigator;
    public InterstitialAdManager interstitialAdManager;
    /**
     * Preference key for the one-time subscription warning; onCreate sets it to false after the
     * first check.
     */
    String subscriptionWarningKey = "SUBSCRIPTION_STOP_WARNING";
    public FragmentTransaction fragmentTransaction;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private boolean pendingExit = false;
    public ImageView profileImage;
    public RelativeLayout profileLayout;
    public LinearLayout signInLayout;
    public TextView userNameText;
    public TextView userEmailText;
    public TextView subscriptionStatusText;
    public PrefsStore preferences;
    public Toolbar toolbar;
    public AdLoader exitAdLoader;

    /**
     * Two-press exit. If the first press happens at t=0, it sets the flag and shows the toast; a
     * second press at t=1.5s finishes the activity, while a press at t=2.5s only starts a new
     * window. A MainFragment also gets its own handleBackPressed call on the first press.
     */
    private void confirmExit(Fragment fragment) {
        if (this.backPressedOnce) {
            finish();
            return;
        }
        this.backPressedOnce = true;
        if (fragment != null && (fragment instanceof MainFragment)) {
            ((MainFragment) fragment).handleBackPressed();
        }
        Toast.makeText(this, R.string.pressagain, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Cancel and save both reload the drawer items, so the drawer is rebuilt however the tag
     * dialog ends.
     */
    @Override
    public void onTagDialogCancelled() {
        this.drawerNavigator.loadDrawerItems();
    }

    @Override
    public void onTagDialogSaved(@Nullable Bundle args) {
        this.drawerNavigator.loadDrawerItems();
    }

    /**
     * Guards against a null toolbar so the back-stack listener cannot fail if it fires without
     * one.
     */
    public void setToolbarTitle(String title) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    public void startBilling() {
        // Delays billing setup by one second, and any exception is dropped so a billing failure
        // cannot break the launch that called this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new DonationManager(AppMainActivity.this).startBilling();
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    public void showAutoStartDialog(final String manufacturer) {
        // The dialog can't be cancelled, so one of the buttons must be chosen. Allow opens the
        // vendor settings and clears checkAutoStartService. Cancel moves on to the clipboard
        // warning, whose OK also clears the flag, so either path stops the prompt from coming back
        // on later launches.
        new MaterialDialog.Builder(this).title(R.string.check_auto_start).content(R.string.check_auto_start_mess).cancelable(false).positiveText(R.string.allow).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                AppMainActivity.this.openAutoStartSettings(manufacturer);
                preferences.putBoolean("checkAutoStartService", false);
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                AppMainActivity.this.showClipboardServiceWarning();
                dialog.dismiss();
            }
        }).show();
    }

    public void checkSubscriptionWarning() {
        // Shown only to a user with a stored email who has neither donated nor subscribed.
        if (!AppUtils.isDonated() && !AppUtils.isSubscribed() && this.preferences.getString("email", null) != null) {
            new MaterialDialog.Builder(this).title(R.string.subscription_warning).content(R.string.show_without_subscription_stop_warning).positiveText(R.string.buy_now).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    startActivity(new Intent(AppMainActivity.this, InAppActivity.class));
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    public void openAutoStartSettings(String manufacturer) {
        try {
            Intent intent = new Intent();
            // Picks a vendor settings screen by a case-insensitive match on the manufacturer. A
            // manufacturer that matches none of the three leaves the intent with no component.
            if (AppUtils.containsIgnoreCase(manufacturer, "xiaomi")) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if (AppUtils.containsIgnoreCase(manufacturer, "oppo")) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if (AppUtils.containsIgnoreCase(manufacturer, "vivo")) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            }
            // Starts the intent only when an activity resolves for it, so a device without that
            // vendor screen gets no launch; any exception is logged to Crashlytics instead of
            // propagating.
            if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void checkAutoStartPermission() {
        final String manufacturer = Build.MANUFACTURER;
        // After a one-second delay, offers the auto-start dialog only on the three manufacturers
        // that openAutoStartSettings knows; exceptions are dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppUtils.containsIgnoreCase(manufacturer, "xiaomi") || AppUtils.containsIgnoreCase(manufacturer, "oppo") || AppUtils.containsIgnoreCase(manufacturer, "vivo")) {
                        showAutoStartDialog(manufacturer);
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    public void showClipboardServiceWarning() {
        new MaterialDialog.Builder(this).title(R.string.warning_clipboard_service).content(R.string.warning_clipboard_service_mess).cancelable(false).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Clearing the flag here ends the repeated auto-start check that onCreate would
                // otherwise run on every launch.
                preferences.putBoolean("checkAutoStartService", false);
                dialog.dismiss();
            }
        }).show();
    }

    public void refreshProfile() {
        // A non-empty stored name counts as signed in: the profile block is shown and the sign-in
        // block hidden. Otherwise the reverse is shown, while the subscription status line appears
        // in both cases whenever a status exists.
        if (!TextUtils.isEmpty(this.preferences.getString("name"))) {
            userName = this.preferences.getString("name");
            userEmail = this.preferences.getString("email");
            profileImageUrl = this.preferences.getString("profile");
            this.profileLayout.setVisibility(View.VISIBLE);
            this.signInLayout.setVisibility(View.GONE);
            this.userNameText.setText(userName);
            this.userEmailText.setText(userEmail);
            if (AppUtils.getSubscriptionStatus(this) != null) {
                this.subscriptionStatusText.setVisibility(View.VISIBLE);
                this.subscriptionStatusText.setText(AppUtils.getSubscriptionStatus(this));
            }
            // Loads the profile picture only for a URL longer than one character; shorter values
            // leave the image view as it is.
            if (profileImageUrl != null && profileImageUrl.length() > 1) {
                new ImageLoadTask(this.profileImage).execute(new String[]{profileImageUrl});
                return;
            }
            return;
        }
        this.profileLayout.setVisibility(View.GONE);
        this.signInLayout.setVisibility(View.VISIBLE);
        if (AppUtils.getSubscriptionStatus(this) != null) {
            this.subscriptionStatusText.setVisibility(View.VISIBLE);
            this.subscriptionStatusText.setText(AppUtils.getSubscriptionStatus(this));
            return;
        }
        this.subscriptionStatusText.setVisibility(View.GONE);
    }

    public void showAddTagDialog() {
        Bundle compExtra = new Bundle();
        compExtra.putBoolean("EXTRA_INFO", false);
        // The EXTRA_INFO flag is passed as false to the tag editor content. This activity is both
        // cancel and confirm listener, so both callbacks reload the drawer.
        this.addTagDialog = new BaseDialogFragment.Builder(this).setTitle(R.string.add_tag).setCancelListener(this).setConfirmListener(this).setContent(TagEditFragment.class, compExtra).build();
        // Shown under AppUtils.dialogType, the tag onCreate uses to find this dialog after
        // recreation.
        this.addTagDialog.show(getSupportFragmentManager(), AppUtils.dialogType);
    }

    public void openCommunity() {
        try {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000"));
            // Tries the Google+ app first. If no activity resolves, or the launch throws
            // ActivityNotFoundException, the same URL opens without a package restriction.
            i.setPackage("com.google.android.apps.plus");
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000")));
            }
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000")));
        }
    }

    public void initExitAdLoader() {
        // Creates a fresh exit-ad loader; it runs again on every ExitEvent so a new ad is loaded
        // for the next exit.
        this.exitAdLoader = new AdLoader(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches only on the request code, so the feedback toast appears whatever resultCode the
        // support screen returned.
        if (requestCode == SupportTickets.REQUEST_CODE) {
            Toast.makeText(this, getString(R.string.feedback_sent) + ". We will contact you further over provided email.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Back is handled in order: an attached tag dialog is closed first, then an open drawer is
        // closed, and only then are fragments or exit considered.
        if (this.addTagDialog == null || !this.addTagDialog.isAdded()) {
            if (this.drawerNavigator.drawer != null && this.drawerNavigator.drawer.isDrawerOpen()) {
                this.drawerNavigator.drawer.closeDrawer();
            } else if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
                if (currentFragment instanceof MainFragment) {
                    // Premium users and users with no ad loaded get the two-press exit; everyone
                    // else sees the exit dialog with the preloaded ad.
                    if (AppUtils.isPremium(this)) {
                        confirmExit(currentFragment);
                    } else if (this.exitAdLoader == null || this.exitAdLoader.getAd() == null) {
                        confirmExit(currentFragment);
                    } else {
                        ExitDialog.show(this, this.exitAdLoader);
                    }
                } else {
                    super.onBackPressed();
                }
            } else if (AppUtils.isPremium(this)) {
                confirmExit(currentFragment);
            } else if (this.exitAdLoader == null || this.exitAdLoader.getAd() == null) {
                confirmExit(currentFragment);
            } else {
                ExitDialog.show(this, this.exitAdLoader);
            }
        } else {
            this.addTagDialog.closeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_activity);
        // Zendesk support is set up before the UI, so later support actions from the drawer can
        // use it.
        SupportTickets.initZendesk();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // Preferences must be set before the drawer and refreshProfile, which both read them.
        this.preferences = AppUtils.getPreferences();
        this.drawerNavigator = new DrawerManager(this);
        this.drawerNavigator.initDrawer(savedInstanceState, this.toolbar);
        this.drawerNavigator.loadDrawerItems();
        refreshProfile();
        if (savedInstanceState != null) {
            // Finds the tag dialog that the fragment manager restored and attaches this new
            // activity instance as its listeners again.
            this.addTagDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.dialogType);
            if (this.addTagDialog != null) {
                this.addTagDialog.setConfirmListener(this);
                this.addTagDialog.setCancelListener(this);
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Runs only until first_install is stored. The flag is written before the tour starts, so
        // the tour is shown once even if the activity is recreated.
        if (!AppUtils.getPreferences().getBoolean("first_install")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.requestReload(AppMainActivity.this.getApplication());
                        AppUtils.getPreferences().putBoolean("first_install", true);
                        AppMainActivity.this.startActivity(new Intent(AppMainActivity.this.getApplication(), ProductTourActivity.class));
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        }
        startBilling();
        // Starts cloud sync listening; onDestroy stops it, and onPause/onResume switch it offline
        // and online in between.
        CloudSync2.getInstance().startListening();
        // The link sync runs on the first launch where syncLink is still true, and only if an
        // email is stored. The flag is cleared either way, so a user who signs in later does not
        // get this sync here.
        if (this.preferences.getBoolean("syncLink", true)) {
            if (AppUtils.getPreferences().getString("email", null) != null) {
                new CloudSyncService(getApplicationContext()).syncLinks();
            }
            this.preferences.putBoolean("syncLink", false);
        }
        // Registered before the initial drawer selection below, so the fragment that selection
        // shows also sets the drawer item and title.
        getSupportFragmentManager().addOnBackStackChangedListener(this.backStackListener);
        // Only a fresh start picks the first screen; after recreation the restored fragment stays.
        // The SETTING_FRAGEMENT_OPEN extra opens settings instead of home.
        if (savedInstanceState == null) {
            if (getIntent() == null || !getIntent().getBooleanExtra("SETTING_FRAGEMENT_OPEN", false)) {
                this.drawerNavigator.drawer.setSelectionAtPosition(1, true);
            } else {
                // 5 is the settings identifier, the same one backStackListener selects for
                // SettingsFragment. Settings is a sticky footer item.
                this.drawerNavigator.drawer.setStickyFooterSelection(5L, true);
            }
        }
        RelativeLayout mAdViewWrapper = (RelativeLayout) findViewById(R.id.ad_view_wrapper);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_view);
        // Premium hides the banner area and leaves bannerAdManager null, which onDestroy checks
        // before destroying it.
        if (AppUtils.isPremium(this)) {
            mAdViewWrapper.setVisibility(View.GONE);
        } else {
            this.bannerAdManager = new BannerAdManager(this, adLayout);
            this.bannerAdManager.loadAd();
        }
        // The interstitial and the exit-ad loader are created whether or not the user is premium;
        // onBackPressed skips the exit ad for premium users.
        this.interstitialAdManager = new InterstitialAdManager();
        this.interstitialAdManager.loadInterstitial(this);
        initExitAdLoader();
        this.connectivityMonitor = new AppStateMonitor(this);
        this.communityPrompt = new CommunityPrompt(this);
        // Shows the subscription warning on the first launch only, since the key is cleared right
        // after the check.
        if (this.preferences.getBoolean(this.subscriptionWarningKey, true)) {
            checkSubscriptionWarning();
            this.preferences.putBoolean(this.subscriptionWarningKey, false);
        }
        // Stays true until one of the auto-start dialog buttons clears it, so the check repeats on
        // every launch until then.
        if (this.preferences.getBoolean("checkAutoStartService", true)) {
            checkAutoStartPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Ad managers are released before super.onDestroy(); the null checks cover the premium
        // case and an onCreate that stopped early.
        if (this.bannerAdManager != null) {
            this.bannerAdManager.destroy();
        }
        if (this.interstitialAdManager != null) {
            this.interstitialAdManager.destroy();
        }
        super.onDestroy();
        if (!(this.drawerToggle == null || this.drawerLayout == null)) {
            this.drawerLayout = null;
        }
        this.drawerLayout = null;
        this.drawerToggle = null;
        this.handler = null;
        // Undoes startListening from onCreate and takes sync offline, pairing with onPause.
        CloudSync2.getInstance().goOffline();
        CloudSync2.getInstance().stopListening();
        // Closes the database singleton along with the sync shutdown above, so the next
        // getInstance opens it again. A recreate from the PlaceholderEvent handler passes through here too.
        ClipboardDatabase.getInstance().closeInstance();
        // Removal failures are dropped so teardown continues.
        try {
            getSupportFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(Events.PlaceholderEvent event) {
        // The event is sticky, so it is still delivered if it was posted while this activity was
        // unregistered between onStop and onStart. It is removed before recreate(), otherwise the
        // new instance would receive it on registering and recreate again without end.
        EventBus.getDefault().removeStickyEvent(event);
        recreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(Events.ExitEvent event) {
        // Also sticky and removed on receipt, so each ExitEvent replaces the exit-ad loader
        // exactly once.
        EventBus.getDefault().removeStickyEvent(event);
        initExitAdLoader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Takes sync offline whenever the activity leaves the foreground; onResume brings it
            // back online.
            CloudSync2.getInstance().goOffline();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reloads the drawer items on every resume so changes made elsewhere appear, and
            // brings sync online. Exceptions from either are dropped.
            this.drawerNavigator.loadDrawerItems();
            CloudSync2.getInstance().goOnline();
        } catch (Exception e) {
        }
        // Forwarded only when the monitor exists, which is the case once onCreate has finished.
        if (this.connectivityMonitor != null) {
            this.connectivityMonitor.onResume();
        }
        if (this.communityPrompt != null) {
            // Checked on every resume; the launch count it relies on is recorded in onStart.
            this.communityPrompt.maybeShow();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.connectivityMonitor != null) {
            this.connectivityMonitor.onStart();
        }
        if (this.communityPrompt != null) {
            this.communityPrompt.recordLaunch();
        }
        // Registration is paired with unregister in onStop, so sticky events posted while the
        // activity was stopped arrive here when it starts again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
