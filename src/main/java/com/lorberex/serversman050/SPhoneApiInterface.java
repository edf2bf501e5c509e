/*
 * Builds form-encoded HTTP POST requests to fixed server endpoints and turns each reply into a
 * JSONObject. It also holds a few small helpers for ids, numbers and stored times. Every request
 * method follows the same path: collect name/value pairs, wrap them in a UrlEncodedFormEntity,
 * post with a fresh client from getHttpClient, read the body, and parse it only when the status is
 * 200. I/O and JSON failures are logged and reported as null, or as false for isValidSIM, rather
 * than thrown. createUniqueId supplies the hashed values that some calls send, and every call
 * blocks the calling thread until the request finishes or times out.
 */
package com.lorberex.serversman050;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the server API.
 * 
 */
public class SPhoneApiInterface {

    public static final String TAG = "SPhoneApiInterface";
    public static final boolean CHECK_SIM=true;    

    /**
     * Read from a system property once, when the class loads, with a default if the property is
     * unset; every URI built from BASE_URL below is fixed at that moment, so setting the property
     * later has no effect.
     */
    public static final String BASE_URL = System.getProperty("serversman.api", "https://api.callcenter.example"); 
    

    /**
     * Uses its own system property for the host, so it can point somewhere other than BASE_URL;
     * the /register path is appended to either value.
     */
    public static final String NOTIFY_REGIST_URI = System.getProperty("serversman.notify", "https://ntf.callcenter.example") + "/register";
    public static final String AUTHORIZATION_URI = BASE_URL + "/ccapp/api/sf/authorization/";
    public static final String ENTRY_URI = BASE_URL + "/ccapp/api/entry/";
    public static final String GET_SETTING_URI = BASE_URL + "/ccapp/api/maintenance/system/";
    public static final String GET_ABSENCE_URI = BASE_URL + "/ccapp/api/maintenance/absence/";
    public static final String GET_FREENUMBER_URI = BASE_URL + "/ccapp/api/maintenance/freeNumber/";
    public static final String GET_CHARGE_URI = BASE_URL + "/ccapp/api/sf/getCharge/";
    /**
     * GET_CHARGE_RECORD_URI and GET_RECORDS_URI resolve to the same path; getChargeRecords,
     * getAllRecords and getRecords all post to GET_CHARGE_RECORD_URI and differ only in the form
     * fields they send.
     */
    public static final String GET_CHARGE_RECORD_URI = BASE_URL + "/ccapp/api/sf/getRecords/";
    public static final String GET_MONTHLY_TOTAL_URI =  BASE_URL + "/ccapp/api/sf/getMonthlyTotal/";	
    public static final String GET_RECORDS_URI = BASE_URL + "/ccapp/api/sf/getRecords/";
    /**
     * The SIM check has a separately configurable host, like the notify URI, and is the only
     * endpoint isValidSIM calls.
     */
    public static final String SIM_CHECK_URI = System.getProperty("serversman.simcheck", "https://ul.mobile.example") + "/isServersman050"; // URI to check the SIM
    public static final String SERIALCODE_CHECK_URI = BASE_URL + "/ccapp/api/isSerial/"; // URI to Check serialCode
    
    // Request Params
    public static final String PARAM_SERIAL = "serialCode";
    /**
     * These strings are the form field names the server reads; renaming one changes the request of
     * every method that uses it.
     */
    public static final String PARAM_USERNAME = "ccacount";
    public static final String PARAM_PASSWORD = "ccpw";
    public static final String PARAM_UA = "ua";
    public static final String PARAM_CONN_KIND = "connKind";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_AUTHCODE = "authcode";
    public static final String PARAM_CALL_ID = "callid";
    public static final String PARAM_KIND = "kind";
    public static final String PARAM_DATE = "date";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_MONTH = "month";
    public static final String PARAM_TELNO = "telno";
    public static final String PARAM_UA_KIND = "uaKind";

