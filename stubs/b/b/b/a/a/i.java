// Stand-in for the Google Mobile Ads InterstitialAd. No ad network is reached here, so it never
// loads and never shows.
package b.b.b.a.a;

import android.content.Context;

import b.b.b.a.h.a.x32;

public class i {
    public x32 a_5 = new x32();

    private String adUnitId;
    private b_2 adListener;

    public i(Context context) {
    }

    // ad unit id
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(b_2 adListener) {
        this.adListener = adListener;
    }

    // loaded: never
    public boolean a() {
        return false;
    }
}
