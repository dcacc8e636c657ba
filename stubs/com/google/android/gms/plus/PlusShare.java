/*
 * Stand-in for com.google.android.gms.plus.PlusShare (Google Play services "plus", the Google+
 * share builder). Google+ and its client library are no longer served; this keeps the builder the
 * app calls and makes the same ACTION_SEND intent aimed at the Google+ app.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    /** Extra under which the Google+ app reads the shared link. */
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() {
    }

    /**
     * Only setType, setText and setContentUrl of the library's builder are here; streams,
     * recipients, deep links and call-to-action buttons are not offered.
     */
    public static class Builder {
        private final Context context;
        private final Intent intent;

        public Builder(Activity launchingActivity) {
            this((Context) launchingActivity);
        }

        public Builder(Context context) {
            this.context = context;
            this.intent = new Intent().setAction(Intent.ACTION_SEND);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            this.intent.setPackage(PLUS_PACKAGE);
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            String url = null;
            if (uri != null) {
                url = uri.toString();
            }
            if (url == null) {
                intent.removeExtra(EXTRA_CONTENT_URL);
            } else {
                intent.putExtra(EXTRA_CONTENT_URL, url);
            }
            return this;
        }

        /** The share intent; text or a link is needed, and a type when neither is a stream. */
        public Intent getIntent() {
            boolean hasText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null;
            boolean hasUrl = intent.getStringExtra(EXTRA_CONTENT_URL) != null;
            if (!hasText && !hasUrl) {
                throw new IllegalStateException("Share text or a content URL is required");
            }
            if (intent.getType() == null) {
                intent.setType("text/plain");
            }
            return new Intent(intent);
        }
    }
}
