package app.core.billing;

public class LicenseKeys {

    // hidden key value, stays 0
    public static int multiplier = 0;

}
