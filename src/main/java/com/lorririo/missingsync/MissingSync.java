/*
 * Runs the app's main screen: a grid of plugin tiles that can be toggled, a sync control, a
 * last/next sync line, and a sliding drawer whose ViewFlipper walks the user through pairing. A
 * sync starts from the refresh view or the refresh menu item. UnityConnection then decides whether
 * to sync now through goSync, to wait on a connection dialog, or to send the user into the pairing
 * screens. While the activity is resumed, a background thread posts refreshScreen to the UI thread
 * once a second, so the tiles, status text and rotating sync icon follow the plugin state held in
 * MissingSyncApp. The drawer position is saved in onPause and restored in onCreate.
 */
package com.lorririo.missingsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorririo.missingsync.cui.About;
import com.lorririo.missingsync.cui.RatingReminder;
import com.lorririo.missingsync.cui.WhatsNew;
import com.lorririo.missingsync.pairing.DesktopNotFound;
import com.lorririo.missingsync.ui.ActionBarActivity;
import com.lorririo.missingsync.ui.ClickPanelItemView;
import com.lorririo.missingsync.ui.ImageAdapter;
import com.lorririo.missingsync.unity.UnityConnection;
import com.lorririo.missingsync.unity.UnityProtocol;
import com.lorririo.missingsync.util.ProximityHelper;
import com.lorririo.missingsync.util.Utility;
import com.lorririo.test.Config;

import java.util.Date;

