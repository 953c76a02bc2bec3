/*
 * Feeds ClickPanelItemView cells to a grid, one per entry of the selected-icon resource array.
 * Each getView call reuses or creates a cell, points it at the requested position and applies that
 * position's checked state from MissingSyncApp.mThumbVal. A cell is visible only when the
 * use_desktop_settings preference is off and MissingSyncApp.up reports ready; otherwise it is
 * invisible but still takes its space.
 */
package com.lorririo.missingsync.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.R;

public class ImageAdapter extends BaseAdapter {
	private static final String PREF_KEY_USE_DESKTOP_SETTING = "use_desktop_settings";
	
	Resources res;

	public ImageAdapter(Context c) {
		mContext = c;
		res = mContext.getResources();
	}
	
	

	@Override
	public int getCount() {
		int count = res.getIntArray(R.array.data_type_sel_icon).length;
		return count;
	}

	/**
	 * Items are not looked up through the adapter, so this returns null and every id is 0.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClickPanelItemView iv;

		if (convertView == null) {
			iv = new ClickPanelItemView(mContext, position);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setPadding(5, 5, 5, 5);
		} else {
			iv = (ClickPanelItemView) convertView;
		}
		// A recycled cell still carries its old position, so the position is reset before
		// setChecked redraws the icon and title for it.
		iv.setPosition(position);
		iv.setChecked(MissingSyncApp.mThumbVal[position]);
		iv.setImage();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
		// The default is true, so cells stay hidden until the preference has been stored as false.
		boolean use_desktop_settings = prefs.getBoolean(PREF_KEY_USE_DESKTOP_SETTING, true);

		if (!use_desktop_settings && MissingSyncApp.up.isReady())
			iv.setVisibility(View.VISIBLE);
		else
			iv.setVisibility(View.INVISIBLE);

		return iv;
	}
	
	private Context mContext;

}
