/*
 * Screen where the user picks recipients, writes a message (with an emoji picker) and sends it to
 * the server in the background. onCreate applies the saved language, sets up the emoji popup and
 * can preselect one recipient from the intent. addPeople opens a picker and sets notify, so the
 * next onResume rebuilds the selected list from the static aList. sendClick checks the text, the
 * recipients and the connection, then starts sendChat. sendChat posts Base64-encoded parameters,
 * reads the XML reply, and either closes the screen or shows a failure alert.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Compose_Message extends Activity
{
	EditText sendText;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	SharedPreferences prefs;
	ProgressDialog pDialog;
	InputMethodManager imm;
	ListAdapter_II lAdapter;
	ListView lView;
	Resources recR;
	/**
	 * Static list of candidate recipients, so it outlives this instance and onCreate must clear
	 * it. Each map has "check", which is "1" when the user is selected.
	 */
	static ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	/**
	 * Selected recipients shown by lAdapter. These are the same map objects as in aList, each also
	 * given a "pos" index into aList.
	 */
	ArrayList<HashMap<String, String>> aListCheck = new ArrayList<HashMap<String, String>>();
	/**
	 * addPeople sets this to 1 so that only the resume after the picker rebuilds aListCheck. It is
	 * reset to 0 at once.
	 */
	int notify=0;
	View activityRootView;
	ImageButton ibEmoji;
	EmojiconsPopup popup;
	/**
	 * True while the user wants the emoji popup instead of plain typing. onKeyboardOpen reads it
	 * to decide whether to show the popup.
	 */
	boolean emojiClick=false;
	@Override
	protected void onResume()
	{
		if(notify==1)
		{
			notify=0;
			aListCheck.clear();
			for(int i=0; i<aList.size();i++)
			{
				// Example: aList entries checked "1","0","1" give aListCheck with pos "0" and "2".
				// Unchecked entries are skipped.
				HashMap<String, String> listHash = aList.get(i);
				if(listHash.get("check").equals("1"))
				{
					listHash.put("pos",""+i);
					aListCheck.add(listHash);
				}
			}
			lAdapter.notifyDataSetChanged();
		}
		
		super.onResume();
	}
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		// The language code saved in the "GPS" preferences (default "en") is applied before
		// setContentView, so the inflated layout and strings use that language.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.compose_message);
		ibEmoji = (ImageButton)findViewById(R.id.emojiBt);
		recR=getResources();
		alertMng=new Alert_Dialog_Manager(Compose_Message.this);
		conDec=new ConnectionDetector(Compose_Message.this);
		sendText=(EditText)findViewById(R.id.edComment);
		activityRootView =findViewById(R.id.outerLay);
		popup = new EmojiconsPopup(activityRootView, Compose_Message.this);
		setEmoji();
		sendText.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// A tap on the text field while the popup is open closes the popup and consumes
				// the touch. Otherwise the touch reaches the field as usual.
				if(event.getAction() == MotionEvent.ACTION_UP) 
				{
					if (popup.isShowing()) 
					{
						emojiClick=false;
						popup.dismiss();
						ibEmoji.setBackgroundResource(R.drawable.smiley_icon);
						return true;
					}
				}
				return false;
			}
		});
		 imm  = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		aList.clear();
		// With a "usrname" extra, that user becomes the only preselected recipient at position 0.
		// Because both lists hold the same map, the "pos" put after the add still shows in
		// aListCheck.
		if(getIntent().getStringExtra("usrname")!=null)
		{
			HashMap<String, String>hMap=new HashMap<String, String>();
			hMap.put("U_ID", getIntent().getStringExtra("U_ID"));
			hMap.put("usrname", getIntent().getStringExtra("usrname"));
			hMap.put("check", "1");
			aList.add(hMap);
			hMap.put("pos",""+0);
			aListCheck.add(hMap);
		}
		lView=(ListView)findViewById(R.id.lView);
		lAdapter=new ListAdapter_II(Compose_Message.this, aListCheck,6);
		lView.setAdapter(lAdapter);
		for(int i=0; i<10;i++)
		{
			HashMap<String, String>hmap=new HashMap<String, String>();
			hmap.put("a", i+"");
		}		
	}
	public void addPeople(View v)
	{
		notify=1;
		startActivity(new Intent(Compose_Message.this, Add_Recipient.class).putExtra("srch_user", "cmpose_msg"));		
	}
	public void homeClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this,"HomeButtonClick > Open Home Screen");
		startActivity(new Intent(Compose_Message.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	public void backClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this,"BackButtonClick");
		finish();
	}
	public void sendClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this,"SendButtonClick > Send Data.");
		imm.hideSoftInputFromWindow(sendText.getWindowToken(), 0);
		// Sending needs trimmed text that is not empty, at least one recipient and a connection.
		// The untrimmed text is what gets sent. Without a connection a network alert appears.
		// Empty text or no recipients does nothing.
		if(sendText.getText().toString().trim().length()!=0 && aListCheck.size()>0
				&& conDec.isConnectingToInternet())
		{
			new sendChat(sendText.getText().toString()).execute();
			// The field is cleared at once. onPostExecute puts the text back only when the result
			// is null.
			sendText.setText("");
		}
		else if(!conDec.isConnectingToInternet())
			alertMng.showNetAlert();
	}
	public class sendChat extends AsyncTask<String, Void, String>
	{
		String text;
		private sendChat(String text)
		{
			this.text=text;
		}
		protected void onPreExecute()
		{
			// Modal progress dialog, dismissed in onPostExecute whatever the result.
			pDialog = ProgressDialog.show(Compose_Message.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... urls) 
		{
			// status stays null when the reply has no Result element. Any exception turns it into
			// "0".
			String status = null , userToID="";
			try 
			{
				HttpClient httpclient = new DefaultHttpClient();
				// Joins the recipient U_IDs in list order, e.g. "12","40","7" gives "12,40,7",
				// which is then Base64-encoded as one parameter.
				userToID=aListCheck.get(0).get("U_ID");
				if(aListCheck.size()>1)
				{
					for(int i=1;i<aListCheck.size();i++)
					{
						userToID = userToID +","+aListCheck.get(i).get("U_ID");
					}
				}
				// Every value goes through Constants.encodeBase64, so an empty preference value
				// stays empty. The parameters travel in the query string of the POST.
				String url=Constants.URLGet 
						+ "&userFrom="+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&from_name="+ Constants.encodeBase64(prefs.getString("user_name", ""))
						+ "&usersTo="+ Constants.encodeBase64(""+userToID)
						+ "&message="+ Constants.encodeBase64(text)
						+ "&subject="+ Constants.encodeBase64("subject")
						+ "&parent="+ Constants.reqCode
						+ "&function=c2VuZE1lc3NhZ2VFbW9qaQ==";
				HttpPost httppost = new HttpPost(url);
			    HttpResponse response = httpclient.execute(httppost);
			    String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
			    System.out.println(resData);
			    DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
			    // Keep entity references unexpanded when parsing the server response
			    dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    InputStream stream = new ByteArrayInputStream( resData.getBytes() );
			    Document doc = db.parse(stream);
			    
			    doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Result");
				
				// Expects a reply shaped like Result containing RESULT. status is the text of the
				// first RESULT inside the first Result. A missing RESULT throws, which ends up as
				// "0".
				if(nodeList.getLength()!=0)
				{
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;
					NodeList nameList = fstElmnt.getElementsByTagName("RESULT");
					Element nameElement = (Element)nameList.item(0);
					nameList = nameElement.getChildNodes();
					status=nameList.item(0).getNodeValue();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				status="0";
			}
			return status;
		}
		protected void onPostExecute(String result)
		{
			pDialog.dismiss();
			// "-1" and "0" show the failure alert, and the cleared text is not restored. Any other
			// status closes the screen. Null restores the text and alerts.
			if(result!=null)
			{
				if(result.equals("-1"))
					alertMng.showMessageAlert(recR.getString(R.string.chat_fail), true);
				else if(result.equals("0"))
					alertMng.showMessageAlert(recR.getString(R.string.chat_fail), true);
				else
				{
					finish();
				}
			}
			else
			{
				sendText.setText(text);
				alertMng.showMessageAlert(recR.getString(R.string.chat_fail), true);
			}
		}
	}
	protected void setEmoji()
	{
		popup.setSizeForSoftKeyboard();
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener()
		{
			
			@Override
			public void onEmojiconClicked(Emojicon emojicon)
			{
				sendText.append(emojicon.getEmoji());
			}
		});
		
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Builds a DEL key press so the popup's backspace deletes the way the keyboard key
				// does.
				KeyEvent event = new KeyEvent(
		                0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
		        sendText.dispatchKeyEvent(event);
			}
		});

		// To listen for a change in keyboard visibility so that the emoji popup can be dismissed if the keyboard is closed
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				// The popup opens here only when emojiClick asked for it, which covers the case
				// where emojiClick forced the keyboard open.
				if(!popup.isShowing() && emojiClick)
				{
					popup.showAtBottom();
					ibEmoji.setBackgroundResource(R.drawable.keyboard_icon);
				}
			}

			@Override
			public void onKeyboardClose() 
			{
				// Closing the keyboard always leaves emoji mode and restores the smiley icon.
				emojiClick=false;
				if(popup.isShowing())
					popup.dismiss();
				ibEmoji.setBackgroundResource(R.drawable.smiley_icon);
			}
	   });
	}
	public void emojiClick(View v)
	{
		// Toggle. The first press enters emoji mode: if the keyboard is closed it is forced open
		// and onKeyboardOpen shows the popup, otherwise the popup shows at once. The second press
		// closes the popup.
		if(!emojiClick)
		{
			emojiClick=true;			
			if(!popup.isKeyBoardOpen())
			{
				imm.toggleSoftInputFromWindow(sendText.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED,0);
			}
			else
			{
				popup.showAtBottom();
			}
			ibEmoji.setBackgroundResource(R.drawable.keyboard_icon);
		}
		else
		{
			emojiClick=false;
			popup.dismiss();
			ibEmoji.setBackgroundResource(R.drawable.smiley_icon);
		}
	}
}
