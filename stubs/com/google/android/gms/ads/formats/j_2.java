/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.m_2;

import java.util.List;

/** Unified native ad: its assets. The stand-in never makes one. */
public abstract class j_2 {
    public abstract String a();

    public abstract String b();

    public abstract String c();

    public abstract String d();

    public abstract com.google.android.gms.ads.formats.b_2.b_3 e();

    public abstract List<Object> f();

    public abstract String g();

    public abstract Double h();

    public abstract String i();

    public abstract m_2 j();

    /** Hears of a loaded unified native ad. */
    public interface b_2 {
        void a(j_2 nativeAd);
    }
}
