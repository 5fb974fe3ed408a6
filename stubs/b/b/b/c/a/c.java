// Stand-in for the licence verification library's LicenseChecker. No licence server is reached
// here, so every check answers "don't allow" (not licensed, 561) through the callback's c(int),
// on the main thread.
package b.b.b.c.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c {
    // Policy.NOT_LICENSED
    private static final int NOT_LICENSED = 561;

    public c(Context context, k policy, String publicKey) {
    }

    // check access
    public void a(final e callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.c(NOT_LICENSED);
            }
        });
    }
}
