/*
 * Manages a full-screen overlay window holding a two-tab pager, with the clipboard list on the
 * first tab and notes on the second, plus header buttons for layout, settings and search.
 * createPopupView builds the view tree lazily, only once, and every show reuses it.
 * initLayoutParams creates the window parameters once. show checks the overlay permission, sizes
 * the window from the screen and the window-size setting, reloads the clipboard list and starts
 * CloudSync2 listening. removePopup stops the cloud and closes the database. The bubble is
 * coordinated only through EventBus messages posted here.
 */
package com.cv.valtenix.views;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.adapter.MainPagerAdapter;
import com.cv.valtenix.common.CustomViewPager;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.db.ResourceHelper;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * Owns the full-screen popup holding the clipboard and notes pages. show adds or updates the
 * window and hides the bubble. closePopup removes the popup and brings the bubble back.
 */
public class PopupWindowManager {

    public CopyListView copyListView;
    public AddedTemplateListView notesController;
    public View popupView;
    public MainPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;
    /**
     * Size last computed by show; the width stored here is the one before the 325 dp minimum is
     * applied to the window.
     */
    public int windowWidth, windowHeight;
    public SearchController searchPopup;
    IconicsImageView layoutToggleButton;
    /**
     * Stays null until initLayoutParams runs, which show does on first use; while it is null,
     * removePopup skips removing the window.
     */
    private WindowManager windowManager;
    private ClipboardControllerService service;
    private WindowManager.LayoutParams layoutParams;

    public PopupWindowManager(ClipboardControllerService service) {
        this.service = service;
    }

