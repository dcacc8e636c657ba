package com.cv.valtenix.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin component of the app. While the user keeps it active as a device administrator
 * (policy force-lock, declared in the manifest with its device-admin xml), the floating bubble's
 * double tap may lock the screen through DevicePolicyManager.lockNow(). FloatingBubbleController
 * checks DevicePolicyManager.isAdminActive for this component before locking; enabling and
 * disabling are handled by the framework's DeviceAdminReceiver.
 */
public class LockAdminReceiver extends DeviceAdminReceiver {
}
