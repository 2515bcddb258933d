/*
 * Shows the users the signed-in user has blocked and lets them block one more user. onCreate
 * applies the saved language and may seed the pending user from intent extras. It then calls
 * getBlockedUsers, which loads the server's list into blockUserList for lView. blockUserClick runs
 * these checks in order: connectivity, then that a pending user exists, then that the user is not
 * already blocked. Only after all three does it run BlockUser, whose success starts another
 * GetBlockedUsers. Both tasks share pDialog, and progressCheck lets the reload reuse the dialog
 * BlockUser opened. A local broadcast receiver, registered only between onResume and onPause,
 * keeps three badge counters current.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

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

public class Block_User extends Activity {
	Resources recR;
	ListView lView;
	ListAdapter_III lAdapter;
	ProgressDialog pDialog;
	SharedPreferences prefs;
	/**
	 * Pending user to block, shown through lAdater2 in blockList. onCreate and onResume each add
	 * at most one entry, and blockUserClick and BlockUser read only index 0.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	/**
	 * Blocked users parsed from the server, keyed by "blockedId", "U_ID", "blockUserImg" and, when
	 * present, "usrname".
	 */
	ArrayList<HashMap<String, String>> blockUserList = new ArrayList<HashMap<String,String>>();
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	ListAdapter_II lAdater2;
	ListView blockList;
	int animProgress=0;
	/**
	 * Static, so it outlives this activity instance and is shared by every instance. onCreate
	 * appends to it, and onResume reads the first entry whose "check" is "1".
	 */
	static ArrayList<HashMap<String, String>> aListStatic = new ArrayList<HashMap<String, String>>();
	/**
	 * Set to 1 by searchUserClick so that the next onResume reloads the pending user from
	 * aListStatic.
	 */
	int notify=0;
	/**
	 * Set to 1 after a successful block so that GetBlockedUsers keeps the dialog BlockUser already
	 * showed rather than opening another.
	 */
	int progressCheck=0;
	ProgressBar progressBar1;

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so badge broadcasts are handled only while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
		// onResume also runs right after onCreate, when notify is still 0, so this reload happens
		// only on return from the search screen.
		if(notify==1){
			notify=0;
			aList.clear();
			// Takes only the first entry flagged "1" and records its index as "pos". For [check
			// "0", check "1", check "1"] the entry at index 1 is shown with pos "1". Every entry
			// must carry "check", or equals throws.
			for(int i=0;i<aListStatic.size();i++){
				HashMap<String, String> h = aListStatic.get(i);
				String check = h.get("check");
				if (check.equals("1")) {
					h.put("pos", i + "");
					aList.add(h);
					break;
				}
			}
			lAdater2.notifyDataSetChanged();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before setContentView so the layout inflates with strings in the
		// saved language, which defaults to "en".
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String langPref = prefs.getString("lang", "en");
		Locale langLocal = new Locale(langPref);
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.block_user);
		lView = (ListView) findViewById(R.id.listBlock);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		conDec = new ConnectionDetector(this);
		alertMng = new Alert_Dialog_Manager(this);
		recR = getResources();
		aList.clear();
		// When opened with a user name extra, that user goes into the static list and also becomes
		// the pending user at pos "0".
		if(getIntent().getStringExtra("usrname")!=null){
			HashMap<String, String> hMap = new HashMap<String, String>();
			hMap.put("U_ID", getIntent().getStringExtra("U_ID"));
			hMap.put("usrname", getIntent().getStringExtra("usrname"));
			hMap.put("check", "1");
			aListStatic.add(hMap);
			hMap.put("pos", "0");
			aList.add(hMap);
		}
		blockList = (ListView) findViewById(R.id.blockList);
		lAdater2 = new ListAdapter_II(Block_User.this, aList, 6);
		blockList.setAdapter(lAdater2);
		// Starts the first load, which opens its own progress dialog because progressCheck is
		// still 0.
		getBlockedUsers();
		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		boolean tablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets, layout_pic is resized to messagesIcon's measured size. Sizes are only known
		// after layout, so the work waits for the first global layout pass.
		if (tablet) {
			final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
			if (layout_pic != null) {
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
						layoutParamsView.width = messagesIcon.getWidth();
						layoutParamsView.height = messagesIcon.getHeight();
						layout_pic.setLayoutParams(layoutParamsView);
					}
				});
			}
		}
		// The thumbnail download starts only when a non-empty "u_thumb" is stored.
		if (!prefs.getString("u_thumb", "").equals(""))
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each of the three extras hides its badge when it is "0" and otherwise shows the
			// value. A missing extra makes equals throw.
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge = (TextView) findViewById(R.id.badgeText);
			if (!message.equals("0")) {
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			} else
				tvBadge.setVisibility(View.GONE);

			String noti = intent.getStringExtra("notiCount");
			TextView badgeTextNoti = (TextView) findViewById(R.id.badgeTextNoti);
			if (!noti.equals("0")) {
				badgeTextNoti.setVisibility(View.VISIBLE);
				badgeTextNoti.setText(noti);
			} else
				badgeTextNoti.setVisibility(View.GONE);

			String frd = intent.getStringExtra("friendCount");
			TextView badgeTextNotiFrd = (TextView) findViewById(R.id.badgeTextNotiFrd);
			if (!frd.equals("0")) {
				badgeTextNotiFrd.setVisibility(View.VISIBLE);
				badgeTextNotiFrd.setText(frd);
			} else
				badgeTextNotiFrd.setVisibility(View.GONE);
		}
	};
	private void setAdapter() {
		// A new adapter over blockUserList is built on every successful load instead of notifying
		// an existing one.
		lAdapter = new ListAdapter_III(Block_User.this, blockUserList, 3);
		lView.setAdapter(lAdapter);
	}
	public void homeClick(View view) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "HomeButtonClick> Start Home Screen");
		// CLEAR_TOP returns to an existing Home instance and removes the activities above it.
		startActivity(new Intent(this, Home.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "BackButtonClick> Start Back Screen");
		finish();
	}
	public void socialClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "SocialButtonClick");
		finish();
	}
	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "ProfileButtonClick> Start Profile Screen");
		startActivity(new Intent(Block_User.this, My_Profile.class).putExtra(
				"screen", "settings"));
		finish();
	}
	public void friendsClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "FriendsButtonClick> Start Friends Screen");
		startActivity(new Intent(Block_User.this, Friends.class).putExtra("screen", "settings"));
		finish();
	}
	public void userSearchClick(View v) {
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	public void notificationClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "NotificationsButtonClick> Start Notifications Screen");
		startActivity(new Intent(this, Notifications.class).putExtra("screen", "settings"));
		finish();
	}
	public void messagesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "MessagesButtonClick> Start Messages Screen");
		startActivity(new Intent(this, Messages.class).putExtra("screen", "settings"));
		finish();
	}
	public void blockUserClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Block_User.this, "BlockUserButtonClick");
		// Example: a pending U_ID "42" with a blocked entry whose U_ID is "42" shows the
		// already-blocked alert and sends no request.
		if (conDec.isConnectingToInternet()) {
			if(aList.size()>0){
				for(int j=0;j<blockUserList.size();j++){
					if(aList.get(0).get("U_ID").equals(blockUserList.get(j).get("U_ID"))){
						alertMng.showMessageAlert(getResources().getString(R.string.userAlreadyBlocked), true);
						return;
					}
				}
				new BlockUser().execute();
			}
			else
				alertMng.showMessageAlert(getResources().getString(R.string.bkUserNameAlert), true);
		} else
			alertMng.showMessageAlert(getResources().getString(R.string.no_connection), true);
	}
	/**
	 * Sends the block request for aList's first user. On result "1" it chains into
	 * getBlockedUsers, leaving pDialog open for that task to dismiss.
	 */
	private class BlockUser extends AsyncTask<String, String, String> {
		String userToID;
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared pDialog field, so GetBlockedUsers.onPostExecute can dismiss it
			// after the chained reload.
			pDialog = ProgressDialog.show(Block_User.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
		}
		protected String doInBackground(String... params) {
			String res = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				userToID = aList.get(0).get("U_ID");
				// Both user IDs are base64-encoded, and the function name is passed already
				// encoded.
				String URLGet = Constants.URLGet + "&userID="+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&blockedUserID=" + Constants.encodeBase64(userToID + "") + Constants.reqCode + "&function=YmxvY2tVc2Vy";
				System.out.println("url is:  "+URLGet);
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The text is re-encoded with the platform default charset before parsing, after
				// being decoded as UTF-8.
				InputStream in = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(in);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("BlockedUsersResult");
				System.out.println("node list length:  "+nodeList.getLength());
				// res keeps the Result text of the last BlockedUsersResult element. If there is no
				// such element, res stays null and onPostExecute treats it as a failure. Any
				// exception, including a missing Result child, yields "0".
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						NodeList resultList = fstElmnt.getElementsByTagName("Result");
						res = resultList.item(0).getChildNodes().item(0).getNodeValue();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = "0";
			}
			return res;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Writing the constant first keeps a null result on the failure branch instead of
			// throwing.
			if("1".equals(result)){
				progressCheck=1;
				getBlockedUsers();
			}
			else {
				if(pDialog.isShowing())
					pDialog.dismiss();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}  
	private class GetBlockedUsers extends AsyncTask<String, String, String> {
		/**
		 * Stays null when the response has no BlockedUser elements.
		 */
		ArrayList<HashMap<String, String>> fetched;
		protected void onPreExecute() {
			super.onPreExecute();
			// After a successful block, the dialog from BlockUser is still showing and is reused
			// here.
			if(progressCheck==0)
				pDialog = ProgressDialog.show(Block_User.this,
						recR.getString(R.string.pdialog_title), recR
						.getString(R.string.pdialog_msg), true);
		}
		protected String doInBackground(String... params) {
			String s = "0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String URLGet = Constants.URLGet
						+ "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ Constants.reqCode
						+ "&function=Z2V0QmxvY2tlZFVzZXJz";
				System.out.println("get blocked users: URLGet is:   "+URLGet);
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println(resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream in = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(in);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("BlockedUser");
				System.out.println("nodelist length:  "+nodeList.getLength());
				// An empty result still ends with s = "1", so the screen treats it as success.
				if (nodeList.getLength() != 0) {
					fetched = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						NodeList blockIdList = fstElmnt.getElementsByTagName("BlockID");
						NodeList userIdList = fstElmnt.getElementsByTagName("BlockedUserID");
						NodeList userImgList = fstElmnt.getElementsByTagName("BlockedUserAvatar");
						HashMap<String, String> hMap = new HashMap<String, String>();
						// BlockID, BlockedUserID and BlockedUserAvatar must each hold text.
						// Otherwise the resulting exception turns the whole load into "0".
						hMap.put("blockedId", blockIdList.item(0).getChildNodes()
								.item(0).getNodeValue());
						hMap.put("U_ID", userIdList.item(0).getChildNodes().item(0)
								.getNodeValue());
						hMap.put("blockUserImg", userImgList.item(0).getChildNodes()
								.item(0).getNodeValue());
						// A name is optional: an empty BlockedUserName leaves "usrname" out of the
						// map. The element itself must exist.
						if (fstElmnt.getElementsByTagName("BlockedUserName").item(0).hasChildNodes()) {
							NodeList userNameList = fstElmnt.getElementsByTagName("BlockedUserName");
							hMap.put("usrname", userNameList.item(0).getChildNodes()
									.item(0).getNodeValue());
						}
						fetched.add(hMap);
					}
				}
				s = "1";
			} catch (Exception e) {
				e.printStackTrace();
				s = "0";
			}
			return s;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// pDialog is whichever dialog was opened last, either by this task or by BlockUser.
			if (pDialog.isShowing())
				pDialog.dismiss();
			if (result.equals("1")) {
				// With no fetched entries, blockUserList keeps its previous contents, but the
				// adapter is still rebuilt.
				if (fetched != null) {
					blockUserList.clear();
					blockUserList.addAll(fetched);
				}
				setAdapter();
			}
			if (result.equals("0"))
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
		}
	}
	/**
	 * Offline, no task starts and no dialog opens; only the connection alert is shown.
	 */
	private void getBlockedUsers() {
		if (conDec.isConnectingToInternet())
			new GetBlockedUsers().execute();
		else
			alertMng.showMessageAlert(getResources()
					.getString(R.string.no_connection), true);
	}
	public void searchUserClick(View view) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick> Start AddRecipient Screen");
		// Flags the reload before leaving. This screen is not finished, so onResume runs when the
		// user returns.
		notify=1;
		startActivity(new Intent(this, Add_Recipient.class)
		.putExtra("srch_user", "blck"));
	}
}
