/*
 * Shows one social post, passed in as the launching intent's "aList" map, with its media, like
 * state and comment thread, and lets the signed-in user comment, like or unlike, remove comments
 * and report the post. The static hMap is the shared state: onCreate loads it, setLikeness and
 * setCommentUI draw from it, and the AsyncTask subclasses send encoded parameters to
 * Constants.URLGet, parse the XML reply and then either edit hMap or replace it before redrawing
 * on the UI thread. Comment rows are built in two stages, the first three by setCommentUI and the
 * rest by moreClick, and layVisible records which stage has run. In each task's background step,
 * any exception becomes a failure code instead of being thrown.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.helpers.ObservableScrollView;
import com.jalvalin.helpers.ScrollViewListener;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expects the launching intent to carry "aList", the post map. It may also carry the extras "pos",
 * "img", "heading", "getLikeComment" and "userphotos_check", which change what is shown and which
 * requests are sent.
 */
public class Social_Comment extends Activity {

	/**
	 * Static, so the activity and its inner tasks share it and it outlives any one instance.
	 * parseLikeResult and parseLikeResult2 assign a new map to it, while parseLikeResult_c2,
	 * parseLikeResult1 and RemoveComment change entries in place. Every value is a string, and
	 * comments and like names are stored as JSON array text.
	 */
	static HashMap<String, String> hMap;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	SharedPreferences prefs;
	Resources recR;
	ImageLoader imgLoader;
	TextView likeCount, likeText;
	/**
	 * 0 while only the first three comment rows may be on screen, 1 once every row is.
	 * setCommentUI and moreClick set it to 1 and nothing sets it back to 0, so after that every
	 * rebuild shows all comments.
	 */
	int layVisible = 0;
	private EditText edComment;
	LinearLayout likeLay, mainLay;
	RelativeLayout moreLay;
	InputMethodManager imm;
	/**
	 * Computed once in onCreate from the intent's map; a later replacement of hMap by a network
	 * reply does not recompute it.
	 */
	boolean canRemoveComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//change language
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		// The stored language, "en" by default, is applied to the base context before
		// setContentView, so the strings inflated with the layout use it.
		Locale locale = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.social_comment);
		// scroll detection
		ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
		// Reaching the end of the scroll loads the remaining comment rows. moreClick ignores its
		// View argument, which is why null can be passed, and it does nothing once layVisible is
		// 1, so repeated scroll ends add no duplicate rows.
		scrollView.setScrollViewListener(new ScrollViewListener() {

			@Override
			public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				moreClick(null);

			}
		});

		// Clears any map left in the static field by an earlier instance before the intent's map
		// is read.
		hMap = null;
		conDec = new ConnectionDetector(this);
		alertMng = new Alert_Dialog_Manager(this);
		imgLoader = new ImageLoader(this);
		recR = getResources();

		moreLay = (RelativeLayout) findViewById(R.id.seeMore);
		edComment = (EditText) findViewById(R.id.edComment);

		// Only whether the "heading" extra is present matters; the heading text itself comes from
		// the profile_heading string.
		if (getIntent().getStringExtra("heading") != null) {
			TextView tvHeading = (TextView) findViewById(R.id.tvHeading);
			tvHeading.setText(recR.getString(R.string.profile_heading));
		}

		// Without a "getLikeComment" extra the comment box takes focus at once; with it, no focus
		// is requested.
		if (getIntent().hasExtra("getLikeComment")) {

			if (getIntent().getStringExtra("getLikeComment").equals("likes_comment")) {
			}

		} else {
			edComment.requestFocus();
		}

		mainLay = (LinearLayout) findViewById(R.id.mainLay);

		// the owner of the post may remove any comment
		hMap = (HashMap<String, String>) getIntent().getSerializableExtra("aList");
		// The intent must carry "aList": without it getSerializableExtra leaves hMap null and this
		// lookup throws.
		String userIdTo = hMap.get("UserIDTo");
		// Remove buttons appear on every comment when the stored user id ("-1" if none is stored)
		// equals UserIDTo, or when UserIDTo is absent and the user wrote the post (U_ID). Example:
		// _ID "42" with UserIDTo "42" gives true; UserIDTo absent with U_ID "42" gives true;
		// UserIDTo "7" gives false even when U_ID is "42".
		canRemoveComments = (prefs.getString("_ID", "-1").equals(userIdTo) || (prefs.getString("_ID", "-1").equals(hMap.get("U_ID")) && userIdTo == null));

		RelativeLayout reportLay = (RelativeLayout) findViewById(R.id.reportLay);
		reportLay.setOnClickListener(reportClick);
		// The PostID is kept in the tag so reportClick can pass it to the report dialog. The "" +
		// forces a String, which gives "null" if the key is absent.
		reportLay.setTag("" + hMap.get("PostID"));

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		TextView userName = (TextView) findViewById(R.id.userName);
		userName.setText(hMap.get("UserName"));

		// set the profile image
		ImageView ivProfile = (ImageView) findViewById(R.id.ivDp);

		// String.matches must match the whole value against the Constants.imagesURLStart pattern.
		// A match is loaded as given; any other value is prefixed with Constants.imgURL. Every
		// image load below uses the same rule.
		if (hMap.containsKey("UserImg")) {
			if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
				imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
			} else {
				imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"), ivProfile);
			}
		}

		// If media is attached - show it
		if (hMap.containsKey("bigImg")) {

			// A "bigImg" entry decides whether the media area appears at all. A PostType
			// containing "video" shows a thumbnail that opens Movies_View. Any other PostType
			// shows an image that opens Social_Big_Image. With no PostType, the image is shown
			// without a click action.
			RelativeLayout pikL2 = (RelativeLayout) findViewById(R.id.pikLayVideoMain);
			pikL2.setVisibility(View.VISIBLE);

			if (hMap.containsKey("PostType")) {
				if (hMap.get("PostType").contains("video")) {
					RelativeLayout pikL = (RelativeLayout) findViewById(R.id.pikLayVideo);
					pikL.setVisibility(View.VISIBLE);

					ImageView bigImgThumb = (ImageView) findViewById(R.id.bigImgThumb);
					bigImgThumb.setVisibility(View.VISIBLE);

					ImageView bigImg = (ImageView) findViewById(R.id.ivImgVideo);

					if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
						imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
					} else {
						imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"), bigImg);
					}
					// The click handler reads the video path back from this tag with toString()
					// and hands it to Movies_View as "URLGet".
					bigImg.setTag(hMap.get("videopath"));
					bigImg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent browserIntent = new Intent(Social_Comment.this, Movies_View.class);
							browserIntent.putExtra("URLGet", v.getTag().toString());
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

						@Override
						public void onClick(View arg0) {
							// The position travels as a string built from the "pos" extra, or "-1"
							// when that extra is absent.
							startActivity(new Intent(Social_Comment.this, Social_Big_Image.class).putExtra("img", hMap.get("bigImg")).putExtra("aList", hMap).putExtra("position", "" + getIntent().getIntExtra("pos", -1)));
						}
					});
				}

			} else {
				ImageView bigImg = (ImageView) findViewById(R.id.ivImg);

				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"), bigImg);
				}
				bigImg.setVisibility(View.VISIBLE);
			}
		}

		TextView userTime = (TextView) findViewById(R.id.userTime);
		userTime.setText(hMap.get("created"));

		TextView postText = (TextView) findViewById(R.id.postText);

		// Only a "title" entry makes the post text visible; "content" is not shown here.
		if (hMap.containsKey("title")) {
			postText.setText(hMap.get("title"));
			postText.setVisibility(View.VISIBLE);
		}

		if (hMap.containsKey("all_comments")) {
			// show the comments
			setCommentUI();
		}

		likeText = (TextView) findViewById(R.id.tvLikesTotal);

		likeCount = (TextView) findViewById(R.id.tvlikeCount);
		likeLay = (LinearLayout) findViewById(R.id.likeLay);

		// In photo mode, the "userphotos_check" extra also makes sendClick and likeClick choose
		// the picture tasks. Here it forces the like row visible and hides the photo report text
		// and the picture layout.
		if (getIntent().hasExtra("userphotos_check")) {
			likeLay.setVisibility(View.VISIBLE);

			TextView tvPhotoReport = (TextView) findViewById(R.id.tvPhoto);
			tvPhotoReport.setVisibility(View.GONE);

			RelativeLayout picLay = (RelativeLayout) findViewById(R.id.picLay);
			picLay.setVisibility(View.GONE);
		}
		// Must run after likeText, likeCount and likeLay are looked up above, because setLikeness
		// writes to all three.
		setLikeness();
	}

	/**
	 * Draws the like button and the like summary from hMap. A "like" of "0" shows the like label;
	 * any other value, or no entry, shows the unlike label, with the same icon in every case. A
	 * likeCount that is absent or "0" hides the summary row. Otherwise likeNames is parsed:
	 * exactly one name reads "<name> likes_this" and a tap opens that profile, while any other
	 * length reads "<likeCount> like_people" and a tap opens LikeList. Called from onCreate, and
	 * again on the UI thread after a like reply.
	 */
	private void setLikeness() {

		// like
		if (hMap.containsKey("like")) {
			if (hMap.get("like").equals("0")) {
				// like
				likeCount.setText(recR.getString(R.string.like));
				likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
			} else {
				// unlike
				likeCount.setText(recR.getString(R.string.unlike));
				likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
			}
		} else {
			// unlike
			likeCount.setText(recR.getString(R.string.unlike));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		}

		// check if likes there
		if (hMap.containsKey("likeCount")) {
			// hide if 0
			if (hMap.get("likeCount").equals("0")) {
				likeLay.setVisibility(View.GONE);
				likeLay.setOnClickListener(null);
			} else {
				// Errors here, such as an absent likeNames entry or text that is not a JSON array,
				// are swallowed, and the row keeps whatever state it had reached.
				try {
					// show likes names
					JSONArray jaLike = new JSONArray(hMap.get("likeNames").toString());
					if (getIntent().hasExtra("userphotos_check")) {
						likeLay.setVisibility(View.VISIBLE);
					} else {

						likeLay.setVisibility(View.VISIBLE);
					}

					// The branch follows the length of likeNames, not likeCount. For example,
					// likeCount "1" with two names in likeNames still takes the count branch and
					// reads "1 " followed by like_people.
					if (jaLike.length() == 1) {
						likeText.setText(jaLike.getJSONObject(0).getString("usrname") + " " + recR.getString(R.string.likes_this));
						likeText.setOnClickListener(likeProfile);
						// likeProfile reads this user id back from the tag; the other branch
						// stores the whole array as JSON text for likeList.
						likeText.setTag(jaLike.getJSONObject(0).getString("_ID"));
					} else {
						// show count
						likeText.setText(hMap.get("likeCount") + " " + recR.getString(R.string.like_people));
						likeText.setOnClickListener(likeList);
						likeText.setTag(jaLike.toString());
					}
				} catch (Exception e) {
				}

			}
		} else {
			likeLay.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the comment list from the all_comments JSON in hMap. While layVisible is 0 and
	 * there are more than three comments, only rows 0 to 2 are drawn and the see-more row is
	 * shown; otherwise every comment is drawn and layVisible becomes 1. Example: five comments on
	 * first entry give three rows plus see-more, and moreClick then appends rows 3 and 4. A parse
	 * error is printed, and any rows added before it stay.
	 */
	private void setCommentUI() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first is what lets the remove and comment tasks call this again without
		// doubling the rows.
		mainLay.removeAllViews();
		try {
			System.out.println("all comment value in setCommentUI menthod:  " + (String) hMap.get("all_comments"));
			JSONArray jaC = new JSONArray(hMap.get("all_comments"));
			if (jaC.length() > 3 && layVisible != 1) {
				moreLay.setVisibility(View.VISIBLE);

				for (int i = 0; i < 3; i++) {

					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView) rowView.findViewById(R.id.time1);

					JSONObject comHash = jaC.getJSONObject(i);
					// A row gets a remove button when the viewer may remove any comment or wrote
					// this one. This check uses "" as the default id, not the "-1" used in
					// onCreate.
					if (canRemoveComments || prefs.getString("_ID", "").equals(comHash.getString("_ID"))) {
						ImageButton removeCommentBtn = (ImageButton) rowView.findViewById(R.id.removeCommentBtn);
						removeCommentBtn.setVisibility(View.VISIBLE);
						removeCommentBtn.setOnClickListener(removeCommentClick);
						// The tag is the comment's index in all_comments, and removeComment looks
						// up the CommentID by that index. The indexes stay correct because every
						// successful removal rebuilds the rows and renumbers the tags.
						removeCommentBtn.setTag(i);
					}

					if (comHash.has("pic")) {
						ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);

						// The view is passed to the loader twice; the second call, just below,
						// uses the address resolved by the imagesURLStart rule.
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);

						if (comHash.getString("pic").matches(Constants.imagesURLStart)) {
							imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						} else {
							imgLoader.DisplayImage(Constants.imgURL + comHash.getString("pic"), ivDp);
						}
						// profileClick opens My_Profile with this user id.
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

			} else {
				// Set here too, so that moreClick, which also fires at the end of the scroll, does
				// not append the same rows a second time.
				layVisible = 1;

				for (int i = 0; i < jaC.length(); i++) {

					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView) rowView.findViewById(R.id.time1);

					JSONObject comHash = jaC.getJSONObject(i);
					if (canRemoveComments || prefs.getString("_ID", "").equals(comHash.getString("_ID"))) {
						ImageButton removeCommentBtn = (ImageButton) rowView.findViewById(R.id.removeCommentBtn);
						removeCommentBtn.setVisibility(View.VISIBLE);
						removeCommentBtn.setOnClickListener(removeCommentClick);
						removeCommentBtn.setTag(i);
					}

					if (comHash.has("pic")) {
						ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);

						if (comHash.getString("pic").matches(Constants.imagesURLStart)) {
							imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						} else {
							imgLoader.DisplayImage(Constants.imgURL + comHash.getString("pic"), ivDp);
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation before removing. Only the positive button starts removeComment,
	 * passing the row index stored in the button's tag.
	 */
	OnClickListener removeCommentClick = new OnClickListener() {

		@Override
		public void onClick(final View pView) {
			GoogleAnalyticsUtils.uiActionEvent(Social_Comment.this, "RemoveCommentClick");
			Builder alert = new AlertDialog.Builder(Social_Comment.this);
			alert.setCancelable(true);
			alert.setTitle(recR.getString(R.string.app_name));
			alert.setMessage(recR.getString(R.string.delete_comment_alert));
			alert.setPositiveButton(recR.getString(R.string.remove), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();

					// The tag was stored as an Integer index, so parsing its string form gives
					// back the same number.
					new removeComment().execute(Integer.parseInt(pView.getTag().toString()));
				}
			});

			alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();

		}
	};

	/**
	 * Shared by the avatar and the name of every comment row; the view's tag holds the commenter's
	 * user id.
	 */
	OnClickListener profileClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Social_Comment.this, "ProfileClick");
			startActivity(new Intent(Social_Comment.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};

	/**
	 * Deletes one comment on the server and, on a "1" reply, drops it locally and redraws the
	 * list. position is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after the background step has finished.
	 */
	public class removeComment extends AsyncTask<Integer, Void, String> {
		private int position;

		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * The request carries the user id, the CommentID taken from all_comments at the given
		 * index, the PostID and a function name, each base64-encoded by Constants.encodeBase64. An
		 * out-of-range index, a failed request or an unreadable reply all end up as "0".
		 */
		@Override
		protected String doInBackground(Integer... urls) {
			String postType = "";
			try {
				position = urls[0];
				
				HttpClient httpclient = new DefaultHttpClient();
				JSONArray comment = new JSONArray(hMap.get("all_comments"));
				String URLGet = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&commentID=" + Constants.encodeBase64(String.valueOf(comment.getJSONObject(position).get("CommentID"))) + "&postID=" + Constants.encodeBase64(hMap.get("PostID"))
						+ Constants.reqCode + "&function=" + Constants.encodeBase64("eliminarComentarioEnPost");
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// The reply is read by position, not by tag name: this takes the first child at
				// each of three levels below the root element. That node must be a text node for a
				// value to come back, and whitespace between tags would change which node is
				// reached.
				postType = doc.getChildNodes().item(0).getChildNodes().item(0).getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}
			return postType;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only an exact "1" counts as success, so the local list changes only after the server
			// confirms.
			if (result.equals("1")) {
				RemoveComment(position);
				setCommentUI();
				// Records this post's list position in Social_Net's static likeCommentUpdate,
				// taken from the "pos" extra or -1 if it is absent.
				Social_Net.likeCommentUpdate = getIntent().getIntExtra("pos", -1);
			}
		}
	}

	/**
	 * Drops the entry at position from all_comments and keeps the rest in their order; commentCount
	 * follows.
	 */
	private void RemoveComment(final int position) {

		// If all_comments cannot be parsed the loop never runs, so the stored list becomes "[]"
		// and commentCount becomes "0". Example: three comments with position 1 keep entries 0 and
		// 2, and commentCount becomes "2". A position outside the array removes nothing.
		JSONArray list = new JSONArray();
		try {
			JSONArray jsonArray = new JSONArray(hMap.get("all_comments"));
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				if (i != position)
					list.put(jsonArray.get(i));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		hMap.put("all_comments", list.toString());
		hMap.put("commentCount", "" + list.length());
	}

	// show more
	public void moreClick(View v) {

		// Appends rows 3 onward after the three drawn by setCommentUI. The guard makes this run at
		// most once per activity, whether it is triggered by the see-more row or by reaching the
		// end of the scroll.
		if (layVisible != 1) {

			GoogleAnalyticsUtils.uiActionEvent(this, "MoreClick");

			// Set before parsing, so even when all_comments is absent or unreadable, later calls
			// do nothing and the next setCommentUI draws every comment.
			layVisible = 1;

			moreLay.setVisibility(View.GONE);

			try {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				JSONArray jaC = new JSONArray(hMap.get("all_comments"));

				// Starting at 3 continues exactly where setCommentUI stopped, and the remove tags
				// keep the absolute index into all_comments.
				for (int i = 3; i < jaC.length(); i++) {

					View rowView = inflater.inflate(R.layout.social_comment_lay, mainLay, false);
					TextView tvUSer = (TextView) rowView.findViewById(R.id.user1);
					TextView tvComment = (TextView) rowView.findViewById(R.id.userComment1);
					TextView tvTime = (TextView) rowView.findViewById(R.id.time1);

					JSONObject comHash = jaC.getJSONObject(i);
					if (canRemoveComments || prefs.getString("_ID", "").equals(comHash.getString("_ID"))) {
						ImageButton removeCommentBtn = (ImageButton) rowView.findViewById(R.id.removeCommentBtn);
						removeCommentBtn.setVisibility(View.VISIBLE);
						removeCommentBtn.setOnClickListener(removeCommentClick);
						removeCommentBtn.setTag(i);
					}

					if (comHash.has("pic")) {
						ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
						imgLoader.DisplayImage(comHash.getString("pic"), ivDp);

						if (comHash.getString("pic").matches(Constants.imagesURLStart)) {
							imgLoader.DisplayImage(comHash.getString("pic"), ivDp);
						} else {
							imgLoader.DisplayImage(Constants.imgURL + comHash.getString("pic"), ivDp);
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// back click
	public void backClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();

	}

	// home click
	public void homeClick(View v) {

		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home in the task and closes the
		// activities above it.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	// send comment
	public void sendClick(View v) {

		// Hides the keyboard first, then sends only when the trimmed text is not empty. Photo mode
		// uses the picture comment task and any other case uses the post comment task; without a
		// connection, only the network alert is shown.
		GoogleAnalyticsUtils.uiActionEvent(this, "SendClick");
		imm.hideSoftInputFromWindow(edComment.getWindowToken(), 0);

		if (edComment.getText().toString().trim().length() != 0) {
			// check internet connection
			if (conDec.isConnectingToInternet()) {
				if (getIntent().hasExtra("userphotos_check")) {
					new commentWS_photo().execute();
				} else {
					new commentWS().execute();
				}
			} else {
				alertMng.showNetAlert();
			}
		}

	}

	// like click
	public void likeClick(View v) {

		// Uses the same connection check and photo-mode split as sendClick, with no text to
		// validate.
		GoogleAnalyticsUtils.uiActionEvent(this, "LikeClick");
		if (conDec.isConnectingToInternet()) {
			if (getIntent().hasExtra("userphotos_check")) {
				new postLike_photo().execute();
			} else {
				new postLike().execute();
			}
		} else {
			alertMng.showNetAlert();
		}
	}

	OnClickListener likeProfile = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtils.uiActionEvent(Social_Comment.this, "LikeProfileClick");
			// The tag holds the single liker's user id, set by setLikeness.
			startActivity(new Intent(Social_Comment.this, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
		}
	};

	OnClickListener likeList = new OnClickListener() {

		@Override
		public void onClick(View v) {

			GoogleAnalyticsUtils.uiActionEvent(Social_Comment.this, "LikeListClick");
			// LikeList receives the like names as the JSON array text that setLikeness put on the
			// tag.
			startActivity(new Intent(Social_Comment.this, LikeList.class).putExtra("data", v.getTag().toString()));
		}
	};

	/**
	 * Toggles the like on a post. When the reply holds a Post element that parses, hMap is
	 * replaced with it and the like row is redrawn.
	 */
	public class postLike extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();

			// Set before the request, so the position is recorded whether or not the like
			// succeeds.
			Social_Net.likeCommentUpdate = getIntent().getIntExtra("pos", -1);

		}

		@Override
		protected String doInBackground(String... urls) {
			String postType = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();

				String value;
				// The function value is one of two fixed strings that are already encoded, chosen
				// only by whether like is "0". An absent like entry throws here, and the task
				// returns "0".
				if (hMap.get("like").equals("0")) {
					value = "bGlrZVNOUG9zdA%3D%3D";
				} else {
					value = "cmVtb3ZlTGlrZVNOUG9zdA%3D%3D";
				}
				String URLGet = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&likeID=" + Constants.encodeBase64(hMap.get("like_ID")) + "&likeType=" + Constants.encodeBase64(hMap.get("like_type")) + "&postID=" + Constants.encodeBase64(hMap.get("PostID"))
						+ Constants.reqCode + "&function=" + value;
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Post");
				if (nodeList.getLength() != 0) {
					// parseLikeResult replaces the static hMap with the parsed post on this
					// background thread, and onPostExecute then reads the new map on the UI
					// thread. On a parse error it returns null, which the "1".equals check treats
					// as failure.
					return parseLikeResult(nodeList);
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}
			return postType;
		}

		@Override
		protected void onPostExecute(String result) {

			if ("1".equals(result)) {
				setLikeness();
			}
		}
	}

	/**
	 * Like toggle for a picture in photo mode. The reply comes in one of two shapes: a Result
	 * element, handled by parseLikeResult1, or a PictureDetails element, handled by
	 * parseLikeResult2. onPostExecute only logs, so the redraw happens from the background step.
	 */
	public class postLike_photo extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... urls) {
			String postType = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();

				String value;
				if (hMap.get("like").equals("0")) {
					System.out.println("like 0");
					// Here the function name is base64-encoded at run time, where postLike sends
					// fixed strings.
					value = Constants.encodeBase64("likePicture");
				} else {
					System.out.println("like 1");
					value = Constants.encodeBase64("removeLikePicture");
				}
				String URLGet = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&pictureID=" + Constants.encodeBase64(hMap.get("picture_id")) + "&function=" + value + Constants.reqCode;
				System.out.println("Like URLGet is:  " + URLGet);
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				System.out.println("response " + resData);
				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Result");
				if (nodeList.getLength() != 0) {
					postType = parseLikeResult1(nodeList);
					if (postType.equals("1")) {
						// A Result reply lowers the count by one, so likeCount "4" becomes "3". An
						// absent or non-numeric likeCount throws and the task returns "0",
						// although parseLikeResult1 has already set like to "0".
						hMap.put("likeCount", "" + (Integer.valueOf(hMap.get("likeCount"))- 1));
						// setLikeness touches views, so it is posted to the UI thread instead of
						// being called from this background thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLikeness();

							}
						});
					}

				} else {
					// Without a Result element the reply is read as PictureDetails. If that
					// element is also absent, parseLikeResult2 fails on the null element and
					// returns "0".
					nodeList = doc.getElementsByTagName("PictureDetails");
					postType = parseLikeResult2(nodeList);
					if (postType.equals("1")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLikeness();

							}
						});
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}
			return postType;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("result is:  " + result);

		}
	}

	/**
	 * Posts a comment on a picture. parseLikeResult_c2 writes the new comment list from the
	 * reply's addCommentPicture element into the existing hMap, and setCommentUI then redraws it.
	 */
	public class commentWS_photo extends AsyncTask<String, Void, String> {
		JSONObject comHash = new JSONObject();
		String commentText;

		protected void onPreExecute() {

			// The text is read and the box cleared on the UI thread before the request; nothing
			// puts the text back if the request fails.
			commentText = edComment.getText().toString().trim();
			edComment.setText("");
			super.onPreExecute();
			Social_Net.likeCommentUpdate = getIntent().getIntExtra("pos", -1);
		}

		@Override
		protected String doInBackground(String... urls) {
			String postType = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();

				// Sends the device's local IP address, the user id, the picture id and the comment
				// text, all base64-encoded, with the commentPicture function name.
				String URLGet = Constants.URLGet + "&userIPAddress=" + Constants.encodeBase64(Constants.getLocalIpAddress()) + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&pictureID=" + Constants.encodeBase64(hMap.get("picture_id"))
						+ "&commentText=" + Constants.encodeBase64(commentText) + Constants.reqCode + "&function=" + Constants.encodeBase64("commentPicture");
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				System.out.println("data received " + resData);
				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("addCommentPicture");

				if (nodeList.getLength() != 0) {
					postType = parseLikeResult_c2(nodeList);

				} else {
					postType = "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}
			return postType;
		}

		@Override
		protected void onPostExecute(String result) {

			// Only the comment list is redrawn; the like row is left as it is.
			if (result.equals("1")) {
				setCommentUI();
			}

		}
	}

	/**
	 * Posts a comment on a feed post. The reply's Post element goes through parseLikeResult, which
	 * replaces hMap entirely, so afterwards every key comes from the server reply rather than from
	 * the intent.
	 */
	public class commentWS extends AsyncTask<String, Void, String> {
		JSONObject comHash = new JSONObject();
		String commentText;

		protected void onPreExecute() {

			commentText = edComment.getText().toString().trim();
			edComment.setText("");
			super.onPreExecute();
			Social_Net.likeCommentUpdate = getIntent().getIntExtra("pos", -1);
		}

		@Override
		protected String doInBackground(String... urls) {
			String postType = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();

				// CommentID and Comment_Type are post-level entries of hMap, not the id of any one
				// comment. The function name is a fixed encoded string.
				String URLGet = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&commentID=" + Constants.encodeBase64(hMap.get("CommentID")) + "&commentType=" + Constants.encodeBase64(hMap.get("Comment_Type")) + "&userIPAddress="
						+ Constants.encodeBase64(Constants.getLocalIpAddress()) + "&commentText=" + Constants.encodeBase64(commentText) + "&postID=" + Constants.encodeBase64(hMap.get("PostID")) + Constants.reqCode + "&function=Y29tbWVudFNOUG9zdA%3D%3D";
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Post");
				if (nodeList.getLength() != 0) {
					postType = parseLikeResult(nodeList);
				} else {
					// A reply with no Post element yields null, which the "1".equals test in
					// onPostExecute treats as failure without throwing.
					postType = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}
			return postType;
		}

		@Override
		protected void onPostExecute(String result) {

			if ("1".equals(result)) {
				setCommentUI();
			}

		}
	}

	/**
	 * Updates the existing hMap in place from an addCommentPicture reply. When its Comments
	 * element has children, every Comment descendant becomes a JSON object with CommentID, _ID,
	 * usrname, pic, text and date, and the array replaces all_comments. An empty Comments element
	 * keeps the old list. It then marks photo mode and resets bigImg from the "img" extra. Returns
	 * "1", or "0" on any error, such as an absent Comments or Date element.
	 */
	private String parseLikeResult_c2(NodeList nodeList) {

		String postType = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;

			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				// commentCount is written before the loop, so an error part-way through leaves it
				// updated while all_comments keeps the old list.
				hMap.put("commentCount", "" + likeList.getLength());

				JSONArray jaComment = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {

					Node nodeC = likeList.item(a);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put("CommentID", fstElmntC.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					// Empty Avatar and CommentText elements are stored as ""; the other fields
					// need text, and reading them throws when it is absent.
					if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes()) {
						joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("pic", "");
					}
					if (fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes()) {
						joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("text", "");
					}

					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());

			}

			hMap.put("userphotos_check", "yes");
			hMap.put("bigImg", getIntent().getStringExtra("img"));

			postType = "1";
		} catch (Exception e) {
			e.printStackTrace();
			postType = "0";
		}
		return postType;

	}

	/**
	 * Builds a fresh map from a PictureDetails reply: the comments, the likes (likeCount and
	 * likeNames from every User descendant), the toggled like flag, photo mode, bigImg from the
	 * "img" extra and picture_id from the id element. The static hMap is replaced only at the end,
	 * so a failure leaves it untouched and returns "0". Keys the reply does not supply, such as
	 * UserName or PostID, are absent from the new map.
	 */
	private String parseLikeResult2(NodeList nodeList) {

		String postType = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			// This local map hides the static field of the same name, which is why the old like
			// value is read through Social_Comment.hMap.
			HashMap<String, String> hMap = new HashMap<String, String>();
			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", "" + likeList.getLength());

				JSONArray jaComment = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {

					Node nodeC = likeList.item(a);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put("CommentID", fstElmntC.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());
					if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes()) {
						joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("pic", "");
					}
					if (fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes()) {
						joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("text", "");
					}

					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());

			}

			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {
				// Every User element anywhere under the first PictureDetails element counts, not
				// only the ones inside Likes.
				NodeList likeList = fstElmnt.getElementsByTagName("User");
				hMap.put("likeCount", "" + likeList.getLength());

				JSONArray jaLike = new JSONArray();
				for (int a = 0; a < likeList.getLength(); a++) {

					Node nodeC = likeList.item(a);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());

					jaLike.put(joC);
				}

				hMap.put("likeNames", jaLike.toString());

			}

			// toggle the like status of the current post
			if (Social_Comment.hMap.get("like").equals("0")) {
				// The flag is flipped from the previous map rather than read from the reply: an
				// old "0" becomes "1", and any other value becomes "0".
				hMap.put("like", "1");
			} else {
				hMap.put("like", "0");
			}

			hMap.put("userphotos_check", "yes");
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			hMap.put("picture_id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
			Social_Comment.hMap = hMap;
			System.out.println("-----------  " + (String) hMap.get("like"));
			postType = "1";
		} catch (Exception e) {
			e.printStackTrace();
			postType = "0";
		}
		return postType;

	}

	/**
	 * Returns the text of the first lowercase result element inside the first Result element; XML
	 * names are case-sensitive, so these are two distinct element names. Whatever that result is,
	 * the method also sets like to "0" and restores bigImg and photo mode. On an error it prints
	 * the trace and returns the value read so far, which is "" if nothing was read.
	 */
	public String parseLikeResult1(NodeList nodeList) {

		String postType = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			postType = fstElmnt.getElementsByTagName("result").item(0).getChildNodes().item(0).getNodeValue();

			System.out.println("pos type " + postType);
			// reset the like status
			hMap.put("like", "0");
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			hMap.put("userphotos_check", "yes");
		
		} catch (Exception e) {
			e.printStackTrace();

		}
		return postType;

	}

	/**
	 * Parses a Post element into a new hMap for a feed post. The static field is replaced before
	 * any element is read, so a failure part-way through leaves the activity with the partly
	 * filled map while the method returns null. A PostingUserID of "0" sets PostType to "" and
	 * skips the comments, likes and per-type fields. For any other poster, PostType chooses which
	 * display fields are copied further down. Returns "1" on success.
	 */
	public String parseLikeResult(NodeList nodeList) {

		String postType = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			hMap = new HashMap<String, String>();
			if (fstElmnt.getElementsByTagName("PostingUserID").item(0).hasChildNodes()) {

				if (fstElmnt.getElementsByTagName("PostingUserID").item(0).getChildNodes().item(0).getNodeValue().equals("0")) {
					hMap.put("PostType", "");
				} else {

					postType = fstElmnt.getElementsByTagName("PostType").item(0).getChildNodes().item(0).getNodeValue();
					hMap.put("PostType", postType);

					// Empty CommentID and Comment_Type are stored as "", and commentWS sends them
					// back with the next comment.
					if (fstElmnt.getElementsByTagName("CommentID").item(0).hasChildNodes()) {
						hMap.put("CommentID", fstElmnt.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("CommentID", "");
					}

					if (fstElmnt.getElementsByTagName("Comment_Type").item(0).hasChildNodes()) {
						hMap.put("Comment_Type", fstElmnt.getElementsByTagName("Comment_Type").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("Comment_Type", "");
					}

					// comments
					if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
						NodeList likeList = fstElmnt.getElementsByTagName("Comment");

						JSONArray jaComment = new JSONArray();
						// commentCount is the number of Comment descendants. Each one needs
						// CommentID, UserID, UserName and Date text, while empty Avatar and
						// CommentText elements become "".
						hMap.put("commentCount", "" + likeList.getLength());
						for (int a = 0; a < likeList.getLength(); a++) {

							Node nodeC = likeList.item(a);
							Element fstElmntC = (Element) nodeC;

							JSONObject joC = new JSONObject();
							joC.put("CommentID", fstElmntC.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
							joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
							joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());

							if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes()) {
								joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0).getChildNodes().item(0).getNodeValue());
							} else {
								joC.put("pic", "");
							}
							if (fstElmntC.getElementsByTagName("CommentText").item(0).hasChildNodes()) {
								joC.put("text", fstElmntC.getElementsByTagName("CommentText").item(0).getChildNodes().item(0).getNodeValue());
							} else {
								joC.put("text", "");
							}

							joC.put("date", fstElmntC.getElementsByTagName("Date").item(0).getChildNodes().item(0).getNodeValue());

							jaComment.put(joC);
						}

						hMap.put("all_comments", jaComment.toString());

					}

					// likes
					if (fstElmnt.getElementsByTagName("UserLikesPost").item(0).hasChildNodes()) {
						// The UserLikesPost text becomes the like flag that setLikeness and
						// postLike compare with "0"; an empty element counts as not liked.
						hMap.put("like", fstElmnt.getElementsByTagName("UserLikesPost").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("like", "0");
					}
					if (fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes()) {
						hMap.put("like_ID", fstElmnt.getElementsByTagName("LikeID").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("like_ID", "");
					}

					if (fstElmnt.getElementsByTagName("Like_Type").item(0).hasChildNodes()) {
						hMap.put("like_type", fstElmnt.getElementsByTagName("Like_Type").item(0).getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("like_type", "");
					}

					// likeCount is the number of User descendants, and likeNames holds their ids
					// and names. With an empty Likes element neither key is set, so setLikeness
					// hides the row.
					if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {
						NodeList likeList = fstElmnt.getElementsByTagName("User");
						hMap.put("likeCount", "" + likeList.getLength());

						JSONArray jaLike = new JSONArray();
						for (int a = 0; a < likeList.getLength(); a++) {

							Node nodeC = likeList.item(a);
							Element fstElmntC = (Element) nodeC;

							JSONObject joC = new JSONObject();
							joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0).getChildNodes().item(0).getNodeValue());
							joC.put("usrname", fstElmntC.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue());

							jaLike.put(joC);
						}

						hMap.put("likeNames", jaLike.toString());

					}

				}

			} else {
				hMap.put("PostType", "");
			}

			// Set for every post type; the like, comment and remove requests all send PostID.
			hMap.put("U_ID", fstElmnt.getElementsByTagName("PostingUserID").item(0).getChildNodes().item(0).getNodeValue());
			hMap.put("PostID", fstElmnt.getElementsByTagName("PostID").item(0).getChildNodes().item(0).getNodeValue());

			// Each branch copies the fields its post type uses. Only the two video types fill
			// videopath. bigImg comes from videothumb, lastalbumimage, image, avatarpic or
			// coverpic depending on the type, while profile, album.like, albums.comment and the
			// fallback set no bigImg.
			if (postType.equals("profile")) {

				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				// created is read without an emptiness check in every branch, so it needs text, or
				// the method returns null.
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
				}

			} else if (postType.equals("videos")) { // video

				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes()) {
					hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				// title falls back to videotitle only when the title element has no children.
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue());
				}

			} else if (postType.equals("videos.like")) {// video
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}

				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("videotitle").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("videothumb").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0).hasChildNodes()) {
					hMap.put("videopath", fstElmnt.getElementsByTagName("videopath").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("videodescription").item(0).getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("sharedpicinalbum")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("lastalbumimage").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("lastalbumimage").item(0).getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("album.like")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}

				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
				}

			} else if (postType.equals("uploadedpic")) { // photos
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("imagecaption").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("imagecaption").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("image").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
				}

			} else if (postType.equals("albums.comment")) { // album
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
				}

			}

			else if (postType.equals("profile.avatar.upload")) { // avatar
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("avatarpic").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("avatarpic").item(0).getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("cover.upload")) { // coverimage
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("coverpic").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("coverpic").item(0).getChildNodes().item(0).getNodeValue());
				}
			} else if (!postType.equals("")) { // profile

				// Any other non-empty type is stored as "profile", and only here does the title
				// pass through Html.fromHtml, so node text "<b>Hi</b>" is saved as "Hi".
				hMap.put("PostType", "profile");
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0).hasChildNodes()) {
					hMap.put("UserName", fstElmnt.getElementsByTagName("PostingUserName").item(0).getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).hasChildNodes()) {
					hMap.put("UserImg", fstElmnt.getElementsByTagName("PostingUserAvatar").item(0).getChildNodes().item(0).getNodeValue());
				}
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", "" + Html.fromHtml(fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue()));
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content", fstElmnt.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue());
				}
			}

			return "1";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows a dialog with a single-line field for the report reason. Report starts reportPost with
	 * the post id and whatever was typed, which may be empty, and Cancel just closes the dialog.
	 */
	private void showPasswordalert(final String postID) {
		final EditText edPwd = new EditText(this);
		edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edPwd.setSingleLine();
		edPwd.setHint(recR.getString(R.string.reason_hint));
		Builder alert = new AlertDialog.Builder(this);
		alert.setView(edPwd);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.report_post));

		alert.setPositiveButton(recR.getString(R.string.report), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				new reportPost().execute(postID, edPwd.getText().toString());

			}
		});

		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	OnClickListener reportClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			GoogleAnalyticsUtils.uiActionEvent(Social_Comment.this, "ReportClick");
			// The tag holds the PostID stored in onCreate.
			showPasswordalert(v.getTag().toString());
		}
	};

	/**
	 * Reports the post with the reason text. The reply's Reporting elements are checked in order,
	 * and the first whose Result text is "1" makes the task return "1". No match, no Reporting
	 * element, or any error gives "0", and onPostExecute shows the success or the failure message
	 * accordingly.
	 */
	public class reportPost extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... urls) {
			String postType = "";

			try {
				HttpClient httpclient = new DefaultHttpClient();

				// reportingUserID, postID and reasontext are base64-encoded; the function name is
				// a fixed encoded string.
				String URLGet = Constants.URLGet + "&reportingUserID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + "&postID=" + Constants.encodeBase64(urls[0]) + "&reasontext=" + Constants.encodeBase64(urls[1]) + Constants.reqCode
						+ "&function=cmVwb3J0U05Qb3N0";
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				System.out.println(URLGet + "\n" + resData);

				// parse the data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Reporting");
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						String result = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();

						if (result.equals("1")) {
							return "1";

						}

					}

				}
				postType = "0";

			} catch (Exception e) {
				e.printStackTrace();
				postType = "0";
			}

			return postType;

		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("1")) {
				alertMng.showMessageAlert(recR.getString(R.string.report_post_success), true);
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

}
