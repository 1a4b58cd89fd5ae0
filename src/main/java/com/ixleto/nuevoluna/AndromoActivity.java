package com.ixleto.nuevoluna;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar as the action bar and the Up
 * arrow, posts the delayed ad load, and supplies the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * The ad load runs 1000 ms after onPostCreate, so it does not compete with the screen's first
	 * layout.
	 */
	private static final long AD_LOAD_DELAY_MS = 1000L;

	/** Sets the screen's layout; called by onCreate right after Activity.onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run after Activity.onCreate and before the toolbar lookup, since findViewById
		// finds nothing until a layout is set.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without a toolbar skips all toolbar setup. A screen that disables the toolbar
		// only hides it.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setActionBar(toolbar);
				// The Up arrow shows only when the screen says a parent is reachable. getActionBar
				// can still be null here.
				if (getActionBar() != null && isParentReachable()) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Passing -1 for both colours keeps the layout's background and takes the foreground
		// colour from the theme.
		onToolbarSwatchReady(-1, -1);
		// This is posted on the decor view, so it runs on the main thread. It is skipped if the
		// screen is finishing by then.
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		}, AD_LOAD_DELAY_MS);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * With no names, ParentChecker finds no parent, and Up is left to Activity.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		// A null title becomes the text "null".
		return String.valueOf(getTitle());
	}

	/** Colours for the screen's controls: -1 leaves the background, or derives the foreground from the theme. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called once, a moment after the screen is created. */
	public void onDelayedAdLoad() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * This is final, so screens hand over retained state through
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Lets the base add its own items; it has none. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater and the flag are not used.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the first parent screen that this app has. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parent is looked up for every item. Only Home with a resolvable parent is handled
		// here.
		Intent parent = ParentChecker.parentIntent(this);
		if (item.getItemId() == android.R.id.home && parent != null) {
			// CLEAR_TOP returns to an existing parent instance in the task, removing the screens
			// above it. finish also ends this one.
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent screen in this app to go Up to. */
	public static class ParentChecker {

		/**
		 * The theme family is not read. A screen is reachable exactly when one of its parent names
		 * resolves.
		 */
		public boolean isReachable(AndromoActivity activity, String themeFamily) {
			return parentIntent(activity) != null;
		}

		/** An intent for the first parent screen that resolves, or null. */
		static Intent parentIntent(AndromoActivity activity) {
			PackageManager pm = activity.getPackageManager();
			// Order matters, because the first name that resolves wins. An empty array gives null.
			for (String name : activity.getParentClassNamesArray()) {
				// The class name is taken within this app's package.
				Intent intent = new Intent().setClassName(activity, name);
				// The result is null when no activity of that name is declared.
				if (intent.resolveActivity(pm) != null) {
					return intent;
				}
			}
			return null;
		}
	}
}
