/*
 * Turns a Throwable into a message for the user and reports errors to Crashlytics. A null
 * throwable or an empty message yields the unable_to_process_request string. An SMCException is
 * reported only when its recoverable flag is set. Any other throwable is always reported, and the
 * optional title is logged first as a breadcrumb.
 */
package com.cv.valtenix.common;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.R;

public class ErrorReporter {

    public static String getErrorMessage(Throwable throwable) {
        return getErrorMessage(throwable, null);
    }

    public static String getErrorMessage(Throwable throwable, String title) {
        String errorMessage;
        if (throwable == null) {
            errorMessage = AppStrings.getString(R.string.unable_to_process_request);
        } else {
            if (throwable instanceof SMCException) {
                errorMessage = throwable.getMessage();
                if (((SMCException) throwable).recoverable) {
                    if (!TextUtils.isEmpty(title)) {
                        logMessage(title);
                    }
                    logException(throwable);
                }
            } else {
                if (!TextUtils.isEmpty(title)) {
                    logMessage(title);
                }
                errorMessage = throwable.getMessage();
                logException(throwable);
            }
        }
        // This covers a null or empty getMessage(). For example, a RuntimeException built without
        // a message is still reported, but the user sees the generic string.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = AppStrings.getString(R.string.unable_to_process_request);
        }
        return errorMessage;
    }

    public static void logMessage(String title) {
        Crashlytics.log(title);
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

}
