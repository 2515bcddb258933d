/*
 * Shows one user's profile as a pull-to-refresh list whose row 0 is a header map and whose other
 * rows are post maps, all loaded by getProfile: the first page fetches the header and up to 20
 * posts, and reaching the list's end fetches the next 20 after the last PostID seen. postID,
 * loadmore and pDialog are shared state that decide whether a load is a first page, whether paging
 * may start and how a finished load is closed. Static flags set by other screens are read in
 * onStart and onResume to patch rows or reload. Picked pictures are downscaled, JPEG-compressed
 * and Base64-encoded, then uploaded by updateDp or handed to SetCoverPic.
 */
package com.jalvalin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A user's profile: row 0 is the header (getUserDetails), the other rows are the user's wall
 * (getLatestPostsUser, paged by the last PostID like the feed). Without a "U_ID" extra it shows
 * the own profile. MyProfileAdapter draws the rows and calls back hashtagClick and changePik.
 */
public class My_Profile extends Activity {

	PullToRefreshListView lView;
	MyProfileAdapter lAdapter;
	/**
	 * Row 0 is the header map once the first page has loaded; later rows are posts.
	 * MyProfileAdapter draws from this same list.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	/**
	 * Shown for first loads, reloads, paging and picture upload; getProfile.onPostExecute treats a
	 * showing dialog as the sign the load was not a pull-to-refresh.
	 */
	ProgressDialog pDialog;
	SharedPreferences prefs;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	Resources recR;
	ImageButton ibMap;
	TextView tvMap;

	// Id of the profile shown
	String userID;
	// Last PostID shown, empty for the first page (which also reloads the header)
	String postID = "";
	/**
	 * 1 while a next page loads or after a page came back empty; onLastItemVisible starts no
	 * paging while it is 1.
	 */
	int loadmore = 0;

	/**
	 * Picker request codes, read back in onActivityResult.
	 */
	static final int REQUEST_DP = 1, REQUEST_COVER = 2;

	@Override
	public void onStart() {
		super.onStart();
		// A like changed in Social_Big_Image (opened from a row of this list)
		if (Social_Net.pos_tag != -1 && Social_Big_Image.pos_update >= 0
				&& Social_Big_Image.pos_update < aList.size()) {
			// pos_update indexes this activity's aList and is bounds-checked above; pos_tag goes
			// back to -1 below so the change is applied once.
			HashMap<String, String> hmap = aList.get(Social_Big_Image.pos_update);
			hmap.put("likeCount", Social_Big_Image.like_update);
			hmap.put("like", Social_Big_Image.like_val_update);
			lAdapter.notifyDataSetChanged();
			Social_Net.pos_tag = -1;
		}
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so the badge receiver only hears broadcasts
		// while this screen is in front.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for local broadcasts with the action "my-event".
		LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver,
				new IntentFilter("my-event"));

		// Something was published (on this wall or elsewhere) or a picture deleted: reload from
		// the first page, unless a load is already running
		if (Social_Net.postSuccess == 1 || Photos.bigImageOpen2 == 1) {
			// Both flags are cleared even when no reload follows, so a skipped reload is not
			// retried on the next resume.
			Social_Net.postSuccess = 0;
			Photos.bigImageOpen2 = 0;
			if (!(pDialog != null && pDialog.isShowing()) && conDec.isConnectingToInternet())
				reload();
		}

		// Social_Comment left the updated post for the row it was opened from; taken only if
		// that row holds the same post (the index may belong to the feed's list)
		int pos = Social_Net.likeCommentUpdate;
		if (pos > 0 && pos < aList.size() && Social_Comment.hMap != null
				&& Social_Comment.hMap.get("PostID") != null
				&& Social_Comment.hMap.get("PostID").equals(aList.get(pos).get("PostID"))) {
			// Replaced in place so the row keeps its position; likeCommentUpdate goes back to -1
			// so the update is applied once.
			aList.remove(pos);
			aList.add(pos, Social_Comment.hMap);
			lAdapter.notifyDataSetChanged();
			Social_Net.likeCommentUpdate = -1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);

