// Stand-in for the ads SDK (not served here).
package com.google.android.gms.ads;

public enum AdSize {
    SMART_BANNER
}
