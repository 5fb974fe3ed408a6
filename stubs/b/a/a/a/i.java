// Stand-in for Play Billing 1.1 (PurchasesUpdatedListener): told the response code and the
// purchases after a purchase flow or a purchases broadcast.
package b.a.a.a;

import java.util.List;

public interface i {
    void a(int responseCode, List<h> purchases);
}
