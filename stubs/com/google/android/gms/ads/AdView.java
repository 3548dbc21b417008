// Stand-in for the ads SDK's AdView, a service not rebuilt here: an empty view that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is dropped and never called, unlike the SDK.
     */
    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }
}
