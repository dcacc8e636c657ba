/*
 * Builds and runs the navigation drawer for AppMainActivity. initDrawer creates it once, with a
 * tinted header, a share button and three sticky footer items. On wide screens it is a fixed side
 * panel; otherwise it slides in from the toolbar. loadDrawerItems fills the main list with fixed
 * entries plus one entry per folder read from ClipboardDatabase, and it only affects the drawer
 * after initDrawer has built it. onDrawerItemClick switches on each item's identifier and either
 * starts an activity or swaps the fragment in content_frame. The show methods pass each
 * transaction through the activity's fragmentTransaction field, which commitPendingTransaction
 * commits and clears.
 */
package com.valtenix.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.db.ResourceHelper;
import com.cv.valtenix.faq.FaqFragment;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CloudSync;
import com.cv.valtenix.model.IDrawerBeen;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.subscription.InAppActivity;
import com.cv.valtenix.views.HelpFragment;
import com.cv.valtenix.views.NeedWebsiteFragment;
import com.cv.valtenix.views.TrashFragment;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerManager {
    private AppMainActivity activity;
    /**
     * Null until initDrawer runs. While it is null, loadDrawerItems and setSelection leave the
     * drawer alone; once it is set, initDrawer returns early.
     */
    public com.mikepenz.materialdrawer.Drawer drawer;
    private com.mikepenz.materialdrawer.AccountHeader drawerResult = null;
    public DrawerManager(AppMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Commits the transaction parked in the activity's fragmentTransaction field with
     * commitAllowingStateLoss, so a commit that comes after the activity saved its state does not
     * throw. The field is then cleared, so a second call finds null and does nothing.
     */
    private void commitPendingTransaction() {
        if (activity.fragmentTransaction != null) {
            activity.fragmentTransaction.commitAllowingStateLoss();
            activity.fragmentTransaction = null;
        }
    }

    /**
     * Brightens the teal by multiplying its HSV value (brightness) by four. HSVToColor pins values
     * above 1, so a value of 0.2 becomes 0.8, while 0.3 would give 1.2 and end at full brightness.
     * Any failure falls back to the plain colour.
     */
    private int computeHeaderTint() {
        try {
            int startColor = ResourceHelper.getColor(R.color.material_teal_700);
            float[] hsv = new float[3];
            Color.colorToHSV(startColor, hsv);
            hsv[2] *= 4.0f;
            return Color.HSVToColor(hsv);
        } catch (Throwable e) {
            return ResourceHelper.getColor(R.color.material_teal_700);
        }
    }
    /**
     * Rebuilds the whole main list: nine fixed entries whose identifiers match cases in
     * onDrawerItemClick, then a Folders section header, then one entry per tag in the order
     * getAllTags returns them.
     */
    public void loadDrawerItems() {
        ArrayList itemArrayList = new ArrayList<>();
        final List<TagBean> allFolder = ClipboardDatabase.getInstance().getAllTags();
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.home), ContextCompat.getDrawable(activity, R.drawable.ic_home)).withIdentifier(1L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.community), ContextCompat.getDrawable(activity, R.drawable.ic_circle_google_plus_6)).withIdentifier(12L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.backup_settings), ContextCompat.getDrawable(activity, R.drawable.ic_sync)).withIdentifier(7L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.faq_settings), ContextCompat.getDrawable(activity, R.drawable.ic_faq)).withIdentifier(3L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.need_a_website), ContextCompat.getDrawable(activity, R.drawable.ic_web_site)).withIdentifier(4L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.help), ContextCompat.getDrawable(activity, R.drawable.ic_helpes)).withIdentifier(6L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.contact_us), ContextCompat.getDrawable(activity, R.drawable.ic_menu_contact_us_icon)).withIdentifier(11L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.connect_with_us), ContextCompat.getDrawable(activity, R.drawable.ic_community)).withIdentifier(13L));
        itemArrayList.add(new IDrawerBeen(activity.getResources().getString(R.string.create_new_folder), ContextCompat.getDrawable(activity, R.drawable.ic_create_folder)).withIdentifier(10L));
        itemArrayList.add(new com.mikepenz.materialdrawer.model.SectionDrawerItem().withName(R.string.folders));

        for (TagBean folder : allFolder) {
            // No withIdentifier call is made for folder entries. onDrawerItemClick sends any
            // identifier outside its listed cases to the default branch, which reads the folder
            // from the wrapped TagBean.
            itemArrayList.add(new IDrawerBeen(folder, folder.getTagName(), ContextCompat.getDrawable(activity, R.drawable.ic_folders)));
        }
        // Before initDrawer the list is built and then dropped. Afterwards the selection is
        // restored by row index, not by identifier: if row 3 was selected, row 3 is selected
        // again. notify is false, so no click handler fires.
        if (drawer != null) {
            int selected = drawer.getCurrentSelectedPosition();
            drawer.setItems(itemArrayList);
            drawer.setSelectionAtPosition(selected, false);
        }
    }

    /**
     * Takes one of the identifiers handled in onDrawerItemClick. For example, 7 is found in the
     * main list, while 8 is not and goes to the footer. notify is passed to the library, which
     * uses it to decide whether the item click listener fires.
     */
    public void setSelection(int selected, boolean notify) {
        if (drawer == null) {
            return;
        }
        // Upgrade, settings and trash are sticky footer items, which setSelection does not reach.
        if (drawer.getDrawerItem((long) selected) != null) {
            drawer.setSelection((long) selected, notify);
        } else {
            drawer.setStickyFooterSelection((long) selected, notify);
        }
    }

    /**
     * Silences lint's RestrictedApi check for the MenuBuilder and SupportMenuInflater calls below.
     */
    @SuppressLint("RestrictedApi")
    public void initDrawer(Bundle savedInstanceState, Toolbar toolbar) {
        // Builds the drawer only once; a repeat call returns here, so no second header or slider
        // is added.
        if (drawer != null) {
            return;
        }
        View headerView = activity.getLayoutInflater().inflate(R.layout.header_layout, null);
        //Tint the background image.
        try {
            // If finding or tinting the image fails, the error is swallowed and the header is
            // still built, just without the tint.
            ImageView backgroundImageView = (ImageView) headerView.findViewById(R.id.bg_image);
            backgroundImageView.setColorFilter(computeHeaderTint(), PorterDuff.Mode.MULTIPLY);
        } catch (Throwable ignored) {
        }
        // These header views are stored on the activity's fields. They must be assigned here,
        // before the activity code that fills in the name, email, picture and subscription text
        // can use them.
        activity.userNameText = (TextView) headerView.findViewById(R.id.txtName);
        activity.userEmailText = (TextView) headerView.findViewById(R.id.txtEmail);
        activity.subscriptionStatusText = (TextView) headerView.findViewById(R.id.view_subscription);
        activity.profileImage = (ImageView) headerView.findViewById(R.id.imgProfilePic);
        activity.profileLayout = (RelativeLayout) headerView.findViewById(R.id.account_header);
        activity.signInLayout = (LinearLayout) headerView.findViewById(R.id.default_icon);
        // The signed-out area of the header opens the sign-in screen.
        activity.signInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, AuthActivity.class));
            }
        });

        headerView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Share
                try {
                    // Builds a plain-text share intent with a fixed message and a content URL. If
                    // building or starting it fails, the error is ignored and nothing is shown.
                    Intent shareIntent = new com.google.android.gms.plus.PlusShare
                            .Builder(activity)
                            .setType("text/plain")
                            .setText("A multi platform Smart Clipboard Manager App to help Multi Copy and Paste easily.\n" +
                                    "\n" +
                                    "Watch Video: https://www.youtube.com/watch?v=Ujycn4CfPkw&t")
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.cv.valtenix&hl"))
                            .getIntent();
                    activity.startActivityForResult(shareIntent, 0);
                } catch (Throwable ignored) {
                }
            }
        });

        //create the drawer and remember the `DrawerBuilder` result object
        MenuBuilder menuBuilder = new MenuBuilder(activity);
        new SupportMenuInflater(activity).inflate(R.menu.material_menu, menuBuilder);
        // Sticky items 2, 5 and 8 live in the footer, outside the main list that loadDrawerItems
        // replaces, so they survive each refresh. setSelection and onDrawerItemClick both rely on
        // these ids. withSavedInstance lets the library restore its state from savedInstanceState.
        com.mikepenz.materialdrawer.DrawerBuilder drawerBuilder = new com.mikepenz.materialdrawer.DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withHeader(headerView)
                .withActionBarDrawerToggleAnimated(true)
                .addStickyDrawerItems(new PrimaryDrawerItem().withName(R.string.upgrade_to_premium)
                                .withDescription(R.string.remove_ads_and_web_sync)
                                .withIdentifier(2)
                                .withIcon(R.drawable.ic_donation),
                        new PrimaryDrawerItem().withName(R.string.settings)
                                .withIcon(R.drawable.ic_setting)
                                .withIdentifier(5L),
                        new PrimaryDrawerItem().withName(R.string.trash)
                                .withIcon(R.drawable.ic_trash)
                                .withIdentifier(8L))
                .withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                        // All item clicks, from the main list and the footer, go through
                        // onDrawerItemClick, which stays public so other code can call it
                        // directly.
                        return onDrawerItemClick(view, position, drawerItem);
                    }
                })
                .withOnDrawerNavigationListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerNavigationListener() {
                    @Override
                    public boolean onNavigationClickListener(View view) {
                        // Returning true reports the toolbar navigation click as handled by this
                        // listener.
                        return true;
                    }
                }).withSavedInstance(savedInstanceState);

        // Wider than 750dp: buildView makes the drawer as a plain view, and its slider is added to
        // menu_container, so the menu stays visible beside the content. Otherwise menu_container
        // is hidden and build() attaches a sliding drawer to the activity.
        if (AppUtils.getScreenWidthDp(activity) > 750) {
            drawer = drawerBuilder.buildView();
            ViewGroup viewGroup = ((ViewGroup) activity.findViewById(R.id.menu_container));
            viewGroup.setVisibility(View.VISIBLE);
            viewGroup.addView(drawer.getSlider());

        } else {
            final ViewGroup viewGroup = ((ViewGroup) activity.findViewById(R.id.menu_container));
            viewGroup.setVisibility(View.GONE);
            drawer = drawerBuilder.build();
        }
        // Turning off the up arrow and turning on the toggle's drawer indicator makes the toolbar
        // show the drawer icon. The toggle is null-checked because the library may not have one to
        // return.
        if (null != activity.getSupportActionBar()) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if (drawer.getActionBarDrawerToggle() != null) {
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }

    }

    //Custom onClick for clicking menus
    public boolean onDrawerItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
        // Only items that are instances of Nameable are dispatched. Anything else falls straight through
        // to return false.
        if (drawerItem instanceof Nameable) {
            // The identifier is narrowed to int. Fixed ids run from 1 to 13, with 9 unused. Ids 2,
            // 5 and 8 come from the sticky footer; the rest come from loadDrawerItems.
            long drawerRowId = drawerItem.getIdentifier();
            switch ((int) drawerRowId) {
                case 1:
                    showHomeFragment();
                    break;
                case 2:
                    // delay before begin new activity
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs half a second later on the looper of the thread that created
                            // the Handler, which is the thread that delivered the click. Any
                            // exception from starting InAppActivity is swallowed.
                            try {
                                Intent inAppIntent = new Intent(activity, InAppActivity.class);
                                activity.startActivity(inAppIntent);
                            } catch (Exception e) {
                            }

                        }
                    }, 500);
                    break;
                case 3:
                    showFaqFragment();
                    break;
                case 4:
                    showWebsiteFragment();
                    break;
                case 5:
                    showSettingsFragment();
                    break;
                case 6:
                    showHelpFragment();
                    break;
                case 7:
                    showCloudSyncFragment();
                    break;
                case 8:
                    showTrashFragment();
                    break;
                case 10:
                    activity.showAddTagDialog();
                    break;
                case 11:
                    // Ids 10 to 13 hand off to the activity or to other screens instead of
                    // replacing content_frame here.
                    com.cv.valtenix.support.SupportTickets.openTicketRequest(activity);
                    break;
                case 12:
                    activity.openCommunity();
                    break;
                case 13:
                    Intent intent = new Intent(activity, com.cv.valtenix.views.About.class);
                    activity.startActivity(intent);
                    break;
                default:
                    //Clip board tag
                    IDrawerBeen iDrawerBeen = (IDrawerBeen) drawerItem;
                    iDrawerBeen.getFolderBeen().getTagId();
                    // A folder click opens a new MainFragment with the folder's tag id, as a
                    // string, under folderId and its title under folderTitle. It replaces
                    // content_frame under mainFragmentTag. Unlike the show methods, it adds no
                    // back stack entry and uses plain commit, which throws if the activity has
                    // already saved its state.
                    Bundle arguments = new Bundle();
                    MainFragment mainFragment = new MainFragment();
                    mainFragment.setArguments(arguments);
                    arguments.putString("folderId", String.valueOf(iDrawerBeen.getFolderBeen().getTagId()));
                    arguments.putString("folderTitle", iDrawerBeen.getTitle());
                    mainFragment.updateTabAndTitle();
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment, AppMainActivity.mainFragmentTag).commit();
                    break;
            }
        }
        // Returns false for handled and unrecognised items alike, leaving the event unconsumed so
        // the library applies its default handling.
        return false;
    }

    /**
     * Opens a MainFragment with no folder arguments. Unlike the other show methods, it uses no
     * animations and adds an unnamed back stack entry.
     */
    public void showHomeFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new MainFragment());
        fragmentTransaction.addToBackStack(null);
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    /**
     * The show methods below share one pattern: slide animations, replace content_frame, push a
     * back stack entry named after the fragment class, park the transaction in the activity field,
     * and commit it at once through commitPendingTransaction.
     */
    public void showSettingsFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new SettingsFragment());
        fragmentTransaction.addToBackStack(SettingsFragment.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    /**
     * Reached from id 7, the backup settings entry.
     */
    public void showCloudSyncFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new CloudSync());
        fragmentTransaction.addToBackStack(CloudSync.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    public void showFaqFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new FaqFragment());
        fragmentTransaction.addToBackStack(FaqFragment.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    /**
     * Reached from id 4 in the main list.
     */
    public void showWebsiteFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new NeedWebsiteFragment());
        fragmentTransaction.addToBackStack(NeedWebsiteFragment.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    public void showHelpFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new HelpFragment());
        fragmentTransaction.addToBackStack(HelpFragment.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }

    /**
     * Reached from id 8, the last sticky footer item.
     */
    public void showTrashFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, new TrashFragment());
        fragmentTransaction.addToBackStack(TrashFragment.class.getName());
        activity.fragmentTransaction = fragmentTransaction;
        commitPendingTransaction();
    }
}
