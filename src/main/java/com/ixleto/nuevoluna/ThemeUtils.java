package com.ixleto.nuevoluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds. */
	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// Black when the attribute is unset or holds no colour.
		int color = a.getColor(0, Color.BLACK);
		// TypedArrays are pooled and must be recycled after use.
		a.recycle();
		return color;
	}

	/** The resource a theme attribute points to, or 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed to the final value. 0 is never a valid resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a theme. */
	static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed by the theme's disabled alpha, for indicators that are off. */
	static int getDimmedIconColor(Context themed, int color) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// 0.5 when the theme does not set disabledAlpha.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha changes. Example: alpha 255 with disabledAlpha 0.5 rounds 127.5 up to
		// 128.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
