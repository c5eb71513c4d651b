/*
 * Adapts HourItems to list rows, each showing the formatted time of the item and its count.
 */
package de.elradex.hofbild;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HourItemAdapter extends ArrayAdapter<HourItem> {	
	/**
	 * Gives the short weekday name, then the date as day.month.year and the time as
	 * hour:minute:second, in the device locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("EE dd.MM.yyyy HH:mm:ss", Locale.getDefault() ); 	
	int resource;
	
	public HourItemAdapter(Context _context, int _resource, List<HourItem> _items) {
	    super(_context, _resource, _items);
        this.resource = _resource;
    }
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {		
	    HourItem item = this.getItem(_position);	    
	    Calendar date = Calendar.getInstance();
	    // Datum is in seconds, so it is multiplied by 1000 to get the milliseconds Calendar
	    // expects.
	    date.setTimeInMillis(item.getDatum()*1000);
	    String dateString = this.sdf.format(date.getTime());
	    String anzahl = item.getAnzahl();
	    // Items without a count show "---" instead of an empty cell.
	    if(anzahl == null){
	    	anzahl = "---"; 
	    }
	    RelativeLayout hofbildView;	    
	    // A new row inflates the resource layout into a fresh RelativeLayout. A recycled row is
	    // cast back to RelativeLayout, which holds only for rows built here.
	    if (_convertView == null) {	        
            hofbildView = new RelativeLayout(this.getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(inflater);
            vi.inflate(this.resource, hofbildView, true);	        
	    } else {
	        hofbildView = (RelativeLayout) _convertView;
	    }
	    TextView dateView = (TextView) hofbildView.findViewById(R.id.rowDate);
	    TextView anzBtn = (TextView) hofbildView.findViewById(R.id.rowCount);
	    dateView.setText(dateString);
	    anzBtn.setText(anzahl);	    
	    return hofbildView;
	}
}
