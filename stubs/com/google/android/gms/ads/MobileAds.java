// Stand-in for the ads SDK (not served here): no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called at once here; the SDK calls it asynchronously.
        listener.onInitializationComplete();
    }
}
