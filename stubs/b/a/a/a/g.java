// Stand-in for a local broadcast manager used by Play Billing 1.1: delivers in-app intents
// (the purchase proxy's answer) to the receivers registered here.
package b.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class g {
    private static g instance;

    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> filters = new ArrayList<IntentFilter>();

    private g(Context context) {
        this.context = context;
    }

    // the manager of this application
    public static synchronized g a(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new g(application);
        }
        return instance;
    }

    // register a receiver
    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    // send an intent to every receiver whose filter has its action
    public void b(Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        synchronized (this) {
            for (int index = 0; index < filters.size(); index++) {
                if (filters.get(index).hasAction(intent.getAction())) {
                    targets.add(receivers.get(index));
                }
            }
        }
        for (BroadcastReceiver receiver : targets) {
            receiver.onReceive(context, intent);
        }
    }
}
