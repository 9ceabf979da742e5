// Stand-in for the ad SDK's init entry point, as the activity calls it; the SDK is not rebuilt
// here, so init only keeps the application id and starts nothing.
package com.squareup.picasso;

import android.content.Context;

public class u {
	private static final u instance = new u();
	String appId;

	public static u a() {
		return instance;
	}

	public void a(Context context, String appId) {
		this.appId = appId;
	}
}
