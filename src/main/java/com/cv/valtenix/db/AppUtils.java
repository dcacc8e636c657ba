/*
 * Static helpers with no instance state apart from the id clock and the premium flag caches.
 * Preference reads go to the store held by SMCApp; the premium checks read three flags once and
 * keep them until DonationManager clears the caches. Helpers that take a Context look for an
 * Activity in the wrapper chain to choose between activity UI (snackbar, plain startActivity) and
 * the fallbacks used from a service (toast, new task, overlay window type). Row actions turn a
 * clip or note into plain text and pass it to a share chooser or another intent.
 */
package com.cv.valtenix.db;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.AutoStartService;
import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;

import org.greenrobot.eventbus.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: the preference store, dates, HTML, overlay windows,
 * clipboard, sharing and the row actions, messages, keyboard, screen size and premium state.
 */
public class AppUtils {

    private static final String TAG = "SMC";

    /** Label of the app's own clips; ClipboardChangeListener does not save them again. */
    private static final String CLIP_LABEL = "SMC_CLIPBOARD";

    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Cached purchase flags; DonationManager clears them after writing the preferences. */
    public static Boolean donatedCache;
    public static Boolean removeAdsCache;
    public static Boolean subscribedCache;

    /** Window type of the overlay windows (bubble, popup window, slider, one-time-code card). */
    public static int overlayWindowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

    /** Fragment tag of the folder dialog. */
    public static String dialogType = "tag_dialog";

    private static long lastTime;

    // ---- preferences ----

    public static PrefsStore getPreferences() {
        return SMCApp.getInstance().getPrefs();
    }

    /**
     * Returns the same app-wide store as getPreferences(); it is only another name for it.
     */
    public static PrefsStore getInstance() {
        return getPreferences();
    }

    public static void logError(String message) {
        // String.valueOf logs a null message as the text "null" instead of throwing.
        Log.e(TAG, String.valueOf(message));
    }

    // ---- ids and dates ----

    /** Current time in ms, strictly increasing between calls, so it can serve as a new row id. */
    public static synchronized long getCurrentTime() {
        long now = System.currentTimeMillis();
        // Two calls in the same millisecond 1000 return 1000 and 1001, and a third call still at
        // 1000 returns 1002. If the clock goes back, ids keep counting up from the last one.
        if (now <= lastTime) {
            now = lastTime + 1;
        }
        lastTime = now;
        return now;
    }

