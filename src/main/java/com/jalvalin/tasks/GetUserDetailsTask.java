/*
 * Posts a getUserDetails request in the background and stores the returned user's sex in the given
 * SharedPreferences under "sex". The query values are encoded with Constants.encodeBase64, and the
 * XML reply is parsed with external entities turned off. Any failure is printed and swallowed, and
 * the listener always receives "0" on the UI thread, so callers must read prefs for the value.
 */
package com.jalvalin.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jalvalin.Constants;
import com.jalvalin.listeners.BasicTaskListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetUserDetailsTask extends AsyncTask<String, Void, String> {
	
	String url;
	String userId;
	String requestingUserID;
	String lang;
	String code = null;
	BasicTaskListener listener;
	SharedPreferences prefs;


	public GetUserDetailsTask(String url, String userId, String requestingUserID, String lang, String code, SharedPreferences prefs, BasicTaskListener listener) {
		this.url = url;
		this.userId = userId;
		this.requestingUserID = requestingUserID;
		this.lang = lang;
		this.code=code;
		this.prefs = prefs;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {        
            HttpClient httpclient = new DefaultHttpClient();
            // code is appended unencoded, so it must already be a complete "&name=value" fragment
            // or empty; a null code becomes the text "null" in the URL.
            String url2 = url +
            		"?userId="+Constants.encodeBase64(userId)+
            		"&requestingUserID="+Constants.encodeBase64(requestingUserID)+
            		"&lang="+Constants.encodeBase64(lang)+
            		code+
            		"&function="+Constants.encodeBase64("getUserDetails")
            		;
            
            // All parameters travel in the query string; the POST carries no body.
            HttpPost httppost = new HttpPost(url2);
            HttpResponse response = httpclient.execute(httppost);
            String resData = EntityUtils.toString(response.getEntity(), "UTF-8");


            System.out.println(resData);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Não resolve entidades externas da resposta do servidor
            dbf.setExpandEntityReferences(false);
            // Parsers that reject these feature names throw, and ignoring that still leaves entity
            // expansion off.
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Re-encodes with the platform default charset, which is UTF-8 on Android and matches
            // the decoding above.
            InputStream stream = new ByteArrayInputStream(resData.getBytes());
			Document doc = db.parse(stream);
			doc.getDocumentElement().normalize();
			 // Preenche elemento
			NodeList nodeList = doc.getElementsByTagName("Users");
			if(nodeList.getLength() != 0){
				Node node = nodeList.item(0);
				Element fstElmnt = (Element) node;
				// If the sex element or its text node is missing, the NullPointerException lands
				// in the catch and nothing is saved.
				String sex = fstElmnt.getElementsByTagName("sex").item(0).getChildNodes().item(0).getNodeValue();
				prefs.edit().putString("sex", sex).commit();
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
        return "0";
	}
	
	@Override
	protected void onPostExecute(String result) {
		// onPostExecute runs on the UI thread; a null listener simply drops the result.
		if(listener != null) {
			listener.onReceiveResponse(result);
		}
	}
	
}
