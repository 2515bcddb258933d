/*
 * Shared server addresses, request parameters, post category IDs, and small helpers for Base64,
 * email checks, HTML-to-text, the local IP and header dumps. Every address passes through site(),
 * so setting the jalvalin.server property redirects them all. setURLToken replaces URLGet with a
 * session-token form that later requests built on URLGet then carry.
 */
package com.jalvalin;

import android.content.Context;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Base64;

import com.jalvalin.storage.GPSPreferences;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class Constants 
{
	// Setting jalvalin.server (e.g. http://127.0.0.1:8080): every given host is then served from there, under /<host>/
	static String server = System.getProperty("jalvalin.server");
	public static String site(String url) {
		return server == null ? url : url.replaceFirst("^https?://", server + "/");
	}
	public static final String BASE_SITE_URL = site("http://www.service.example");
	/**
	 * Base URL API's
	 */
	public static String URLGet=site("http://www.service.example/webserver/WebServerGPS.php?");
	public static String URLPost=site("http://www.service.example/webserver/WebServerGPS.php");
	static String imgURL = site("http://images.service.example/");
	static String passURL = site("http://www.service.example/frontend-bs/password_recovery.php");
	public static String reqCode = "&code=ZmxrZWohUjg0MzNANDQ%3D";
	static String langCode = "&lang=ZXM%3D";
	static String imagesURLStart = "^(https?)://.*$";
	static String postsNA = "NA";
	static String postsEvent = "Event";
	static String postsLink = "Link";
	static String postsGayMovies = "40";
	static String postsLesMovies = "38";
	static String postsNews = "32";
	static String postsEngPlaces = "60";
	static String postsPrPlaces = "59";
	static String postsEspPlaces = "31";
	static String postsArticles = "34";

	public static void setURLToken(Context context){
		String sessionId = GPSPreferences.getSessionTokenString(context);
		String miToken = encodeBase64(sessionId);
			// URLGet becomes URLPost plus "?miToken=" and the encoded token. Parameters callers
			// append with "&" then follow the token.
			URLGet = URLPost + "?miToken=" + miToken;
	}


    //converting into BASE64 Encoding
	public static String encodeBase64(String val)
	{
		String s;
		// Blank input returns "" without encoding. Other input is encoded from default-charset
		// bytes, and the newlines that DEFAULT mode inserts are removed so the result fits in one
		// URL parameter.
		if(val.trim().equals(""))
		{
			s=val.trim();
		}
		else
		{
		   byte[] data = null;
		    try {
		        data = Base64.encode(val.getBytes(),Base64.DEFAULT);
		    } catch (Exception e) {
		    }
		     s=new String(data);
		     s=s.replace("\n", "");
		}
		return s;
	}
	//decoding the String
	public static String decodeBase64(String val)
	{
		String s;
		// Blank input returns "". Other input is Base64-decoded, read as UTF-8, and stripped of
		// newlines.
		if(val.trim().equals(""))
		{
			s=val.trim();
		}
		else
		{
		    byte[] data = Base64.decode(val, Base64.DEFAULT);
		    String text = null;
			try {
				text = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			s=text;
			s=s.replace("\n", "");
		}
		return s;
	}
	//Email Validation
	public static boolean isEmailValid(String email)
	{
		boolean isValid = false;
	 
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;
 
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	//convertHtml
	public static String convertHTML(String str)
	{
		String s;
		// Html.fromHtml drops tags and decodes entities. Adding it to "" turns the Spanned into a
		// plain String.
		s=""+Html.fromHtml(str);
		return s;
	}

	public static String getLocalIpAddress() {
	    try {
	        // Returns the first non-loopback address found, which may be IPv6. Returns null if
	        // there is none or the lookup fails.
	        for (Enumeration<NetworkInterface> en=
	             NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface networkinterface=en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr=
	                    networkinterface.getInetAddresses();
	            enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress=enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String ipAddress=inetAddress.getHostAddress();
	                    return ipAddress;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        ex.printStackTrace();
	    }
	    return null;
	}
	// Return headers as a string
	public static String getHeadersAsString(Header[] headers) {
		// Header strings are joined with no separator between entries.
		StringBuffer s=new StringBuffer("Headers:");
		s.append("------------");
		for(Header h:headers){
			s.append(h.toString());
		}
		s.append("------------");
		return s.toString();
	}
}
