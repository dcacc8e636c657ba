/*
 * Builds a small contact screen entirely in code: a centred app name, a version line and three
 * tappable rows, all inside a ScrollView. Each row is a TextView holding a ready-made intent
 * created in onCreate, so the website, Facebook and mail targets are fixed when the screen opens.
 * A tap starts that intent, and any failure becomes a toast. The up arrow simply finishes the
 * activity.
 */
package com.cv.valtenix.views;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtenix.app.R;

/**
 * "Connect with us" (drawer entry 13): the app name and version, and the ways to reach the makers
 * (website, Facebook page, e-mail). Each row starts the matching intent; a missing handler shows a
 * toast.
 */
public class About extends AppCompatActivity {
    static final String WEBSITE_URL = "http://app.example/";
    static final String FACEBOOK_URL = "https://www.facebook.com/examplepage";
    static final String SUPPORT_EMAIL = "info@vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.connect_with_us);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Converts 16 dp to pixels for the current screen density; on a density 2.0 screen this
        // gives 32 px. The value is reused for the outer padding, the gap under the version and
        // the row spacing.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView appName = new TextView(this);
        appName.setText(R.string.app_name);
        appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        appName.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(appName);

        TextView version = new TextView(this);
        // getVersionName returns an empty string on failure, so the line then shows only the
        // version label and a trailing space.
        version.setText(getString(R.string.version) + " " + getVersionName());
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        version.setPadding(0, 0, 0, padding);
        content.addView(version);

        content.addView(createRow(R.string.website, new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL)), padding));
        // The Facebook intent is chosen once, here. Installing or removing the app while the
        // screen is open does not change which target the row uses.
        content.addView(createRow(R.string.facebook_page, createFacebookIntent(), padding));
        // ACTION_SENDTO with a mailto URI restricts the handlers to mail apps. The subject is the
        // translated screen title.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.connect_with_us));
        content.addView(createRow(R.string.mail_us, mail, padding));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * The intent parameter is final so the anonymous click listener can capture it. The vertical
     * padding also enlarges the row's touch area.
     */
    private TextView createRow(int textRes, final Intent intent, int padding) {
        TextView row = new TextView(this);
        row.setText(textRes);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setPadding(0, padding, 0, padding);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Catches every exception, including the one thrown when no app handles the
                    // intent, and reports it with a toast instead of crashing the screen.
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(About.this, R.string.unable_to_process_request, Toast.LENGTH_LONG).show();
                }
            }
        });
        return row;
    }

    /**
     * The page opens in the Facebook app when it is installed, else in the browser.
     */
    private Intent createFacebookIntent() {
        try {
            // The returned info is not used; the call only tests whether the app is installed. A
            // missing package throws NameNotFoundException, which selects the browser fallback.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_URL));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
        }
    }

    private String getVersionName() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName can be null in the package info, so a null value is handled like a
            // failed lookup and becomes an empty string.
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
