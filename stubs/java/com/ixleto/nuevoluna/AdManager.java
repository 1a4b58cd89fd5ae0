package com.ixleto.nuevoluna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: the code names none and none can be had here. It shows no ad and
 * hides the banner container.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	static void onActivityRestart() {
	}
}
