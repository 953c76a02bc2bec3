/*
 * Builds a checkable grid cell with an icon stacked above a single-line caption, both picked by
 * the cell's grid position. The position indexes parallel resource arrays of selected icons,
 * unselected icons, titles and unity names. Setting, toggling or flipping the checked state calls
 * setImage, which swaps the icon between the selected and unselected arrays and refreshes the
 * caption. The accessibility description is stored on the inner icon rather than on the layout.
 */
package com.lorririo.missingsync.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorririo.missingsync.R;

public class ClickPanelItemView extends TableLayout implements Checkable {

	private Resources res;
	/**
	 * Starts checked, but the constructor never calls setImage, so the icon stays empty until
	 * setChecked, toggle, checkToggle or setImage runs.
	 */
	private boolean isChecked = true;
	private boolean showText = true;
	public int x;
	public int y;

	public ClickPanelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickPanelItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public boolean dispatchtouchevent(MotionEvent event) {
		return true;
	}

	private ImageView mIcon;
	private TextView mText;

	public void setContentDescription(CharSequence contentDescription) {
		mIcon.setContentDescription(contentDescription);
	}

	public CharSequence getContentDescription() {
		return mIcon.getContentDescription();
	}

	public void setScaleType(ImageView.ScaleType ct) {
		mIcon.setScaleType(ct);
	}

	/**
	 * Must be a valid index into every data_type resource array, because each lookup below reads
	 * at this index.
	 */
	private int gridPosition;

    /**
     * Creates the icon and caption and gives both the title for this position, as caption text and
     * as the icon's content description.
     */
    public ClickPanelItemView(Context context, int position) {
        super(context);
        this.gridPosition = position;

        res = context.getResources();

        setOrientation(TableLayout.VERTICAL);
        setPadding(3, 3, 3, 3);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setStretchAllColumns(true);
        setShrinkAllColumns(true);
        
        setClipChildren(true);
    	
        
        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setPadding(10, 10, 10, 10);
        // The icon gets a fixed 100 by 100 pixel slot above the caption.
        addView(mIcon, 100, 100);

        mText = new TextView(context);
        mText.setSingleLine();
        
        if (showText)
        	mText.setText(getTitle());

        addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        mIcon.setContentDescription(getTitle());
    }
    
    public boolean isChecked() {
    	return isChecked;
    }
    
    public void setChecked(boolean checked) {
    	this.isChecked = checked;
    	setImage();
    }
    
    public void toggle() {
    	this.isChecked = !this.isChecked;
    	setImage();
    }

    /**
     * Same as toggle but returns the new state, so a checked cell flips to unchecked and returns
     * false.
     */
    public boolean checkToggle() {
        this.isChecked = !this.isChecked;
        setImage();
        return this.isChecked;
    }
    
    /**
     * Checked cells take the drawable from data_type_sel_icon and unchecked ones from
     * data_type_icon, at the same position; invalidate then schedules a redraw.
     */
    public void setImage() {
        if (isChecked) {
        	TypedArray ra = res.obtainTypedArray(R.array.data_type_sel_icon);
			Drawable d = ra.getDrawable(gridPosition);
			mIcon.setImageDrawable(d);
        } else {
        	TypedArray ra = res.obtainTypedArray(R.array.data_type_icon);
			Drawable d = ra.getDrawable(gridPosition);
			mIcon.setImageDrawable(d);
        }
       
        if (showText)
        	mText.setText(getTitle());
        
        invalidate();
    }
    
	public String getTitle() {
		TypedArray ra = res.obtainTypedArray(R.array.data_type_title);
		String title = ra.getString(gridPosition);
		return title;
	}

	public String getUnityName() {
		String[] unityName = res.getStringArray(R.array.data_type_unity_name);
    	return unityName[gridPosition];
    }
    
    public int getPosition() {
    	return gridPosition;
    }
    
    /**
     * Does not redraw by itself, so callers must follow it with setChecked or setImage to show the
     * new position's icon and title.
     */
    public void setPosition(int position) {
    	this.gridPosition = position;
    }
    
}
