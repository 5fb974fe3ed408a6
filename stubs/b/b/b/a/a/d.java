// Stand-in for the Google Mobile Ads AdRequest and its Builder (a_2).
package b.b.b.a.a;

import android.os.Bundle;

public class d {
    public c a;

    public d(a_2 builder) {
        a = builder.a;
    }

    public static class a_2 {
        public c a = new c();

        public a_2() {
        }

        // add the extras for one mediation adapter
        public a_2 a(Class<?> adapterClass, Bundle extras) {
            a.b.putBundle(adapterClass.getName(), extras);
            return this;
        }

        // build
        public d a() {
            return new d(this);
        }
    }
}
