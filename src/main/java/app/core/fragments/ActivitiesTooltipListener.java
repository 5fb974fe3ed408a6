package app.core.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the first-time tooltip of the activities tab: dismisses its popup when the animation ends.
 */
public class ActivitiesTooltipListener extends AnimatorListenerAdapter {

    // the tab that shows the tooltip
    private final ActivitiesFragment fragment;

    public ActivitiesTooltipListener(ActivitiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (ActivitiesFragment.tooltipPopup != null && ActivitiesFragment.tooltipPopup.isShowing()) {
            // the popup's window may already be gone with the activity
            try {
                ActivitiesFragment.tooltipPopup.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
