// Stand-in for the licence verification library's ServerManagedPolicy (decides from the licence
// server's answers). The stand-in checker never reaches a licence server, so it holds nothing.
package b.b.b.c.a;

import android.content.Context;

public class k {
    public k(Context context, a_2 obfuscator) {
    }
}