    // OS Type
    public static final String UA_TYPE = "android_" + Build.VERSION.RELEASE;

    // Timeout (ms)
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

    /**
     * <b>1. API名：</b>entry <br/>
     * <b>2. 処理概要：</b>Account Init <br/>
     */
    public static JSONObject entry(String serialcode, String username, String password, String macaddress){
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_SERIAL, serialcode));
        params.add(new BasicNameValuePair(PARAM_USERNAME, username));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, password)); 
        // The ua value is the MD5 hex of the MAC address rather than the address itself, so the
        // same device always sends the same 32-character id; uaKind carries the OS release, e.g.
        // release 4.4 gives android_4.4.
        params.add(new BasicNameValuePair(PARAM_UA, createUniqueId(macaddress)));
        params.add(new BasicNameValuePair(PARAM_UA_KIND, UA_TYPE));
        
        final UrlEncodedFormEntity entity;
    	try {
    		// The no-charset constructor encodes with the library default; its checked
    		// UnsupportedEncodingException is rethrown unchecked so callers need not handle it.
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(ENTRY_URI);
        // Copies the entity's form-urlencoded Content-Type onto the request as an explicit header.
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	// A new client is built per call, so no connection is reused between requests and timeouts
    	// always come from getHttpClient.
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            // Blocks until the server answers or a timeout throws, which surfaces as the
            // IOException caught below.
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            // The body is read before the status check, so it is consumed on every path; any
            // status other than exactly 200, even another 2xx, returns null and drops the body.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		// A body that is not a JSON object, such as an array or plain text, throws
    		// JSONException and ends in null.
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when account entry", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when account entry", e);
    	} finally {
    		// Runs on every exit, including the early null return and an uncaught runtime
    		// exception.
    		Log.v(TAG, "entry completing");
    	}
    	// Reached only after a caught JSONException or IOException.
    	return null;
    }

    /**
     * <b>1. API名：</b>getSetting <br/>
     * <b>2. 処理概要：</b>Authorization <br/>
     */
    public static JSONObject getSetting(String username, String password, String macaddress, String type){
        // Same request shape as entry without the serial code and uaKind, plus connKind taken from
        // type; it posts to AUTHORIZATION_URI, not GET_SETTING_URI.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_USERNAME, username));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, password));   
        // Hashed the same way as in entry, so both calls send an identical ua for one MAC address.
        params.add(new BasicNameValuePair(PARAM_UA, createUniqueId(macaddress)));
        params.add(new BasicNameValuePair(PARAM_CONN_KIND, type));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(AUTHORIZATION_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;

            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when account entry", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when account entry", e);
    	} finally {
    		Log.v(TAG, "getSetting completing");
    	}
    	return null;
    }
  
    /**
     * <b>1. API名：</b>getAbsence <br/>
     * <b>2. 処理概要：</b>不在着信設定 <br/>
     */
    public static JSONObject getAbsence(String username,String number,String authcode){
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_USERNAME, username));
        // The number is sent as its MD5 hex digest, not in plain form; a null number makes
        // createUniqueId return null, which is then sent as the field value.
        params.add(new BasicNameValuePair(PARAM_NUMBER,createUniqueId(number)));
        params.add(new BasicNameValuePair(PARAM_AUTHCODE, authcode));
                
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_ABSENCE_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            // As in entry, any non-200 status returns null without parsing the body.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when account entry", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when account entry", e);
    	} finally {
    		Log.v(TAG, "getSetting completing");
    	}
    	return null;
    }

    /**
     * <b>1. API名：</b>getFreeNumber <br/>
     * <b>2. 処理概要：</b>Fetches the free number <br/>
     */
    public static JSONObject getFreeNumber(String authcode){
        
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The auth code is the only field sent; the server must resolve the free number from it
        // alone.
        params.add(new BasicNameValuePair(PARAM_AUTHCODE, authcode));
                
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_FREENUMBER_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when account entry", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when account entry", e);
    	} finally {
    		Log.v(TAG, "getSetting completing");
    	}
    	return null;
    }

    /**
     * <b>1. API名：</b>getCharge <br/>
     * <b>2. 処理概要：</b>Fetches the charge of a call <br/>
     */	
	public static JSONObject getCharge(String callId,String username){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Identifies the call by id plus username; unlike the records calls, no auth code is sent.
		params.add(new BasicNameValuePair(PARAM_CALL_ID,callId));
        params.add(new BasicNameValuePair(PARAM_USERNAME,username));
                
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_CHARGE_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when getCharge", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when getCharge", e);
    	} finally {
    		Log.v(TAG, "getCharge completing");
    	}
    	return null;
	}

    /**
     * <b>1. API名：</b>getChargeRecords <br/>
     * <b>2. 処理概要：</b>Fetches up to 100 charge records <br/>
     */		
	public static JSONObject getChargeRecords(String number,String authcode){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_NUMBER,number));
        params.add(new BasicNameValuePair(PARAM_AUTHCODE,authcode));
        // The page size is fixed at 100, sent as text; this method offers no way to request a
        // different count or filter by kind or date.
        params.add(new BasicNameValuePair(PARAM_COUNT,"100"));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_CHARGE_RECORD_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when getChargeRecords", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when getChargeRecords", e);
    	} finally {
    		Log.v(TAG, "getChargeRecords completing");
    	}
    	return null;
	}

    /**
     * <b>1. API名：</b>getMonthlyTotal <br/>
     * <b>2. 処理概要：</b>Fetches the monthly total <br/>
     */	
	public static JSONObject getMonthlyTotal(String authcode,String month){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_AUTHCODE,authcode));
        // The month string is passed through unchanged, so its format is whatever the caller and
        // server agree on.
        params.add(new BasicNameValuePair(PARAM_MONTH,month));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_MONTHLY_TOTAL_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when getMonthlyTotal", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when getMonthlyTotal", e);
    	} finally {
    		Log.v(TAG, "getMonthlyTotal completing");
    	}
    	return null;
	}

    /**
     * <b>1. API名：</b>getAllRecords <br/>
     * <b>2. 処理概要：</b>getAllRecords <br/>
     */		
	public static JSONObject getAllRecords(String authcode,String number){
		// Same endpoint and count of 100 as getChargeRecords, with the fields in a different order
		// and no kind or date filter.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_AUTHCODE,authcode));
        params.add(new BasicNameValuePair(PARAM_COUNT,"100"));
        params.add(new BasicNameValuePair(PARAM_NUMBER,number));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_CHARGE_RECORD_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when getAllRecords", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when getAllRecords", e);
    	} finally {
    		Log.v(TAG, "getAllRecords completing");
    	}
    	return null;
	}
	
    /**
     * <b>1. API名：</b>getRecords <br/>
     * <b>2. 処理概要：</b>Fetches absence records <br/>
     */		
	public static JSONObject getRecords(String authcode,int numOfrecords,String number,String datestr){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_AUTHCODE,authcode));
        // The int becomes its decimal text, e.g. 20 gives "20"; kind is always absence, and
        // datestr is sent as given.
        params.add(new BasicNameValuePair(PARAM_COUNT,""+numOfrecords));
        params.add(new BasicNameValuePair(PARAM_NUMBER,number));
        params.add(new BasicNameValuePair(PARAM_KIND,"absence"));
        params.add(new BasicNameValuePair(PARAM_DATE,datestr));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(GET_CHARGE_RECORD_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return null;
            }
    		return new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when getRecords", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when getRecords", e);
    	} finally {
    		Log.v(TAG, "getRecords completing");
    	}
    	return null;
	}

    /**
     * <b>1. API名：</b>isValidSIM <br/>
     * <b>2. 処理概要：</b>Checks whether the SIM number is valid <br/>
     */		
	public static boolean isValidSIM(String number){
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The raw number goes in the telno field; unlike getAbsence, it is not hashed.
		params.add(new BasicNameValuePair(PARAM_TELNO,number));
        
        final UrlEncodedFormEntity entity;
    	try {
    		entity = new UrlEncodedFormEntity(params);
    	} catch (UnsupportedEncodingException e) {
    		// this should never happen.
    		throw new IllegalStateException(e);
    	}
        final HttpPost post = new HttpPost(SIM_CHECK_URI);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
    	final HttpClient client = getHttpClient();
    	String responseString;
    	try {
            HttpResponse resp = client.execute(post);
            //直接返回错误
    		responseString = EntityUtils.toString(resp.getEntity());
            // An HTTP-level failure counts as an invalid SIM, the same as a negative answer.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return false;
            }
    		JSONObject initJSONObject = new JSONObject(responseString);
    		// Expects a nested status object holding statusCode; a missing object or key throws
    		// JSONException, which is logged and yields false.
    		String rescode = initJSONObject.getJSONObject("status").getString("statusCode");
    		// Only the exact string 200 counts as valid; any other code, even another success-like
    		// value, returns false.
    		if( rescode.equals("200")){
    			return true;
    		} else {
    			return false;
    		}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException when isValidSIM", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException when isValidSIM", e);
    	} finally {
    		Log.v(TAG, "isValidSIM completing");
    	}
    	// Reached only after a caught exception, so network or parse errors also report the SIM as
    	// invalid.
    	return false;
	}
	
    /**
     * Returns a new DefaultHttpClient whose connect, socket-read and connection-manager wait
     * limits are each HTTP_REQUEST_TIMEOUT_MS, i.e. 30,000 ms. Because each limit applies to its
     * own phase, one request can take longer than 30 s in total.
     */
    public static HttpClient getHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Returns the lowercase hex MD5 of the input, 16 digest bytes giving 32 characters; any
     * exception, including a null input, leaves the result null.
     */
    public static String createUniqueId(String macaddress) {
    	String serialcode=null;

		try {
			MessageDigest md=MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input could hash
			// differently on devices with other defaults.
			md.update(macaddress.getBytes());
			byte digestbytes[]=md.digest();
			StringBuffer buff=new StringBuffer();
		
			for(int i=0;i<digestbytes.length;i++){
				// Masking with 0xFF maps a negative byte to 0..255 before conversion, e.g. byte -1
				// gives "ff" instead of a sign-extended "ffffffff".
				String h=Integer.toHexString(0xFF & digestbytes[i]);    
				// Pads single-digit values so every byte takes two characters, e.g. byte 0x0A
				// gives "a" and then "0a"; without it the output length and id would vary.
				while(h.length()<2){    
					h="0"+h;    
				} 
				buff.append(h);		
			}
			serialcode=buff.toString();         
		} catch (Exception e) {			
		}
    	// Null here means hashing failed; callers pass it on unchecked.
    	return serialcode;
    }

	/**
	 * This is an exact string match with no trimming or reformatting, so a number with a prefix or
	 * separators returns false. A null number throws.
	 */
	public static boolean isSupportCenterNumber(String number){
		// 判断是否是托管号码
		return number.equals("05000000001") ||
			   number.equals("05000000002") ||
			   number.equals("05000000003") ||
			   number.equals("05000000004") ||
			   number.equals("05000000005");		
	}
	
	public static void saveCurrentTime(Context context,Date eventtime){
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    // yyyyMMddHHmmss gives a 14-digit string in the device's default time zone; with the
	    // largest unit first, string order matches time order.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String formattedDate = sdf.format(eventtime);

	    SharedPreferences.Editor edit = sp.edit();
		edit.putString("LastInsertTime", formattedDate);	    
		// commit() writes synchronously on the calling thread, and its boolean success result is
		// ignored.
		edit.commit();		
	}

	public static void killApps(Context ctx) {
	}
}
