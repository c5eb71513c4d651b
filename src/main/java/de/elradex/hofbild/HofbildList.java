/*
 * Loads a camera's per-hour list and its overall time range by starting HofbildDataService
 * requests and handling their broadcast replies in onReceive. workAuftrag builds the request URL
 * for the mode and registers this receiver on first use. Replies set minDate and maxDate, refill
 * hourList, or set one item's count, and each is forwarded to the HofbildView through
 * notifyFromListe. An hours reply fans out into one count request per hour, so counts arrive later
 * and are matched by index. clean unregisters and empties the list; the next workAuftrag registers
 * again.
 */
package de.elradex.hofbild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HofbildList extends BroadcastReceiver {
	public static final String PACK_PREFIX = "de.elradex.hofbild.";
	/**
	 * Mode values for workAuftrag; each selects a server script and a service action.
	 */
	public static final int GET_TIMES = 0;
	public static final int GET_HOURS = 1;
	public static final int GET_COUNT = 2;

	private HofbildView hbv = null;
	private ArrayList<HourItem> hourList = null;
	private boolean receiverOk = false;
	private HofbildCam camera = null;
	private Context context = null;

	private long minDate = 0;
	/**
	 * Until a times reply arrives, the range stays at 0 and this default.
	 */
	private long maxDate = 9223372036854775L;

	NumberFormat nrf = null;

	public HofbildList(HofbildView _hbv, Context _context) {
		hbv = _hbv;
		context = _context;
		hourList = new ArrayList<HourItem>();
		nrf = NumberFormat.getInstance();
	}

	/**
	 * Registers this one receiver for four reply actions; receiverOk lets workAuftrag register
	 * only once and clean unregister only when registered.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter;
		intentFilter = new IntentFilter(HofbildDataService.RESP_TIMES_ACTION);
		context.registerReceiver(this, intentFilter);
		intentFilter = new IntentFilter(HofbildDataService.RESP_HOURS_ACTION);
		context.registerReceiver(this, intentFilter);
		intentFilter = new IntentFilter(HofbildDataService.RESP_COUNT_ACTION);
		context.registerReceiver(this, intentFilter);
		intentFilter = new IntentFilter(HofbildDataService.RESP_ERRA_ACTION);
		context.registerReceiver(this, intentFilter);
		receiverOk = true;
	}

	public ArrayList<HourItem> getHoursList() {
		return hourList;
	}

	@SuppressWarnings("unchecked")
	public void setHoursListFromJSON(HofbildCam cam, String _jsHourList) {
		camera = cam;
		Object obj = JSONValue.parse(_jsHourList);
		JSONArray jsarr = (JSONArray) obj;
		hourList.clear();
		for (Object elem : jsarr) {
			JSONObject jsObj = (JSONObject) elem;
			HourItem item = new HourItem(jsObj);
			hourList.add(item);
		}
	}

	@SuppressWarnings("unchecked")
	public String getHoursListAsJSON() {
		// JSONArray writes each HourItem through JSONValue, so the text depends on how HourItem
		// serializes itself.
		String jsonString = JSONArray.toJSONString(hourList);
		return jsonString;
	}

	public void clean() {
		if (receiverOk) {
			context.unregisterReceiver(this);
			receiverOk = false;
		}
		hourList.clear();
	}

	public long getMinDate() {
		return minDate;
	}

	public long getMaxDate() {
		return maxDate;
	}

	public HourItem getItem(int index) {
		HourItem ret = null;
		// An index at or past the end yields null instead of throwing.
		if (index < hourList.size())
			ret = hourList.get(index);
		return ret;
	}

	public void loadHoursList(HofbildCam cam, Calendar datum) throws Exception {
		// Stored because the count requests started from the hours reply use this camera.
		camera = cam;
		String service = Context.CONNECTIVITY_SERVICE;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(service);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		refreshHoursList(activeNetwork, cam, datum);
	}

	private void refreshHoursList(NetworkInfo activeNetwork, HofbildCam cam, Calendar datum) throws Exception {
		// Working in foreground with caption info
		LayoutInflater li = LayoutInflater.from(context);

		final int gravity = Gravity.TOP;

		// Shows a top-aligned toast with a custom layout; when offline its text is changed to an
		// error message and no request is sent.
		String msg = context.getString(R.string.toaststart) + context.getString(R.string.hourliste);
		final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 10);

		final View toastView = li.inflate(R.layout.hofbildtoast, null);
		TextView tv = (TextView) toastView.findViewById(R.id.hofbildToastView);
		tv.setText(msg);
		toast.setView(toastView);
		toast.show();

		if (activeNetwork != null && activeNetwork.isConnected()) {
			// The day start is passed in seconds; workAuftrag as written returns null, so results
			// come back only through onReceive.
			String mess = workAuftrag(cam, GET_HOURS, datum.getTimeInMillis() / 1000, 0);
			if (mess != null)
				throw new Exception(mess);
		} else {
			tv.setText(context.getString(R.string.toastready0) + context.getString(R.string.hourliste)
					+ context.getString(R.string.toasterror) + context.getString(R.string.toastnonet));
		}
	}

	public void loadTimes(HofbildCam cam) throws Exception {
		camera = cam;
		String service = Context.CONNECTIVITY_SERVICE;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(service);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		refreshTimes(activeNetwork, cam);
	}

	/**
	 * Same toast and network check as refreshHoursList, but requests the start and end times.
	 */
	private void refreshTimes(NetworkInfo activeNetwork, HofbildCam cam) throws Exception {
		// Working in foreground with caption info
		LayoutInflater li = LayoutInflater.from(context);

		final int gravity = Gravity.TOP;

		String msg = context.getString(R.string.toaststart) + context.getString(R.string.getTimes);
		final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 10);

		final View toastView = li.inflate(R.layout.hofbildtoast, null);
		TextView tv = (TextView) toastView.findViewById(R.id.hofbildToastView);
		tv.setText(msg);
		toast.setView(toastView);
		toast.show();

		if (activeNetwork != null && activeNetwork.isConnected()) {
			String mess = workAuftrag(cam, GET_TIMES, 0, 0);
			if (mess != null)
				throw new Exception(mess);
		} else {
			tv.setText(context.getString(R.string.toastready0) + context.getString(R.string.getTimes)
					+ context.getString(R.string.toasterror) + context.getString(R.string.toastnonet));
		}
	}
	
	/**
	 * Appends a script name and query to the camera URL, then "&user=" for the service to split
	 * off, and starts HofbildDataService; the reply arrives as a broadcast. datum is in seconds;
	 * ind is zero-based and sent as index=ind+1.
	 */
	public String workAuftrag(HofbildCam cam, int mode, long datum, int ind) {
		String erg = null;

		if (!receiverOk)
			registerReceivers();

		String user = cam.getUserInfo();
		String urls = cam.getURL().toExternalForm();
		String action = null;
		
		switch (mode) {
		case GET_HOURS:
			Calendar cTo = Calendar.getInstance();
			// datum is scaled to milliseconds for the calendar and the result back to seconds, so
			// from and to share units.
			cTo.setTimeInMillis(datum*1000);
			cTo.set(Calendar.HOUR, 23);
			cTo.set(Calendar.MINUTE, 59);
			cTo.set(Calendar.SECOND, 59);
			cTo.set(Calendar.MILLISECOND, 999);
			long to = cTo.getTimeInMillis() / 1000;
			urls += "/getHours.php?base=" + cam.getBase() + "&from=" + datum + "&to=" + to;
			action = HofbildDataService.GET_HOURS_ACTION;
			break;
		case GET_COUNT:
			// No break here, so GET_COUNT falls into the GET_TIMES case, whose null check keeps
			// the count URL and action.
			urls += "/getCount.php?base=" + cam.getBase() + "&from=" + datum + "&index=" + (ind + 1);
			action = HofbildDataService.GET_COUNT_ACTION;
		case GET_TIMES: // fall through
			if( action == null ) {
				urls += "/getStartEndTimes.php?base=" + cam.getBase();
				action = HofbildDataService.GET_TIMES_ACTION;
			}
		// An unknown mode leaves action null and only the user part is appended.
		default:
		}
		// Must stay last because the service splits at the last '&'; a null user becomes the text
		// "null".
		urls += "&user=" + user;

		Intent intent = new Intent(hbv.hba, HofbildDataService.class);
		intent.setData(Uri.parse(urls));
		intent.setAction(action);
		hbv.hba.startService(intent);
		return erg;
	}

	public void onReceive(Context context, Intent ergIntent) {
		String mess = null;
		String erg = ergIntent.getStringExtra("de.elradex.hofbild.origErg");
		String action = ergIntent.getAction();

		// A RESP_ERRA reply or a result not starting with "json:" is forwarded as the error
		// message.
		if (action.equals(HofbildDataService.RESP_ERRA_ACTION)) {
			mess = erg;
		} else if (erg.startsWith("json:")) {
			if (action.equals(HofbildDataService.RESP_TIMES_ACTION)) {
				long[] times = ergIntent.getLongArrayExtra("de.elradex.hofbild.TIMES");
				minDate = times[0];
				maxDate = times[1];
			} else if (action.equals(HofbildDataService.RESP_HOURS_ACTION)) {
				long[] times = ergIntent.getLongArrayExtra("de.elradex.hofbild.TIMES");
				ArrayList<String> strings = ergIntent.getStringArrayListExtra("de.elradex.hofbild.COUNTSTRINGS");
				int count = ergIntent.getIntExtra("de.elradex.hofbild.COUNT", 0);
				// The hour list is replaced, then one count request per hour is sent; mess keeps
				// the last call's return value.
				hourList.clear();
				int i;
				for (i = 0; i < count; i++) {
					HourItem item = new HourItem(times[i], strings.get(i));
					hourList.add(item);
				}
				strings.clear();
				for (i = 0; i < count; i++)
					mess = workAuftrag(camera, GET_COUNT, times[i], i);
			} else if (action.equals(HofbildDataService.RESP_COUNT_ACTION)) {
				int[] iArr = ergIntent.getIntArrayExtra("de.elradex.hofbild.COUNTS");
				// The service echoes the 1-based index, so minus one gives the hourList position;
				// out-of-range indexes, e.g. after the list was cleared meanwhile, are ignored.
				int ind = iArr[0] - 1;
				if (ind >= 0 && ind < hourList.size())
					hourList.get(ind).setAnzahl(""+iArr[1]);
			}
		} else {
			mess = erg;
		}
		// Every reply, success or error, is forwarded with its action; mess is null on success.
		hbv.notifyFromListe(action, mess);
	}
}
