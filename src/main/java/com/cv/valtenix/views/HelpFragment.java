/*
 * Builds the help screen and wires each row to a destination outside the app: a video, a social
 * page, the store listing, website pages, the privacy policy and a feedback email. Each link
 * starts a view Intent. Launch failures are swallowed in the click handlers, except for the store
 * link and the email, which show a toast when they cannot open. The context field is set in
 * onCreateView, and the helpers that read it need the view to exist first.
 */
package com.cv.valtenix.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.valtenix.app.R;
import com.cv.valtenix.font.RobotoTextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class HelpFragment extends Fragment {
    /**
     * Set in onCreateView; openMarketPage, createFacebookIntent and sendFeedbackEmail read it.
     */
    private Context context;

    /**
     * Builds a YouTube app link and also passes the id as the VIDEO_ID extra. The browser URL is
     * returned only if building that intent throws; when no app handles the link, the click
     * handler swallows the failure.
     */
    private Intent createYoutubeIntent() {
        String id = "exampleVid0";
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            intent.putExtra("VIDEO_ID", id);
            return intent;
        } catch (final Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id));
        }
    }

    private void openMarketPage() {
        // The market: scheme needs a store app; there is no browser fallback, only a toast.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_find_market_app, Toast.LENGTH_LONG).show();
        }
    }

    // opens the page in the Facebook app when it is installed, else in the browser
    private Intent createFacebookIntent() {
        String URL = "https://www.facebook.com/examplepage";
        PackageManager packageManager = context.getPackageManager();
        try {
            // Throws NameNotFoundException when that package is missing, which selects the plain
            // web URL.
            packageManager.getPackageInfo("com.facebook.katana", 0);

            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + URL));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        }
    }

    public String getCurrentTimestamp() {
        // Uses the default locale's date-time format and is appended to the feedback subject.
        return DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * packageContext supplies the subject, body text and package info, while the chooser title
     * comes from the context field. Any failure, including no matching app, ends in a toast.
     */
    public void sendFeedbackEmail(Context packageContext) {
        try {
            String toEmail = "info@vendor.example";
            String title = context.getString(R.string.smc_support);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, packageContext.getString(R.string.suggestion_feedback) + " (" + getCurrentTimestamp() + ")");
            // Lists SDK level, release, manufacturer, model and language, one per line, using the
            // system line separator.
            String sBody = "SDK: " + Build.VERSION.SDK_INT +
                    System.getProperty("line.separator") + "RELEASE: " + Build.VERSION.RELEASE +
                    System.getProperty("line.separator") + "MANUFACTURER: " + Build.MANUFACTURER +
                    System.getProperty("line.separator") + "MODEL: " + Build.MODEL +
                    System.getProperty("line.separator") + "LOCALE: " + Locale.getDefault().getLanguage() +
                    System.getProperty("line.separator");
            try {
                // Adds versionCode only. If the lookup fails, the line is left out and the rest of
                // the body is still sent.
                sBody = sBody + "APP VERSION: " + packageContext.getPackageManager().getPackageInfo(packageContext.getPackageName(), 0).versionCode +
                        System.getProperty("line.separator");
            } catch (Exception e) {

            }
            sBody = sBody + "-----------" + packageContext.getString(R.string.suggestion_feedback) + "-------------\n\n";
            emailIntent.putExtra(Intent.EXTRA_TEXT, sBody);
            // The chooser lists any app that accepts a text/plain SEND, not only email apps.
            startActivity(Intent.createChooser(emailIntent, title));
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_found_email_app, Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getContext();
        View rootView = inflater.inflate(R.layout.help_fragement, container, false);
        getActivity().setTitle(R.string.help);
        RobotoTextView versionName = (RobotoTextView) rootView.findViewById(R.id.version_name);
        versionName.setText("4.0.3");
        final MaterialRippleLayout videoHelp = (MaterialRippleLayout) rootView.findViewById(R.id.video_link_youtube);
        videoHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(createYoutubeIntent());
                } catch (Exception e) {

                }
            }
        });
        final MaterialRippleLayout fbpage = (MaterialRippleLayout) rootView.findViewById(R.id.facebook_link);
        fbpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(createFacebookIntent());
                } catch (Exception e) {

                }
            }
        });
        final MaterialRippleLayout rateUs = (MaterialRippleLayout) rootView.findViewById(R.id.rate_us_link);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openMarketPage();
                } catch (Exception e) {

                }
            }
        });
        final MaterialRippleLayout website = (MaterialRippleLayout) rootView.findViewById(R.id.website_link);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/")));
                } catch (Exception e) {

                }
            }
        });
        final MaterialRippleLayout help = (MaterialRippleLayout) rootView.findViewById(R.id.help_link);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/guide.html#/manage")));
                } catch (Exception e) {

                }
            }
        });

        final MaterialRippleLayout privacyPolicy = (MaterialRippleLayout) rootView.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/")));
                } catch (Exception e) {

                }
            }
        });
        final MaterialRippleLayout mail = (MaterialRippleLayout) rootView.findViewById(R.id.mail_link);
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the context current at click time, not the stored field.
                sendFeedbackEmail(getContext());
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