    /** Now in UTC as "yyyy-MM-dd HH:mm:ss", the form stored in the database. */
    public static String getUtcTimestamp() {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and must not
        // be shared between threads; Locale.US keeps ASCII digits whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Date parseUtc(String utc) {
        // Null or empty input gives null without parsing. Surrounding spaces are trimmed, and a
        // parse failure also gives null, so callers handle only one null case.
        if (TextUtils.isEmpty(utc)) return null;
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** A stored UTC date in the local short date and time form, or null when it can't be read. */
    public static String formatShortDate(String utc) {
        Date date = parseUtc(utc);
        // DateFormat uses the device's default time zone and locale, which turns the stored UTC
        // into local time.
        return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /** A stored UTC date in the local medium date and short time form, or null. */
    public static String formatDate(String utc) {
        Date date = parseUtc(utc);
        return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    // ---- text ----

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Null becomes an empty Spanned, so callers can call toString() without a check.
        if (html == null) return new SpannableString("");
        // The overload that takes flags exists from Android N on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** The text as HTML with every case-insensitive match of query marked. */
    public static String highlightText(String text, String query) {
        if (text == null) return "";
        if (TextUtils.isEmpty(query)) return toHtml(text);
        StringBuilder out = new StringBuilder();
        // The query is quoted, so characters such as '.' or '(' match literally; UNICODE_CASE
        // extends the case-insensitive match to non-ASCII letters.
        Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        int last = 0;
        while (matcher.find()) {
            // The text between matches and each match are HTML-escaped separately, so the added
            // tags are the only markup. For example, text "a<b" with query "b" gives "a&lt;"
            // followed by the marked "b".
            out.append(toHtml(text.substring(last, matcher.start())));
            out.append("<b><font color=\"#E91E63\">").append(toHtml(matcher.group())).append("</font></b>");
            last = matcher.end();
        }
        // Appends what follows the last match, or the whole text when nothing matched.
        out.append(toHtml(text.substring(last)));
        return out.toString();
    }

    private static String toHtml(String plain) {
        // Line breaks become <br> because HTML rendering would otherwise join the lines.
        return TextUtils.htmlEncode(plain).replace("\n", "<br>");
    }

    /** One line of at most 100 characters for a notification row. */
    public static CharSequence shortenText(String text) {
        if (text == null) return "";
        // Runs of whitespace, newlines included, collapse into single spaces. A 150-character line
        // becomes its first 100 characters plus an ellipsis, 101 characters in all.
        String line = text.trim().replaceAll("\\s+", " ");
        return line.length() > 100 ? line.substring(0, 100) + "\u2026" : line;
    }

    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device language; a null on either side
        // gives false.
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    // ---- messages ----

    private static Activity findActivity(Context context) {
        // Walks the wrapper chain, for example a themed wrapper around an activity, until it finds
        // an Activity or a context that is not a wrapper; an application or service context gives
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A snackbar in an activity, a toast elsewhere (the popup window runs in a service). */
    public static void showSnackbar(Context context, String message) {
        Activity activity = findActivity(context);
        // The content view must exist so the snackbar has somewhere to attach.
        if (activity != null && activity.findViewById(android.R.id.content) != null) {
            // If the snackbar fails, control falls through to the toast below, so the message is
            // still shown.
            try {
                Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
                return;
            } catch (RuntimeException e) {
                logError("Snackbar failed: " + e);
            }
        }
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** A short tip shown just below the view. */
    public static void showMessageNear(Context context, View view, String message) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Places the toast at the view's left edge, just below its bottom, in screen coordinates.
        toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + view.getHeight());
        toast.show();
    }

    /** Says that drawing over other apps is needed and opens its permission screen. */
    public static void showDrawOverAppsError(Context context) {
        Toast.makeText(context.getApplicationContext(), R.string.draw_over_other_app, Toast.LENGTH_LONG).show();
        // Before Android M the permission is granted at install, so only the toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets a context that is not an activity start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logError("No overlay permission screen: " + e);
            }
        }
    }

    // ---- windows and screen ----

    /** A dialog opened outside an activity (from the service) becomes an overlay window. */
    public static void setDialogOverlayType(Context context, Dialog dialog) {
        // Inside an activity the dialog keeps its normal window type.
        if (findActivity(context) == null && dialog.getWindow() != null) {
            dialog.getWindow().setType(overlayWindowType);
        }
    }

    /**
     * Adds an overlay window. Throws SecurityException without the draw-over-apps permission and
     * IllegalStateException when the view is already shown.
     */
    public static void addOverlayView(Context context, WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        // Checked first, so the caller gets a SecurityException before any window is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            throw new SecurityException("Draw over other apps is not allowed");
        }
        // A view with a parent is already in a window and could not be added again.
        if (view.getParent() != null) {
            throw new IllegalStateException("View is already added");
        }
        // A refused window token is reported the same way as a missing permission, as a
        // SecurityException.
        try {
            windowManager.addView(view, params);
        } catch (WindowManager.BadTokenException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    /** Updates a shown overlay window; throws IllegalArgumentException when it is not shown. */
    public static void updateOverlayView(Context context, WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        // updateViewLayout needs the view to be attached, so a detached view is rejected first.
        if (view.getParent() == null) {
            throw new IllegalArgumentException("View is not added");
        }
        windowManager.updateViewLayout(view, params);
    }

    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes the system bars, so this is the full display size in pixels.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int getScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp;
    }

    /** The value percent (0..100) of the way from min to max. */
    public static int interpolate(int percent, int min, int max) {
        // Multiplies before dividing to keep precision. For example, 50 percent between 10 and 30
        // gives 10 + 20 * 50 / 100 = 20; integer division drops any fraction.
        return min + (max - min) * percent / 100;
    }

    /** Layouts are inflated without a parent, so inflate returns the inflated view itself. */
    public static ViewGroup getRootView(Context context) {
        return null;
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view, or no input method service, does nothing.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- clipboard ----

    public static CharSequence getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // A missing or empty clip gives the empty string, never null.
        if (clip == null || clip.getItemCount() == 0) return "";
        // Only the first item is read; coerceToText turns a non-text item, such as a URI, into
        // text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text;
    }

    /** Puts the text on the clipboard as the app's own clip. */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, text));
    }

    public static void copyWithToast(Context context, String text) {
        copyToClipboard(context, text);
        Toast.makeText(context.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    // ---- share and row actions ----

    private static String plainText(CopyBean bean) {
        // Type 2 items hold HTML and are used as their rendered text; other types are used as
        // stored, and a null text becomes empty.
        String text = bean.getCopyText() == null ? "" : bean.getCopyText();
        return bean.getCopyItemType() == 2 ? fromHtml(text).toString() : text;
    }

    private static String plainText(TemplateTextBean bean) {
        // Notes follow the same rule: type 2 is HTML.
        String text = bean.getTemplateText() == null ? "" : bean.getTemplateText();
        return bean.getTemplateTextType() == 2 ? fromHtml(text).toString() : text;
    }

    private static void startIntent(Context context, Intent intent, boolean newTask) {
        // A context that is not an activity needs a new task to start an activity, so the flag is
        // added then even when newTask is false.
        if (newTask || findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, a message is shown instead of the exception
            // propagating.
            showSnackbar(context, context.getString(R.string.unable_to_process_request));
        }
    }

    private static void share(Context context, String subject, String text, boolean fromService) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // An empty subject is left out instead of being sent empty.
        if (!TextUtils.isEmpty(subject)) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser without a title is always shown, even if only one app could handle the text.
        startIntent(context, Intent.createChooser(send, null), fromService);
    }

    /** Shares the clip's text; fromService starts the chooser in a new task. */
    public static void shareItem(Context context, CopyBean bean, boolean fromService) {
        share(context, null, plainText(bean), fromService);
    }

    /** Shares the note: its header as the subject, the header and text as the text. */
    public static void shareItem(Context context, TemplateTextBean bean, boolean fromService) {
        String header = bean.getTemplateTextHeader();
        String text = plainText(bean);
        // A header "Shop" with text "milk" gives the subject "Shop" and the text "Shop\nmilk";
        // without a header only the text is sent.
        share(context, header, TextUtils.isEmpty(header) ? text : header + "\n" + text, fromService);
    }

    public static void performAction(Context context, String action, CopyBean bean) {
        // SHARE opens the chooser without forcing a new task; every other action works on the
        // item's plain text.
        if ("SHARE".equals(action)) {
            shareItem(context, bean, false);
        } else {
            performTextAction(context, action, plainText(bean));
        }
    }

    public static void performAction(Context context, String action, TemplateTextBean bean) {
        if ("SHARE".equals(action)) {
            shareItem(context, bean, false);
        } else {
            performTextAction(context, action, plainText(bean));
        }
    }

    /** COPY, SEARCH, MAP, CALL, NEW EVENT and TRANSLATE on the item's text. */
    private static void performTextAction(Context context, String action, String text) {
        Intent intent;
        // A switch on a String throws NullPointerException for a null action.
        switch (action) {
            case "COPY":
                copyToClipboard(context, text);
                // COPY needs no intent, so it returns at once.
                showSnackbar(context, context.getString(R.string.text_copied_to_clipboard));
                return;
            case "SEARCH":
                intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, text);
                break;
            case "MAP":
                // A geo URI with a q parameter asks a maps app to search for the text as a place.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(text)));
                break;
            case "CALL":
                // Trimmed so surrounding spaces do not end up in the dialled number.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(text.trim())));
                break;
            case "NEW EVENT":
                intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
                intent.putExtra(CalendarContract.Events.TITLE, text);
                // The same text is used as both the title and the description of the new event.
                intent.putExtra(CalendarContract.Events.DESCRIPTION, text);
                break;
            case "TRANSLATE":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://translate.google.com/?sl=auto&op=translate&text=" + Uri.encode(text)));
                break;
            // Unknown actions are logged and ignored.
            default:
                logError("Unknown row action " + action);
                return;
        }
        // newTask is false here, yet startIntent() still adds a new task for a context that is not
        // an activity.
        startIntent(context, intent, false);
    }

    // ---- premium state (written by DonationManager only) ----

    public static boolean isDonated() {
        if (donatedCache == null) {
            // The first call reads the preference; later calls return the cached value without
            // touching the store until the cache is set back to null.
            donatedCache = getPreferences().getBoolean("IS_DONATED", false);
        }
        return donatedCache;
    }

    public static boolean isSubscribed() {
        if (subscribedCache == null) {
            subscribedCache = getPreferences().getBoolean("IS_SUBSCRIPTION", false);
        }
        return subscribedCache;
    }

    private static boolean isAdsRemoved() {
        if (removeAdsCache == null) {
            removeAdsCache = getPreferences().getBoolean("IS_RMOVEADD", false);
        }
        return removeAdsCache;
    }

    /** No ads for a user who donated, subscribed or bought the ad removal. */
    public static boolean isPremium(Context context) {
        // Any one flag is enough; for example, a user who donated but never subscribed is premium.
        return isDonated() || isSubscribed() || isAdsRemoved();
    }

    /** The status line of the drawer header, or null for a free user. */
    public static String getSubscriptionStatus(Context context) {
        // Checked in this order, so a subscriber who also donated is shown the pro status.
        if (isSubscribed()) return context.getString(R.string.subscription_status_pro);
        if (isDonated()) return context.getString(R.string.subscription_status_donated);
        if (isAdsRemoved()) return context.getString(R.string.subscription_status_ad_free);
        return null;
    }

    /** True on a Firebase Test Lab device, where no ads are loaded. */
    public static boolean isTestLab(Context context) {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    /** First-install step: starts the clipboard service and reloads both lists. */
    public static void requestReload(Application application) {
        // post() is not sticky, so only lists already registered on the bus receive these refresh
        // events.
        AutoStartService.start(application);
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
    }
}
