package app.core.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the first-time tooltip of the dream journal tab: dismisses its popup when the animation ends.
 */
public class DreamTooltipListener extends AnimatorListenerAdapter {

    // the tab that shows the tooltip
    private final DreamJournalFragment fragment;

    public DreamTooltipListener(DreamJournalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (DreamJournalFragment.tooltipPopup != null && DreamJournalFragment.tooltipPopup.isShowing()) {
            // the popup's window may already be gone with the activity
            try {
                DreamJournalFragment.tooltipPopup.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
