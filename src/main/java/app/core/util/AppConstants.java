package app.core.util;

public class AppConstants {

    // hidden key value, stays 0
    public static int licenseFactor = 0;

}
