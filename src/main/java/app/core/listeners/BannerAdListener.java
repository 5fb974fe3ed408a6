package app.core.listeners;

import android.view.View;

import com.briteria.activities.MainActivity;

/**
 * Listener of the top banner ad: while no ad is loaded the offline ad stays in the banner area
 * and the banner is asked for again after a while.
 */
public class BannerAdListener extends b.b.b.a.a.b_2 {
    private final MainActivity activity;

    public BannerAdListener(MainActivity activity) {
        this.activity = activity;
    }

    // ad loaded: it takes the place of the offline ads
    @Override
    public void b() {
        activity.offlineAdLayout.setVisibility(View.GONE);
        activity.offlineAdLayout2.setVisibility(View.GONE);
    }

    // ad failed to load: keep an offline ad showing and try again later
    @Override
    public void a(int errorCode) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (activity.offlineAdLayout.getVisibility() != View.VISIBLE) {
            activity.offlineAdLayout2.setVisibility(View.VISIBLE);
        }

        activity.scheduleBannerRefresh();
    }
}
