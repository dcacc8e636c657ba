// Stand-in for com.android.vending.billing.IInAppBillingService, the interface of Google Play's
// in-app billing service (version 3, an AIDL interface the Play Store app serves; not served by any
// registry). Only the calls the app's IabHelper makes; InAppBillingService answers them here.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Unlike the real AIDL interface, this one does not extend IInterface and has no Stub class.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
