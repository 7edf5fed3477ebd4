/*
 * Stand-in for the ad service (not the real ads SDK): only the members the app calls. It serves no
 * ads: every load answers that no ad is available.
 */
package com.google.android.gms.ads;

/** Video options. */
public class VideoOptions {
    /** Builder of the options. */
    public static class Builder {
        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
