// Stand-in for the Google ad SDK's init entry point, as the activity calls it; the SDK is not rebuilt
// here, so init starts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String appId) {
	}
}
