package app.core.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the first-time tooltip of the alarms tab: dismisses its popup when the animation ends.
 */
public class AlarmsTooltipListener extends AnimatorListenerAdapter {

    // the tab that shows the tooltip
    private final AlarmsFragment fragment;

    public AlarmsTooltipListener(AlarmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (AlarmsFragment.tooltipPopup != null && AlarmsFragment.tooltipPopup.isShowing()) {
            // the popup's window may already be gone with the activity
            try {
                AlarmsFragment.tooltipPopup.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
