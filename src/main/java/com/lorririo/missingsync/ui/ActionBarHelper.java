package com.lorririo.missingsync.ui;

import android.view.Menu;

import com.lorririo.missingsync.R;

/**
 * Shows or hides the progress indicator in place of the action bar's refresh item.
 */
public class ActionBarHelper {
	/**
	 * Null until the activity's options menu has been created.
	 */
	Menu mOptionsMenu;

	public void setRefreshActionItemState(boolean refreshing) {
		if (mOptionsMenu == null) return;
		if (refreshing)
			mOptionsMenu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
		else
			mOptionsMenu.findItem(R.id.menu_refresh).setActionView(null);
	}
}
