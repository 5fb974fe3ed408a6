// Stand-in for Play Billing 1.1 (BillingBroadcastManager): holds the receiver for the Play Store's
// "purchases updated" broadcast and the app's purchases-updated listener.
package b.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class a_2 {
    public Context a;
    public b_2 b_4;

    public a_2(Context context, i listener) {
        a = context;
        b_4 = new b_2(listener);
    }

    // Receiver for com.android.vending.billing.PURCHASES_UPDATED. No Play Store runs here, so no
    // purchase data is taken from a broadcast: the listener gets the response code only.
    public static class b_2 extends BroadcastReceiver {
        public i a;
        // registered with the context
        public boolean b_4;

        public b_2(i listener) {
            a = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            a.a(b.a.a.b.a_2.a(intent.getExtras(), "BillingBroadcastManager"), null);
        }
    }
}
