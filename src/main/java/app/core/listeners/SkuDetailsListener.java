package app.core.listeners;

import android.util.Log;

import com.briteria.activities.MainActivity;

import java.util.List;

/**
 * Receives the answer to the SKU details query for the in-app purchase. MainActivity shows no
 * price, so the answer is only logged.
 */
public class SkuDetailsListener implements b.a.a.a.j {

    public SkuDetailsListener(MainActivity activity) {
    }

    @Override
    public void a(int responseCode, List<?> skuDetails) {
        if (responseCode != 0 || skuDetails == null) {
            Log.i("Billing", "No SKU details, response code " + responseCode);
            return;
        }

        Log.i("Billing", skuDetails.size() + " SKU details received");
    }
}
