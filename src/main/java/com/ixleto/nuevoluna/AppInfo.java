package com.ixleto.nuevoluna;

import android.content.Context;

/** The app's name, as its manifest label gives it. */
final class AppInfo {

	private AppInfo() {
	}

	/**
	 * This is 0 when the manifest label is a literal string rather than a resource.
	 */
	static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The label of the given resource, or the app's loaded label when there is none (-1 or 0). */
	static String getAppName(Context context, int labelResId) {
		return labelResId > 0 ? context.getString(labelResId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
