package app.core.listeners;

import android.view.View;

import com.briteria.activities.MainActivity;

/**
 * Runs 30 s after the banner area first showed the purchase offer: swaps it for the other offline
 * ad and asks for the banner ad again.
 */
public class OfflineBannerTask implements Runnable {
    private final MainActivity activity;

    public OfflineBannerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.offlineAdLayout.setVisibility(View.GONE);
        activity.offlineAdLayout2.setVisibility(View.VISIBLE);

        activity.refreshBanner();
    }
}
