/*
 * Android screen for browsing a camera's pictures by day. The user picks a camera from a stored
 * list, a day, a picture size and a speed, and HofbildView loads the matching times and hour list.
 * Tapping an hour starts HofbildPictures with the camera as JSON, the hour's start and a "WxH/S"
 * parameter string. When that screen returns, its last time can move the selected day. The camera
 * list, selected camera name and picture parameters are kept in the activity's own preferences,
 * while exit confirmation, orientation refresh and the initial size and speed come from the
 * default shared preferences. Dialogs use showDialog: onCreateDialog builds each view once,
 * onPrepareDialog refills it and rebinds its buttons before every showing, and the shared message
 * field carries text to the next dialog shown.
 */
package de.elradex.hofbild;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HofbildActivity extends Activity {

	/**
	 * Application context, set in onCreate. It is used for the default shared preferences and
	 * passed to HofbildView.
	 */
	public Context context = null;
	
	/**
	 * Dialog ids for myShowDialog, handled by both onCreateDialog and onPrepareDialog. ADDCAM and
	 * EDITCAM share one layout, as do CAM and DELCAM.
	 */
	public static final int MESSAGE_DIALOG = 1;
	public static final int FIN_DIALOG     = 2;
	public static final int FEHLER_DIALOG  = 3;
	public static final int HOFBILD_WEB_DIALOG  = 4;
	public static final int HOFBILD_WH_DIALOG   = 5;
	public static final int HOFBILD_SPD_DIALOG   = 6;
	public static final int HOFBILD_DATE_DIALOG   = 7;
	public static final int HOFBILD_CAM_DIALOG   = 8;
	public static final int HOFBILD_ADDCAM_DIALOG   = 9;
	public static final int HOFBILD_DELCAM_DIALOG   = 10;
	public static final int HOFBILD_EDITCAM_DIALOG   = 11;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	private static final int SHOW_PREFERENCES = 1;
	private static final int SHOW_PICTURES    = 2;
	
	/**
	 * Fallback camera values, used only when the stored camera list is empty in onCreate.
	 */
	private String          cameraName   = "esqhencam1 lokal";
	private String          cameraBase   = "../esqhencam1";
	private String          userInfo     = "demo:PASSWORD";
	private String          baseUrl      = null;
	/**
	 * Cameras in display order for the camera dialogs. selectedCamera should be one of its
	 * elements, because deletion and editing find it by identity and storePreferences reads its
	 * name.
	 */
	private ArrayList<HofbildCam> cameraList = null;
	private HofbildCam      selectedCamera = null;
	
	private ListView hbv = null;
	private Button   camb = null;
	private ImageButton camedit = null;
	private ImageButton camaddb = null;
	private ImageButton camdelb = null;
	private ImageButton camrefresh = null;
	private Button   spdb = null;
	private Button   whb  = null;
	private Button   dateb = null;
	private ImageView imgv = null; 
	/**
	 * Current picture size and speed, shown on whb and spdb and stored as the PIC_PARAMS string.
	 */
	private int picSpeed = DEFAULT_PICSPEED;
	private int picWidth = DEFAULT_PICWIDTH;
	private int picHeight = DEFAULT_PICHEIGHT;
	
	/**
	 * Selectable date range in seconds since the epoch, multiplied by 1000 for the DatePicker. The
	 * default maximum keeps that product in range: 9223372036854775 * 1000 = 9223372036854775000,
	 * which is still below Long.MAX_VALUE.
	 */
	private long minDate = 0;
	private long maxDate = 9223372036854775L; // Long.MAX_VALUE / 1000
	/**
	 * Selected day, always truncated to midnight before it is used to load hours.
	 */
	private Calendar selDate = null;
	
	private SharedPreferences mPrefs;
	/**
	 * Read from the default shared preferences: whether Back asks before quitting, and whether
	 * onStart reloads the hour list instead of reusing the saved one.
	 */
	private boolean askForExit = true;
	private boolean refrOnOrient  = true;
	/**
	 * While paused, showMessageDialog and showErrorDialog only keep their text in pendingMessage,
	 * and a later call replaces an earlier one.
	 */
	private boolean paused = false;
	/**
	 * Text handed to the next message, error or exit dialog. onPrepareDialog clears it after use,
	 * so the following dialog falls back to its default text.
	 */
	private String  message = null;
	private String  pendingMessage = null;
	/**
	 * Hour list as JSON restored from the saved instance state, reused in onStart only when
	 * refrOnOrient is false.
	 */
	private String  jsHourList = null;
	
	private Menu optMenu = null;
	
	/**
	 * String defaults, because the default shared preferences hold these numbers as strings.
	 */
	private static final String DEFAULT_PICSPEED_STR = "3";
	private static final int DEFAULT_PICSPEED = 3;
	private static final String DEFAULT_PICWIDTH_STR = "480";
	private static final int DEFAULT_PICWIDTH = 480;
	private static final String DEFAULT_PICHEIGHT_STR = "360";
	private static final int DEFAULT_PICHEIGHT = 360;
	
	private static final boolean DEFAULT_ASK_FOR_EXIT        = true;
	private static final boolean DEFAULT_REFRESH_ON_ORIENTATION = true;
	
	/**
	 * Dialogs captured in onPrepareDialog so their own click listeners can dismiss them.
	 * onPrepareDialog runs before each showing, so these are set by the time a click arrives.
	 */
	private AlertDialog hofbildFinDialog     = null;
	private AlertDialog hofbildMesDialog     = null;
	private AlertDialog hofbildErrDialog     = null;
	private AlertDialog hofbildWebDialog     = null;
	private AlertDialog hofbildWHDialog      = null;
	private AlertDialog hofbildSpdDialog     = null;
	private AlertDialog hofbildCamDialog     = null;
	private AlertDialog hofbildAddCamDialog     = null;
	private AlertDialog datePickerDialog     = null;
	
	private HofbildView hbView = null;
	private SimpleDateFormat sdfn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hofbild);
		context = this.getApplicationContext();
		// On a fresh start the day is today. A saved SELFROM of -1 means none was saved, so
		// selDate keeps the current time before it is truncated.
		jsHourList = null;
		selDate = Calendar.getInstance();
		if(savedInstanceState != null)
		{
			long from = savedInstanceState.getLong("SELFROM", -1);
			if(from >= 0)
				selDate.setTimeInMillis(from);
			jsHourList = savedInstanceState.getString("HOURLIST");
			minDate = savedInstanceState.getLong("MIN_DATE", 0);
			maxDate = savedInstanceState.getLong("MAX_DATE", 9223372036854775L);
		}
		// We only want the day, so we cut off time information :)
		selDate.set(Calendar.HOUR_OF_DAY, 0);
		selDate.set(Calendar.MINUTE, 0);
		selDate.set(Calendar.SECOND, 0);
		selDate.set(Calendar.MILLISECOND, 0);
		
		hbv = (ListView) findViewById(R.id.hofbildListView);
		camb = (Button) findViewById(R.id.hofbildCamName);
		camedit = (ImageButton) findViewById(R.id.hofbildCamEdit);
		camaddb = (ImageButton) findViewById(R.id.hofbildCamAdd);
		camdelb = (ImageButton) findViewById(R.id.hofbildCamDel);
		camrefresh = (ImageButton) findViewById(R.id.hofbildCamRefresh);
		spdb  = (Button) findViewById(R.id.textBtnSpeed);
		whb   = (Button) findViewById(R.id.textBtnWH);
		dateb = (Button) findViewById(R.id.textBtnDate);
		imgv = (ImageView) findViewById(R.id.hofbildBild);
		
		// Order matters: the shared-preference size and speed are read first and then overwritten
		// by PIC_PARAMS, so the stored string wins. cameraList must also exist before
		// updateFromPreferences appends to it.
		updateFromSharedPreferences();
		cameraList = new ArrayList<HofbildCam>();
		updateFromPreferences();
		spdb.setText(picSpeed + " bps");
		whb.setText(picWidth + "x" + picHeight);

		// Seeds the list with the fallback camera and persists it at once. storePreferences relies
		// on mPrefs, which updateFromPreferences set just above.
		if(cameraList.isEmpty())
		{
			baseUrl = getString(R.string.base_url);
			HofbildCam cam = new HofbildCam(cameraName, cameraBase, baseUrl, userInfo);
			cameraList.add(cam);
			selectedCamera = cam;
			storePreferences();
			camb.setText(selectedCamera.getName());
		}
	
		hbv.setOnItemClickListener(hbvItemClickListener);
		
		camb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_CAM_DIALOG);
			}
		});
		
		camedit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_EDITCAM_DIALOG);
			}
		});
		
		camrefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				// hbView is created at the end of onCreate, so a click before that does nothing.
				if(hbView != null)
				{
					// Refresh reloads both the time range and the hour list for the selected day.
					hbView.loadTimes(selectedCamera);
					hbView.loadHoursList(selectedCamera, selDate);
				}
			}
		});
		
		camaddb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_ADDCAM_DIALOG);
			}
		});
		
		camdelb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_DELCAM_DIALOG);
			}
		});
		
		spdb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_SPD_DIALOG);
			}
		});
		whb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_WH_DIALOG);
			}
		});
		dateb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				myShowDialog(HOFBILD_DATE_DIALOG);
			}
		});
		// The picture view may be missing from the layout, in which case it has no info dialog.
		if(imgv != null)
		{
			imgv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					myShowDialog(HOFBILD_WEB_DIALOG);
				}
			});
		}
		// Shared by the listeners and lifecycle methods below. onStart, onSaveInstanceState and
		// onStop use it without a null check.
		hbView = new HofbildView(this, hbv, context);
		// Formats the date button as the abbreviated weekday, then day.month.year with two-digit
		// day and month.
		sdfn = new SimpleDateFormat("EE dd.MM.yyyy", Locale.getDefault()); 
		sdfn.setLenient(true);
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		// The keys written here are the ones onCreate reads back. The hour list is saved so that
		// onStart can reuse it without reloading.
		super.onSaveInstanceState(saveInstanceState);
		// save the actual date :
		saveInstanceState.putLong("SELFROM", selDate.getTimeInMillis());
		String hourList = hbView.getHoursListAsJSON();
		saveInstanceState.putString("HOURLIST", hourList);
		saveInstanceState.putLong("MIN_DATE", minDate);
		saveInstanceState.putLong("MAX_DATE", maxDate);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart ()
	{
		super.onStart();

		// Every start shows the selected camera and reloads its time range. The saved hour list is
		// reused only when refrOnOrient is off. Otherwise it is dropped, so later starts also
		// reload.
		dateb.setText(sdfn.format(selDate.getTime()));

		if(selectedCamera != null)
		{
			camb.setText(selectedCamera.getName());
			hbView.loadTimes(selectedCamera);
			if(jsHourList != null && !refrOnOrient)
			{
				hbView.setHoursListFromJSON(selectedCamera, jsHourList);
			}else{
				jsHourList = null;
				hbView.loadHoursList(selectedCamera, selDate);
			}
		}
	}
	
	@Override
	public void onStop ()
	{
		// Persists cameras and picture parameters, and releases hbView's resources, before the
		// activity stops.
		storePreferences();
		hbView.clean();
		super.onStop();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Text held back while paused is shown now as a message dialog with a fixed prefix, even
		// if it came from showErrorDialog.
		paused = false;
		if(pendingMessage != null)
		{
			showMessageDialog("Anhängig:\n" + pendingMessage);
			pendingMessage = null;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// When asking is on, the exit dialog's Yes button does the storing and finishing done
		// directly in the else branch.
		if(askForExit)
		{
			message = getString(R.string.quitmessage);
			myShowDialog(FIN_DIALOG);
		}else{
			storePreferences();
			finish();
		}
	}
	
	private void updateFromSharedPreferences() {
		// Each value is parsed with Integer.valueOf. A non-numeric value throws, and the error
		// dialog is shown; fields read before the failing one keep their new values and later ones
		// keep their old values.
		SharedPreferences lPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			askForExit = lPrefs.getBoolean("ASK_FOR_EXIT", DEFAULT_ASK_FOR_EXIT);
			refrOnOrient  = lPrefs.getBoolean("REFRESH_ON_ORIENTATION", DEFAULT_REFRESH_ON_ORIENTATION);
			picWidth   = Integer.valueOf(lPrefs.getString("PICTURE_WIDTH", DEFAULT_PICWIDTH_STR));
			picHeight  = Integer.valueOf(lPrefs.getString("PICTURE_HEIGHT", DEFAULT_PICHEIGHT_STR));
			picSpeed   = Integer.valueOf(lPrefs.getString("PICTURE_SPEED", DEFAULT_PICSPEED_STR));
		} catch (Exception e) {
			showErrorDialog(getString(R.string.errloadsetting)+e.getLocalizedMessage());
		}
	}
	
	private void updateFromPreferences()
	{
		// mPrefs is set only here, and storePreferences depends on it. CAMERA_LIST holds a JSON
		// array whose objects are each passed to the HofbildCam constructor.
		mPrefs = this.getPreferences(Context.MODE_PRIVATE);
		String jsonString = mPrefs.getString("CAMERA_LIST", null);
		if(jsonString != null){
			Object obj = JSONValue.parse(jsonString);
			JSONArray jsarr = (JSONArray) obj;
			for (int i = 0; i < jsarr.size(); i++) {
				JSONObject jsObj = (JSONObject) jsarr.get(i);
				HofbildCam cam = new HofbildCam(jsObj);
				cameraList.add(cam);
			}
		}
		String name = mPrefs.getString("SELECTED_CAMERA", null);
		// With no stored name, the first camera is selected. When the name is null, the else
		// branch runs only with an empty list, so its loop body never dereferences name. If no
		// camera matches, selectedCamera keeps its previous value.
		if(name == null && cameraList.size() > 0)
		{
			selectedCamera = cameraList.get(0);
		}else{
			for(int i = 0; i < cameraList.size(); i++){
				if(name.equals(cameraList.get(i).getName()))
					selectedCamera = cameraList.get(i);
			}
		}
		
		// The format is "WxH/S". For "480x360/3", posX is 3 and posSlash is 7, giving width "480"
		// (0..3), height "360" (4..7) and speed "3" (from 8).
		String picParams = mPrefs.getString("PIC_PARAMS", null);
		if(picParams == null)
			picParams = "480x360/3";
		
		int posX = picParams.indexOf('x');
		int posSlash = picParams.indexOf('/');
		
		picWidth  = Integer.valueOf(picParams.substring(0, posX));
		picHeight = Integer.valueOf(picParams.substring(posX+1, posSlash));
		picSpeed  = Integer.valueOf(picParams.substring(posSlash+1));
	}
	
	private void storePreferences()
	{
		// Writes the three keys that updateFromPreferences reads. Each HofbildCam's JSON form must
		// be readable by HofbildCam(JSONObject). commit writes synchronously.
		SharedPreferences.Editor ed = mPrefs.edit();

		String jsonString = JSONArray.toJSONString(cameraList);
		String picParams = picWidth + "x" + picHeight + "/" + picSpeed;
		ed.putString("CAMERA_LIST",     jsonString);
		ed.putString("SELECTED_CAMERA", selectedCamera.getName());
		ed.putString("PIC_PARAMS", picParams);
		ed.commit();
	}
	
    private void startPictures(HofbildCam cam, HourItem item)
    {
    	// Passes the camera as JSON, the hour's start and the same "WxH/S" string as PIC_PARAMS.
    	// The result comes back to onActivityResult as SHOW_PICTURES.
    	Intent i = new Intent(this, HofbildPictures.class);
    	  	
    	String jsonString = JSONValue.toJSONString(cam);
    	i.putExtra("JSONCAM", jsonString);
    	i.putExtra("FROM", item.getFrom());
    	String picparams = picWidth + "x" + picHeight + "/" + picSpeed;
    	i.putExtra("PICPARAMS", picparams);
    	startActivityForResult(i, SHOW_PICTURES);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch(requestCode)
    	{
    	case SHOW_PREFERENCES:
    		// After settings close, the exit, orientation, size and speed values are read again
    		// from the default shared preferences.
    		updateFromSharedPreferences();
    		break;
    		
    	case SHOW_PICTURES:
    		// Works on a clone, so selDate changes only if the day of the last shown picture
    		// differs.
    		Calendar lSelDate = (Calendar) selDate.clone();
        	
    		if(data != null )
    		{
    			long from = data.getLongExtra("LAST_TIME", -1);
    			// LAST_TIME is in seconds, so it is scaled to milliseconds. A missing or
    			// non-positive value keeps the current day.
    			if(from > 0)
    			{
    				// Switch to the day of the last shown picture (seconds).
    				lSelDate.setTimeInMillis(from*1000);
    				// cut off time information
    				lSelDate.set(Calendar.HOUR_OF_DAY, 0);
    				lSelDate.set(Calendar.MINUTE, 0);
    				lSelDate.set(Calendar.SECOND, 0);
    				lSelDate.set(Calendar.MILLISECOND, 0);
    			}
    		}
    	  	
    		// Both calendars sit at midnight with the same settings, so they differ only when the
    		// day differs. On the same day, the date range is refreshed from hbView if it knows
    		// one (minimum above 0).
    		if(!lSelDate.equals(selDate))
    		{
    	  		selDate = lSelDate;
    	  		dateb.setText(sdfn.format(selDate.getTime()));
    		}else{
    			long lMinDate = hbView.getMinDate();
    			long lMaxDate = hbView.getMaxDate();
    			
    			if(lMinDate > 0)
    			{
    				minDate = lMinDate;
    				maxDate = lMaxDate;
    			}
    		}
    	
    		// Reloads in both cases, so pictures added in the meantime show up in the hour list.
    		hbView.loadTimes(selectedCamera);
    		hbView.loadHoursList(selectedCamera, selDate);
    	
    		break;
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hofbild, menu);
		optMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the settings item is handled, by opening Preferences for a result. Any other id
		// returns false.
		super.onOptionsItemSelected(item);
		boolean eventHandled = true;
		
		switch(item.getItemId())
		{	
		case R.id.action_settings:
	 		Intent i = new Intent(this, Preferences.class);
	    	startActivityForResult(i, SHOW_PREFERENCES);
			break;

		default:
			eventHandled = false;
		}
		return eventHandled;
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Runs once per id because showDialog caches the dialog. Variable content and OK-button
		// listeners are attached in onPrepareDialog instead. An unknown id returns null.
		Dialog   dialog = null;
		
		LayoutInflater li = LayoutInflater.from(this);
		switch (id) {
		case FIN_DIALOG:
			View hofbildAskView   = li.inflate(R.layout.hofbildask, null);
			AlertDialog.Builder finDialog = new AlertDialog.Builder(this);
			finDialog.setTitle(this.getString(R.string.question));
			finDialog.setIcon(R.drawable.hofbild40);
			finDialog.setView(hofbildAskView);
			finDialog.setCancelable(true);
			TextView tv = (TextView) hofbildAskView.findViewById(R.id.hofbildAskView);
			// Tapping the question text dismisses the dialog, which acts as No. Yes is bound in
			// onPrepareDialog.
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildFinDialog.dismiss();
				}
			});
			
			dialog = finDialog.create();
			break;
			
		case MESSAGE_DIALOG:
			View hofbildMessageView   = li.inflate(R.layout.hofbildlastupd, null);
			AlertDialog.Builder lastMessageDialog = new AlertDialog.Builder(this);
			lastMessageDialog.setTitle(this.getString(R.string.message));
			lastMessageDialog.setIcon(R.drawable.hofbild40);
			lastMessageDialog.setView(hofbildMessageView);
			tv = (TextView) hofbildMessageView.findViewById(R.id.hofbildLastUpdView);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildMesDialog.dismiss();
				}
			});
			
			dialog = lastMessageDialog.create();
			break;

		case FEHLER_DIALOG:
			View hofbildFehlerView   = li.inflate(R.layout.hofbildfehler, null);
			AlertDialog.Builder fehlerMessageDialog = new AlertDialog.Builder(this);
			fehlerMessageDialog.setTitle(this.getString(R.string.message));
			fehlerMessageDialog.setIcon(R.drawable.hofbild40);
			fehlerMessageDialog.setView(hofbildFehlerView);
			tv = (TextView) hofbildFehlerView.findViewById(R.id.hofbildFehlerView);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildErrDialog.dismiss();
				}
			});
			
			dialog = fehlerMessageDialog.create();
			break;
			
		case HOFBILD_WEB_DIALOG:
			// Reuses the message layout under its own title. onPrepareDialog fills it with fixed
			// info text.
			hofbildMessageView   = li.inflate(R.layout.hofbildlastupd, null);
			AlertDialog.Builder hofbildWDialog = new AlertDialog.Builder(this);
			hofbildWDialog.setTitle(R.string.titlehofbildweb);
			hofbildWDialog.setIcon(R.drawable.hofbild40);
			hofbildWDialog.setView(hofbildMessageView);
			tv = (TextView) hofbildMessageView.findViewById(R.id.hofbildLastUpdView);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildWebDialog.dismiss();
				}
			});
			
			dialog = hofbildWDialog.create();
			break;
			
		case HOFBILD_WH_DIALOG:
			View hofbildWHView   = li.inflate(R.layout.hofbildwh, null);
			AlertDialog.Builder hofbildWHlDialog = new AlertDialog.Builder(this);
			hofbildWHlDialog.setTitle(this.getString(R.string.hofbildWHTitle));
			hofbildWHlDialog.setIcon(R.drawable.hofbild40);
			hofbildWHlDialog.setView(hofbildWHView);
			hofbildWHlDialog.setCancelable(true);
			LinearLayout ll = (LinearLayout) hofbildWHView.findViewById(R.id.hofbildWHQuestView);
			ll.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildWHDialog.dismiss();
				}
			});
			
			dialog = hofbildWHlDialog.create();
			break;
			
		case HOFBILD_SPD_DIALOG:
			View hofbildSpdView   = li.inflate(R.layout.hofbildspd, null);
			AlertDialog.Builder hofbildSpeedDialog = new AlertDialog.Builder(this);
			hofbildSpeedDialog.setTitle(this.getString(R.string.hofbildSpdTitle));
			hofbildSpeedDialog.setIcon(R.drawable.hofbild40);
			hofbildSpeedDialog.setView(hofbildSpdView);
			hofbildSpeedDialog.setCancelable(true);
			tv = (TextView) hofbildSpdView.findViewById(R.id.hofbildSpeedTextView);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					hofbildSpdDialog.dismiss();
				}
			});
			
			dialog = hofbildSpeedDialog.create();
			break;
			
		case HOFBILD_DATE_DIALOG:
			View hofbildDPView   = li.inflate(R.layout.hofbilddp, null);
			AlertDialog.Builder hofbildDateDialog = new AlertDialog.Builder(this);
			hofbildDateDialog.setTitle(this.getString(R.string.hofbildDateTitle));
			hofbildDateDialog.setIcon(R.drawable.hofbild40);
			hofbildDateDialog.setView(hofbildDPView);
			hofbildDateDialog.setCancelable(true);
			
			dialog = hofbildDateDialog.create();
			break;
			
		case HOFBILD_ADDCAM_DIALOG:
		case HOFBILD_EDITCAM_DIALOG:
			View hofbildAddCamView   = li.inflate(R.layout.hofbildcamadd, null);
			AlertDialog.Builder hofbildAddCamDialog = new AlertDialog.Builder(this);
			// The root view's tag tells hbNCListener whether OK edits or adds. Because dialogs are
			// cached per id, each id keeps its own tag.
			if(id == HOFBILD_EDITCAM_DIALOG)
			{
				hofbildAddCamDialog.setTitle(this.getString(R.string.hofbildEditCamTitle));
				hofbildAddCamView.setTag("true"); // isEdit is true here!
			}else{
				hofbildAddCamDialog.setTitle(this.getString(R.string.hofbildAddCamTitle));
				hofbildAddCamView.setTag("false");
			}
			hofbildAddCamDialog.setIcon(R.drawable.hofbild40);
			hofbildAddCamDialog.setView(hofbildAddCamView);
			hofbildAddCamDialog.setCancelable(true);
			
			dialog = hofbildAddCamDialog.create();
			break;

		case HOFBILD_CAM_DIALOG:
		case HOFBILD_DELCAM_DIALOG:
			View hofbildCamView   = li.inflate(R.layout.hofbildcams, null);
			AlertDialog.Builder hofbildCamDialog = new AlertDialog.Builder(this);
			// The list and its click behaviour are attached in onPrepareDialog, because the camera
			// list can change between showings.
			if(id == HOFBILD_CAM_DIALOG)
				hofbildCamDialog.setTitle(this.getString(R.string.hofbildCamTitle));
			else
				hofbildCamDialog.setTitle(this.getString(R.string.hofbildDelCamTitle));
			hofbildCamDialog.setIcon(R.drawable.hofbild40);
			hofbildCamDialog.setView(hofbildCamView);
			hofbildCamDialog.setCancelable(true);
			 
			dialog = hofbildCamDialog.create();
			break;
		}
		return dialog;
	}

	
	final AdapterView.OnItemClickListener hbvItemClickListener =
			  new AdapterView.OnItemClickListener() {

			  @Override
		    public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// Marks the tapped hour so that getSelectedItem returns it for the pictures
				// screen.
				hbView.setSelectedItem(index);
			    startPictures(selectedCamera, hbView.getSelectedItem());
			  }
			};
  
	@Override
	public void onPrepareDialog (int  id, Dialog dialog)
	{
		switch (id) {
		case FIN_DIALOG:
			// message is consumed here. A later exit dialog without new text shows the default
			// question.
			hofbildFinDialog = (AlertDialog) dialog;
			TextView tv = (TextView) hofbildFinDialog.findViewById(R.id.hofbildAskView);
			if(message == null)
			{
				tv.setText(getString(R.string.questwomess));
			}else{
				tv.setText(message);
				message = null;
			}
			
			Button askYes = (Button) hofbildFinDialog.findViewById(R.id.hofbildOkButton);
			// Yes stores the preferences and closes the activity. It is rebound on every showing.
			askYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					storePreferences();
					finish();
					return;
				}
			});
			break;
		
		case MESSAGE_DIALOG:
			hofbildMesDialog = (AlertDialog) dialog;
			tv = (TextView) hofbildMesDialog.findViewById(R.id.hofbildLastUpdView);
			if(message == null)
			{
				tv.setText(getString(R.string.messwomess));
			}else{
				tv.setText(message);
				message = null;
			}
			break;
		
		case FEHLER_DIALOG:
			hofbildErrDialog = (AlertDialog) dialog;
			tv = (TextView) hofbildErrDialog.findViewById(R.id.hofbildFehlerView);
			if(message == null)
			{
				tv.setText(getString(R.string.errwomess));
			}else{
				tv.setText(message);
				message = null;
			}
			break;
			
		case HOFBILD_WEB_DIALOG:
			hofbildWebDialog = (AlertDialog) dialog;
			// Info text, built from two string resources, replaces whatever the shared layout
			// showed before.
			String str = getString(R.string.hofbildinfo)+getString(R.string.hofbild_base);
			
			tv = (TextView) hofbildWebDialog.findViewById(R.id.hofbildLastUpdView);
			
			tv.setText(str);
			break;
			
		case HOFBILD_WH_DIALOG:
			hofbildWHDialog = (AlertDialog) dialog;
			final EditText etw = (EditText) hofbildWHDialog.findViewById(R.id.hofbildWidthEditText);
			// Fields are filled from the current values each time, so text entered and dropped
			// last time is discarded.
			etw.setText("" + picWidth);
			final EditText eth = (EditText) hofbildWHDialog.findViewById(R.id.hofbildHeightEditText);
			eth.setText("" + picHeight);
			
			askYes = (Button) hofbildWHDialog.findViewById(R.id.hofbildWHOkButton);
			askYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					// An empty field keeps the dialog open with an error; both values change together.
					try {
						int width = Integer.valueOf(etw.getText().toString());
						picHeight = Integer.valueOf(eth.getText().toString());
						picWidth = width;
					} catch (NumberFormatException ne) {
						showErrorDialog(ne.getLocalizedMessage());
						return;
					}
					// New values change only the button text here. They are persisted by the next
					// storePreferences, for example in onStop.
					whb.setText(picWidth + "x" + picHeight);
					hofbildWHDialog.dismiss();
				}
			});
			break;
			
		case HOFBILD_SPD_DIALOG:
			hofbildSpdDialog = (AlertDialog) dialog;
			final EditText ets = (EditText) hofbildSpdDialog.findViewById(R.id.hofbildSpeedEditText);
			ets.setText("" + picSpeed);

			askYes = (Button) hofbildSpdDialog.findViewById(R.id.hofbildSpeedOkButton);
			askYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					try {
						// On invalid input picSpeed keeps its old value, and the error dialog
						// opens over this one.
						picSpeed = Integer.valueOf(ets.getText().toString());
					} catch (NumberFormatException ne) {
						showErrorDialog(ne.getLocalizedMessage());
						return;
					}
					spdb.setText(picSpeed + " bps");
					hofbildSpdDialog.dismiss();
				}
			});
			break;
			
		case HOFBILD_DATE_DIALOG:
			datePickerDialog = (AlertDialog) dialog;
			final DatePicker dp = (DatePicker) datePickerDialog.findViewById(R.id.hofbildDatePicker);

			// Uses hbView's range when it has one (minimum above 0). Otherwise it keeps the last
			// known or restored range, which defaults to the whole representable range.
			long lMinDate = hbView.getMinDate();
			long lMaxDate = hbView.getMaxDate();
 
			if(lMinDate > 0)
			{
				minDate = lMinDate;
				maxDate = lMaxDate;
			}

			dp.setMinDate(minDate*1000);
			dp.setMaxDate(maxDate*1000);
			dp.updateDate(selDate.get(Calendar.YEAR), selDate.get(Calendar.MONTH), selDate.get(Calendar.DAY_OF_MONTH));
			
			askYes = (Button) datePickerDialog.findViewById(R.id.hofbildDateOkButton);
			askYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					// Only the date fields change, so selDate stays at midnight. Only the hour
					// list is reloaded, because the time range belongs to the camera, not the day.
					selDate.set(Calendar.YEAR, dp.getYear());
					selDate.set(Calendar.MONTH, dp.getMonth());
					selDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
					datePickerDialog.dismiss();
					
				  	hbView.loadHoursList(selectedCamera, selDate);
				  	dateb.setText(sdfn.format(selDate.getTime()));
				}
			});
			Button askNo = (Button) datePickerDialog.findViewById(R.id.hofbildDateAbortButton);
			askNo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					datePickerDialog.dismiss();
				}
			});
			break;
			
		case HOFBILD_ADDCAM_DIALOG:
		case HOFBILD_EDITCAM_DIALOG:
			hofbildAddCamDialog = (AlertDialog) dialog;
			
			EditText hbNcPort = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPort);
			EditText hbNcBase = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamBase);
			if(id == HOFBILD_EDITCAM_DIALOG)
			{
				// Prefills from the selected camera. getPort returns -1 when its URL has no
				// explicit port. The stored "user:password" string is split at the first colon.
				hbNcPort.setText(""+selectedCamera.getURL().getPort());
				EditText hbNcName = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamName);
				hbNcName.setText(selectedCamera.getName());
				EditText hbNcHost = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamHost);
				hbNcHost.setText(selectedCamera.getURL().getHost());
				EditText hbNcPath = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPath);
				hbNcPath.setText(selectedCamera.getURL().getPath());
				hbNcBase.setText(selectedCamera.getBase());
				String userInfo = selectedCamera.getUserInfo();
				EditText hbNcUser = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamUser);
				hbNcUser.setText(userInfo.substring(0, userInfo.indexOf(':')));
				EditText hbNcPass = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPassword);
				hbNcPass.setText(userInfo.substring(userInfo.indexOf(':')+1));
			}else{
				// Add mode presets only port and base. Name, host, path and credentials keep
				// whatever the cached dialog last held.
				hbNcPort.setText("80");
				hbNcBase.setText("../");
			}
			
			askYes = (Button) hofbildAddCamDialog.findViewById(R.id.hofbildNCOkButton);
			askYes.setOnClickListener(hbNCListener);
			break;
			
		case HOFBILD_CAM_DIALOG:
		case HOFBILD_DELCAM_DIALOG:
			hofbildCamDialog = (AlertDialog) dialog;
			
			final ListView lvc = (ListView) hofbildCamDialog.findViewById(R.id.hofbildCamList);
			// A fresh adapter over the live list, so cameras added or deleted since the last
			// showing appear. The list scrolls to the selected camera.
			final ArrayAdapter<HofbildCam> aa = new ArrayAdapter<HofbildCam>(this, 
					android.R.layout.simple_list_item_1, cameraList);
			lvc.setAdapter(aa);
			int pos = cameraList.indexOf(selectedCamera);
			if(pos >= 0)
			{
				lvc.setSelection(pos);
			}
			if(id == HOFBILD_CAM_DIALOG)
			{
				lvc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  
					  @Override
				    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
						HofbildCam cam = cameraList.get(position);
						// Picking the current camera only closes the dialog. Picking another
						// reloads times and hours for it.
						if(cam != selectedCamera)
						{
							selectedCamera = cam;
							camb.setText(selectedCamera.getName());
							hbView.loadTimes(selectedCamera);
							hbView.loadHoursList(selectedCamera, selDate);
						}
						hofbildCamDialog.dismiss();
					  }
					});
			}else{
				lvc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  
					  @Override
				    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
						HofbildCam cam = cameraList.get(position);
						// The last camera can never be deleted. Deleting the selected one selects
						// the camera that moves into its position, or the previous one if it was
						// last. With three cameras and position 2 selected, the size becomes 2
						// after removal, so index 1 is chosen.
						if(cameraList.size() > 1)
						{
							cameraList.remove(position);
							if(cam == selectedCamera)
							{
								if(position >= cameraList.size())
									selectedCamera = cameraList.get(position-1);
								else
									selectedCamera = cameraList.get(position);
								
								camb.setText(selectedCamera.getName());
								hbView.loadTimes(selectedCamera);
								hbView.loadHoursList(selectedCamera, selDate);
							}
						}else{
							showErrorDialog(getString(R.string.errDontDelLastCam));
						}
						hofbildCamDialog.dismiss();
					  }
					});
			}
			break;
		}
	}

	public void myShowDialog(int id)
	{
		showDialog(id);
	}
	
	public void showMessageDialog(String text)
	{
		// Showing a dialog while paused is deferred, and onResume shows the text. Only the latest
		// text survives.
		if(paused)
		{
			pendingMessage = text;
		}else{
			message        = text;
			myShowDialog(MESSAGE_DIALOG);
		}
	}
	
	public void showErrorDialog(String text)
	{
		if(paused)
		{
			pendingMessage = text;
		}else{
			message        = text;
			myShowDialog(FEHLER_DIALOG);
		}
	}

	/**
	 * OK handler shared by the add and edit dialogs. Missing name, duplicate name in add mode, bad
	 * port or bad URL stop saving. Empty base, user or password only produce a warning.
	 */
	private View.OnClickListener hbNCListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v) {
			boolean ok  = true;
			
			View vp = v;
			
			// walk up to the dialog's root view, which carries the isEdit tag
			while(vp.getId() != R.id.hofbildcamadd)
				vp = (View) vp.getParent();
			
			String tag = (String) vp.getTag();
			boolean isEdit  = Boolean.valueOf(tag);
			
			EditText hbNcName  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamName);
			String   name      = hbNcName.getText().toString();
			if(name.isEmpty())
			{
				showErrorDialog(getString(R.string.errEmptyCamName));
				ok = false;
			}
			
			boolean found = false;
			for(int i = 0; i < cameraList.size(); i++)
			{
				// Checks all cameras. The duplicate check applies only when adding, so editing may
				// keep or reuse an existing name.
				if(cameraList.get(i).getName().equals(name))
					found = true;
			}
			
			if(!isEdit && found)
			{
				showErrorDialog(getString(R.string.errAlreadyCamName));
				ok = false;
			}
			
			EditText hbNcHost  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamHost);
			String   host      = hbNcHost.getText().toString();
			
			EditText hbNcPort  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPort);		
			int      port      = -1;
			try {
				// On a parse error port stays -1, which new URL accepts as its default port.
				// Saving is already blocked by ok.
				port = Integer.valueOf(hbNcPort.getText().toString());
			} catch (NumberFormatException ne) {
				showErrorDialog(getString(R.string.errInvalidURL)+
						": "+ne.getLocalizedMessage());
				ok = false;
			}
			
			EditText hbNcPath  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPath);
			String   path      = hbNcPath.getText().toString();
			
			URL url = null;
			try {
				url = new URL("http", host, port, path);
			} catch (MalformedURLException ue) {
				showErrorDialog(getString(R.string.errInvalidURL)+
						": "+ue.getLocalizedMessage());
				ok = false;
			}
			
			EditText hbNcBase  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamBase);
			String   base      = hbNcBase.getText().toString();
			if(base.isEmpty())
			{
				showErrorDialog(getString(R.string.errEmptyCamBase)+
						getString(R.string.errAccepted));
			}
			
			EditText hbNcUser  = (EditText) hofbildAddCamDialog.findViewById(R.id.NewCamUser);
			String   user      = hbNcUser.getText().toString();
			if(user.isEmpty())
			{
				showErrorDialog(getString(R.string.errEmptyCamUser)+
						getString(R.string.errAccepted));
			}
			
			String pw          = ((EditText) hofbildAddCamDialog.findViewById(R.id.NewCamPassword)).getText().toString();
			if((!user.isEmpty()) && pw.isEmpty())
			{
				showErrorDialog(getString(R.string.errEmptyCamPW)+
						getString(R.string.errAccepted));
			}

			// Editing replaces the selected camera with a new object appended at the end, so the
			// edited camera moves to the bottom of the list. A camera added in add mode is not
			// selected.
			if(ok)
			{
				HofbildCam newCam = new HofbildCam(name, base, url, user, pw);
				cameraList.add(newCam);
				if(isEdit){
					cameraList.remove(selectedCamera);
					selectedCamera = newCam;
					camb.setText(selectedCamera.getName());
					hbView.loadTimes(selectedCamera);
					hbView.loadHoursList(selectedCamera, selDate);
				}
				storePreferences();
				hofbildAddCamDialog.dismiss();
			}
		}
	};
	
	
}
