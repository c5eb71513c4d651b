/*
 * Runs HTTP requests on the IntentService worker thread and reports each result as a broadcast.
 * Each incoming intent carries the request URL with a trailing "&user=..." parameter, and an
 * action naming the request kind. getData fetches the first response line and tags it "json:" or
 * "error:", and onHandleIntent parses that line into typed extras under the matching RESP_*
 * action. Every reply carries origErg, the first ten characters of the tagged result, and the
 * echoed DIRECTION extra. An exception before an action branch leaves the action at
 * RESP_ERRA_ACTION; a later one keeps the response action but replaces the result with "error:"
 * and the message.
 */
package de.elradex.hofbild;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class HofbildDataService extends IntentService {

	public static final String PACK_PREFIX = "de.elradex.hofbild.";
	public static final String GET_NAMES_ACTION = PACK_PREFIX + "get_names";
	public static final String GET_TIMES_ACTION = PACK_PREFIX + "get_times";
	public static final String GET_HOURS_ACTION = PACK_PREFIX + "get_hours";
	public static final String GET_COUNT_ACTION = PACK_PREFIX + "get_count";
	public static final String GET_PICTURE_ACTION = PACK_PREFIX + "get_picture";
	public static final String FIND_COMMENT_ACTION = PACK_PREFIX + "find_comment";
	public static final String SAVE_COMMENT_ACTION = PACK_PREFIX + "save_comment";
	public static final String DEL_COMMENT_ACTION = PACK_PREFIX + "del_comment";
	public static final String RESP_COMMENT_ACTION = PACK_PREFIX + "resp_comment";
	public static final String RESP_TEXT_ACTION = PACK_PREFIX + "find_text";
	public static final String RESP_NAMES_ACTION = PACK_PREFIX + "resp_names";
	public static final String RESP_COUNT_ACTION = PACK_PREFIX + "resp_count";
	public static final String RESP_HOURS_ACTION = PACK_PREFIX + "resp_hours";
	public static final String RESP_TIMES_ACTION = PACK_PREFIX + "resp_times";
	public static final String RESP_PICTURE_ACTION = PACK_PREFIX + "resp_picture";
	public static final String RESP_ERRA_ACTION = PACK_PREFIX + "resp_erra";
	
	/**
	 * One parser serves all requests; IntentService handles intents one at a time on a single
	 * worker thread, so it is not used concurrently.
	 */
	JSONParser parser = new JSONParser();
	
	public HofbildDataService() {
		super("HofbildDataService");
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * <p>
	 * Processes requests from an intent: Holt aus dem Intent die Aktion und
	 * die Daten-URL
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Intent ergIntent = new Intent();
		String erg;
		// Echoed back unchanged in the reply; it stays 0 if reading the request fails first.
		int direction = 0;

		// Default reply action, kept if anything throws before an action-specific branch replaces
		// it.
		ergIntent.setAction(RESP_ERRA_ACTION);
		try {
			// Gets data from the incoming Intent
			String data = workIntent.getDataString();
			direction = workIntent.getIntExtra("de.elradex.hofbild.DIRECTION", 0);
			long delay = workIntent.getLongExtra("de.elradex.hofbild.DELAY", 0);

			// The optional delay in milliseconds is slept on the worker thread before the request
			// and echoed back; an interrupt cuts the wait short and the request still proceeds.
			if( delay > 0 )
			   try {
			      Thread.sleep(delay);				
			   } catch (InterruptedException ex) {}
			
			ergIntent.putExtra("de.elradex.hofbild.DELAY", delay);
			
			// the data URL ends with "&user=<userinfo>"
			int pos = data.lastIndexOf('&');
			String urls = data.substring(0, pos);
			String userInfo = data.substring(pos+6);
			erg = getData(urls, userInfo);
		
			if (workIntent.getAction().equals(GET_TIMES_ACTION)) {
				ergIntent.setAction(RESP_TIMES_ACTION);
				// substring(5) strips the "json:" tag added by getData; an "error:" result fails
				// to parse and lands in the catch.
				String line = erg.substring(5);
				JSONArray array = (JSONArray) parser.parse(line);
				// Expects a two-element array [start, end]; both are read through toString, so
				// JSON numbers and numeric strings both parse.
				String minVals = array.get(0).toString();
				long[] lArr = new long[2];
				lArr[0] = Long.valueOf(minVals);
				lArr[1] = Long.valueOf(array.get(1).toString());
				array.clear();
				ergIntent.putExtra("de.elradex.hofbild.TIMES", lArr);
			} else if (workIntent.getAction().equals(GET_HOURS_ACTION)) {
				ergIntent.setAction(RESP_HOURS_ACTION);
				String line = erg.substring(5);
				JSONArray array = (JSONArray) parser.parse(line);
				ArrayList<String> strList = new ArrayList<String>();
				ArrayList<Long> longList = new ArrayList<Long>();
				int ind = 0;
				// Each element is a pair [time, count]; times go into a long array, counts stay
				// strings, and ind counts the pairs so the receiver knows the array length.
				for( Object elem : array ) {
					JSONArray hourArr = (JSONArray)elem;
					String timeStr = hourArr.get(0).toString();
					Long time = Long.valueOf(timeStr);
					String countStr = hourArr.get(1).toString();
					longList.add(time);
					strList.add(countStr);
					ind++;
				}
				long[] lArr = new long[ind];
				for( int i = 0; i < ind; i++ )
					lArr[i] = longList.get(i);
				array.clear();
				ergIntent.putExtra("de.elradex.hofbild.TIMES", lArr);
				ergIntent.putStringArrayListExtra("de.elradex.hofbild.COUNTSTRINGS", strList);
				ergIntent.putExtra("de.elradex.hofbild.COUNT", ind);
			} else if (workIntent.getAction().equals(GET_COUNT_ACTION)) {
				ergIntent.setAction(RESP_COUNT_ACTION);
				String line = erg.substring(5);
				JSONArray array = (JSONArray) parser.parse(line);
				int[] iArr = new int[2];
				// The first element, the index echoed from the request, is cast to String, so it
				// must arrive as a JSON string; the count is accepted as any value through string
				// concatenation.
				iArr[0] = Integer.valueOf((String) array.get(0));
				iArr[1] = Integer.valueOf(""+array.get(1));
				array.clear();
				ergIntent.putExtra("de.elradex.hofbild.COUNTS", iArr);
			} else if (workIntent.getAction().equals(GET_NAMES_ACTION)) {
				ergIntent.setAction(RESP_NAMES_ACTION);
				String line = erg.substring(5);
				JSONArray array = (JSONArray) parser.parse(line);
				ArrayList<String> strList = new ArrayList<String>();
				for( Object elem : array )
					strList.add((String)elem);
				array.clear();
				ergIntent.putStringArrayListExtra("de.elradex.hofbild.NAMESLIST", strList);
			} else if (workIntent.getAction().equals(GET_PICTURE_ACTION)) {
				ergIntent.setAction(RESP_PICTURE_ACTION);
				// The reply is an object with "text" and "imgdata"; only the part of imgdata after
				// its first 23 characters is passed on, and a shorter or missing imgdata throws
				// into the error reply.
				JSONObject sjObj = (JSONObject) parser.parse(erg.substring(5));
				ergIntent.putExtra("de.elradex.hofbild.PICTEXT", (String) sjObj.get("text"));
				ergIntent.putExtra("de.elradex.hofbild.PICDATA", ((String) sjObj.get("imgdata")).substring(23));
			} else if (workIntent.getAction().equals(FIND_COMMENT_ACTION)) {
				ergIntent.setAction(RESP_COMMENT_ACTION);
				String line = erg.substring(5);
				JSONArray array = (JSONArray) parser.parse(line);
				// A first element of 0 or less sends an empty file name and an empty name list;
				// otherwise element 1 is the file name and element 2 an array of names.
				String ergFromStr = array.get(0).toString();
				long ergFrom = Long.valueOf(ergFromStr);
				String ergFile = "";
				ArrayList<String> strArr = new ArrayList<String>();
				if( ergFrom > 0 ) {
					ergFile = array.get(1).toString();
					JSONArray nameArr = (JSONArray)array.get(2);
					for( Object elem : nameArr )
					    strArr.add((String)elem);
					nameArr.clear();
				}
				ergIntent.putExtra("de.elradex.hofbild.FROM", ergFrom);
				ergIntent.putExtra("de.elradex.hofbild.ERGFILE", ergFile);
				ergIntent.putStringArrayListExtra("de.elradex.hofbild.NAMESLIST", strArr);
			} else if (workIntent.getAction().equals(SAVE_COMMENT_ACTION)) {
				// Save and delete requests only switch the reply action; their response reaches
				// the receiver solely through origErg.
				ergIntent.setAction(RESP_TEXT_ACTION);
			} else if (workIntent.getAction().equals(DEL_COMMENT_ACTION)) {
				ergIntent.setAction(RESP_TEXT_ACTION);
			}
		   } catch (Exception e) {
			   // Both try and catch assign erg, so it is always set for the lines below, including
			   // failures inside getData.
			   erg = "error:" + e.getLocalizedMessage();
		   }
		// Only ten characters are sent, enough for the receiver to test the "json:" prefix; e.g.
		// "error:http:404" becomes "error:http".
		ergIntent.putExtra("de.elradex.hofbild.origErg", erg.substring(0, Math.min(10, erg.length())));
		ergIntent.putExtra("de.elradex.hofbild.DIRECTION", direction);

		this.sendBroadcast(ergIntent);
	}

	/**
	 * Sends a GET, adding a Basic Authorization header from the base64 of the user text (platform
	 * default charset) when it is non-empty. Returns "json:" plus the first line of a 200
	 * response, or "error:http:" plus the code otherwise; an empty body reads as null, giving
	 * "json:null".
	 */
	private String getData(String urls, String user) throws Exception {
		URL url = new URL(urls);
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

		if ( !user.isEmpty() ) {
			String u64Str = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);

			httpConnection.addRequestProperty("Authorization", "Basic " + u64Str);
		}

		int responseCode = httpConnection.getResponseCode();
		String erg;
		if (responseCode == HttpURLConnection.HTTP_OK) {
			InputStream tin = httpConnection.getInputStream();
			InputStreamReader snr = new InputStreamReader(tin);
			LineNumberReader lnr = new LineNumberReader(snr);
			String line = lnr.readLine();
			erg = "json:" + line;
			lnr.close();
			snr.close();
			tin.close();
		} else {
			erg = "error:http:" + responseCode;
		}
		httpConnection.disconnect();
		return erg;
	}

}
