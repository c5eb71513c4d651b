/*
 * Shows a camera's pictures one after another through HofbildPicList, starting at a time given by
 * the caller. The start time, the current run position (runFrom), the camera and picParams come
 * from intent extras on a fresh start or from the saved Bundle after recreation. The activity
 * refreshes runFrom from the list whenever it pauses, saves state or goes back, and returns that
 * position to the caller as LAST_TIME. Dialogs use the legacy
 * showDialog/onCreateDialog/onPrepareDialog cycle, with the text handed over in a field. Messages
 * that arrive while the activity is paused are held back until onResume.
 */
package de.elradex.hofbild;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HofbildPictures extends Activity {

	private Context context = null;
	private Configuration config = null;
	private Intent myIntent = null;
	private HofbildCam camera = null;
	/**
	 * Time the run was first started from; -1 means unset. It is kept unchanged across recreation
	 * by saving it as FROM.
	 */
	private long startFrom = -1;
	/**
	 * Current position in the picture run. On a fresh start it equals startFrom; afterwards it is
	 * read back from hbpl in onPause, onSaveInstanceState and onBackPressed.
	 */
	private long runFrom = -1;	
	/**
	 * Default target parameters, replaced by a PICPARAMS extra or saved value when one is present,
	 * and passed to hbpl.setTarget.
	 */
	private String picParams = "480x360/3";
	// Anzeigen
	private ImageView hbb = null; // fuer die Bildschirmausrichtung
	private ImageView hbiv = null;
	private TextView hbdatetv = null;
	private TextView hbcmtv = null;
	private TextView hbstatv = null;
	private LinearLayout hbButtons = null;
	private RelativeLayout hbComments = null;
	//
	private HofbildPicList hbpl = null;
	
	/**
	 * True between onPause and onResume; the dialog helpers check it to defer messages instead of
	 * showing them.
	 */
	private boolean paused = false;
	/**
	 * Handed from showMessageDialog/showErrorDialog to onPrepareDialog, which shows it once and
	 * then resets it to null.
	 */
	private String message = null;
	/**
	 * Only the latest message is kept while paused, because each call overwrites the previous one.
	 */
	private String pendingMessage = null;
	// Menu
	private Menu optMenu = null;
	
	// Dialoge
	  // Message
	  public final static int MESSAGE_DIALOG = 1;
	  /**
	   * Assigned in onPrepareDialog so that the click listener built in onCreateDialog can dismiss
	   * the dialog.
	   */
	  private AlertDialog hofbildMesDialog = null;
	  // Fin
	  public final static int FIN_DIALOG = 2;
	  // Fehler
	  public final static int FEHLER_DIALOG = 3;
	  private AlertDialog hofbildErrDialog = null;
	  // HofbildWeb
	  public final static int HOFBILD_WEB_DIALOG = 4;
	  private AlertDialog hofbildWebDialog = null; 
	  // Preferences	
	  private static final int SHOW_PREFERENCES = 1;
   
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	String jsonString;
    	JSONObject jsObj;
    	long l;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hofbildpics);
        // After recreation FROM and RUNFROM are restored separately, so the run resumes at its
        // last position rather than at its start.
        if (savedInstanceState != null){
        	jsonString = savedInstanceState.getString("JSONCAM");
		    if(jsonString==null){
		    	showErrorDialog("missing Camera data for HofbildPictures");
		    	finish();
		    }
		    jsObj = (JSONObject) JSONValue.parse(jsonString);
		    this.camera = new HofbildCam(jsObj);
		    this.startFrom = savedInstanceState.getLong("FROM", -1);
		    if(startFrom == -1){
		    	showErrorDialog("missing from-time for HofbildPictures");
		    	finish();
		    }
		    this.runFrom = savedInstanceState.getLong("RUNFROM", -1);
		    if(runFrom == -1){
		    	showErrorDialog("missing run-time for HofbildPictures");
		    	finish();
		    }
		    String tmp = savedInstanceState. getString("PICPARAMS");
		    if(tmp!=null){
		    	this.picParams = tmp;
		    }
        }else{
		    // On a fresh start there is no saved run position yet, so runFrom is set to the same
		    // from-time as startFrom.
		    this.myIntent = this.getIntent();
		    if(this.myIntent == null){
		    	showErrorDialog("call of HofbildPictures without Intent");
		    	finish();
		    }
		    jsonString = this.myIntent.getStringExtra("JSONCAM");
		    if(jsonString==null){
		    	showErrorDialog("missing Camera data for HofbildPictures");
		    	finish();
		    }
		    jsObj = (JSONObject) JSONValue.parse(jsonString);
		    this.camera = new HofbildCam(jsObj);
		    l = this.myIntent.getLongExtra("FROM", -1);
		    if(l == -1){
		    	showErrorDialog("missing from-time for HofbildPictures");
		    	finish();
		    }
		    this.startFrom = l;
		    this.runFrom = l;
		    String tmp = this.myIntent.getStringExtra("PICPARAMS");
		    if(tmp!=null){
		    	this.picParams = tmp;
		    }
        }
	    this.context = getApplicationContext();
	    // This configuration is kept so that onConfigurationChanged can compare the old
	    // orientation with the new one.
	    this.config = getResources().getConfiguration();
	    this.hbb = (ImageView) this.findViewById(R.id.hofbildBild);
	    if(this.hbb!=null){
			this.hbb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View _v) {
					myShowDialog(HOFBILD_WEB_DIALOG);
				}
			});
	    }
	    this.hbiv = (ImageView) this.findViewById(R.id.hbImageView);
	    this.hbdatetv = (TextView) this.findViewById(R.id.hbDateView);
	    this.hbcmtv = (TextView) this.findViewById(R.id.hbCmtView);
	    this.hbstatv = (TextView) this.findViewById(R.id.hbStateView);
	    this.hbComments = (RelativeLayout) this.findViewById(R.id.hbCommentsGrid);
	    this.hbButtons = (LinearLayout) this.findViewById(R.id.hbControlGrid);
	    // kontruiere die Picture-List
	    this.hbpl = new HofbildPicList(this, this.context, this.camera);
	    this.hbpl.setTarget(this.hbiv, this.hbdatetv, this.hbcmtv, this.hbstatv, this.picParams);
	    this.hbpl.setController(this.hbButtons, this.hbComments);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
		// The list is paused before its position is read, so the saved RUNFROM matches the last
		// picture shown.
		this.hbpl.pause();
		this.runFrom = this.hbpl.getRunFrom();
		// persistiere
	    saveInstanceState.putLong("RUNFROM", this.runFrom);
	    // The camera is stored as a JSON string and rebuilt in onCreate through the
	    // HofbildCam(JSONObject) constructor.
	    String jsonString = JSONValue.toJSONString(this.camera);
	    saveInstanceState.putString("JSONCAM", jsonString);
	    saveInstanceState.putLong("FROM", this.startFrom);
	    saveInstanceState.putString("PICPARAMS", this.picParams);
		super.onSaveInstanceState(saveInstanceState);		
	}   
    
	/**
	 * The flag starts false and turns true only when the orientation differs from the
	 * configuration captured in onCreate. In that case the hofbildBild view is looked up again and
	 * its click handler is re-attached.
	 */
	public void onConfigurationChanged(Configuration _newConfig) {
		boolean oChanged = false;
        if (this.config.orientation != _newConfig.orientation) {
        	oChanged = !oChanged;
        }
		super.onConfigurationChanged(_newConfig);
	    if(oChanged){
		    this.hbb = (ImageView) this.findViewById(R.id.hofbildBild);
		    if(this.hbb!=null){
				 this.hbb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View _v) {
					  myShowDialog(HOFBILD_WEB_DIALOG);
					}
		        });
		    }
	    }
	}
	
    @Override
    public void onStart() {
    	// Runs after onCreate and again after a restart. Because onStop cleans the list, the list
    	// is reloaded here from runFrom, which onPause last refreshed.
    	super.onStart();
    	// Bilder-Liste - einlesen
    	this.hbpl.loadInitialArray(this.runFrom);
    	// Erstes Bild anzeigen
    	this.hbpl.showFirstPic(this.runFrom);
    }
    
    @Override
    public void onStop() {
		this.hbpl.clean();
    	super.onStop();
    }
    
	@Override
	protected void onPause() {
		// The position is captured here so that a later onStart, or a save of instance state,
		// continues from the current picture.
		this.hbpl.pause();
		this.runFrom = this.hbpl.getRunFrom();
		this.paused = true;
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
    	this.paused = false;
    	// A message held back during the pause is shown now with a prefix and then cleared, so it
    	// appears only once.
    	if(this.pendingMessage != null){
    		showMessageDialog("Anhängig:\n"+this.pendingMessage);
    		this.pendingMessage = null;
    	}
    }
    
    @Override
    public void onBackPressed () {
    	// Back does not call super; it returns the current run position to the caller with
    	// RESULT_OK and finishes the activity.
    	this.runFrom = this.hbpl.getRunFrom();
    	Intent intent = new Intent();
    	intent.putExtra("LAST_TIME", this.runFrom);
    	this.setResult(RESULT_OK, intent);
    	finish();    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.hofbild, menu);
        this.optMenu = menu;
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
      // Only the settings item is handled, and it returns true; every other item returns false.
      super.onOptionsItemSelected(item);
      // Handle item selection
     	boolean rv = false;
      switch (item.getItemId()) {
          case R.id.action_settings:
        	    Intent i = new Intent(this, Preferences.class);
        	    startActivityForResult(i, SHOW_PREFERENCES);
          	  rv = true;
              break;
          default:
      }
      return rv;
    }
    
    /**
     * The framework calls this once per id and caches the result. The message and web dialogs
     * share the hofbildlastupd layout, and tapping the text dismisses the dialog through the field
     * that onPrepareDialog fills in before the dialog is shown. Any other id returns null.
     */
    @Override
    public Dialog onCreateDialog (int id) {
        LayoutInflater li = null;
        AlertDialog.Builder theDialog = null;
        View theDialogView = null;
        TextView tv = null;
    	AlertDialog dialog = null;
        li = LayoutInflater.from(this);
        switch(id){
	    	case MESSAGE_DIALOG: // Hofbild Message
	  	       theDialogView = li.inflate(R.layout.hofbildlastupd, null);
	           theDialog = new AlertDialog.Builder(this);
	           theDialog.setTitle(this.getString(R.string.message));
	           theDialog.setIcon(R.drawable.hofbild40);
	           theDialog.setView(theDialogView);
	           tv = (TextView) theDialogView.findViewById(R.id.hofbildLastUpdView);
	           tv.setOnClickListener(
	        	new View.OnClickListener() {
						public void onClick(View _v) {
							hofbildMesDialog.dismiss();
						}
	          });
	          dialog = theDialog.create();
	          break;
	    	case FEHLER_DIALOG: // Fehler-Ausgabe
		       theDialogView = li.inflate(R.layout.hofbildfehler, null);
	           theDialog = new AlertDialog.Builder(this);
	           theDialog.setTitle(this.getString(R.string.message));
	           theDialog.setIcon(R.drawable.hofbild40);
	           theDialog.setView(theDialogView);
	           tv = (TextView) theDialogView.findViewById(R.id.hofbildFehlerView);
	           tv.setOnClickListener(
	        	new View.OnClickListener() {
						public void onClick(View _v) {
	    					hofbildErrDialog.dismiss();
						}
	          });
	           dialog = theDialog.create();
	          break;
	    	case HOFBILD_WEB_DIALOG: // WebAdresse des Hofbilds
	  	       theDialogView = li.inflate(R.layout.hofbildlastupd, null);
	           theDialog = new AlertDialog.Builder(this);
	           theDialog.setTitle(R.string.titlehofbildweb);
	           theDialog.setIcon(R.drawable.hofbild40);
	           theDialog.setView(theDialogView);
	           tv = (TextView) theDialogView.findViewById(R.id.hofbildLastUpdView);
	           tv.setOnClickListener(
		        	new View.OnClickListener() {
							public void onClick(View _v) {
		    					hofbildWebDialog.dismiss();
							}
		        });
	           dialog = theDialog.create();
	          break;
	      	default:
	      		break;
      }    	
      return dialog;
    }

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
        TextView tv = null;
        switch(id){	
	    	case MESSAGE_DIALOG: // Hofbild Message
	        	hofbildMesDialog = (AlertDialog) dialog;
	        	tv = (TextView) hofbildMesDialog.findViewById(R.id.hofbildLastUpdView);
	        	if(this.message == null){
	        		tv.setText(this.getString(R.string.messwomess));
	        	}else{
	        		tv.setText(this.message);
	        		this.message = null;
	        	}
		       	break;
	    	case FEHLER_DIALOG: // Fehler-Ausgabe
	        	hofbildErrDialog = (AlertDialog) dialog;
	        	tv = (TextView) hofbildErrDialog.findViewById(R.id.hofbildFehlerView);		        	
	        	if(this.message == null){
	        		tv.setText(this.getString(R.string.errwomess));
	        	}else{
	        		tv.setText(this.message);
	        		this.message = null;
	        	}
	        	break;
	    	case HOFBILD_WEB_DIALOG: // Adresse des Hofbilds
	        	hofbildWebDialog = (AlertDialog) dialog;
	        	// The web dialog text is two string resources joined together and does not depend
	        	// on message.
	        	String str = this.getString(R.string.hofbildinfo)+this.getString(R.string.hofbild_base);
	        	tv = (TextView) hofbildWebDialog.findViewById(R.id.hofbildLastUpdView);
	        	tv.setText(str);
	        	break;
      }
	}

	public void myShowDialog (int id) {
		showDialog(id);
	}
	
	/**
	 * While paused, the message is stored as pending and shown by onResume; otherwise it is put
	 * into message and the dialog is shown right away.
	 */
	public void showMessageDialog(String _message) {
		if(this.paused){
			this.pendingMessage = _message;
		}else{
			this.message = _message;
			myShowDialog(HofbildPictures.MESSAGE_DIALOG);
		}
	}
	
	public void showErrorDialog(String _message) {
		if(this.paused){
			this.pendingMessage = _message;
		}else{
			this.message = _message;
			myShowDialog(HofbildPictures.FEHLER_DIALOG);			
		}
	}
}
