// Stand-in for the Google Mobile Ads AdListener: the ad calls these; they do nothing by default.
package b.b.b.a.a;

public class b_2 {
    // ad closed
    public void a() {
    }

    // ad failed to load, with the error code (2 = network error)
    public void a(int errorCode) {
    }

    // ad loaded
    public void b() {
    }
}
