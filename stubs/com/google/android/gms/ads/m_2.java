/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads;

/** Video controller of an ad. */
public class m_2 {
    public void a(a_2 callbacks) {
    }

    /** Whether the ad has video content. */
    public boolean a() {
        return false;
    }

    /** Video life-cycle callbacks. */
    public abstract static class a_2 {
        public void a() {
        }
    }
}
