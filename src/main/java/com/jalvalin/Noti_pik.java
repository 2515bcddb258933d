/*
 * Shows one picture or video post, passed in as a string map under the "data" intent extra, with
 * its title, comments and likes, and lets the user like, unlike and comment on it. onCreate reads
 * the map into hMap, starts the main image download, and draws the comment rows and the likes row
 * from the map's keys. hMap is the shared state for the whole screen. The like and comment tasks
 * post to the server, parse the XML reply on a background thread, rewrite hMap, and then redraw
 * from it: setLikeness runs through runOnUiThread, and setCommentUI runs in onPostExecute.
 */
package com.jalvalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Noti_pik extends Activity {
	LinearLayout mainLay;
	/**
	 * Starts at 0 and is set to 1 by moreClick. Once it is 1, setCommentUI draws every comment
	 * instead of only the first three.
	 */
	int layVisible = 0;
	RelativeLayout moreLay;
	/**
	 * Used only for commenter avatars. The main post image goes through ImageLoadTask instead.
	 */
	ImageLoader imgLoader;
	SharedPreferences prefs;
	TextView likeText, likeCount;
	LinearLayout likeLay;
	Resources recR;
	private EditText edComment;
	InputMethodManager imm;
	/**
	 * Post data keyed by strings such as "like", "likeCount", "picID", "bigImg" and "title". The
	 * values of "all_comments" and "likeNames" are JSON array text. parseLikeResult2 replaces the
	 * whole map.
	 */
	HashMap<String, String> hMap;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	/**
	 * The clicked view's tag holds the likers as JSON array text, which is forwarded to LikeList
	 * as "data".
	 */
	View.OnClickListener likeList = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "LikeListClick");
			startActivity(new Intent(Noti_pik.this, LikeList.class).putExtra("data", v.getTag().toString()));
		}
	};
	/**
	 * The tag holds a single user's _ID, which opens that user's profile.
	 */
	View.OnClickListener likeProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "LikeProfileClick");
			startActivity(new Intent(Noti_pik.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};
	/**
	 * Attached to commenter names and avatars, whose tags are set to the comment's "_ID".
	 */
	View.OnClickListener profileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "ProfileClick");
			startActivity(new Intent(Noti_pik.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language code is read from the "GPS" preferences, defaulting to "en". It is applied
		// before setContentView so the layout's strings resolve in that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.social_comment);
		hMap = null;
		conDec = new ConnectionDetector(this);
		alertMng = new Alert_Dialog_Manager(this);
		imgLoader = new ImageLoader(this);
		recR = getResources();
		moreLay = (RelativeLayout) findViewById(R.id.seeMore);
		edComment = (EditText) findViewById(R.id.edComment);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mainLay = (LinearLayout) findViewById(R.id.mainLay);
		// The "data" extra is required. Without it hMap is null and the containsKey call below
		// throws.
		hMap = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		// The presence of a "video" key chooses the video layout. Both branches need a "bigImg"
		// value.
		if (hMap.containsKey("video")) {
			System.out.println("video" + hMap.get("bigImg"));
			RelativeLayout pikL2 = (RelativeLayout) findViewById(R.id.pikLayVideoMain);
			pikL2.setVisibility(View.VISIBLE);
			RelativeLayout pikL = (RelativeLayout) findViewById(R.id.pikLayVideo);
			pikL.setVisibility(View.VISIBLE);
			ImageView bigImgThumb = (ImageView) findViewById(R.id.bigImgThumb);
			bigImgThumb.setVisibility(View.VISIBLE);
			final ImageView bigImg = (ImageView) findViewById(R.id.ivImgVideo);
			// String.matches tests the whole value against the Constants.imagesURLStart pattern. A
			// matching value is fetched as is; any other value is treated as a path and prefixed
			// with Constants.imgURL.
			if (hMap.get("bigImg").matches(Constants.imagesURLStart))
			 new ImageLoadTask(hMap.get("bigImg"), bigImg).execute();

			else
				new ImageLoadTask(Constants.imgURL + hMap.get("bigImg"),bigImg).execute();
			// A click opens Movies_View with "videopath" as URLGet. The raw "bigImg" value is
			// passed without the imgURL prefix.
			bigImg.setTag(hMap.get("videopath"));
			bigImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Noti_pik.this, Movies_View.class);
					browserIntent.putExtra("URLGet", v.getTag().toString());
					browserIntent.putExtra("imgURL", hMap.get("bigImg"));
					startActivity(browserIntent);
				}
			});
			bigImg.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout pikL2 = (RelativeLayout) findViewById(R.id.pikLayVideoMain);
			pikL2.setVisibility(View.VISIBLE);
			final ImageView bigImg = (ImageView) findViewById(R.id.ivImg);
			System.out.println("noti: " + hMap.get("bigImg"));
			if (hMap.get("bigImg").matches(Constants.imagesURLStart))
				 new ImageLoadTask(hMap.get("bigImg"), bigImg).execute();
			else
				new ImageLoadTask(Constants.imgURL + hMap.get("bigImg"),bigImg).execute();
			bigImg.setVisibility(View.VISIBLE);
		}
		TextView postText = (TextView) findViewById(R.id.postText);
		
		if (hMap.containsKey("title")) {
			postText.setText(hMap.get("title"));
			postText.setVisibility(View.VISIBLE);
		}
		// Comment rows are drawn only when the map carries "all_comments". Otherwise mainLay keeps
		// whatever the layout defines.
		if (hMap.containsKey("all_comments"))
			setCommentUI();
		likeText = (TextView) findViewById(R.id.tvLikesTotal);
		likeCount = (TextView) findViewById(R.id.tvlikeCount);
		likeLay = (LinearLayout) findViewById(R.id.likeLay);
		// setLikeness uses likeText, likeCount and likeLay, so it must run after they are looked
		// up.
		setLikeness();
		RelativeLayout reportLay = (RelativeLayout) findViewById(R.id.reportLay);
		reportLay.setVisibility(View.INVISIBLE);
	}
	/**
	 * A "like" value of "0" means the user has not liked the post, so the button reads like; any
	 * other value shows unlike. The likers row is hidden when "likeCount" is missing or "0". When
	 * likeNames holds exactly one entry, the row names that user and links to their profile.
	 * Otherwise it shows the likeCount value and links to the full list: for example, "5" becomes
	 * "5 " followed by the like_people string.
	 */
	private void setLikeness() {
		// "like" must be present, or this throws.
		if (hMap.get("like").equals("0")) {
			likeCount.setText(recR.getString(R.string.like));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		} else {
			likeCount.setText(recR.getString(R.string.unlike));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		}
		if (hMap.containsKey("likeCount")) {
			if (hMap.get("likeCount").equals("0")) {
				likeLay.setVisibility(View.GONE);
				likeLay.setOnClickListener(null);
			} else {
				try {
					JSONArray jaLike = new JSONArray(hMap.get("likeNames").toString());
					if (getIntent().hasExtra("userphotos_check"))
						likeLay.setVisibility(View.VISIBLE);
					else
						likeLay.setVisibility(View.VISIBLE);
					// The one-name branch depends on the length of likeNames, not on the likeCount
					// value. The two can disagree after the decrement in postLike_photo.
					if (jaLike.length() == 1) {
						likeText.setText(jaLike.getJSONObject(0).getString("usrname") + " " + recR.getString(R.string.likes_this));
						likeText.setOnClickListener(likeProfile);
						likeText.setTag(jaLike.getJSONObject(0).getString("_ID"));
					} else {
						likeText.setText((String) hMap.get("likeCount") + " " + recR.getString(R.string.like_people));
						likeText.setOnClickListener(likeList);
						likeText.setTag(jaLike.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else
			likeLay.setVisibility(View.GONE);
	}
	/**
	 * Clears mainLay and rebuilds every row from the "all_comments" JSON. With more than three
	 * comments and the list not yet expanded, only rows 0 to 2 are drawn and seeMore is shown. For
	 * example, 5 comments with layVisible 0 draw three rows, and moreClick later appends rows 3
	 * and 4. Once layVisible is 1, a redraw after a new comment draws all rows again.
	 */
	private void setCommentUI() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLay.removeAllViews();
		try {
			System.out.println("all comment value in setCommentUI menthod:  "+hMap.get("all_comments"));
			JSONArray jaC = new JSONArray(hMap.get("all_comments"));
			if (jaC.length() > 3 && layVisible != 1) {
				moreLay.setVisibility(View.VISIBLE);
				for (int i = 0; i < 3; i++) {
					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView) rowView.findViewById(R.id.time1);
					JSONObject comHash = jaC.getJSONObject(i);
					// Comments built by the two XML parsers always carry "pic", which may be an
					// empty string, so this block runs for them.
					if (comHash.has("pic")) {
						ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						if(comHash.getString("pic").matches(Constants.imagesURLStart))
						   imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						else imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
						ivDp.setTag(comHash.get("_ID"));
						ivDp.setClickable(true);
						ivDp.setOnClickListener(profileClick);
					}
					// Both the name and the avatar carry the commenter's _ID for profileClick.
					tvUSer.setTag(comHash.get("_ID"));
					tvUSer.setClickable(true);
					tvUSer.setOnClickListener(profileClick);
					tvUSer.setText(comHash.getString("usrname"));
					tvComment.setText(comHash.getString("text"));
					tvTime.setText(comHash.getString("date"));
					mainLay.addView(rowView);
				}
			} else {
				for (int i = 0; i < jaC.length(); i++) {
					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView) rowView.findViewById(R.id.time1);
					JSONObject comHash = jaC.getJSONObject(i);
					if (comHash.has("pic")) {
						ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						if(comHash.getString("pic").matches(Constants.imagesURLStart))
						   imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						else imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
						ivDp.setTag(comHash.get("_ID"));
						ivDp.setClickable(true);
						ivDp.setOnClickListener(profileClick);
					}
					tvUSer.setTag(comHash.get("_ID"));
					tvUSer.setClickable(true);
					tvUSer.setOnClickListener(profileClick);
					tvUSer.setText(comHash.getString("usrname"));
					tvComment.setText(comHash.getString("text"));
					tvTime.setText(comHash.getString("date"));
					mainLay.addView(rowView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends comments from index 3 onward under the three rows setCommentUI already drew. It sets
	 * layVisible so later redraws keep the full list. With four or fewer comments only rows from
	 * index 3 are added, and with three or fewer nothing is.
	 */
	public void moreClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "MoreClick");
		layVisible = 1;
		moreLay.setVisibility(View.GONE);
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONArray jaC = new JSONArray(hMap.get("all_comments"));
			for (int i = 3; i < jaC.length(); i++) {
				View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
				TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
				TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
				TextView tvTime = (TextView) rowView.findViewById(R.id.time1);
				JSONObject comHash = jaC.getJSONObject(i);
				if (comHash.has("pic")) {
					ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
					imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
					if(comHash.getString("pic").matches(Constants.imagesURLStart))
						   imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						else imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
					ivDp.setTag(comHash.get("_ID"));
					ivDp.setClickable(true);
					ivDp.setOnClickListener(profileClick);
				}
				tvUSer.setTag(comHash.get("_ID"));
				tvUSer.setClickable(true);
				tvUSer.setOnClickListener(profileClick);
				tvUSer.setText(comHash.getString("usrname"));
				tvComment.setText(comHash.getString("text"));
				tvTime.setText(comHash.getString("date"));
				mainLay.addView(rowView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "BackClick");
		finish();
	}
	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "HomeClick");
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	/**
	 * Sends nothing when offline; only the network alert is shown.
	 */
	public void likeClick(View v) {
		if (conDec.isConnectingToInternet())
			new postLike_photo().execute();
		else
			alertMng.showNetAlert();
	}
	/**
	 * Likes or unlikes the post on the server, then updates hMap and the likes row from the XML
	 * reply. A reply with a Result element is handled by parseLikeResult1. Any other reply is read
	 * as PictureDetails by parseLikeResult2.
	 */
	public class postLike_photo extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... urls) {
			String returnRes = "0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String function;
				// The current "like" value picks the call: "0" sends likePicture, and anything
				// else sends removeLikePicture.
				if (hMap.get("like").equals("0")){
					System.out.println("noti: like");
					function = Constants.encodeBase64("likePicture");
				}
				else{
					System.out.println("noti: unlike");
					function = Constants.encodeBase64("removeLikePicture");
				}
				// Every parameter is base64-encoded by Constants.encodeBase64. The user id comes
				// from the "_ID" preference and is "" when unset.
				String url = Constants.URLGet+"&userID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
							+ "&pictureID=" + Constants.encodeBase64(hMap.get("picID"))
							+ "&function=" + function+Constants.reqCode;
				System.out.println("Like URLGet is:  "+url);
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				System.out.println("response " + res);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(res.getBytes());
				Document doc = db.parse(is);
				doc.getDocumentElement().normalize();
				NodeList nodeList = null;
				nodeList = doc.getElementsByTagName("Result");
				// In the Result path, parseLikeResult1 has already set "like" to "0". A result of
				// "1" also lowers likeCount by one: "4" becomes "3". A missing likeCount makes
				// Integer.valueOf throw, and the catch below returns "0".
				if (nodeList.getLength() != 0) {
					returnRes = parseLikeResult1(nodeList);
					if (returnRes.equals("1")) {
						hMap.put("likeCount", "" + (Integer.valueOf(hMap.get("likeCount")) - 1));
						// setLikeness touches views, so it is posted to the UI thread. hMap itself
						// is written here, on the background thread.
						runOnUiThread(new Runnable() {
							public void run() {
								setLikeness();
							}
						});
					}
				} else {
					// Only the likes row is redrawn here, even though parseLikeResult2 also
					// rebuilds "all_comments".
					nodeList = doc.getElementsByTagName("PictureDetails");
					returnRes = parseLikeResult2(nodeList);
					if (returnRes.equals("1")) {
						runOnUiThread(new Runnable() {
							public void run() {
								setLikeness();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				returnRes = "0";
			}
			return returnRes;
		}
		/**
		 * The result is only logged. All UI updates happen inside doInBackground through
		 * runOnUiThread.
		 */
		protected void onPostExecute(final String result) {
			System.out.println("result is:  "+result);
		}
	}
	/**
	 * Returns the text of the first result element inside the first Result element. It returns ""
	 * if any part of that path is missing. The "like" flag is reset to "0" whatever the result
	 * text says.
	 */
	public String parseLikeResult1(NodeList nodeList) {
		String postType = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			NodeList siteList = fstElmnt.getElementsByTagName("result");
			Element element = (Element) siteList.item(0);
			siteList = element.getChildNodes();
			postType = siteList.item(0).getNodeValue();
			System.out.println("pos type " + postType);
			hMap.put("like", "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postType;
	}
	/**
	 * Replaces hMap with a new map built from the PictureDetails element. Only "picID" and "like"
	 * are carried over, so keys such as "title", "video" and an old "likeCount" are gone unless
	 * the reply supplies them again. "like" is then flipped, so "0" becomes "1" and anything else
	 * becomes "0". Returns "1" only when every step succeeds.
	 */
	private String parseLikeResult2(NodeList nodeList) {
		String returnRes = "0";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			String id = hMap.get("picID");
			String likeS = hMap.get("like");
			hMap = new HashMap<String, String>();
			hMap.put("picID", id);
			hMap.put("like", likeS);
			NodeList likeList;
			Element fstElmntC;
			Node nodeC;
			// A missing Comments element makes item(0) null and throws here. The catch then
			// returns "0", and hMap has already been swapped for the partial map.
			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", "" + likeList.getLength());
				JSONArray jaComment = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {
					nodeC = (Node) likeList.item(a);
					fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
					// UserID, UserName and Date must each have a text child. Avatar and
					// CommentText fall back to "".
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes())
						joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
					else
						joC.put("pic", "");
					if (fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes())
						joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
					else
						joC.put("text", "");
					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());
					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());
			}
			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {
				// Counts every User element under PictureDetails. When Likes has no children,
				// likeCount stays unset and setLikeness hides the row.
				likeList = fstElmnt.getElementsByTagName("User");
				hMap.put("likeCount", "" + likeList.getLength());
				JSONArray jaLike = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {
					nodeC = (Node) likeList.item(a);
					fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					jaLike.put(joC);
				}
				hMap.put("likeNames", jaLike.toString());
			}
			if (hMap.get("like").equals("0"))
				hMap.put("like", "1");
			else
				hMap.put("like", "0");
			hMap.put("userphotos_check", "yes");
			// The image now comes from the "img" intent extra, not from the old map's "bigImg",
			// and is null when that extra is absent.
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			// Reads the first id element's text, and throws if it has none.
			hMap.put("picture_id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
			returnRes = "1";
			System.out.println("-----------  "+hMap.get("like"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnRes;
	}
	/**
	 * Hides the keyboard first. Blank or whitespace-only input sends nothing.
	 */
	public void sendClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(Noti_pik.this, "SendClick");
		imm.hideSoftInputFromWindow(edComment.getWindowToken(), 0);
		if (edComment.getText().toString().trim().length() != 0) {
			if (conDec.isConnectingToInternet())
				new commentWS_photo().execute();
			else
				alertMng.showNetAlert();
		}
	}
	/**
	 * onPreExecute runs on the UI thread, so commentText is captured and the field cleared before
	 * doInBackground reads it. The reply's addCommentPicture element updates "all_comments"
	 * through parseLikeResult_c2. onPostExecute then redraws the comments on the UI thread only
	 * when the result is "1".
	 */
	public class commentWS_photo extends AsyncTask<String, Void, String> {
		JSONObject comHash = new JSONObject();
		String commentText;
		protected String doInBackground(String... urls) {
			String returnRes = "0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// Here Constants.reqCode comes before the function parameter, while postLike_photo
				// appends it after the function.
				String url = Constants.URLGet+"&userIPAddress="+Constants.encodeBase64(Constants.getLocalIpAddress())+"&userID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&pictureID=" + Constants.encodeBase64(hMap.get("picID"))
						+ "&commentText=" + Constants.encodeBase64(commentText) + Constants.reqCode+"&function="+Constants.encodeBase64("commentPicture");
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				System.out.println("data received "+res);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(res.getBytes());
				Document doc = db.parse(is);
				doc.getDocumentElement().normalize();
				NodeList nodeList = null;
				nodeList = doc.getElementsByTagName("addCommentPicture");
				if (nodeList.getLength() != 0) {
					// A reply with no addCommentPicture element leaves returnRes at "0", so no
					// redraw happens.
					returnRes = parseLikeResult_c2(nodeList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnRes;
		}

		protected void onPostExecute(final String result) {
			// Because layVisible is kept, a list the user already expanded stays expanded after
			// the redraw.
			if (result.equals("1"))
				setCommentUI();
		}

		protected void onPreExecute() {
			commentText = edComment.getText().toString().trim();
			edComment.setText("");
			super.onPreExecute();
		}
	}
	/**
	 * Updates "commentCount" and "all_comments" in place, leaving the map's other keys alone. It
	 * also resets "bigImg" from the "img" extra. When Comments has no children it still returns
	 * "1", and the old comment list is redrawn unchanged.
	 */
	private String parseLikeResult_c2(NodeList nodeList) {
		String returnRes = "0";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", "" + likeList.getLength());
				JSONArray jaComment = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {
					Node nodeC = (Node) likeList.item(a);
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes())
						joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
					else
						joC.put("pic", "");
					if (fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes())
						joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
					else
						joC.put("text", "");
					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());
					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());
			}
			hMap.put("userphotos_check", "yes");
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			returnRes = "1";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnRes;
	}
	
	/**
	 * Downloads the URL with HttpURLConnection and decodes the stream with BitmapFactory. The
	 * result is posted to the given ImageView.
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		 private String url;
		 private ImageView imageView;

		 public ImageLoadTask(String url, ImageView imageView) {
		     this.url = url;
		     this.imageView = imageView;
		 }

		 @Override
		 protected Bitmap doInBackground(Void... params) {
		     HttpURLConnection connection = null;
		     InputStream input = null;
		     try {
		         URL urlConnection = new URL(url);
		         connection = (HttpURLConnection) urlConnection
		            .openConnection();
		         connection.setDoInput(true);
		         connection.connect();
		         input = connection.getInputStream();
		         Bitmap myBitmap = BitmapFactory.decodeStream(input);
		         return myBitmap;
		     } catch (Exception e) {
		         e.printStackTrace();
		     } finally {
		         if (input != null) {
		             try {
		                 input.close();
		             } catch (Exception e) {
		                 e.printStackTrace();
		             }
		         }
		         if (connection != null)
		             connection.disconnect();
		     }
		     // Reached only after an exception. onPostExecute then sets a null bitmap, which
		     // clears the view, as does a stream that BitmapFactory cannot decode.
		     return null;
		 }

		 @Override
		 protected void onPostExecute(Bitmap result) {
		     super.onPostExecute(result);
		     imageView.setImageBitmap(result);
		 }
		}
}
