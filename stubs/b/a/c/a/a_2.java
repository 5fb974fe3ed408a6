// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService) with the
// calls MainActivity makes, and its Stub (a_3).
package b.a.c.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface a_2 extends IInterface {
    // getBuyIntentExtraParams
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload,
             Bundle extraParams) throws RemoteException;

    // getBuyIntentToReplaceSkus
    Bundle a(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type,
             String developerPayload) throws RemoteException;

    // getBuyIntent
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    // getPurchases
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    // Stand-in for the service's Stub, in this process. No Play Store runs here, so it can't sell
    // anything: every buy intent answers "billing unavailable" (3). It owns only what a test
    // gave it with setOwnedSkus; nothing in the app calls that.
    class a_3 extends Binder implements a_2 {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        private static final List<String> ownedSkus = new ArrayList<String>();

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        // For tests only: the in-app skus the service reports as owned.
        public static void setOwnedSkus(String... skus) {
            synchronized (ownedSkus) {
                ownedSkus.clear();
                ownedSkus.addAll(Arrays.asList(skus));
            }
        }

        // the service behind a binder, or null when the binder is not this stand-in's
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface service = binder.queryLocalInterface(DESCRIPTOR);
            if (service instanceof a_2) {
                return (a_2) service;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload,
                        Bundle extraParams) {
            return unavailable();
        }

        @Override
        public Bundle a(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type,
                        String developerPayload) {
            return unavailable();
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return unavailable();
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken)
                throws RemoteException {
            // The API version and continuation token are ignored and no continuation token is
            // returned, so all owned in-app skus come in one answer; any type other than "inapp"
            // gives empty lists.
            ArrayList<String> skuList = new ArrayList<String>();
            ArrayList<String> purchaseDataList = new ArrayList<String>();
            ArrayList<String> signatureList = new ArrayList<String>();
            if ("inapp".equals(type)) {
                synchronized (ownedSkus) {
                    for (String sku : ownedSkus) {
                        try {
                            JSONObject purchase = new JSONObject();
                            purchase.put("packageName", packageName);
                            purchase.put("productId", sku);
                            purchase.put("purchaseToken", "token-" + sku);
                            skuList.add(sku);
                            purchaseDataList.add(purchase.toString());
                            // Each signature is an empty string, whereas the Play Store signs each
                            // purchase's data.
                            signatureList.add("");
                        }
                        catch (JSONException e) {
                            throw new RemoteException(e.toString());
                        }
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skuList);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
            return bundle;
        }

        private static Bundle unavailable() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }
    }
}
