/*
 * Holds a billing code with a readable message and tests it for success; IabHelper creates one for
 * every outcome it reports.
 */
package com.cv.valtenix.billing;

/**
 * The outcome of a billing operation: a response code (0 = OK, the Play billing codes, or one of
 * IabHelper's own negative codes) and a message naming it.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the code's description; otherwise the description
        // is appended. For example, code 1 with "User canceled." gives "User canceled. (response:
        // 1:User Canceled)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 is success; every other code, including the helper's negative ones, is a failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