public class MissingSync extends ActionBarActivity implements View.OnClickListener, View.OnLongClickListener,
		DialogInterface.OnClickListener
{
	/**
	 * Private preferences file that holds only the saved drawer position under "view_mode"; the
	 * pairing flags and use_desktop_settings are kept in the default shared preferences instead.
	 */
	private static final String PREFS_NAME = "MainActivity";

	/**
	 * Both flags are written as true when the user pairs with a key; FLAG_HAVE_PAIRED later
	 * decides whether a sync that needs pairing opens the key entry screen or the start of the
	 * wizard.
	 */
	private static final String OPT_SECURE = "secureconnection";
	private static final String FLAG_HAVE_PAIRED = "have_paired";

	private static final String TAG = "MainActivity";
	
	/**
	 * mLastSync shows either the last/next sync line from updateLastSync or, while the plugin
	 * reports a status, that status; mSyncButton's label switches between start and stop in
	 * refreshScreen.
	 */
	private TextView mSyncButton, mLastSync;
	private SharedPreferences mPrefs;
	/**
	 * Rotation started on the sync icon while a sync runs, and cleared once the plugin is ready
	 * again.
	 */
	private Animation mSyncArrowAnimate;
	private ViewFlipper flipper;
	
	protected ImageAdapter ia;
	private SlidingDrawer mSlide;
	/**
	 * Set true when a sync was refused for lack of pairing, or when settings returned while still
	 * unpaired; it is handed to the settings screen as the "setWiFi" extra on the next launch and
	 * then reset.
	 */
	private Boolean mSetWiFiSync;
	/**
	 * 0 means the drawer was closed; any other value is the flipper's displayed child plus one, so
	 * the key entry screen at child 6 is stored as 7.
	 */
	private int mCurViewMode;

	/**
	 * Doubles as the closed-drawer view mode and as the base index of the wizard's first child.
	 */
	static final int PAIRING_VIEW_MODE = 0;
	
	/**
	 * Read with a default of true, so when the key is absent refreshScreen switches every plugin
	 * off and hides the tiles.
	 */
	private static final String PREF_KEY_USE_DESKTOP_SETTING = "use_desktop_settings";
	private static final String PREF_KEY_DONT_REMIND_DEVICE_OVERRIDE = "dont_remind_device_override";
	
	/**
	 * Non-null only between startRefresh and stopRefresh; the null check keeps a repeated resume
	 * from starting a second loop.
	 */
	private Thread refreshThread = null;
	private GridView gridview;
	
	/**
	 * Cancels the wizard from any step: clears any typed key, closes the drawer, returns the
	 * flipper to its first child and hides the keyboard.
	 */
	private final android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
			if (tempkey != null) tempkey.setText("");
			
			mSlide.animateClose();
			
			/// set the flipper on home
			flipper.setDisplayedChild(0);
			
			// Hide soft keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(tempkey.getWindowToken(), 0);
		}
	};
	/**
	 * Advances the wizard one step with a right-to-left slide; landing on child 6, the key entry
	 * screen, also focuses the key field and installs the Enter handler.
	 */
	private final android.view.View.OnClickListener nextClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			
			flipper.setInAnimation(MissingSyncApp.context, R.anim.slide_in_right);
			flipper.setOutAnimation(MissingSyncApp.context, R.anim.slide_out_left);
	    	flipper.showNext(); 
		    
			if (flipper.getDisplayedChild() == 6) // pairing key screen
			{
				// Have to show soft keyboard here, or it doesn't work
				final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
				tempkey.requestFocus();
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(tempkey, InputMethodManager.SHOW_IMPLICIT);

				// Enter acts like the Pair button but does not set the pairing flags. Only Enter's
				// key-down returns true; other keys return false and reach the field as usual.
				tempkey.setOnKeyListener(new View.OnKeyListener(){

					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						boolean handled = false;
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch(keyCode)
							{
								case KeyEvent.KEYCODE_ENTER:
									MissingSyncApp.pc.setTemporaryKey(tempkey.getText().toString()); 
									tempkey.setText("");
									MissingSyncApp.pc.pair();
									
									mSlide.animateClose();
									// After 3000 ms the drawer reopens if pairing has not
									// succeeded by then, so the user can try again; the keyboard
									// is hidden either way.
									mSlide.postDelayed(new Runnable() {
										public void run() {
											if (!MissingSyncApp.pIsPaired) { //not paired
												mSlide.animateOpen();       //open pairing page
											}
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(tempkey.getWindowToken(), 0);										
										}
									}, 3000);
									handled = true;
									break;										
								default:
									break;
							}
						}
						return handled;
					}
				});
			}
		}
	};
	/**
	 * Steps back one screen, sliding left-to-right, the reverse of the forward animation.
	 */
	private final android.view.View.OnClickListener prevClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			flipper.setInAnimation(MissingSyncApp.context, R.anim.slide_in_left);
			flipper.setOutAnimation(MissingSyncApp.context, R.anim.slide_out_right);
	    	flipper.showPrevious();
	    	
		}
	};
	/**
	 * Skips one wizard screen, so from child 2 it shows child 4; the slide matches a forward step.
	 */
	private final android.view.View.OnClickListener nextNextClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			flipper.setInAnimation(MissingSyncApp.context, R.anim.slide_in_right);
			flipper.setOutAnimation(MissingSyncApp.context, R.anim.slide_out_left);
			flipper.setDisplayedChild(flipper.getDisplayedChild() + 2);
		}
	};
	private final android.view.View.OnClickListener toPairClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			flipper.setDisplayedChild(6);
			
			// Have to show soft keyboard here, or it doesn't work
			final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
			tempkey.requestFocus();
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(tempkey, InputMethodManager.SHOW_IMPLICIT);
			
		}
	};
	/**
	 * Unpairs and leaves the drawer closed with the flipper reset, so a later open starts the
	 * wizard from the beginning.
	 */
	private final android.view.View.OnClickListener unPairClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			MissingSyncApp.pc.unpair(); 
			
			// animate close the sliding drawer
			mSlide.animateClose();
			
			/// set the flipper on home
			flipper.setDisplayedChild(0);
		};
	};
	/**
	 * Records in the default preferences that the user has paired and wants a secure connection,
	 * then starts pairing with the typed key.
	 */
	private final android.view.View.OnClickListener pairClickListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{ 
			Log.i(TAG, "onClick");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
            SharedPreferences.Editor editor = prefs.edit();
		    
			if (editor != null) {
	            editor.putBoolean(FLAG_HAVE_PAIRED, true); 
	    		editor.putBoolean(OPT_SECURE, true);
		    	editor.commit();
		    }
			final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
            MissingSyncApp.pc.setTemporaryKey(tempkey.getText().toString()); 
            tempkey.setText("");
            MissingSyncApp.pc.pair();
            
			mSlide.animateClose();
			// Unlike the Enter handler, this does not reopen the drawer when pairing fails; it
			// only hides the keyboard after 3000 ms.
			mSlide.postDelayed(new Runnable() {
				public void run() {
					// Hide soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tempkey.getWindowToken(), 0);
				}
			}, 3000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restore preferences
    	mPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);                       // private
		// Reads the drawer position saved by onPause; on a first run nothing is stored and the
		// default PAIRING_VIEW_MODE means the drawer is closed.
		mCurViewMode = mPrefs.getInt("view_mode", PAIRING_VIEW_MODE);
		
		setContentView(R.layout.main);
		
		// Clicks on the refresh view go to onClick(View), which also resets the sync log; the menu
		// item with the same id is handled in onOptionsItemSelected.
		findViewById(R.id.menu_refresh).setOnClickListener(this);

    	mLastSync = (TextView) findViewById(R.id.lastsync);
    	if (mLastSync != null) {
    		// A TextView runs a marquee only while it is selected, so this lets the long last/next
    		// sync line scroll if the layout ellipsizes it as a marquee.
    		mLastSync.setSelected(true);
    	}
    	
    	mSyncButton = (TextView) findViewById(R.id.syncBtnTextView);

    	mSyncArrowAnimate = AnimationUtils.loadAnimation(this, R.anim.rotate);
    	
    	gridview = (GridView)findViewById(R.id.gridview);
        // The adapter is kept in ia so that refreshScreen and setPluginVisibility can redraw the
        // tiles.
        gridview.setAdapter(ia = new ImageAdapter(this));

        // Setup pairing wizard (mostly buttons on the screen)
        mSlide = (SlidingDrawer) findViewById(R.id.slide);
        // Must run before the view-mode restore below, because it is what assigns flipper.
        setupPairingWizard();
        
        MissingSyncApp.loadSettings();
        
        // Last sync pop-up (built but not shown)
        AlertDialog alert = new AlertDialog.Builder(this)
            .setTitle("Last Sync:")
            .setItems(R.array.long_select_general_dialog, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
 
                    String[] items = getResources().getStringArray(R.array.long_select_general_dialog);
 
                    new AlertDialog.Builder(MissingSync.this)
                        .setMessage("You selected: " + which + " , " + items[which])
                        .show();
                 }
            })
            .create();
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	// Do not toggle when the drawer is open
        		if (mSlide.isOpened()) return;
            	
            	// A tile can be toggled only while the plugin is idle. Its new checked state is
            	// stored in mThumbVal by grid position, then setPluginString and saveSettings run
            	// so the change is kept.
            	if(MissingSyncApp.up.isReady()) {
	            	if (((ClickPanelItemView) v).checkToggle()) MissingSyncApp.mThumbVal[position] = true;
	            	else MissingSyncApp.mThumbVal[position] = false;
	            	
	            	MissingSyncApp.setPluginString();
	            	MissingSyncApp.saveSettings();
            	}
            	else {
            		MissingSyncApp.notifyToast(R.string.plugin_cant_modify);
            	}
            	
            	
            }
		
        });
        
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes long presses on tiles, so they do not also count as a
				// tap.
				return true;
			}
		});
            
        
        mSetWiFiSync = false;
    	
        // A saved non-zero mode puts the flipper on child mCurViewMode − 1 (7 restores child 6)
        // and clears the refresh progress state.
        if(mCurViewMode > 0)
        {
        	mSlide.animateClose();
			flipper.setDisplayedChild(mCurViewMode - 1);
			getActionBarHelper().setRefreshActionItemState(false);
        }
        
        // First paint, done before the once-a-second refresh begins in onResume.
        refreshScreen();         
        
        
        // show the whats new screen if needed
        showWhatsNew();
        
        //Ratings Reminder
        RatingReminder.onAppStartup(this);

		
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Applies the visibility to the grid's child views, which are the tiles currently attached
	 * rather than every adapter position, then asks the adapter to redraw.
	 */
	private void setPluginVisibility(int vIndex) {
		if (gridview == null) return;
		if (ia == null) return;
		
	       
    	for (int c = 0; c < gridview.getChildCount(); c++)
    	{
    		gridview.getChildAt(c).setVisibility(vIndex);
    	}
       ia.notifyDataSetChanged();
       
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
    	SharedPreferences.Editor ed = prefs.edit();
        boolean retVal = true;
        // For the refresh item, the progress state is switched on first and, whichever branch
        // runs, switched off again before the method returns.
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked
	            Toast.makeText(this, "Tapped Home", Toast.LENGTH_SHORT).show();
	            retVal = super.onOptionsItemSelected(item);
	            break;
			case R.id.menu_refresh:
            	getActionBarHelper().setRefreshActionItemState(true);
            	
            	if (MissingSyncApp.up.isReady()) {
            		UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);
					
					// isSyncPossible decides whether a sync can start; a TYPE_DIALOG connection
					// means a choice dialog is pending, so the sync waits for that choice instead
					// of starting here.
					if (uc.isSyncPossible(true)) {
						if (uc.getConnectionType() == UnityConnection.Type.TYPE_DIALOG) {
							if (Config.D) Log.d(TAG, "waiting for user choice before starting sync");
	                		
							// Dismiss action view progress
		                	getActionBarHelper().setRefreshActionItemState(false);
						}
						else {
							// Start sync!!!!
			                goSync();
						}
					}
					else {
						// A pairing failure opens the drawer at the wizard's first screen; any
						// other reason is shown as its string resource in a plain dialog.
						if (uc.getReason() == R.string.need_pairing){
							if (!mSlide.isOpened()) mSlide.animateOpen();
							
							/// set the flipper on home
							flipper.setDisplayedChild(0);
							
							// Dismiss action view progress
		                	getActionBarHelper().setRefreshActionItemState(false);
						}
						else {
	                		new AlertDialog.Builder(this)
	                		.setMessage(MissingSyncApp.resources.getText(uc.getReason()).toString()).show();
	                		
							// Dismiss action view progress
	                		getActionBarHelper().setRefreshActionItemState(false);
	                	}
					}
                }
	            else { // Plugin in middle of sync, so abort it
	            	// A plugin that is not ready is mid-sync, so this item aborts the sync without
	            	// asking, unlike the confirmation shown in onClick(View).
	            	MissingSyncApp.up.abortSync(R.string.sync_aborted);
	            }
            	
            	// Dismiss action view progress
            	getActionBarHelper().setRefreshActionItemState(false);
            	
            	retVal = super.onOptionsItemSelected(item);
            	break;

        	case R.id.settings:
	        	// show the settings screen           
	            Intent newIntent = new Intent(this, Prefs.class);
	            Bundle bundle = new Bundle();
	            // The flag is sent as the string "true" or "false" and then reset, so only the
	            // first settings launch after a pairing refusal carries true.
	            bundle.putString("setWiFi", mSetWiFiSync.toString());
	            mSetWiFiSync = false;
	            newIntent.putExtras(bundle);
	            // Request code 100 is the one matched in onActivityResult.
	            startActivityForResult(newIntent, 100);
	        break;
                    
  	        
	        case R.id.about:
	            startActivity(new Intent(this, About.class));
	            break;
	            
	        case R.id.other_apps:
	        		MissingSyncApp.fireOtherAppsIntent(this);
	            break;
	            
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
        
    }
    
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{
		if (Config.D) Log.d(TAG, "onActivityResult - requestCode = " + requestCode + " resultCode = " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);
 		
 		// Reacts only when the settings screen (request 100) returns result code 1 while the app
 		// is still unpaired and the drawer is not open.
 		if ((requestCode == 100) && (resultCode == 1) && (!MissingSyncApp.pc.isPaired())) 
 		{
 			if (!mSlide.isOpened()) 
 			{
 				mSlide.animateClose();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
				// A user who has paired before goes straight to the key entry screen at child 6;
				// otherwise the wizard starts at its first child.
				if(prefs.getBoolean(FLAG_HAVE_PAIRED, false))
				{
		 	         /// set the flipper on the pairing key screen
					flipper.setDisplayedChild(PAIRING_VIEW_MODE + 6);

					final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
					tempkey.requestFocus();
			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.showSoftInput(tempkey, InputMethodManager.SHOW_IMPLICIT);

				}
				else
				{
		 	         /// set the flipper on home
					flipper.setDisplayedChild(PAIRING_VIEW_MODE);
				}
				
		 		// dismiss dots button
	 			getActionBarHelper().setRefreshActionItemState(false);
	 			// Makes the next settings launch receive setWiFi as true.
	 			mSetWiFiSync = true;
 			}
 			
 		}
 		
 	}

	/**
	 * Wires the buttons of the pairing wizard shown in the ViewFlipper of the
	 * sliding drawer.
	 */
	private void setupPairingWizard()
	{
		// get a reference to the view flipper
		flipper = (ViewFlipper) findViewById(R.id.content);
		
        // Next, skip and back buttons move the flipper by index, so reordering the flipper's
        // children in the layout changes where each button lands, including the key screen
        // expected at child 6.
        Button thisAppNextBtn = (Button) findViewById(R.id.this_app_next_btn);
        thisAppNextBtn.setOnClickListener(nextClickListener);
        Button thisAppNextBtnSecond = (Button) findViewById(R.id.this_app_next_btn);
        thisAppNextBtnSecond.setOnClickListener(nextClickListener);
        // "No" moves on to the next step
    	Button thisAppNoBtn = (Button) findViewById(R.id.this_app_no_btn);
        thisAppNoBtn.setOnClickListener(nextClickListener);
        // "Yes" skips one step
        Button thisAppYesBtn = (Button) findViewById(R.id.this_app_yes_btn);
        thisAppYesBtn.setOnClickListener(nextNextClickListener);
        Button noDeskPrevBtn = (Button) findViewById(R.id.no_desk_prev_btn);
        noDeskPrevBtn.setOnClickListener(prevClickListener);
        Button noDeskCloseBtn = (Button) findViewById(R.id.no_desk_close_btn);
        noDeskCloseBtn.setOnClickListener(closeClickListener);
        // Bluetooth moves on to the next step
        Button readyBtBtn = (Button) findViewById(R.id.ready_bt_btn);
        readyBtBtn.setOnClickListener(nextClickListener);
        // WiFi skips one step
        Button readyWifiBtn = (Button) findViewById(R.id.ready_wifi_btn);
        readyWifiBtn.setOnClickListener(nextNextClickListener);
        Button readyBtPrevBtn = (Button) findViewById(R.id.ready_bt_prev_btn);
        readyBtPrevBtn.setOnClickListener(prevClickListener);
        Button readyBtCloseBtn = (Button) findViewById(R.id.ready_bt_close_btn);
        readyBtCloseBtn.setOnClickListener(closeClickListener);
        Button readyWifiNextBtn = (Button) findViewById(R.id.ready_wifi_next_btn);
        readyWifiNextBtn.setOnClickListener(nextClickListener);
        // Unpair
        Button unpairUnpairBtn = (Button) findViewById(R.id.unpair_unpair_btn);
        unpairUnpairBtn.setOnClickListener(unPairClickListener);
        Button unpairCancelBtn = (Button) findViewById(R.id.unpair_cancel_btn);
        unpairCancelBtn.setOnClickListener(closeClickListener);
        // Pair with the entered key
        Button pairPairBtn = (Button) findViewById(R.id.pair_pair_btn);
        pairPairBtn.setOnClickListener(pairClickListener);
        Button pairCancelBtn = (Button) findViewById(R.id.pair_cancel_btn);
        pairCancelBtn.setOnClickListener(closeClickListener);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean retVal = true;
		
	    // Back on its first key-down with the drawer open clears the key, closes the drawer,
	    // resets the flipper and is consumed; with the drawer closed, or for key repeats, the
	    // superclass handles it.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
    		if ((e.getRepeatCount() == 0) && (mSlide.isOpened())) {
	    			final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
	    			if (tempkey != null) tempkey.setText("");
	    			
	    			mSlide.animateClose();
	    			
	    			/// set the flipper on home
	    			flipper.setDisplayedChild(0);

	    			return true;
	    	    }
	    	   else
	    	    	// no drawer open so handle keys normally
	    		   retVal = super.onKeyDown(keyCode, e);
	    }
	    else
	    	// not handling this keycode so send it to parent
	    	retVal = super.onKeyDown(keyCode, e);
	    
	    return retVal;

	}

	
	// show whats new screen for new versions
	private void showWhatsNew() {
		// Build.VERSION.SDK is the API level as a string; the check runs only on ECLAIR (API 5) or
		// later.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
		{
			int prevBuild = Prefs.getBuildNumber(this);
		    // If the package lookup fails, currBuild stays 0, and the comparison below then fails
		    // for any stored build of 0 or more.
		    int currBuild = 0;
		    try
		    {
		    	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    	currBuild = packageInfo.versionCode;
		    }
		    catch (PackageManager.NameNotFoundException exc)
		    {}
		    
		    // The new build is stored before WhatsNew opens, so the screen shows once per upgrade.
		    // A stored 41 against versionCode 42 stores 42, shows the screen and converts cookies;
		    // the next start compares 42 with 42 and does nothing.
		    if (prevBuild < currBuild) {
		    	Prefs.setBuildNumber(this, currBuild);
		    	startActivity(new Intent(this, WhatsNew.class));
		    	
		    	// convert stored sync cookies from the old format
		    	UnityProtocol.convertOldSyncCookies();
		    }
		    if (Config.V) Log.v(TAG, ".showWhatsNew build " + prevBuild + " to " + currBuild);
		}
	}
	
	@Override
	protected void onStart()
	{
		if (Config.D) Log.d(TAG, ".onStart");

		// Redraws the last-sync line and saves settings before the activity becomes visible.
		updateLastSync();
		
    	MissingSyncApp.saveSettings();
		
		super.onStart();
	}
  
	protected void onResume()
	{

		if (Config.V) Log.v(TAG, "onResume");
		
        Utility.mapSdStorageCardsToDrives();   
		
		// MissingSyncApp.activity points at this screen only between onResume and onPause, which
		// sets it back to null.
		MissingSyncApp.activity = this;

		// Starts the once-a-second refreshScreen loop; onPause stops it.
		startRefresh();

		super.onResume();	
    
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (Config.V) Log.v(TAG, "onPause");

		if (mSlide.isOpened())
		{
			// Encodes the drawer position for onCreate: an open drawer on child 3 is saved as 4,
			// and a closed drawer as 0.
			mCurViewMode = flipper.getDisplayedChild() + 1;
		} else {
			mCurViewMode = PAIRING_VIEW_MODE;
		}
		
	    SharedPreferences.Editor ed = mPrefs.edit();
	    ed.putInt("view_mode", mCurViewMode);
		ed.commit();

    	// Clearing the flag makes the first refreshScreen after a resume start the rotation again
    	// if the plugin is still syncing.
    	MissingSyncApp.isAnimationRunning = false;

		stopRefresh();
		
		MissingSyncApp.activity = null;
	}

	public void onClick(View v)
	{
		if (Config.V) Log.v(TAG, ".onClick");
		
		switch (v.getId()) {
		case R.id.menu_refresh:
			// Unlike the menu path, a click while ready starts a new sync log holding the app
			// version ("?" if the package lookup fails) and the start time.
			if (MissingSyncApp.up.isReady()) {
				MissingSyncApp.deleteLog();
				try
				{
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					MissingSyncApp.appendLog("Missing Sync version: " + packageInfo.versionName);
				}
				catch (PackageManager.NameNotFoundException exc)
				{
					MissingSyncApp.appendLog("Missing Sync version: ?");
				}
				MissingSyncApp.appendLog("Starting sync at " + Utility.getCurrentSystemTime());
				UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);
				
				if (uc.isSyncPossible(true)) {
					if (uc.getConnectionType() == UnityConnection.Type.TYPE_DIALOG) {
						if (Config.D) Log.d(TAG, "waiting for user choice before starting sync");
                		
						// Dismiss action view progress
	                	getActionBarHelper().setRefreshActionItemState(false);
					}
					else {
						// Start sync!!!!
		                goSync();
					}
				}
				else {
					// When pairing is needed, the drawer opens on the key screen for a user who
					// has paired before, or on the first wizard screen otherwise, and mSetWiFiSync
					// is set for the next settings launch.
					if (uc.getReason() == R.string.need_pairing){
						if (!mSlide.isOpened()) mSlide.animateOpen();
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MissingSyncApp.context);
						if(prefs.getBoolean(FLAG_HAVE_PAIRED, false))
						{
				 	         /// set the flipper on the pairing key screen
							flipper.setDisplayedChild(PAIRING_VIEW_MODE + 6);

							final EditText tempkey = (EditText) findViewById(R.id.pairRequest_pair_edit);
							tempkey.requestFocus();
					        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					        imm.showSoftInput(tempkey, InputMethodManager.SHOW_IMPLICIT);

						}
						else
						{
				 	         /// set the flipper on home
							flipper.setDisplayedChild(PAIRING_VIEW_MODE);
						}
						
				 		// dismiss dots button
			 			getActionBarHelper().setRefreshActionItemState(false);
			 			mSetWiFiSync = true;
					}
					else {
                		new AlertDialog.Builder(this)
		                		.setMessage(MissingSyncApp.resources.getText(uc.getReason()).toString()).show();
		                		
						// Dismiss action view progress
		                getActionBarHelper().setRefreshActionItemState(false);
		                	}
				}
			}
			else {
				// Sync running: ask before aborting it
				AlertDialog.Builder alert;	
				// Honeycomb (API 11) and later accept a theme in the builder, so the app theme is
				// applied there.
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
				{
					alert = new AlertDialog.Builder(this, MissingSyncApp.nAppTheme);
				}
				else
				{
					alert = new AlertDialog.Builder(this);
				}
				
				alert.setTitle(MissingSyncApp.resources.getText(R.string.unpair_cancel_label).toString());
				alert.setMessage(MissingSyncApp.resources.getText(R.string.question_cancel_sync).toString());
				
				// The positive button carries the "no" label and leaves the sync running; the
				// negative button carries the "yes" label and aborts it.
				alert.setPositiveButton(MissingSyncApp.resources.getText(R.string.doYouHave_no_label).toString(), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						//Do nothing!!!
					}
					});
				
				alert.setNegativeButton(MissingSyncApp.resources.getText(R.string.doYouHave_yes_label).toString(), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// Abort sync if yes
						MissingSyncApp.up.abortSync(R.string.sync_aborted);
					}
					});
				
				alert.show();
				
			}
			break;
		}
		
	}

	public boolean onLongClick(View v)
	{
		// Returning false leaves long clicks on this activity's views unconsumed.
		return false;
	}

	/**
	 * Announces the connection name by toast and by status notification, then starts the sync with
	 * a callback that inspects the plugin's final message.
	 */
	public void goSync() {
	    UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);

    	MissingSyncApp.notifyToastString(uc.getConnectionName());
    	
    	MissingSyncApp.notifyStatusString(uc.getConnectionName(), R.raw.start);
    	
    	// Starts the sync; the runnable handles its result
    	MissingSyncApp.sync(
    	new Runnable()
    	{
    		public void run() {
        		// String.matches treats each resource text as a regular expression that must match
        		// the whole message. The first match opens the screen for the missing app or
        		// desktop, and in those cases no result toast or last-sync update follows.
        		if (MissingSyncApp.up.getMessage(false).matches(getString(R.string.need_fliq_calendar))) {
        			startActivity(new Intent(MissingSyncApp.context, NeedApp.class)
							.putExtra(NeedApp.NEED_APP_MODE, NeedApp.NEED_FLIQ_CALENDAR));                			
        		}
				else if (MissingSyncApp.up.getMessage(false).matches(getString(R.string.need_fliq_notes))) {
					startActivity(new Intent(MissingSyncApp.context, NeedApp.class)
							.putExtra(NeedApp.NEED_APP_MODE, NeedApp.NEED_FLIQ_NOTES));
        		}
				else if (MissingSyncApp.up.getMessage(false).matches(getString(R.string.desktop_not_found))) {
					// the Desktop was not found
					startActivity(new Intent(MissingSyncApp.context, DesktopNotFound.class));
        		}
				else if (MissingSyncApp.up.getMessage(false).matches(getString(R.string.need_fliq_tasks))) {
					startActivity(new Intent(MissingSyncApp.context, NeedApp.class)
											.putExtra(NeedApp.NEED_APP_MODE, NeedApp.NEED_FLIQ_TASKS));
        		}
				else {
        			// Any other message is the sync result: success is recorded, the message is
        			// toasted and sent to the status bar with the success or failure raw resource,
        			// and the last-sync line is redrawn.
        			MissingSyncApp.pLastSyncSuccessful = MissingSyncApp.up.wasLastSyncSuccessful();
        			MissingSyncApp.notifyToastString(MissingSyncApp.up.getMessage(false));
        			
        			// update status bar text
        			MissingSyncApp.notifyStatusString(MissingSyncApp.up.getMessage(false),
        					MissingSyncApp.up.wasLastSyncSuccessful() ? R.raw.stop_success : R.raw.stop_failure);
        			updateLastSync();
        		
        		}
        	}
    	});

	}
	
	/**
	 * Handles a pick from a connection dialog. The chosen index sets the connection type; a WiFi
	 * choice while unpaired closes the drawer and clears the progress state instead of syncing.
	 */
	public void onClick(DialogInterface dialog, int item){
		if (Config.V) Log.v(TAG, ".onClick - sync dialog");
        dialog.dismiss();
        
    	UnityConnection uc = UnityConnection.getInstance(MissingSyncApp.context);
        uc.setConnectionTypeFromDialogItem(item);
        
        if ((uc.getConnectionType() == UnityConnection.Type.TYPE_WIFI) && !MissingSyncApp.pc.isPaired()) {
        	mSlide.animateClose();
			
			/// set the flipper on home
			flipper.setDisplayedChild(0);
			
			// Dismiss action view progress
        	getActionBarHelper().setRefreshActionItemState(false);

        }
        else {
        	// Start sync!!!!
        	goSync();
        }
        
	}

	public void updateLastSync()
	{
		// Starts with the never-synced text and replaces it only when pSyncLast is positive.
		String lastSyncString = MissingSyncApp.resources.getText(R.string.proximity_never).toString();

		if (MissingSyncApp.pSyncLast > 0)
		{
			// pSyncLast is read as milliseconds since the epoch; the result is the locale's time
			// format, a comma and space, then the locale's medium date format.
			Date d = new Date(MissingSyncApp.pSyncLast);
	        lastSyncString = DateFormat.getTimeFormat(MissingSyncApp.context).format(d) + ", ";
	        lastSyncString += DateFormat.getMediumDateFormat(MissingSyncApp.context).format(d);
		}
		
		if (Config.D) Log.d(TAG, ".updateLastSync lastSyncString=" + lastSyncString);
		
		if(mLastSync != null)
		{
			// This is made up of
			// last sync, next sync and an instruction text
			
			final SharedPreferences prefs = PreferenceManager
			 	    .getDefaultSharedPreferences(MissingSyncApp.context);

			// The line joins last sync, the next sync date from ProximityHelper and an
			// instruction, separated by runs of spaces. With use_desktop_settings true or unset,
			// the device-settings instruction is shown; otherwise the plugin instruction.
			if (prefs.getBoolean(PREF_KEY_USE_DESKTOP_SETTING, true))
				mLastSync.setText(MissingSyncApp.resources.getText(R.string.last_sync).toString() + 
					  			  " " + lastSyncString + 
					  			  "             " + 
					  			  MissingSyncApp.resources.getText(R.string.next_sync).toString() +
					  			  " " + ProximityHelper.getNextSyncDate() + 
					  			  "             " +
					  			  MissingSyncApp.resources.getText(R.string.use_device_settings_instruction).toString());
			else
				mLastSync.setText(MissingSyncApp.resources.getText(R.string.last_sync).toString() + 
									" " + lastSyncString + 
					  	  			"             " + 
					  	  			MissingSyncApp.resources.getText(R.string.next_sync).toString() + 
					  	  			" " + ProximityHelper.getNextSyncDate() + 
					  	  			"             " + 
					  			  	MissingSyncApp.resources.getText(R.string.plugin_instruction).toString());
			
		}
		else
		{
			Log.e(TAG, ".updateLastSync - lastSyncState view is NULL!");
		}
		
	}
	
    private void refreshScreen()
    {
    	// Tile state is updated only when both grid and adapter exist; the status text and icon
    	// animation below run regardless.
    	if(gridview != null) 
    	if(ia != null) {
    	
    		final SharedPreferences prefs = PreferenceManager
   			 	    .getDefaultSharedPreferences(MissingSyncApp.context);
    		
   			 // With desktop settings in use, every plugin is switched off, saved and hidden;
   			 // otherwise tiles are visible only while the plugin is ready.
   			 if (prefs.getBoolean(PREF_KEY_USE_DESKTOP_SETTING, true)) {
   				MissingSyncApp.setAllPlugins(false);
   	      		 ia.notifyDataSetChanged();
   	      		 MissingSyncApp.setPluginString();
   	      		 MissingSyncApp.saveSettings();
   	      		 setPluginVisibility(View.INVISIBLE);
   	    	}
   			 else if (MissingSyncApp.up.isReady())
   				 setPluginVisibility(View.VISIBLE);
   			 else
   				 setPluginVisibility(View.INVISIBLE);
   			 
	     }
	     
	     // A non-empty plugin status overwrites mLastSync on every tick; an empty one leaves its
	     // text as it is.
	     String strStatus = MissingSyncApp.up.getStatus();

	     // If we have a saved status use it
	     if (!strStatus.equals(""))
	     {
	    	 if (mLastSync != null)
	    		 mLastSync.setText(strStatus);
	     }
	     
 	     // isAnimationRunning makes this step edge-triggered: the first tick of a sync sets the
 	     // stop label and starts the rotation once, instead of restarting it every second.
 	     if ((!MissingSyncApp.up.isReady()) && (MissingSyncApp.isAnimationRunning == false))
  	    {
	  		if (mSyncButton != null)
	  			mSyncButton.setText(R.string.stop_label);
	  		else
				Log.e(TAG, ".refreshScreen - mSyncButton view is NULL!");
        		
	  		View syncBtnImg = findViewById(R.id.syncBtnImg);
	  		if (syncBtnImg != null)
	  			syncBtnImg.startAnimation(mSyncArrowAnimate);
	  		
	  		MissingSyncApp.isAnimationRunning = true;
  	    }
 	     else if (MissingSyncApp.up.isReady())  
 	     {
 	    	 // once done update last sync
 	    	 if (MissingSyncApp.isAnimationRunning == true)
 	    	 {
 	    		 updateLastSync();
 	    	 }

 	    	 if (mSyncButton != null)
	  		{
	 	    	String strSyncButton = (String) mSyncButton.getText();
	 	    	String strRes = MissingSyncApp.resources.getText(R.string.start_label).toString();
	 	    	
	 	    	// only set the label when it changed
	  			if (!strSyncButton.equalsIgnoreCase(strRes))
	  				mSyncButton.setText(R.string.start_label);
	  		}
	  		else
				Log.e(TAG, ".refreshScreen - mSyncButton view is NULL!");
        		
	  		View syncBtnImg = findViewById(R.id.syncBtnImg);
	  		if (syncBtnImg != null)
	  			syncBtnImg.clearAnimation();
	  		
	  		MissingSyncApp.isAnimationRunning = false;
  	    }  	
    }

	private void startRefresh()
	{
		if (Config.V) Log.v(TAG, "startRefresh START");

		// The Handler is created on the calling thread, which is the UI thread when called from
		// onResume, so refresher runs refreshScreen there even though the posts come from the
		// worker thread.
		final Handler uiThreadCallback = new Handler();
		final Runnable refresher = new Runnable()
		{
			public void run()
			{
			    refreshScreen();
			}
		};
		
	    if (refreshThread == null) {
            // Refresh the screen once a second on the UI thread until interrupted
            refreshThread = new Thread() {          			
            	public void run() {
            	    while (!Thread.currentThread().isInterrupted()) {
            			uiThreadCallback.post(refresher);
            			try {
            				// Sleep clears the interrupt flag when it throws, so the flag is set
            				// again here to end the loop on its next check.
            				Thread.sleep(1000);
            			} catch (InterruptedException e) {
            	            Thread.currentThread().interrupt();
            			}
            		}
            	}
            };
            refreshThread.start();
	    }
	    
		
	}
	
	private void stopRefresh()
	{
		if (refreshThread != null) {
			// Interrupts the loop and drops the reference, so the next startRefresh creates a new
			// thread.
			refreshThread.interrupt();
			refreshThread = null;
		}
	}
}
