// Stand-in for Play Billing 1.1 (BillingHelper): static helpers for logging and response codes.
package b.a.a.b;

import android.os.Bundle;
import android.util.Log;

public class a_2 {
    // threads for the SKU details queries
    public static int a = Runtime.getRuntime().availableProcessors();

    // the RESPONSE_CODE of a billing service answer (6 = error when it can't be read)
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            c(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            b(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return ((Long) code).intValue();
        }
        c(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    // verbose log
    public static void b(String tag, String message) {
        Log.v(tag, message);
    }

    // warning log
    public static void c(String tag, String message) {
        Log.w(tag, message);
    }
}
