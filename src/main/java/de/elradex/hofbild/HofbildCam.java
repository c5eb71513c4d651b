/*
 * Holds one camera's display name, base value, server URL and optional user info, and converts
 * them to and from a JSON object with the keys camName, camBase, urlspec and userInfo. The
 * constructors that build the URL from text or parts store null instead of throwing when it is
 * malformed, so callers of getURL must be ready for null.
 */
package de.elradex.hofbild;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HofbildCam implements JSONAware {
	private String camName = null;
	private String camBase = null;
	private URL camURL = null;
	private String userInfo = null;
	
	public HofbildCam(String _camName, String _camBase, String _spec) {
		camName = _camName;
		camBase = _camBase;
		try {
			camURL = new URL(_spec);
		} catch (MalformedURLException e) {
			camURL = null;
		}
	}

	public HofbildCam(String _camName, String _camBase, String _spec, String _user) {
		camName = _camName;
		camBase = _camBase;
		userInfo = _user;
		try {
			camURL = new URL(_spec);
		} catch (MalformedURLException e) {
			camURL = null;
		}
	}

	/**
	 * A port of 0 is replaced by 80 for "http" or 21 for "ftp"; any other protocol keeps the 0 as
	 * given.
	 */
	public HofbildCam(String _camName, String _camBase, String _camProt, 
			                 String _camHost, int _camPort, String _camPath) {
		camName = _camName;
		camBase = _camBase;
		int camPort = _camPort;
		if (camPort == 0) {
			if (_camProt.equals("http"))
				camPort = 80;
			else if (_camProt.equals("ftp"))
				camPort = 21;
		}
		try {
			camURL = new URL(_camProt, _camHost, camPort, _camPath);
		} catch (MalformedURLException e) {
			camURL = null;
		}
	}

	public HofbildCam(String _name, String _camBase, URL url) {
		camName = _name;
		camBase = _camBase;
		camURL = url;
	}
	
	public HofbildCam(String _name, String _camBase, URL url, String _user, String _passw) {
		camName = _name;
		camBase = _camBase;
		camURL = url;
		// Stores the credentials as "user:password", the form that HofbildDataService
		// base64-encodes for HTTP Basic authentication.
		userInfo = _user + ":" + _passw;
	}
	
	/**
	 * Reads back the keys written by toJSONString; a malformed urlspec leaves the URL null.
	 */
	public HofbildCam(JSONObject jsObj) {
		camName = (String) jsObj.get("camName");
		camBase = (String) jsObj.get("camBase");
		try {
			camURL = new URL((String) jsObj.get("urlspec"));
		} catch (MalformedURLException e) {
			camURL = null;
		}
		userInfo = (String) jsObj.get("userInfo");
	}
	
	public String getName() {
		return camName;
	}
	
	public String getBase() {
		return camBase;
	}
	
	public String getUserInfo() {
		return userInfo;
	}
	
	public URL getURL() {
		return camURL;
	}
	
	public String toString() {
		return camName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		// LinkedHashMap keeps insertion order, so the JSON text lists the keys as name, base, url,
		// user; a null URL is written as JSON null.
		Map<String, Object> obj = new LinkedHashMap<String, Object>(); // name,base,url,user
		obj.put("camName", camName);
		obj.put("camBase", camBase);
		obj.put("urlspec", camURL == null ? null : camURL.toExternalForm());
		obj.put("userInfo", userInfo);
		return JSONValue.toJSONString(obj);
	}
}
