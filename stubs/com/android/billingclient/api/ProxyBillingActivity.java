// Stand-in for Play Billing 1.1's ProxyBillingActivity, which runs the Play Store's buy intent and
// passes its result back to the billing client. No Play Store runs here, so there is no buy
// intent to run: it answers "billing unavailable" (3) to the client and closes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent response = new Intent("proxy_activity_response_intent_action");
        response.putExtra("RESPONSE_CODE", 3);
        b.a.a.a.g.a(this).b(response);
        finish();
    }
}
