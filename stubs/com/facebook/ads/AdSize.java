// Stand-in for the ad SDK's banner size, which is not rebuilt here: only the size the activity uses.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50(50);

	final int heightDip;

	AdSize(int heightDip) {
		this.heightDip = heightDip;
	}
}
