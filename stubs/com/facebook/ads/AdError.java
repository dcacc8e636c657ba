// Stand-in for Facebook Audience Network (ads, not served): why an ad could not be loaded (only
// the type the listeners' onError takes; the stand-in ads never fail).
package com.facebook.ads;

/**
 * Empty in this stub; the SDK's AdError carries an error code and a message.
 */
public class AdError {
}
