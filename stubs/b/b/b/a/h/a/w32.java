// Stand-in for the Google Mobile Ads entry point that initialises the SDK. No ad network is
// reached here, so there is nothing to set up.
package b.b.b.a.h.a;

import android.content.Context;

public class w32 {
    private static w32 instance;

    public static synchronized w32 a() {
        if (instance == null) {
            instance = new w32();
        }
        return instance;
    }

    // initialise with an ad unit id
    public void a(Context context, String adUnitId, Object settings) {
    }
}
