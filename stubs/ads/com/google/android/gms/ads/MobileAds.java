// Stand-in for the ad SDK's entry point (com.google.android.gms.ads.MobileAds): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
