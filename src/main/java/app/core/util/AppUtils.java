package app.core.util;

import app.core.state.SleepState;

public class AppUtils {

    /**
     * checkLicense: re-reads the stored unlock flag into SleepState.
     */
    public static void checkLicense() {
        SleepState.getInstance().refreshUnlock();
    }

}
