package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen, sets up its toolbar and
 * lists the app's screens in the options menu, each opening that screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** The menu group of the screens' entries. */
	private static final int SCREENS_GROUP = 1000;

	/** Tells whether a named theme can be used on this device. */
	public static class ThemeChecker {
		public boolean isThemeAvailable(Context context, String themeName) {
			// Only "material" is ever available, and only from Lollipop on; any other name gives
			// false.
			return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar is looked up, or findViewById finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without a toolbar keeps whatever action bar the theme gives, which may be
			// none.
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
	}

	/** The screens' receivers take only broadcasts sent by this app, which alone holds this signature permission. */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hands the hook the theme's primary colour, with -1 for the text colour.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/** Hook for the colours of the toolbar once the screen is laid out; -1 is none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Hook to load the screen's ad after it is shown. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/** Adds an entry per screen of the app to the options menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean reserved) {
		String[] screens = getParentClassNamesArray();
		PackageManager pm = getPackageManager();
		for (int i = 0; i < screens.length; i++) {
			CharSequence label = screens[i];
			try {
				// If the screen is not declared, its entry falls back to the class name.
				label = pm.getActivityInfo(new ComponentName(this, screens[i]), 0).loadLabel(pm);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Item id is SCREENS_GROUP plus the index, e.g. the third screen gets 1002; selection
			// subtracts it back.
			menu.add(SCREENS_GROUP, SCREENS_GROUP + i, Menu.NONE, label);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == SCREENS_GROUP) {
			// The id maps back to an index, so getParentClassNamesArray must return the same order
			// as when the menu was built.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[item.getItemId() - SCREENS_GROUP]));
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			// Home closes the screen rather than starting a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
