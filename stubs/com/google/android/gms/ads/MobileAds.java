// Stand-in for the ads SDK's MobileAds, a service not rebuilt here: initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the SDK's setup.
     */
    public static void initialize(Context context, String appId) {
    }
}
