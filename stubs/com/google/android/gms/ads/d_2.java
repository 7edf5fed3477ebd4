/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads;

/** Ad request. */
public class d_2 {
    /** Builder of the request. */
    public static class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
