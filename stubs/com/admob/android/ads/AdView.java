/*
 * Stand-in for the ad network's banner view, which is not rebuilt here: a plain, empty view that
 * layouts can inflate, shows no ads and fetches nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
