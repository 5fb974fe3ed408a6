// Stand-in for Play Billing 1.1 (the SKU details query task run on the client's executor).
// The billing service stand-in has no product catalogue, so every query answers
// "item unavailable" (4) with no details, on the main thread like the library.
package b.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class d implements Runnable {
    private final List<String> skus;
    private final j listener;

    public d(c client, String skuType, List<String> skus, j listener) {
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public void run() {
        b.a.a.b.a_2.c("BillingClient", "No SKU details available for " + skus);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(4, null);
            }
        });
    }
}
