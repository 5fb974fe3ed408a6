// Stand-in for Play Billing 1.1 (BillingClientImpl). MainActivity runs the connection and purchase
// steps itself on these fields. The connection only becomes ready when the Play Store's billing
// service binds and hands over its binder (b_2.onServiceConnected); no Play Store service resolves
// here, so the client stays "billing unavailable" and owns nothing.
// Several fields are named like sibling classes (c..k), so types are written fully qualified.
package b.a.a.a;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class c extends b.a.a.a.b_2 {
    // connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed
    public int a;
    public b.a.a.a.a_2 c;
    public Context d;
    // the in-app billing service, set once it is connected
    public b.a.c.a.a_2 e;
    public ServiceConnection f;
    // supports subscriptions / subscription updates / buy intent extra params
    public boolean g;
    public boolean h;
    public boolean i;
    public ExecutorService j;
    // receives the purchase proxy's answer
    public BroadcastReceiver k;

    public c(Context context, b.a.a.a.i listener) {
        d = context.getApplicationContext();
        c = new b.a.a.a.a_2(d, listener);
        k = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                a(b.a.a.b.a_2.a(intent.getExtras(), "BillingClient"));
            }
        };
    }

    @Override
    public boolean a() {
        return a == 2 && e != null && f != null;
    }

    // reports a response code without purchases to the purchases-updated listener
    public int a(int responseCode) {
        c.b_4.a.a(responseCode, null);
        return responseCode;
    }

    // the extra params of a buy intent
    public Bundle a(b.a.a.a.f params) {
        Bundle extras = new Bundle();
        if (params.f != 0) {
            extras.putInt("prorationMode", params.f);
        }
        if (params.d != null) {
            extras.putString("accountId", params.d);
        }
        if (params.e) {
            extras.putBoolean("vr", true);
        }
        if (params.c != null) {
            extras.putStringArrayList("skusToReplace", new ArrayList<String>(Arrays.asList(params.c)));
        }
        return extras;
    }

    // Connection to the in-app billing service; reports the setup result to the state listener.
    public class b_2 implements ServiceConnection {
        private final b.a.a.a.e listener;

        public b_2(b.a.a.a.e listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            b.a.a.b.a_2.b("BillingClient", "Billing service connected.");
            e = b.a.c.a.a_2.a_3.a(service);
            if (e == null) {
                a = 0;
                b.a.a.b.a_2.b("BillingClient", "Billing service unavailable on device.");
                listener.a(3);
                return;
            }
            a = 2;
            listener.a(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            b.a.a.b.a_2.c("BillingClient", "Billing service disconnected.");
            e = null;
            a = 0;
            listener.a();
        }
    }
}
