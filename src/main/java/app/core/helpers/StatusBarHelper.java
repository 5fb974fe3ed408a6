/*
 * Sets the main screen's status bar to the dark primary colour on Android 5.0 and later; older
 * versions are left unchanged.
 */
package app.core.helpers;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.briteria.R;
import com.briteria.activities.MainActivity;

//
// Colours the status bar of the main screen with the app's dark primary colour.
//
public class StatusBarHelper {

    /**
     * Set by the constructor; apply works on its parameter instead.
     */
    public MainActivity activity;

    public StatusBarHelper(MainActivity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void apply(MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = activity.getWindow();
        // A status bar colour shows only when the translucent flag is cleared and system-bar
        // backgrounds are drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }
}
