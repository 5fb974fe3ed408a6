// Stand-in for the Google Mobile Ads request data (built by the AdRequest builder): test devices
// and the network extras per adapter.
package b.b.b.a.a;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class c {
    // network extras, keyed by adapter class name
    public Bundle b = new Bundle();
    // test device ids
    public Set<String> d = new HashSet<String>();

    // add a test device
    public void a(String deviceId) {
        d.add(deviceId);
    }
}
