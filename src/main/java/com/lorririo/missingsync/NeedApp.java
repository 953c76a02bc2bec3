/*
 * Shows a screen saying that a companion app is missing. onCreate reads the mode from the
 * NeedAppMode extra and looks up the three text views. onResume then fills them with the title and
 * two texts for that mode, and a missing or unknown mode shows the calendar texts.
 */
package com.lorririo.missingsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

// just change text and exit 
public class NeedApp extends Activity 
{
	public static final String NEED_APP_MODE = "NeedAppMode";
	public static final int NEED_FLIQ_CALENDAR = 0;
	public static final int NEED_FLIQ_NOTES    = 1;
	public static final int NEED_FLIQ_TASKS    = 2;
	
	private int mMode;
	private TextView mTitle;
	private TextView mText1;
	private TextView mText2;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_need_app);

        final Intent intent    = getIntent();
		mMode = intent.getIntExtra( NEED_APP_MODE, NEED_FLIQ_CALENDAR);
        
        mTitle = (TextView) findViewById(R.id.need_title);
        mText1 = (TextView) findViewById(R.id.need_text1);
        mText2 = (TextView) findViewById(R.id.need_text2);
	}	
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
		// The texts are set here rather than in onCreate, so they are applied again each time the
		// screen returns to the foreground.
		switch (mMode){
			case NEED_FLIQ_NOTES:
		        mTitle.setText(R.string.noFliqNotes_title);
		        mText1.setText(R.string.noFliqNotes_text1);
		        mText2.setText(R.string.noFliqNotes_text2);
				break;
			case NEED_FLIQ_TASKS:
		        mTitle.setText(R.string.noFliqTasks_title);
		        mText1.setText(R.string.noFliqTasks_text1);
		        mText2.setText(R.string.noFliqTasks_text2);
				break;
			case NEED_FLIQ_CALENDAR:
			default:
		        mTitle.setText(R.string.noFliqCalendar_title);
		        mText1.setText(R.string.noFliqCalendar_text1);
		        mText2.setText(R.string.noFliqCalendar_text2);
				break;
		}
    }
}
