// Stand-in for the ads SDK's AdListener, a service not rebuilt here: a() on a loaded ad, and
// onAdFailedToLoad with an error code.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
