/*
 * Builds a support e-mail and hands it to the user's mail app through a chooser. openTicketRequest
 * first calls initZendesk, which refreshes the shared static requester name and e-mail from the
 * stored preferences. It then writes those lines, when present, and the device details into the
 * body. Finally it starts the chooser for result under REQUEST_CODE, so the caller can react when
 * the mail app returns. Both static requester fields are overwritten on every request.
 */
package com.cv.valtenix.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.cv.valtenix.db.AppUtils;
import com.valtenix.app.R;

import java.util.Locale;

/**
 * Support requests ("Contact us"). A request is an e-mail to the support address, addressed from
 * the signed-in user and carrying the device details; it is started for result with
 * REQUEST_CODE, so AppMainActivity confirms it when the mail app returns.
 */
public class SupportTickets {
    /**
     * The host activity matches the returning result by this number alone, so it must differ from
     * every other request code that activity uses.
     */
    public static final int REQUEST_CODE = 11212;
    static final String SUPPORT_EMAIL = "info@vendor.example";

    /** The requester of the next ticket, read from the stored account by initZendesk. */
    static String requesterName;
    static String requesterEmail;

    private SupportTickets() {
    }

    /**
     * Sets up the requester identity from the stored account (name and e-mail written at
     * sign-in); without an account requests are anonymous.
     */
    public static void initZendesk() {
        try {
            String name = AppUtils.getPreferences().getString("name", null);
            String email = AppUtils.getPreferences().getString("email", null);
            // Empty strings become null, so openTicketRequest has a single check for an absent
            // value and never writes an empty NAME or EMAIL line.
            requesterName = (name == null || name.isEmpty()) ? null : name;
            requesterEmail = (email == null || email.isEmpty()) ? null : email;
        } catch (Exception e) {
            // Any failure while reading the preferences leaves both fields null, so the request
            // still goes out, just without identity lines.
            requesterName = null;
            requesterEmail = null;
        }
    }

    /**
     * Opens a new support request in the user's mail app. Without a mail app the no-mail toast is
     * shown.
     */
    public static void openTicketRequest(Activity activity) {
        // The identity is re-read on every request, so a sign-in or sign-out since the last
        // request shows up in this one.
        initZendesk();
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder body = new StringBuilder();
        if (requesterName != null) {
            body.append("NAME: ").append(requesterName).append(lineSeparator);
        }
        if (requesterEmail != null) {
            body.append("EMAIL: ").append(requesterEmail).append(lineSeparator);
        }
        // Device lines are always written, even for anonymous requests. LOCALE holds only the
        // language code, for example "en" for an English locale, without the country.
        body.append("SDK: ").append(Build.VERSION.SDK_INT).append(lineSeparator)
                .append("MANUFACTURER: ").append(Build.MANUFACTURER).append(lineSeparator)
                .append("MODEL: ").append(Build.MODEL).append(lineSeparator)
                .append("LOCALE: ").append(Locale.getDefault().getLanguage()).append(lineSeparator);
        try {
            body.append("APP VERSION: ").append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)
                    .append(lineSeparator);
        } catch (Exception e) {
        }
        // The ruler line with the translated contact_us title and a blank line close the device
        // block, leaving the rest of the body for the user's own message.
        body.append("-----------").append(activity.getString(R.string.contact_us)).append("-------------").append(lineSeparator).append(lineSeparator);

        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. EXTRA_EMAIL repeats
        // the recipient for apps that read the extra rather than the URI.
        Intent ticket = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        ticket.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        ticket.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.smc_support) + " - " + activity.getString(R.string.contact_us));
        ticket.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            // Any exception from starting the chooser is turned into the no-mail toast instead of
            // a crash.
            activity.startActivityForResult(Intent.createChooser(ticket, activity.getString(R.string.smc_support)), REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.not_found_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
