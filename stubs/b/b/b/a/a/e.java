// Stand-in for the Google Mobile Ads AdSize.
package b.b.b.a.a;

public class e {
    // full screen width, height chosen by the ad (smart banner)
    public static final e g = new e(-1, -2);

    public final int a;
    public final int b;

    public e(int width, int height) {
        a = width;
        b = height;
    }
}
