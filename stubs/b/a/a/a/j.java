// Stand-in for Play Billing 1.1 (SkuDetailsResponseListener): told the answer of a SKU details query.
package b.a.a.a;

import java.util.List;

public interface j {
    void a(int responseCode, List<?> skuDetails);
}
