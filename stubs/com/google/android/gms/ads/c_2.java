/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.j_2;

/** Ad loader. */
public class c_2 {
    /** The error code of a load that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final b_2 listener;

    private c_2(b_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad: there is none, so the listener hears of the failure on the main thread. */
    public void a(d_2 request) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Builder of the loader. */
    public static class a_2 {
        private b_2 listener;

        public a_2(Context context, String adUnitId) {
        }

        public a_2 a(j_2.b_2 nativeAdListener) {
            return this;
        }

        public a_2 a(com.google.android.gms.ads.formats.c_2 options) {
            return this;
        }

        public a_2 a(b_2 adListener) {
            listener = adListener;
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }
}