		// The saved language, "en" by default, is applied to the resources before setContentView
		// so the layout's strings use it.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.my_profile);

		recR = getResources();
		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		// Without U_ID the own id from preferences is used; other methods compare userID with that
		// id to tell the own profile.
		if (getIntent().getStringExtra("U_ID") != null) {
			userID = getIntent().getStringExtra("U_ID");
		} else {
			userID = prefs.getString("_ID", "");
		}

		// Another user's profile can be blocked (Block_User with this user chosen)
		findViewById(R.id.btBlockUser).setVisibility(userID.equals(prefs.getString("_ID", "")) ? View.GONE : View.VISIBLE);

		lView = (PullToRefreshListView) findViewById(R.id.lView);
		lAdapter = new MyProfileAdapter(this, aList, this);
		lView.setAdapter(lAdapter);

		ibMap = (ImageButton) findViewById(R.id.mapIcon);
		// The screen extra sets the icon, label and tag of the map button, and socialClick reads
		// that tag to choose where to go; without the extra the tag is "social".
		if (getIntent().getStringExtra("screen") != null) {
			tvMap = (TextView) findViewById(R.id.mapText);
			if (getIntent().getStringExtra("screen").equals("news")) {
				ibMap.setBackgroundResource(R.drawable.notification_icon);
				tvMap.setText(recR.getString(R.string.news_heading));
				ibMap.setTag("news");
			} else if (getIntent().getStringExtra("screen").equals("articles")) {
				ibMap.setBackgroundResource(R.drawable.article_icon);
				tvMap.setText(recR.getString(R.string.articles_tab));
				ibMap.setTag("articles");
			} else if (getIntent().getStringExtra("screen").equals("settings")) {
				ibMap.setBackgroundResource(R.drawable.setting_icon);
				tvMap.setText(recR.getString(R.string.settings_tab));
				ibMap.setTag("settings");
			} else if (getIntent().getStringExtra("screen").equals("event")) {
				ibMap.setBackgroundResource(R.drawable.events_icon);
				tvMap.setText(recR.getString(R.string.events_tab));
				ibMap.setTag("event");
			}
		} else {
			ibMap.setTag("social");
		}

