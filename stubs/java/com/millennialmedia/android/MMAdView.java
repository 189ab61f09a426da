package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for Millennial Media's ad view (com.millennialmedia.android.MMAdView): a plain bar
 * saying "Ad" that counts the ads asked for with getAd().
 */
public class MMAdView extends TextView {
	private MMRequest request;
	private int adCount;

	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(255, 200, 0));
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	public void setMMRequest(MMRequest request) {
		this.request = request;
	}

	public void getAd() {
		adCount++;
		setText("Ad " + adCount + (request == null ? "" : " " + request.values));
	}

	/** Stand-in only: how many times getAd() has been called. */
	public int getAdCount() {
		return adCount;
	}
}
