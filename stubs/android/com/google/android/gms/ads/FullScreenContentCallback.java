// Stand-in for Google Mobile Ads (not served on the registry).
package com.google.android.gms.ads;

/**
 * Lacks the real class's show-failure, click and impression callbacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
