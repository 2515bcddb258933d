/*
 * Shows one social post passed in the intent extra "aList" as a string map: poster name and
 * avatar, time, title, an optional picture or video thumbnail, the comment list and the like
 * summary. The user can like or unlike, comment, or report the post. Each of these runs as an
 * AsyncTask that sends a POST to Constants.URLGet with Base64-encoded query parameters and parses
 * the XML reply. The like and comment replies go through parseLikeResult, which builds a fresh map
 * from the first Post element and replaces hMap, and then setLikeness or setCommentUI redraws from
 * that map. hMap is the one piece of state shared between the UI thread and the worker threads,
 * and every screen section reads its values by fixed string keys.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Social_Comment_Noti extends Activity {
	LinearLayout mainLay, likeLay;
	private EditText edComment;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	/**
	 * The post being shown, keyed by names such as PostID, UserName, UserImg, bigImg, PostType,
	 * created, title, all_comments (a JSON array string), like, likeCount, likeNames, like_ID,
	 * like_type, CommentID and Comment_Type. parseLikeResult replaces the whole reference on a
	 * worker thread instead of editing it, and volatile makes the new reference visible to the UI
	 * thread.
	 */
	volatile HashMap<String, String> hMap;
	ImageLoader imgLoader;
	TextView likeText, likeCount;
	RelativeLayout moreLay;
	InputMethodManager imm;
	SharedPreferences prefs;
	Resources recR;
	/**
	 * Stays 0 until moreClick sets it to 1, and nothing resets it. Once it is 1, setCommentUI
	 * draws every comment instead of only the first three.
	 */
	int layVisible = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The language code stored under "lang" in the "GPS" preferences, defaulting to "en",
		// picks the locale for this screen.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String language = prefs.getString("lang", "en");
		// Force init languages to local use
		Locale locale;
		locale = new Locale(language);
		// The locale is applied before setContentView so the inflated layout and later getString
		// calls resolve in the chosen language. The Configuration is new and carries only the
		// locale.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			
		setContentView(R.layout.social_comment);
		hMap = null;
		conDec = new ConnectionDetector(this);
		alertMng = new Alert_Dialog_Manager(this);
		imgLoader = new ImageLoader(this);
		recR = getResources();
		moreLay = (RelativeLayout)findViewById(R.id.seeMore);
		mainLay = (LinearLayout)findViewById(R.id.mainLay);
		edComment = (EditText)findViewById(R.id.edComment);
		// The unchecked cast assumes the extra is a HashMap of strings. If the extra is missing,
		// hMap is null and the next hMap.get throws.
		hMap = (HashMap<String, String>) getIntent().getSerializableExtra("aList");
		
		RelativeLayout reportLay = (RelativeLayout)findViewById(R.id.reportLay);
		reportLay.setOnClickListener(reportClick);
		// The post id is kept on the report view's tag, and reportClick reads it back from there.
		// String concatenation turns a missing PostID into the text "null".
		reportLay.setTag(""+hMap.get("PostID"));
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		TextView userName = (TextView)findViewById(R.id.userName);
		userName.setText(hMap.get("UserName"));
		
		// Set User Img
		ImageView ivProfile = (ImageView)findViewById(R.id.ivDp);
		if(hMap.containsKey("UserImg")) {
			// String.matches tests the whole value against the Constants.imagesURLStart pattern.
			// On a match the value is used as is; otherwise it is treated as a path and prefixed
			// with Constants.imgURL. The same rule is applied to the big image and to comment
			// avatars.
			if(hMap.get("UserImg").matches(Constants.imagesURLStart)){
				imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
			}else{
				imgLoader.DisplayImage(Constants.imgURL+hMap.get("UserImg"), ivProfile);
			}
		}

		if (hMap.containsKey("bigImg")) {// set image thumb of the link to imageview
			((RelativeLayout)findViewById(R.id.pikLayVideoMain)).setVisibility(View.VISIBLE);
			// Any PostType containing "video", such as "videos" and "videos.like" from
			// parseLikeResult, takes the video layout. All other types show bigImg as a plain
			// picture.
			if (hMap.get("PostType").contains("video")) {
				((RelativeLayout)findViewById(R.id.pikLayVideo)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.bigImgThumb)).setVisibility(View.VISIBLE);
				ImageView bigImg = (ImageView) findViewById(R.id.ivImgVideo);
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"), bigImg);
				}

				// The video path rides on the thumbnail's tag, and the click handler passes it as
				// "URLGet" to Movies_View.
				bigImg.setTag(hMap.get("videopath"));
				bigImg.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Intent browserIntent = new Intent(Social_Comment_Noti.this, Movies_View.class);
						browserIntent.putExtra("URLGet", arg0.getTag().toString());
						startActivity(browserIntent);
					}
				});
			} else {
				ImageView bigImg = (ImageView) findViewById(R.id.ivImg);
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"), bigImg);
				}
				bigImg.setVisibility(View.VISIBLE);
				bigImg.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// The map is read at click time, so after a refresh this opens the bigImg
						// of the newest map. The whole map and a position of "-1" go along as
						// extras.
						startActivity(new Intent(Social_Comment_Noti.this, Social_Big_Image.class).putExtra("img", hMap.get("bigImg")).putExtra("aList", hMap).putExtra("position", "-1"));
					}
				});
			}
		} 
		
		TextView userTime = (TextView)findViewById(R.id.userTime);
		userTime.setText(hMap.get("created"));
		
		TextView postText = (TextView)findViewById(R.id.postText);
		if(hMap.containsKey("title")) {
			postText.setText(hMap.get("title"));
			postText.setVisibility(View.VISIBLE);
		}
		
		// Comments are drawn only when the map carries all_comments; otherwise mainLay keeps
		// whatever the layout defines.
		if(hMap.containsKey("all_comments")){
			setCommentUI();
		}
		
		likeText = (TextView)findViewById(R.id.tvLikesTotal);
		likeCount = (TextView)findViewById(R.id.tvlikeCount);
		likeLay = (LinearLayout)findViewById(R.id.likeLay);
		// Must run after the three like views are looked up, because setLikeness writes into them.
		setLikeness();
	}
	
	/**
	 * Draws the like state from hMap. The "like" value "0" means the user has not liked the post,
	 * so the button offers like; any other value offers unlike, and both keep the same icon.
	 * postLike reads the same value to choose between liking and removing the like.
	 */
	private void setLikeness() {
		if(hMap.get("like").equals("0")){
			likeCount.setText(recR.getString(R.string.like));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		}else{
			likeCount.setText(recR.getString(R.string.unlike));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		}
		
		// A missing or "0" likeCount hides the summary. Otherwise likeNames is parsed, and any
		// parse error is swallowed, leaving the summary visible with its previous text.
		if(hMap.containsKey("likeCount")){
			if(hMap.get("likeCount").equals("0")){
				likeLay.setVisibility(View.GONE);
				likeLay.setOnClickListener(null);
			}else{ 
				try{
					JSONArray jaLike = new JSONArray(hMap.get("likeNames").toString());
					likeLay.setVisibility(View.VISIBLE);
					// The branch depends on the array length, not on likeCount. With one liker the
					// text is "<usrname> " plus likes_this, and the tag holds that user's _ID for
					// likeProfile. With, say, likeCount "3" and three entries, the text is "3 "
					// plus like_people, and the tag holds the whole JSON array for likeList.
					if(jaLike.length()==1){
						likeText.setText(jaLike.getJSONObject(0).getString("usrname")+" "+recR.getString(R.string.likes_this));
						likeText.setOnClickListener(likeProfile);
						likeText.setTag(jaLike.getJSONObject(0).getString("_ID"));
					}else {
						likeText.setText((String)hMap.get("likeCount")+" "+recR.getString(R.string.like_people));
						likeText.setOnClickListener(likeList);
						likeText.setTag(jaLike.toString());
					}
				}catch(Exception e){}
			}
		}else{
			likeLay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the comment list from the all_comments JSON string after clearing mainLay, so it
	 * can be called again after each refresh. Example: with 5 comments and layVisible 0, rows 0 to
	 * 2 are drawn and the see-more bar is shown, and moreClick later appends rows 3 and 4. With 3
	 * or fewer comments, or after expanding, every comment is drawn.
	 */
	private void setCommentUI() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mainLay.removeAllViews();
		try{
			JSONArray jaC = new JSONArray(hMap.get("all_comments"));
			if(jaC.length()>3 && layVisible!=1){
				moreLay.setVisibility(View.VISIBLE);
				for(int i=0; i<3; i++){
					// attachToRoot is false, so the row gets mainLay's layout params but is added
					// explicitly by addView at the end of the loop.
					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView)rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView)rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView)rowView.findViewById(R.id.time1);
					
					// Each comment object needs usrname, text and date. "pic" and "_ID" are
					// optional here: without "pic" the avatar keeps the layout's default and gets
					// no click handler.
					JSONObject comHash = (JSONObject)jaC.getJSONObject(i);
					
					if(comHash.has("pic")){
						ImageView ivDp = (ImageView)rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						
						if(comHash.getString("pic").matches(Constants.imagesURLStart)){
							imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						}else{
							imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
						}
						// The commenter's _ID goes on the tag, and profileClick sends it to
						// My_Profile as "U_ID".
						ivDp.setTag(comHash.get("_ID"));
						ivDp.setClickable(true);
						ivDp.setOnClickListener(profileClick);
					}
					
					// The name is always clickable, even when the comment has no avatar.
					tvUSer.setTag(comHash.get("_ID"));
					tvUSer.setClickable(true);
					tvUSer.setOnClickListener(profileClick);
					tvUSer.setText(comHash.getString("usrname"));
					tvComment.setText(comHash.getString("text"));
					tvTime.setText(comHash.getString("date"));

					mainLay.addView(rowView);
				}
			}else{
				for(int i=0; i<jaC.length(); i++){
					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView)rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView)rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView)rowView.findViewById(R.id.time1);
					
					JSONObject comHash = (JSONObject)jaC.getJSONObject(i);
					
					if(comHash.has("pic")){
						ImageView ivDp = (ImageView)rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						
						if(comHash.getString("pic").matches(Constants.imagesURLStart)){
							imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						}else{
							imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
						}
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
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a View so it can serve as a view click handler. It sets layVisible first so later
	 * redraws show everything, hides the bar, and appends only indices 3 onward. This assumes
	 * setCommentUI already drew rows 0 to 2.
	 */
	public void moreClick(View v) {
		layVisible = 1;
		moreLay.setVisibility(View.GONE);
		try{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			JSONArray jaC = new JSONArray(hMap.get("all_comments"));
			for(int i=3;i<jaC.length(); i++){
				View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
				TextView tvUSer = (TextView)rowView.findViewById(R.id.user1);
				TextView tvComment = (TextView)rowView.findViewById(R.id.userComment1);
				TextView tvTime = (TextView)rowView.findViewById(R.id.time1);
				
				JSONObject comHash = (JSONObject)jaC.getJSONObject(i);
				
				if(comHash.has("pic")){
					ImageView ivDp = (ImageView)rowView.findViewById(R.id.ivDp);
					imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
					
					if(comHash.getString("pic").matches(Constants.imagesURLStart)){
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
					}else{
						imgLoader.DisplayImage(Constants.imgURL+comHash.getString("pic"), ivDp);
					}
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
		}catch(Exception e){e.printStackTrace();}
	}
	
	public void backClick(View v) {
		finish();
	}
	
	public void homeClick(View v) {
		// With FLAG_ACTIVITY_CLEAR_TOP, if Home is already in the task, the activities above it
		// are finished and Home comes to the front instead of a new copy being stacked.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * The keyboard is hidden on every tap. Text that is empty after trimming sends nothing and
	 * shows no message, and when the connection check fails only the network alert is shown.
	 */
	public void sendClick(View v) {
		imm.hideSoftInputFromWindow(edComment.getWindowToken(), 0);
		if(edComment.getText().toString().trim().length()!=0){
			if(conDec.isConnectingToInternet()){
				new commentWS().execute();
			}else{
				alertMng.showNetAlert();
			}
		}
	}
	
	/**
	 * The like and unlike direction is decided inside postLike from hMap's current "like" value,
	 * so the same tap toggles.
	 */
	public void likeClick(View v) {
		if(conDec.isConnectingToInternet()){
			new postLike().execute();
		}else{
			alertMng.showNetAlert();
		}
	} 
	
	/**
	 * The tag holds the JSON array of likers written by setLikeness, and it is passed to LikeList
	 * as "data".
	 */
	OnClickListener likeList = new OnClickListener() {
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Social_Comment_Noti.this, "LikeListClick");
			startActivity(new Intent(Social_Comment_Noti.this, LikeList.class).putExtra("data", v.getTag().toString()));
		}
	};
	
	OnClickListener likeProfile = new OnClickListener() {
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Social_Comment_Noti.this, "LikeProfileClick");
			startActivity(new Intent(Social_Comment_Noti.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};
	
	/**
	 * Toggles the user's like on the post, then refreshes hMap from the server's reply. It returns
	 * "1" only when parseLikeResult succeeds; any other result leaves the screen unchanged without
	 * a message.
	 */
	public class postLike extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				String function;
				// The current "like" value picks one of two fixed function values: "0" sends the
				// first, anything else sends the second.
				if(hMap.get("like").equals("0")){
					function = "bGlrZVNOUG9zdA%3D%3D";
				}else{
					function = "cmVtb3ZlTGlrZVNOUG9zdA%3D%3D";
				}
				// Every parameter is Base64-encoded by Constants.encodeBase64 and placed in the
				// query string, so the POST carries no body. The user id comes from the "_ID"
				// preference, defaulting to an empty string.
				String url = Constants.URLGet+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&likeID="+Constants.encodeBase64(hMap.get("like_ID"))+"&likeType="+Constants.encodeBase64(hMap.get("like_type"))+"&postID="+Constants.encodeBase64(hMap.get("PostID"))+Constants.reqCode+"&function="+function;
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Each task builds its own DefaultHttpClient, so its connection manager is shut
				// down once the body has been read into a string.
				httpclient.getConnectionManager().shutdown();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();      
				DocumentBuilder db = dbf.newDocumentBuilder();
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the UTF-8 decode above.
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				
				// normalize merges adjacent text nodes, so getChildNodes().item(0) on an element
				// in parseLikeResult holds that element's whole text.
				doc.getDocumentElement ().normalize ();
				NodeList nodeList = doc.getElementsByTagName("Post");
				
				// Only the first Post element is used. A reply with none, or any exception, yields
				// "0".
				if (nodeList.getLength() != 0) {
					return parseLikeResult(nodeList);
				} else {
					return "0";
				}
			}catch(Exception e){
				e.printStackTrace();
				return "0";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Comparing the literal first also covers a null result from a failed parse.
			if("1".equals(result)){
				setLikeness();
			}
		}
	}
	
	/**
	 * Runs on the worker thread of postLike and commentWS. It builds a new map from the first Post
	 * element in a local variable that shadows the field, and assigns it to the field only at the
	 * very end. A failure anywhere therefore leaves the old map in place and returns null, and
	 * success returns "1".
	 */
	public String parseLikeResult(NodeList nodeList){
		try{
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			HashMap<String, String> hMap = new HashMap<String, String>();
			// PostType, CommentID, Comment_Type, Comments, UserLikesPost, LikeID, Like_Type, Likes
			// and PostID must exist, because item(0) is null for a missing tag and the resulting
			// exception makes the method return null. For PostType, UserLikesPost and PostID the
			// element must also have text.
			String postType = fstElmnt.getElementsByTagName("PostType").item(0).getChildNodes().item(0).getNodeValue();
			hMap.put("PostType", postType);
			
			// An empty CommentID or Comment_Type element is stored as an empty string instead of
			// being left out, since commentWS sends both values back.
			if(fstElmnt.getElementsByTagName("CommentID").item(0).hasChildNodes()) hMap.put("CommentID", fstElmnt.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
			else hMap.put("CommentID", "");
			if(fstElmnt.getElementsByTagName("Comment_Type").item(0).hasChildNodes()) hMap.put("Comment_Type", fstElmnt.getElementsByTagName("Comment_Type").item(0).getChildNodes().item(0).getNodeValue());
			else hMap.put("Comment_Type", "");
			
			if(fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()){
				// getElementsByTagName searches all descendants of the Post, so every Comment
				// element under it is collected, not only those directly inside Comments.
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				JSONArray jaComment = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					// This is written on every pass with the same total, so commentCount exists
					// only when at least one Comment element is found.
					hMap.put("commentCount", ""+likeList.getLength());
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
							
					// Each Comment needs non-empty UserID, UserName, Avatar, CommentText and Date.
					// An empty one makes item(0) null, and the exception aborts the whole parse.
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}
				// The comments are stored as a JSON array string using the _ID, usrname, pic, text
				// and date keys that setCommentUI reads back.
				hMap.put("all_comments", jaComment.toString());
			}
			
			// The "0" or non-"0" value drives both setLikeness's label and postLike's choice of
			// function.
			hMap.put("like", fstElmnt.getElementsByTagName("UserLikesPost").item(0).getChildNodes().item(0).getNodeValue());
			if(fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes()) hMap.put("like_ID", fstElmnt.getElementsByTagName("LikeID").item(0).getChildNodes().item(0).getNodeValue());
			else hMap.put("like_ID", "");
			if(fstElmnt.getElementsByTagName("Like_Type").item(0).hasChildNodes()) hMap.put("like_type", fstElmnt.getElementsByTagName("Like_Type").item(0).getChildNodes().item(0).getNodeValue());
			else hMap.put("like_type", "");
			
			if(fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()){
				NodeList likeList = fstElmnt.getElementsByTagName("User");
				// likeCount is the number of User elements under the Post, kept as a string.
				// setLikeness hides the summary when it is "0" and otherwise reads likeNames.
				hMap.put("likeCount", ""+likeList.getLength());
				JSONArray jaLike = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
							
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());

					jaLike.put(joC);
				}
				hMap.put("likeNames", jaLike.toString());
			}
			
			hMap.put("PostID", fstElmnt.getElementsByTagName("PostID").item(0).getChildNodes().item(0).getNodeValue());
			
			// Each known PostType maps its own tags onto the shared keys, especially bigImg:
			// videothumb for the video types, lastalbumimage, image, avatarpic or coverpic for the
			// picture types, and none for album.like and albums.comment. Only the like and comment
			// sections are redrawn after a refresh, so the header keeps what onCreate drew.
			if(postType.equals("profile")){
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("videos")){
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				
				if(fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes())
					hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
				
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				// For the video types, title falls back to videotitle only when the title element
				// is empty.
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				else if(fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("videos.like")){
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				else if(fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes())
					hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("sharedpicinalbum")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("lastalbumimage").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("lastalbumimage").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("album.like")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("uploadedpic")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("imagecaption").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("imagecaption").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("image").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("albums.comment")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("profile.avatar.upload")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("avatarpic").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("avatarpic").item(0).getChildNodes().item(0).getNodeValue());
			}else if(postType.equals("cover.upload")){
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("coverpic").item(0).hasChildNodes())
					hMap.put("bigImg", fstElmnt.getElementsByTagName("coverpic").item(0).getChildNodes().item(0).getNodeValue());
			}else{
				// Any unrecognized PostType is stored as "profile" and read with the profile tags.
				hMap.put("PostType", "profile");
				if(fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes())
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes())
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if(fstElmnt.getElementsByTagName("title").item(0).hasChildNodes())
					hMap.put("title", ""+Html.fromHtml(fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue()));
				if(fstElmnt.getElementsByTagName("content").item(0).hasChildNodes())
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
			}
			// The field's reference is replaced only after every read above has succeeded.
			this.hMap = hMap;
			return "1";
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Posts the typed comment and redraws the comment list from the refreshed map. onPreExecute
	 * captures the trimmed text and clears the field on the UI thread before the request. On any
	 * result other than "1", the text is put back only if the user has not typed something new,
	 * and the failure alert is shown.
	 */
	public class commentWS extends AsyncTask<String, Void, String> {
		JSONObject comHash = new JSONObject();
		String commentText;

		@Override
		protected void onPreExecute() {
			commentText = edComment.getText().toString().trim();
			edComment.setText("");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				
				// The request also carries the device address from Constants.getLocalIpAddress,
				// together with CommentID and Comment_Type from the current map. All of them are
				// Base64-encoded like the like request.
				String url = Constants.URLGet+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&commentID="+Constants.encodeBase64(hMap.get("CommentID"))+"&commentType="+Constants.encodeBase64(hMap.get("Comment_Type"))+"&userIPAddress="+Constants.encodeBase64(Constants.getLocalIpAddress())+"&commentText="+Constants.encodeBase64(commentText)+"&postID="+Constants.encodeBase64(hMap.get("PostID"))+Constants.reqCode+"&function=Y29tbWVudFNOUG9zdA%3D%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				httpclient.getConnectionManager().shutdown();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();      
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				
				doc.getDocumentElement ().normalize ();
				NodeList nodeList = doc.getElementsByTagName("Post");
				// No Post element returns null, a failed parse returns null, and an exception
				// returns "0". onPostExecute treats all three as failure.
				if (nodeList.getLength() != 0) return parseLikeResult(nodeList);
				else return null;
			}catch(Exception e){
				e.printStackTrace();
				return "0";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only the comment list is redrawn here; the like summary keeps its old text even
			// though hMap now holds fresh like data.
			if("1".equals(result)) setCommentUI();
			else {
				if(edComment.getText().length()==0) edComment.setText(commentText);
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}
	
	OnClickListener profileClick = new OnClickListener() {
		public void onClick(View v) {
			// The tag holds a user id set by setCommentUI or moreClick.
			startActivity(new Intent(Social_Comment_Noti.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};
	
	OnClickListener reportClick = new OnClickListener() {
		public void onClick(final View v) {
			// The tag holds the PostID stored in onCreate.
			showPasswordalert(v.getTag().toString());
		}
	};
	
	/**
	 * Asks for a report reason in a single-line text field. The report button closes the dialog
	 * and starts reportPost with the post id and the reason, even when the reason is empty.
	 * Cancel, or back because the dialog is cancelable, just closes it.
	 */
	private void showPasswordalert(final String postID) {
		final EditText edPwd = new EditText(this);
		edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edPwd.setSingleLine();
		edPwd.setHint(recR.getString(R.string.reason_hint));
		AlertDialog.Builder alert = new AlertDialog.Builder(Social_Comment_Noti.this);
		alert.setView(edPwd);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.report_post));
		alert.setPositiveButton(recR.getString(R.string.report), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.cancel();
				new reportPost().execute(new String[]{postID, edPwd.getText().toString()});
			}
		});
		
		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.cancel();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Reports the post with the user's reason and shows a success or failure alert. It never
	 * returns null, so onPostExecute can call equals on the result directly.
	 */
	public class reportPost extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();

				// The reporter id, post id and reason are Base64-encoded into the query string, as
				// in the other requests.
				String url = Constants.URLGet + "&reportingUserID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&postID=" + Constants.encodeBase64(urls[0]) + "&reasontext=" + Constants.encodeBase64(urls[1]) + Constants.reqCode + "&function=cmVwb3J0U05Qb3N0";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				httpclient.getConnectionManager().shutdown();
				System.out.println(url + "\n" + resData);
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();      
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);											
				
				doc.getDocumentElement ().normalize ();
				NodeList nodeList = doc.getElementsByTagName("Reporting");
				
				// The result is "1" as soon as any Reporting element has a Result of "1". No
				// Reporting element, no match, or a Result with no text (the exception is caught)
				// gives "0".
				if(nodeList.getLength() != 0){
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						if(fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue().equals("1")) return "1";
					}
					return "0";
				}else return "0";
			}catch(Exception e){
				e.printStackTrace();
				return "0";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("1")) alertMng.showMessageAlert(recR.getString(R.string.report_post_success), true);
			else alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
		}
	}
}
