package app.core.billing;

import com.briteria.activities.MainActivity;

/**
 * Re-reads the purchases through MainActivity's billing client.
 */
public class BillingHelper {

    // Asks the billing client for the owned purchases when it is connected; MainActivity unlocks
    // what it finds. Nothing happens while the client is not ready.
    public static void refreshPurchases() {
        MainActivity activity = MainActivity.getInstance();
        if (activity.billingClientBase != null && activity.billingClientBase.a()) {
            activity.queryPurchasesAndSkus();
        }
    }
}
