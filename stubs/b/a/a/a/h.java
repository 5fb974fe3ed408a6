// Stand-in for Play Billing 1.1 (Purchase): one owned item, read from its purchase JSON.
// The signature is not checked here.
package b.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class h {
    public JSONObject c;

    public h(String purchaseData, String signature) throws JSONException {
        c = new JSONObject(purchaseData);
    }

    // the sku of this purchase
    public String a() {
        return c.optString("productId");
    }

    // Stand-in for PurchasesResult: the response code and the owned purchases of a query.
    public static class a_2 {
        public List<h> a;
        public int b;

        public a_2(int responseCode, List<h> purchases) {
            b = responseCode;
            a = purchases;
        }
    }
}
