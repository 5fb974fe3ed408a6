// Stand-in for Play Billing 1.1 (BillingFlowParams): what to buy in a purchase flow.
package b.a.a.a;

public class f {
    // sku
    public String a;
    // sku type ("inapp" or "subs")
    public String b;
    // old sku to replace
    public String c;
    // account id
    public String d;
    // VR purchase flow
    public boolean e;
    // replace-skus proration mode
    public int f;

    public f() {
    }

    // true for the VR purchase flow
    public boolean a() {
        return e;
    }
}
