package com.lorririo.missingsync.ui;

import android.app.Activity;
import android.view.Menu;

/**
 * An activity whose action bar shows progress on the refresh item while a sync is being started.
 * The platform's own action bar is used.
 */
public abstract class ActionBarActivity extends Activity {
	final ActionBarHelper mActionBarHelper = new ActionBarHelper();

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	// the subclass inflates its menu first, then calls this, so the helper gets the full menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mActionBarHelper.mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
}
