// Stand-in for Play Billing 1.1 (BillingClientStateListener): told when the connection to the
// billing service is set up (with a response code) or lost.
package b.a.a.a;

public interface e {
    // setup finished with this response code (0 = OK, 3 = billing unavailable)
    void a(int responseCode);

    // service disconnected
    void a();
}
