/*
 * Calls a web service with HTTP POST and reads its XML reply, sharing the private "GPS"
 * SharedPreferences between two static helpers. postLogin sends the trimmed user and password,
 * maps the reply to a result code, and on a known user stores "_ID" and the session token, plus
 * user name and password once registration is complete. getNombreUsuario returns the cached
 * "user_name" or, when none is cached, asks the server for it using the "_ID" that postLogin
 * stored. Each call builds its own HttpClient and shuts it down at the end.
 */
package com.jalvalin.webserviceclients;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvalin.Constants;
import com.jalvalin.storage.GPSPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GpsWsClient {
	
	/**
	 * Returns "" when the request or parsing throws, or when the reply has no name. A fetched name
	 * is returned but never written back, so every call made while the cache is empty goes to the
	 * network again.
	 */
	public static String getNombreUsuario( Context c  )
    {
    	SharedPreferences prefs = c.getSharedPreferences( "GPS", Context.MODE_PRIVATE );
    	String usu = prefs.getString( "user_name", "" );	
        if( usu.isEmpty() )
        {
	    	HttpClient httpclient = new DefaultHttpClient();
	    	try
			{
	    		 String UrlPost = Constants.URLPost+"?" +
	        			Constants.reqCode +
	        			"&userID="+ Constants.encodeBase64(prefs.getString( "_ID", ""))+
	        			"&function=cmV0b3JuYXJOb21icmVVc3Vhcmlv";
	 			HttpPost httppost = new HttpPost( UrlPost);
	 			HttpResponse response = httpclient.execute(httppost);
	 			String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
	 			System.out.println( resData );
	 			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	 			// Do not expand entity references from the server response
	 			dbf.setExpandEntityReferences(false);
	 			DocumentBuilder db = dbf.newDocumentBuilder();
	 			org.w3c.dom.Document doc;
	 			InputStream stream = new ByteArrayInputStream( resData.getBytes());
	 			doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Takes the first text node of the first Result inside the first
				// retornarNombreUsuario element; an empty Result makes item(0) null, and the
				// resulting exception ends in the catch with "".
				NodeList nodeLst = doc.getElementsByTagName( "retornarNombreUsuario" );
				if( nodeLst.getLength() != 0 ) {
					Node fstNode = nodeLst.item(0);
	            	Element fstElmnt = (Element) fstNode;
	            	String _aux = fstElmnt.getElementsByTagName( "Result" ).item(0).
					getChildNodes().item(0).getNodeValue();
	            	// An empty server value leaves usu as the empty cached string.
	            	if( !_aux.isEmpty() )
	            		usu = _aux;
				}
	 			
			}
			catch( Exception e)
			{
				e.printStackTrace();
				usu = "";
			}
			finally
			{
				// Runs on success and on failure, releasing the connections of the per-call
				// client.
				httpclient.getConnectionManager().shutdown();
			}
        }
       return usu;
    }
	
	/**
	 * Returns "0" when anything throws or the reply has no Users element, "-1" when ID is -1, "2"
	 * when hasCompletedRegistration is 0, "5" when it is -1, otherwise "3".
	 */
	public static String postLogin( Context c, String edPasswordText, String edUserText )
    {
    	String resultado = "0";
    	SharedPreferences prefs = c.getSharedPreferences( "GPS", Context.MODE_PRIVATE );
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
			 String UrlPost = Constants.URLPost+"?" +
					 "user="+ Constants.encodeBase64(edUserText.trim()) +
	        			Constants.reqCode +
	        			"&function=dmFsaWRhdGVVc2VyUGFzcw";
			 HttpPost httppost = new HttpPost( UrlPost);
			 // The password goes in the form body, which the server reads as well, not in the URL
			 httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(
					 new BasicNameValuePair("pass", Constants.encodeBase64(edPasswordText.trim())))));
			 HttpResponse response = httpclient.execute(httppost);
			 String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
			 
			 
			 
			   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			   // Do not expand entity references from the server response
			   dbf.setExpandEntityReferences(false);
			   DocumentBuilder db = dbf.newDocumentBuilder();
			   org.w3c.dom.Document doc;
			   InputStream stream = new ByteArrayInputStream( resData.getBytes());
			   doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeLst = doc.getElementsByTagName( "Users" );
				if( nodeLst.getLength() != 0 ) {
					Node fstNode = nodeLst.item(0);
                	Element fstElmnt = (Element) fstNode;
                	// The first ID text of the first Users element; "-1" returns at once without
                	// touching preferences.
                	String _ID= fstElmnt.getElementsByTagName( "ID" ).item(0).
                			getChildNodes().item(0).getNodeValue();
                	if( _ID.equals("-1") )
                		resultado = "-1";
                	else
                	{
                		String _token = "";
                		// sessionToken is optional, and when it is absent an empty token is
                		// stored.
                		if( fstElmnt.getElementsByTagName( "sessionToken" ).getLength() > 0 )
                			_token = fstElmnt.getElementsByTagName( "sessionToken" ).item(0).
                			getChildNodes().item(0).getNodeValue();
                		// ID and token are saved before the registration check, so codes "2" and
                		// "5" leave them stored as well.
                		prefs.edit().putString( "_ID", _ID ).commit();
						GPSPreferences.setSessionToken(c, _token );
						if( fstElmnt.getElementsByTagName( "hasCompletedRegistration" ).item(0).
								getChildNodes().item(0).getNodeValue().equals("0") )
							resultado = "2";
						else if( fstElmnt.getElementsByTagName( "hasCompletedRegistration" ).item(0).
								getChildNodes().item(0).getNodeValue().equals("-1"))
							resultado = "5";
						else
						{
							// Only code "3" caches the trimmed user name and password and removes
							// has_completed_registration, so getNombreUsuario then answers from
							// the cache.
							prefs.edit().putString( "user_name", edUserText.trim()).
							remove( "has_completed_registration" ).commit();
							prefs.edit().putString( "pwd", edPasswordText.trim()).commit();
							resultado = "3";							

						}
                	}
				}
			
		}
		catch( Exception e)
		{
			e.printStackTrace();
			resultado = "0";	
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return resultado;    	
    }	

}
