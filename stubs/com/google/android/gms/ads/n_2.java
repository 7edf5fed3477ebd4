/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads;

/** Video options. */
public class n_2 {
    /** Builder of the options. */
    public static class a_2 {
        public n_2 a() {
            return new n_2();
        }
    }
}
