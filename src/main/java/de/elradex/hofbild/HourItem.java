/*
 * One row of the hour list: a timestamp and a count text that may be null. It converts to and from
 * JSON under the keys Datum and Anzahl; the adapter reads Datum as seconds.
 */
package de.elradex.hofbild;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HourItem implements JSONAware {
	private long	datum	= -1;
	private String	anzahl	= null;

	public HourItem(long _datum) {
		this.datum = _datum;
		this.anzahl = null;
	}
	
	public HourItem(long _datum, String _anz) {
		this.datum = _datum;
		this.anzahl = _anz;
	}

	/**
	 * Datum must be present and must be a Long, because it is unboxed into a long. A missing
	 * Anzahl gives null.
	 */
	public HourItem(JSONObject _jsonHourList) {
		this.datum = (Long) _jsonHourList.get("Datum");
		this.anzahl = (String) _jsonHourList.get("Anzahl");
	}

	// getter und setter
	public long getDatum() {
		return this.datum;
	}

	public long getFrom() {
		return this.datum;
	}

	public String getAnzahl() {
		return this.anzahl;
	}

	public void setAnzahl(String _anz) {
		this.anzahl = _anz;
	}

	public String toJSONString() {
		// LinkedHashMap keeps the key order Datum, Anzahl in the JSON output.
		Map<String, Object> obj = new LinkedHashMap<String, Object>();
		obj.put("Datum", this.datum);
		obj.put("Anzahl", this.anzahl);
		return JSONValue.toJSONString(obj);
	}
}
