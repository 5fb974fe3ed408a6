// Stand-in for the licence verification library's LicenseCheckerCallback.
package b.b.b.c.a;

public interface e {
    // allow
    void a(int reason);

    // application error
    void b(int errorCode);

    // don't allow
    void c(int reason);
}