    /**
     * Uses the system display density and truncates: 325 dp at density 2.75 gives 893 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void createPopupView() {

        // Later calls reuse the existing tree, so the two list views and their listeners are
        // created once per manager.
        if (popupView != null) {
            return;
        }

        // Both list views and the popup that hosts them are built with the Service as their
        // context.
        copyListView = new CopyListView(service);
        notesController = new AddedTemplateListView(service);
        popupView = new BubblePopupView(service, copyListView, notesController);
        layoutToggleButton = (IconicsImageView) popupView.findViewById(R.id.view_layout);
        layoutToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each click flips the stored mode, switches both tabs together, and shows the
                // icon of the other mode.
                if (AppUtils.getPreferences().getString("layoutView", "listView").equals("listView")) {
                    AppUtils.getPreferences().putString("layoutView", "gridView");
                    layoutToggleButton.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_view_list));
                    copyListView.setLayoutMode("gridView");
                    notesController.setLayoutType("gridView");
                } else {
                    AppUtils.getPreferences().putString("layoutView", "listView");
                    layoutToggleButton.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_view_quilt));
                    copyListView.setLayoutMode("listView");
                    notesController.setLayoutType("listView");
                }
            }
        });

        if (AppUtils.getPreferences().getString("layoutView", "listView").equals("listView"))
            layoutToggleButton.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_view_quilt));
        else
            layoutToggleButton.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_view_list));


        IconicsImageView settingsView = (IconicsImageView) popupView.findViewById(R.id.action_settings_app);
        settingsView.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_settings));
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the activity starts; FLAG_ACTIVITY_NEW_TASK is
                // required to start an activity from a Service context. Exceptions from the start
                // are ignored.
                closePopup();
                try {
                    Intent appIntent = new Intent(service.getApplicationContext(), AppMainActivity.class);
                    appIntent.putExtra("action", "settings");
                    appIntent.putExtra("SETTING_FRAGEMENT_OPEN", true);
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    service.startActivity(appIntent);
                } catch (Exception ex) {
                }
            }
        });

        final RobotoTextView headerTextView = (RobotoTextView) popupView.findViewById(R.id.window_header_text);
        headerTextView.setTypeface(RobotoTextView.getTypeface(service, RobotoTextView.ROBOTO_MEDIUM));
        LinearLayout header = (LinearLayout) popupView.findViewById(R.id.header);
        // The empty listener makes the header clickable, so touches on it are consumed there and
        // never reach the popup's own touch listener, which closes the window.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        IconicsImageView searchButtonView = (IconicsImageView) popupView.findViewById(R.id.search_button);

        searchButtonView.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_search));
        searchButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SearchController is made on each click and kept in searchPopup so that
                // dismissSearch can close the most recent one.
                searchPopup = new SearchController(service, copyListView, notesController);
                searchPopup.onSearchClicked(v);
            }
        });

        // These casts require the layout backgrounds to be GradientDrawable shapes, and the
        // colours are set on those drawables.
        GradientDrawable headerViewDrawable = (GradientDrawable) popupView.findViewById(R.id.header_switcher_view).getBackground();
        headerViewDrawable.setColor(ContextCompat.getColor(service, R.color.main_color_500));

        viewPager = (CustomViewPager) popupView.findViewById(R.id.pager);
        GradientDrawable pagerDrawable = (GradientDrawable) viewPager.getBackground();
        pagerDrawable.setColor(ContextCompat.getColor(service, R.color.material_grey_200));

        SmartTabLayout viewPagerTab = (SmartTabLayout) popupView.findViewById(R.id.viewpagertab);
        final LayoutInflater inflater = LayoutInflater.from(viewPagerTab.getContext());

        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup parent, int position, PagerAdapter adapter) {
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.icon_layout, parent, false);
                IconicsImageView sliderCopyIcon = (IconicsImageView) view.findViewById(R.id.slider_copy_icon);
                RobotoTextView tabText = (RobotoTextView) view.findViewById(R.id.tab_text);
                // Only positions 0 and 1 get an icon and a label; any other tab stays as inflated.
                switch (position) {
                    case 0:
                        sliderCopyIcon.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_assignment));
                        tabText.setText(service.getString(R.string.clipboard));
                        break;
                    case 1:
                        sliderCopyIcon.setIcon(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_library_books));
                        tabText.setText(service.getString(R.string.cap_notes));
                        break;
                }
                return view;
            }
        });

        class TabPageListener implements ViewPager.OnPageChangeListener {

            TabPageListener() {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                try {
                    // The header title follows the selected page; any other position leaves it
                    // unchanged.
                    if (position == 0) {
                        headerTextView.setText(R.string.multi_clipboard);
                    } else if (position == 1) {
                        headerTextView.setText(R.string.notes);
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        }
        viewPagerTab.setOnPageChangeListener(new TabPageListener());

        popupView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touches that no child consumes reach this listener, such as those on the
                // dimmed area around the content. An ACTION_DOWN there posts START_BUBBLE and
                // closes the popup, and closing posts its own bubble messages as well.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //When user taps outside of popupView, bubble will be displayed
                    EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.START_BUBBLE));
                    closePopup();
                }
                //返回true代表不再处理事件，返回false代表继续处理事件
                return true;
            }
        });

        // The pager's pages come from the two list views built above, and the tab strip is bound
        // after the pager has its adapter.
        pagerAdapter = new MainPagerAdapter(service, copyListView, notesController);
        pagerAdapter.refreshPages(service);
        viewPager.setAdapter(pagerAdapter);
        viewPagerTab.setViewPager(viewPager);

        // Notes are loaded once here with no search criteria, while the clipboard list is reloaded
        // on every show.
        notesController.resetSearch();

    }

    public void initLayoutParams() {
        windowManager = (WindowManager) service.getSystemService(service.WINDOW_SERVICE);
        // Watching outside touches together with a 0.4 dim darkens whatever is behind the window.
        int flag = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // FILL_PARENT is only the starting size, since show overwrites width and height on each
        // call.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, AppUtils.overlayWindowType, flag, PixelFormat.TRANSLUCENT);
        //setting location of popup window
        layoutParams.gravity = Gravity.CENTER;
        // The soft keyboard resizes the window instead of covering it.
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        layoutParams.dimAmount = 0.4f;
    }

    /**
     * Before the view exists these calls do nothing, and isPagingEnabled reports false.
     */
    public void setPagingEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.setPagingEnabled(enabled);
        }
    }

    /**
     * Builds the view tree if needed, but creates no window parameters and adds nothing to a
     * window.
     */
    public View getView() {
        if (popupView == null) {
            createPopupView();
        }
        return popupView;
    }

    public boolean isPagingEnabled() {
        if (viewPager != null) {
            return viewPager.isPagingEnabled();
        }
        return false;
    }

    /**
     * Closes and forgets the last SearchController, if there is one.
     */
    public void dismissSearch() {
        if (searchPopup != null) {
            searchPopup.closeSearch(true);
            searchPopup = null;
        }
    }

    public void removePopup() {
        if (windowManager != null) {
            try {
                // removeViewImmediate throws if the view is not attached; that is ignored, and the
                // rest of the teardown still runs.
                windowManager.removeViewImmediate(popupView);
            } catch (Exception e) {
                // Do nothing
            }
        }
        if (pagerAdapter != null) {
            pagerAdapter.refreshSingleView();
        }
        // The close-release event, the cloud shutdown and the database close below run even when
        // no window was removed.
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.ACTION_WINDOW_CLOSE_RELEASE_EVENT));
        CloudSync2.getInstance().goOffline();
        CloudSync2.getInstance().stopListening();
        // The database and cloud listening are shut down each time the popup goes away; show
        // restarts listening. closeInstance also drops the helper, so the next use reopens it.
        ClipboardDatabase.getInstance().closeInstance();
    }

    public void closePopup() {
        // The window is removed first, then a SHOW message is posted for each of the two bubble
        // message types.
        removePopup();
        EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.SHOW));
        EventBus.getDefault().post(new EventMessages.BubbleCommandMessage(BusEvents.BubbleCommand.SHOW));
    }

    public void show() {
        /*====================Check draw over other apps permission for Android M and above=================*/
        try {
            // On Android M and later without the overlay permission, a toast and the system
            // permission screen for this package are shown, and show returns without building or
            // adding anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(service)) {
                    Toast.makeText(service, ResourceHelper.getString(R.string.draw_over_other_app), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + service.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                    return;
                }
            }
        } catch (Exception ex) {
            // An exception from the permission check is only logged, and showing continues.
            Crashlytics.logException(ex);
        }

        // The first show builds the view and the window parameters, and later calls reuse both.
        if (popupView == null) {
            createPopupView();
        }
        if (windowManager == null) {
            initLayoutParams();
        }

        Point size = AppUtils.getScreenSize(service);

        int screenWidth = size.x;
        int screenHeight = size.y;

        // The smaller size is the screen minus a fraction set by integer resources. With a width
        // value of 5, a 1080 px screen gives 1080 - 216 = 864. With a height value of 5, a 1920 px
        // screen gives 1920 - 1920 / 5.5, truncated to 1570. The width uses integer division and
        // the height does not.
        double widthMinusPercentage = screenWidth - (screenWidth / service.getResources().getInteger(R.integer.popup_window_width));
        double heightMinusPercentage = screenHeight - (screenHeight / (service.getResources().getInteger(R.integer.popup_window_height) + 0.5));

        // The window-size setting is passed to AppUtils.interpolate along with that smaller size
        // and the full screen size.
        windowWidth = AppUtils.interpolate(AppSettings.getInstance().getWindowSize(), (int) widthMinusPercentage, screenWidth);
        windowHeight = AppUtils.interpolate(AppSettings.getInstance().getWindowSize(), (int) heightMinusPercentage, screenHeight);

        int minWidthPx = dpToPx(325);

        // Only the width has a 325 dp floor; the height is used as computed.
        layoutParams.width = windowWidth >= minWidthPx ? windowWidth : minWidthPx;
        layoutParams.height = windowHeight;

        popupView.setVisibility(View.VISIBLE);

        //Add the view to the window
        if (windowManager != null) {

            // Make sure to update the window rather than blindly adding it.
            try {
                AppUtils.updateOverlayView(service, windowManager, popupView, layoutParams);
            } catch (RuntimeException e) {

                // A SecurityException leads to the draw-over-apps error, and any other
                // RuntimeException from the update falls back to adding the view.
                if (e instanceof SecurityException)
                    AppUtils.showDrawOverAppsError(service);
                else
                    AppUtils.addOverlayView(service, windowManager, popupView, layoutParams);

            }

            // The HIDE messages go out whichever branch ran, including after the permission error.
            EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.HIDE));
            EventBus.getDefault().post(new EventMessages.BubbleCommandMessage(BusEvents.BubbleCommand.HIDE));
        }
        // Each show reloads the clipboard list with no search criteria, and the listening started
        // next is stopped again in removePopup.
        copyListView.resetSearch();
        CloudSync2.getInstance().startListening();
    }

}
