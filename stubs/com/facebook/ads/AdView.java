// Stand-in for the ad SDK's banner view, which is not rebuilt here: a plain coloured strip of the
// banner's height. It requests nothing and uses no network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize size;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		this.size = size;
		setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (size.heightDip * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}

	/**
	 * Requests no ad here, unlike the SDK.
	 */
	public void loadAd() {
	}

	public void destroy() {
	}
}
