// Stand-in for the ads SDK's AdListener, a service not rebuilt here: onAdLoaded and
// onAdFailedToLoad with an error code.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
