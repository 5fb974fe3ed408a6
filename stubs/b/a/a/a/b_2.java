// Stand-in for Play Billing 1.1 (BillingClient): the abstract client MainActivity keeps.
package b.a.a.a;

public abstract class b_2 {
    // true while the client is connected to the billing service
    public abstract boolean a();
}
