/*
 * Ties a ListView to a HofbildList of HourItems through a HourItemAdapter. Loading and JSON
 * conversion are passed on to the list, and the adapter is notified after changes so the rows
 * redraw. Any exception or message from the list is shown through the owning activity's error
 * dialog. It also remembers the row the user selected.
 */
package de.elradex.hofbild;

import android.content.Context;
import android.widget.ListView;

import java.util.Calendar;

public class HofbildView {
	private Context context = null;
	public HofbildActivity hba = null;	
	private ListView hbv = null;
	private HourItemAdapter aa = null;
	private HofbildList hbl = null;
	public HourItem selectedItem = null;
		
	public HofbildView(HofbildActivity _hba, ListView _hbv, Context _context) {
		this.hba = _hba;
		this.hbv = _hbv;
		this.context = _context;
		// Liste der Anzeigefelder
		this.hbl = new HofbildList(this, this.context);
		// Adapter aufsetzen
		if (this.aa==null) {
		    int resID = R.layout.hofbildhouritem;
		    try {
				// The adapter is backed by the list that getHoursList returns. An exception here
				// goes to the error dialog instead of stopping construction.
				this.aa = new HourItemAdapter(this.hba, resID, this.hbl.getHoursList());
			} catch (Exception e) {
				this.hba.showErrorDialog(e.getLocalizedMessage());
			}
		}
		this.hbv.setAdapter(this.aa);
		this.aa.notifyDataSetChanged();		
	}
	
	public void clean() {
		this.hbl.clean();
		this.aa.notifyDataSetChanged();		
	}	

	public long getMinDate(){
		return this.hbl.getMinDate();
	}
	
	public long getMaxDate(){
		return this.hbl.getMaxDate();
	}
	
	public void setHoursListFromJSON(HofbildCam _camera, String _jsHourList) {
		this.hbl.setHoursListFromJSON(_camera, _jsHourList);
		this.aa.notifyDataSetChanged();
	}
	
	public String getHoursListAsJSON() {
		return this.hbl.getHoursListAsJSON();
	}
	
	/**
	 * No adapter refresh happens here; notifyFromListe does that when the list reports back.
	 */
	public void loadHoursList(HofbildCam _camera, Calendar _datum) {
		try {
			this.hbl.loadHoursList(_camera, _datum);
		} catch (Exception e) {
			this.hba.showErrorDialog(e.getLocalizedMessage());
		}
	}
	
	public void loadTimes(HofbildCam _camera) {
		try {
			this.hbl.loadTimes(_camera);
		} catch (Exception e) {
			this.hba.showErrorDialog(e.getLocalizedMessage());
		}
	}
		
	/**
	 * Callback from the list. The adapter is refreshed for every action except resp_times, and a
	 * non-null message is shown as an error.
	 */
	public void notifyFromListe(String _action, String _message) {
		if(!_action.equals("de.elradex.hofbild.resp_times")){
			this.aa.notifyDataSetChanged();
		}
		if(_message != null){
			this.hba.showErrorDialog(_message);
		}		
	}
	
	public void setSelectedItem(int _idx) {
		// The index refers to the position in hbl, which is the same list that backs the adapter
		// rows.
		this.selectedItem  = this.hbl.getItem(_idx);
	}
	
	public HourItem getSelectedItem(){
		return this.selectedItem;
	}

}
