/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.n_2;

/** Native ad options. */
public class c_2 {
    /** Builder of the options. */
    public static class a_2 {
        public a_2 a(n_2 videoOptions) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
