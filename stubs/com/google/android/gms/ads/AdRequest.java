// Stand-in for the ads SDK (not served here).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device is ignored here; the ads SDK registers it as a test device.
         */
        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
