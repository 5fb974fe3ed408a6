// Stand-in for the Google Mobile Ads internal interstitial loader. No ad network is reached here:
// a load request is dropped, so nothing is ever loaded and show does nothing.
package b.b.b.a.h.a;

import android.util.Log;

import b.b.b.a.a.c;

public class x32 {
    // load an ad with this request
    public void a(c request) {
        Log.i("Ads", "No ad network here; the interstitial is not loaded.");
    }

    // show
    public void c() {
        Log.w("Ads", "The interstitial has not loaded yet.");
    }
}