		lView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Sets the refresh header's last-updated label to the current date and time.
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (conDec.isConnectingToInternet()) {
					// Emptying postID makes getProfile load the header and first page; no dialog
					// is shown, so onPostExecute ends the refresh animation instead.
					postID = "";
					new getProfile().execute();
				} else {
					// Offline, the refresh animation stops at once.
					lView.onRefreshComplete();
					alertMng.showNetAlert();
				}
			}
		});

		lView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (conDec.isConnectingToInternet()) {
					// No paging while a page is loading, after an empty page, or before a first
					// page has given a PostID.
					if (loadmore == 1 || postID.equals(""))
						return;
					// Set before the task starts so repeated last-item callbacks do not start a
					// second load.
					loadmore = 1;
					pDialog = ProgressDialog.show(My_Profile.this,
							recR.getString(R.string.pdialog_title),
							recR.getString(R.string.pdialog_msg), true);
					new getProfile().execute();
				} else {
					alertMng.showNetAlert();
				}
			}
		});

		if (conDec.isConnectingToInternet()) {
			// First load; offline the list stays empty until a pull-to-refresh.
			reload();
		} else {
			alertMng.showNetAlert();
		}

		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
			if (layout_pic != null) {
				ViewTreeObserver vto = layout_pic.getViewTreeObserver();
				// Runs after layout, when the messages icon has a measured size, and gives the
				// picture box the same width and height.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic
								.getLayoutParams();
						layoutParamsView.width = messagesIcon.getWidth();
						layoutParamsView.height = messagesIcon.getHeight();
						layout_pic.setLayoutParams(layoutParamsView);
					}
				});
			}
		}
		// The own thumbnail saved as u_thumb goes on the profile_pic button, whichever profile is
		// open.
		if (!prefs.getString("u_thumb", "").equals("")) {
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}

	// Loads the header and the first page of posts again
	void reload() {
		// Resetting loadmore lets paging work again after a page came back empty.
		postID = "";
		loadmore = 0;
		pDialog = ProgressDialog.show(My_Profile.this, recR.getString(R.string.pdialog_title),
				recR.getString(R.string.pdialog_msg), true);
		new getProfile().execute();
	}

	public void blockClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BlockClick");
		// The header at row 0 holds u_username; before the first page loads the list is empty and
		// the tap does nothing.
		if (!aList.isEmpty()) {
			startActivity(new Intent(this, Block_User.class).putExtra("U_ID", userID).putExtra("usrname",
					aList.get(0).get("u_username")));
		}
	}

	// Called by MyProfileAdapter when a #hashtag in a post is tapped
	public void hashtagClick(String hashtag) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HashtagClick");
		startActivity(new Intent(this, Social_Net.class).putExtra("hashtag", hashtag));
	}

	// Called by MyProfileAdapter: "dp" changes the profile picture, "cover" the cover picture
	public void changePik(View v, String type) {
		GoogleAnalyticsUtils.uiActionEvent(this, "ChangePicClick");
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		if (type.equals("dp")) {
			// The request code decides in onActivityResult whether the picture goes to updateDp or
			// SetCoverPic.
			startActivityForResult(photoPickerIntent, REQUEST_DP);
		} else {
			startActivityForResult(photoPickerIntent, REQUEST_COVER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a uri does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String base64Str;
		try {
			InputStream inputStream = getContentResolver().openInputStream(data.getData());
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Pictures are scaled down to at most about 1024 pixels a side
			o.inJustDecodeBounds = true;
			// This pass reads only the size; the stream is closed and the uri opened again because
			// decoding consumed it.
			BitmapFactory.decodeStream(inputStream, null, o);
			inputStream.close();
			int scale = 1;
			// Doubles scale until both sides fit: 3000x2000 gives 2 (1500x1000, still too wide)
			// and then 4, so the picture decodes at 750x500.
			while (o.outWidth / scale > 1024 || o.outHeight / scale > 1024) {
				scale = scale * 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			inputStream = getContentResolver().openInputStream(data.getData());
			Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, o2);
			inputStream.close();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compressed at quality 100 first; a null bitmap from an undecodable picture ends in
			// the catch below.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The cover picture goes to SetCoverPic inside the intent, which has to stay well under the binder's 1 MB
			for (int quality = 90; requestCode == REQUEST_COVER && baos.size() > 200 * 1024 && quality > 0; quality -= 10) {
				baos.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			}
			// Base64.DEFAULT wraps lines, so the string contains line breaks.
			base64Str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			return;
		}
		if (requestCode == REQUEST_COVER) {
			// SetCoverPic crops, uploads and then opens the profile again
			startActivity(new Intent(this, SetCoverPic.class).putExtra("coverPic", base64Str));
			// Finishing keeps this instance from staying under the profile SetCoverPic opens.
			finish();
		} else if (requestCode == REQUEST_DP) {
			if (conDec.isConnectingToInternet()) {
				// Offline, the encoded picture is dropped and has to be picked again.
				new updateDp().execute(base64Str);
			} else {
				alertMng.showNetAlert();
			}
		}
	}

	// Button Click Actions
	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	public void srchBtnClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SearchClick");
		startActivity(new Intent(this, SearchBtnScreen.class));
	}

	public void homeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void socialClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialClick");
		// The tag comes from onCreate's screen extra; whatever the target, this activity finishes.
		if (v.getTag().toString().equals("news")) {
			startActivity(new Intent(this, News.class));
		} else if (v.getTag().toString().equals("articles")) {
			startActivity(new Intent(this, Articles.class));
		} else if (v.getTag().toString().equals("settings")) {
			startActivity(new Intent(this, My_Account.class));
		} else if (v.getTag().toString().equals("social")) {
			startActivity(new Intent(this, Social_Net.class));
		} else if (v.getTag().toString().equals("event")) {
			startActivity(new Intent(this, Events.class));
		}
		finish();
	}

	public void profileClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		// Already on the own profile: nothing to open
		if (userID.equals(prefs.getString("_ID", "")))
			return;
		// Passing screen on keeps the same map button on the own profile.
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, My_Profile.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else {
			startActivity(new Intent(this, My_Profile.class));
		}
		finish();
	}

	public void friendsClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Friends.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else {
			startActivity(new Intent(this, Friends.class));
		}
		finish();
	}

	public void userSearchClick(View v) {
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}

	public void notificationClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Notifications.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else {
			startActivity(new Intent(this, Notifications.class));
		}
		finish();
	}

	public void messagesClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		if (getIntent().getStringExtra("screen") != null) {
			startActivity(new Intent(this, Messages.class).putExtra("screen",
					getIntent().getStringExtra("screen")));
		} else {
			// Without a screen extra Messages still gets "social_net".
			startActivity(new Intent(this, Messages.class).putExtra("screen", "social_net"));
		}
		finish();
	}

	// Text of the first element named tag inside e, or null when it is missing or empty
	static String getValue(Element e, String tag) {
		// Searches all descendants, so a tag nested deeper, such as a UserID inside a Comment, can
		// be the first match. Only the first child's value is returned: for a Result element
		// holding the text 1 that is "1", and when the first child is an element the value is
		// null.
		NodeList nl = e.getElementsByTagName(tag);
		if (nl.getLength() > 0 && nl.item(0).hasChildNodes()) {
			return nl.item(0).getChildNodes().item(0).getNodeValue();
		}
		return null;
	}

	static void putValue(HashMap<String, String> hMap, String key, Element e, String tag) {
		// A missing value keeps any default put earlier, which is why callers often put a default
		// first.
		String value = getValue(e, tag);
		if (value != null)
			hMap.put(key, value);
	}

	/**
	 * One &lt;Post&gt; into the row map Social_Net's parser makes (same keys), or null for a post
	 * without a type. Also used by ListAdapter_II for a post opened from a notification.
	 */
	static HashMap<String, String> parsePost(Element fstElmnt) throws Exception {
		HashMap<String, String> hMap = new HashMap<String, String>();
		String postingUser = getValue(fstElmnt, "PostingUserID");
		String postType = getValue(fstElmnt, "PostType");
		// A post without a posting user, with posting user "0", or without a type is skipped.
		if (postingUser == null || postingUser.equals("0") || postType == null)
			return null;

		putValue(hMap, "codigoHTML", fstElmnt, "codigoHTML");
		// Defaults of Constants.postsNA, replaced when the reply has values.
		hMap.put("articuloCodigo", Constants.postsNA);
		hMap.put("categoriaCodigo", Constants.postsNA);
		putValue(hMap, "articuloCodigo", fstElmnt, "articuloCodigo");
		putValue(hMap, "categoriaCodigo", fstElmnt, "categoriaCodigo");
		String nameTo = getValue(fstElmnt, "UserNameTo");
		// A UserNameTo of "NOTAPPLICABLE" is left out, like a missing one.
		if (nameTo != null && !nameTo.equals("NOTAPPLICABLE"))
			hMap.put("UserNameTo", nameTo);
		putValue(hMap, "UserIDTo", fstElmnt, "UserIDTo");

		hMap.put("PostType", postType);
		hMap.put("U_ID", postingUser);
		// Null when the post has no PostID text.
		hMap.put("PostID", getValue(fstElmnt, "PostID"));

		hMap.put("CommentID", "");
		putValue(hMap, "CommentID", fstElmnt, "CommentID");
		hMap.put("Comment_Type", "");
		putValue(hMap, "Comment_Type", fstElmnt, "Comment_Type");

		// The post's own CommentID above is its first CommentID element; each Comment holds its own.
		NodeList commentList = fstElmnt.getElementsByTagName("Comment");
		if (commentList.getLength() > 0) {
			// commentCount and all_comments are only set when there are comments; with none both
			// keys are absent.
			hMap.put("commentCount", commentList.getLength() + "");
			JSONArray jaComment = new JSONArray();
			for (int c = 0; c < commentList.getLength(); c++) {
				Element fstElmntC = (Element) commentList.item(c);
				JSONObject joC = new JSONObject();
				joC.put("CommentID", getValue(fstElmntC, "CommentID"));
				joC.put("_ID", getValue(fstElmntC, "UserID"));
				joC.put("usrname", getValue(fstElmntC, "UserName"));
				// Missing Avatar or CommentText becomes ""; a missing CommentID, UserID, UserName
				// or Date leaves its key out, since JSONObject drops null values.
				joC.put("pic", getValue(fstElmntC, "Avatar") == null ? "" : getValue(fstElmntC, "Avatar"));
				joC.put("text", getValue(fstElmntC, "CommentText") == null ? "" : getValue(fstElmntC,
						"CommentText"));
				joC.put("date", getValue(fstElmntC, "Date"));
				jaComment.put(joC);
			}
			hMap.put("all_comments", jaComment.toString());
		}

		// Defaults of "0" and "" keep these keys present when the reply lacks them.
		hMap.put("like", "0");
		putValue(hMap, "like", fstElmnt, "UserLikesPost");
		hMap.put("like_ID", "");
		putValue(hMap, "like_ID", fstElmnt, "LikeID");
		hMap.put("like_type", "");
		putValue(hMap, "like_type", fstElmnt, "Like_Type");

		// Every User descendant counts as a like; likeCount and likeNames are absent when there
		// are none.
		NodeList likeList = fstElmnt.getElementsByTagName("User");
		if (likeList.getLength() > 0) {
			hMap.put("likeCount", likeList.getLength() + "");
			JSONArray jaLike = new JSONArray();
			for (int c = 0; c < likeList.getLength(); c++) {
				Element fstElmntC = (Element) likeList.item(c);
				JSONObject joC = new JSONObject();
				joC.put("_ID", getValue(fstElmntC, "UserID"));
				joC.put("usrname", getValue(fstElmntC, "UserName"));
				jaLike.put(joC);
			}
			hMap.put("likeNames", jaLike.toString());
		}

		putValue(hMap, "UserName", fstElmnt, "PostingUserName");
		putValue(hMap, "UserImg", fstElmnt, "PostingUserAvatar");
		hMap.put("created", "");
		putValue(hMap, "created", fstElmnt, "created");
		putValue(hMap, "title", fstElmnt, "title");

		if (postType.equals("videos") || postType.equals("videos.like")) {
			// videotitle is used only when the post has no title of its own.
			if (!hMap.containsKey("title"))
				putValue(hMap, "title", fstElmnt, "videotitle");
			putValue(hMap, "videopath", fstElmnt, "videopath");
			putValue(hMap, "bigImg", fstElmnt, "videothumb");
			String desc = getValue(fstElmnt, "videodescription");
			if (desc != null) {
				// A 250-character description becomes its first 199 characters plus "...", 202 in
				// all.
				if (desc.length() > 200) {
					desc = desc.substring(0, 199) + "...";
				}
				hMap.put("content", desc);
			}
		} else if (postType.equals("sharedpicinalbum")) {
			// Each recognised type puts its picture under bigImg and its text under content or
			// imagecaption.
			putValue(hMap, "bigImg", fstElmnt, "lastalbumimage");
			putValue(hMap, "imagecaption", fstElmnt, "imagecaption");
		} else if (postType.equals("uploadedpic")) {
			putValue(hMap, "content", fstElmnt, "imagecaption");
			putValue(hMap, "bigImg", fstElmnt, "image");
			putValue(hMap, "photoid", fstElmnt, "photoid");
			putValue(hMap, "picture_id", fstElmnt, "photoid");
		} else if (postType.equals("profile.avatar.upload")) {
			putValue(hMap, "bigImg", fstElmnt, "avatarpic");
		} else if (postType.equals("cover.upload")) {
			putValue(hMap, "bigImg", fstElmnt, "coverpic");
		} else if (postType.equals("profile") || postType.equals("album.like")
				|| postType.equals("albums.comment")) {
			putValue(hMap, "content", fstElmnt, "content");
		} else {
			// Any other type is shown as a plain post
			hMap.put("PostType", "profile");
			if (hMap.containsKey("title"))
				hMap.put("title", Html.fromHtml(hMap.get("title")) + "");
			putValue(hMap, "content", fstElmnt, "content");
		}
		return hMap;
	}

	/**
	 * Loads the header (first page only) and one page of the wall. Returns null when it worked,
	 * "0" on any failure.
	 */
	public class getProfile extends AsyncTask<String, Void, String> {
		/**
		 * Built only for a first page, null otherwise.
		 */
		HashMap<String, String> header;
		ArrayList<HashMap<String, String>> posts = new ArrayList<HashMap<String, String>>();
		String lastPost;
		boolean firstPage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread before the task runs, so doInBackground works from a fixed
			// page start even if postID changes meanwhile.
			firstPage = postID.equals("");
			lastPost = postID;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				// The header request sends the profile's id and the viewer's own id.
				if (firstPage) {
					String url = Constants.URLGet + "&userid=" + Constants.encodeBase64(userID)
							+ "&requestingUserID="
							+ Constants.encodeBase64(prefs.getString("_ID", ""))
							+ Constants.langCode + Constants.reqCode
							+ "&function=Z2V0VXNlckRldGFpbHM%3D";
					HttpPost httppost = new HttpPost(url);
					HttpResponse response = httpclient.execute(httppost);
					String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
					System.out.println(url + "\n" + resData);

					Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
					doc.getDocumentElement().normalize();
					NodeList nodeList = doc.getElementsByTagName("User");
					// Without a User element the whole load fails and no posts are fetched.
					if (nodeList.getLength() == 0)
						return "0";
					Element fstElmnt = (Element) nodeList.item(0);
					header = new HashMap<String, String>();
					header.put("U_ID", userID);
					// profile is "my", "friend", "req_sent" or, for any other friendship value,
					// "noFriend"; friendshipConnectionID is read only for other users.
					if (userID.equals(prefs.getString("_ID", ""))) {
						header.put("profile", "my");
					} else {
						String friendship = getValue(fstElmnt, "friendship");
						if ("friend".equals(friendship)) {
							header.put("profile", "friend");
						} else if ("req_sent".equals(friendship)) {
							header.put("profile", "req_sent");
						} else {
							header.put("profile", "noFriend");
						}
						putValue(header, "friendshipConnectionID", fstElmnt, "friendshipid");
					}
					// u_name starts empty, then takes username and then usrname, so usrname wins
					// when both are present.
					header.put("u_name", "");
					putValue(header, "u_username", fstElmnt, "username");
					putValue(header, "u_name", fstElmnt, "username");
					putValue(header, "u_name", fstElmnt, "usrname");
					putValue(header, "u_pic", fstElmnt, "avatar");
					putValue(header, "u_thumb", fstElmnt, "thumb");
					putValue(header, "u_cover", fstElmnt, "cover");
					// Counts default to "0" when the reply leaves them out.
					header.put("picturecount", "0");
					putValue(header, "picturecount", fstElmnt, "picturecount");
					header.put("videocount", "0");
					putValue(header, "videocount", fstElmnt, "videocount");
					header.put("friendcount", "0");
					putValue(header, "friendcount", fstElmnt, "friendcount");
					// The rest goes with the header map to AboutMe
					putValue(header, "u_email", fstElmnt, "email");
					putValue(header, "u_sex", fstElmnt, "sex");
					putValue(header, "u_dob", fstElmnt, "birth");
					putValue(header, "u_orn", fstElmnt, "sexualorientation");
					putValue(header, "u_relation", fstElmnt, "sentimentalsituation");
					putValue(header, "u_city", fstElmnt, "city");
					putValue(header, "u_phone", fstElmnt, "phone");
					putValue(header, "u_country_id", fstElmnt, "countryid");
					putValue(header, "u_country", fstElmnt, "countryname");
					putValue(header, "u_state", fstElmnt, "state");
					putValue(header, "u_about", fstElmnt, "about");
				}

				// Asks for 20 posts after lastPost, which is empty on the first page.
				String url = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&profileUserID="
						+ Constants.encodeBase64(userID) + "&lastPostShownID="
						+ Constants.encodeBase64(lastPost) + "&amountofposts="
						+ Constants.encodeBase64("20") + Constants.langCode + Constants.reqCode
						+ "&function=Z2V0TGF0ZXN0UG9zdHNVc2Vy";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Post");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element fstElmnt = (Element) nodeList.item(i);
					// lastPost follows every Post, even ones parsePost skips, so the next page
					// starts after the last post the server sent.
					lastPost = getValue(fstElmnt, "PostID");
					HashMap<String, String> hMap = parsePost(fstElmnt);
					if (hMap != null)
						posts.add(hMap);
				}
				// "empty" when no Post element came back, otherwise null.
				if (nodeList.getLength() == 0)
					return "empty";
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first; set again below only after an empty page.
			loadmore = 0;
			// A showing dialog means a first load, reload or paging; otherwise the load came from
			// pull-to-refresh and its animation is stopped.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			} else {
				lView.onRefreshComplete();
			}
			// On failure the list and postID stay as they were.
			if (result != null && result.equals("0")) {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
				return;
			}
			if (firstPage) {
				// A first page replaces everything with the header followed by its posts; later
				// pages are appended.
				aList.clear();
				aList.add(header);
			}
			aList.addAll(posts);
			// After an empty page lastPost is unchanged, so postID stays the same.
			postID = lastPost;
			// No more posts: stop paging until the next reload
			if (result != null && result.equals("empty"))
				loadmore = 1;
			lAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uploads the picked picture as the profile picture (form POST like SetCoverPic), then
	 * reloads the profile.
	 */
	public class updateDp extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(My_Profile.this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// Stays "0" on any exception or unexpected reply.
			String s = "0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Sent as a URL-encoded form POST to Constants.URLPost; the picture is the Base64
				// string from onActivityResult, the other fields are Base64-encoded or fixed.
				nameValuePairs.add(new BasicNameValuePair("picture", urls[0]));
				nameValuePairs.add(new BasicNameValuePair("extension", Constants.encodeBase64("jpg")));
				nameValuePairs.add(new BasicNameValuePair("userid", Constants.encodeBase64(prefs
						.getString("_ID", ""))));
				nameValuePairs.add(new BasicNameValuePair("code", "ZmxrZWohUjg0MzNANDQ="));
				nameValuePairs.add(new BasicNameValuePair("function", "Y2hhbmdlUHJvZmlsZVBpYw=="));
				// The session token from GPSPreferences goes Base64-encoded as miToken.
				nameValuePairs.add(new BasicNameValuePair("miToken", Constants
						.encodeBase64(GPSPreferences.getSessionTokenString(My_Profile.this))));
				HttpPost httppost = new HttpPost(Constants.URLPost);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("RES: " + resData);

				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Result");
				if (nodeList.getLength() != 0) {
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;
					// Success needs a Result element with a RESULT descendant whose text is "1";
					// tag names match case-sensitively.
					if ("1".equals(getValue(fstElmnt, "RESULT"))) {
						s = "1";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			if (result.equals("1")) {
				// reload shows its own progress dialog and fetches the header and first page
				// again.
				reload();
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}
}
