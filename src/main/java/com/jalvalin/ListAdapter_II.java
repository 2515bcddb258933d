/*
 * Builds list rows from maps of strings, choosing a layout by the type given at construction, and
 * wires their taps. Rows keep their position or a user id as view tags, which the shared listeners
 * read back: ids open My_Profile, positions index aList. Friend requests are answered by
 * answerRequest and notifications about posts, pictures or videos are fetched by getElement; both
 * are AsyncTasks that show a progress dialog, query the server and parse its XML reply in the
 * background. aList is the caller's list itself, not a copy, so removals here change it too.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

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
import org.w3c.dom.NodeList;

/**
 * Rows of Notifications (type 2), Friends_Request (type 3), Friend_See_All (type 4) and the
 * chosen users of Compose_Message / Block_User (type 6).
 */
public class ListAdapter_II extends BaseAdapter {

	ArrayList<HashMap<String, String>> aList;
	LayoutInflater inflater;
	/**
	 * 2, 3 and 4 pick the notification, friend-request and friend layouts; any other value gives
	 * the recipient layout with a remove button.
	 */
	int type;
	Activity act;
	Resources recR;
	ImageLoader imgLoader;
	SharedPreferences prefs;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;

	public ListAdapter_II(Activity ctx, ArrayList<HashMap<String, String>> list, int t) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		aList = list;
		type = t;
		act = ctx;
		recR = act.getResources();
		imgLoader = new ImageLoader(ctx);
		// Holds the viewer's own id under "_ID", which getElement sends with its requests.
		prefs = ctx.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		alertMng = new Alert_Dialog_Manager(act);
		conDec = new ConnectionDetector(act);
	}

	@Override
	public int getCount() {
		return aList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return aList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	OnClickListener profileClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the user id that getView stored as the tag of the tapped view.
			act.startActivity(new Intent(act, My_Profile.class).putExtra("U_ID", v.getTag()
					.toString()));
		}
	};

	// Notification row: opens what the notification is about
	OnClickListener notificationClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag is its position, so the map is read from aList at tap time and its
			// type string picks the target.
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v.getTag().toString()));
			String notiType = hMap.get("type");
			if (notiType.equals("friendrequest")) {
				act.startActivity(new Intent(act, Friends_Request.class));
			} else if (notiType.equals("message")) {
				act.startActivity(new Intent(act, Chat.class).putExtra("id", hMap.get("element_ID"))
						.putExtra("username", hMap.get("username")));
			} else if (notiType.startsWith("post") || notiType.startsWith("picture")
					|| notiType.startsWith("video")) {
				// Posts, pictures and videos must be fetched first; getElement gets the type and
				// element_ID and opens the screen when the reply arrives.
				if (conDec.isConnectingToInternet()) {
					new getElement().execute(notiType, hMap.get("element_ID"));
				} else {
					alertMng.showNetAlert();
				}
			} else {
				act.startActivity(new Intent(act, My_Profile.class).putExtra("U_ID",
						hMap.get("useridcausingnotification")));
			}
		}
	};

	OnClickListener acceptClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conDec.isConnectingToInternet()) {
				// Arguments: the encoded function name, already URL-escaped and appended
				// unchanged, the XML element whose Result child tells success, and the row
				// position from the button's tag.
				new answerRequest().execute("YWNjZXB0RnJpZW5kc2hpcA%3D%3D", "AcceptedRequest", v
						.getTag().toString());
			} else {
				alertMng.showNetAlert();
			}
		}
	};

	OnClickListener declineClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conDec.isConnectingToInternet()) {
				// Same as accepting, with the decline function and its own reply element.
				new answerRequest().execute("ZGVjbGluZUZyaWVuZHNoaXA%3D", "DeclinedRequest", v
						.getTag().toString());
			} else {
				alertMng.showNetAlert();
			}
		}
	};

	// Chosen user row: untick him in the caller's list (same map) and drop the row
	OnClickListener removeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The map is marked before it is removed: after remove the position points at the next
			// row's map.
			int position = Integer.parseInt(v.getTag().toString());
			aList.get(position).put("check", "0");
			aList.remove(position);
			notifyDataSetChanged();
		}
	};

	/**
	 * Null or empty leaves the layout's own image. A value that matches the
	 * Constants.imagesURLStart pattern as a whole-string regex is used as a full url; anything
	 * else is a name prefixed with Constants.imgURL.
	 */
	private void showPicture(String pic, ImageView iv) {
		if (pic != null && !pic.equals("")) {
			if (pic.matches(Constants.imagesURLStart)) {
				imgLoader.DisplayImage(pic, iv);
			} else {
				imgLoader.DisplayImage(Constants.imgURL + pic, iv);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call inflates a fresh row, so tags, listeners and the
		// unseen highlight never carry over from another position.
		HashMap<String, String> hMap = aList.get(position);
		View rowView;
		if (type == 2) {
			rowView = inflater.inflate(R.layout.notification_lay, parent, false);
			TextView tvText = (TextView) rowView.findViewById(R.id.tvText);
			tvText.setText(hMap.get("text"));
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
			showPicture(hMap.get("img"), ivDp);
			ivDp.setTag(hMap.get("useridcausingnotification"));
			ivDp.setOnClickListener(profileClick);
			// Only a NotificationSeen of "0" highlights the row; a missing key keeps the default
			// background.
			if ("0".equals(hMap.get("NotificationSeen"))) {
				rowView.setBackgroundColor(recR.getColor(R.color.msg_highlight_color));
			}
			rowView.setTag(position);
			rowView.setOnClickListener(notificationClick);
		} else if (type == 3) {
			rowView = inflater.inflate(R.layout.friend_request_lay, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userDetail = (TextView) rowView.findViewById(R.id.userDetail);
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
			TextView btAccept = (TextView) rowView.findViewById(R.id.btAccept);
			TextView btDecline = (TextView) rowView.findViewById(R.id.btDecline);
			if (hMap.containsKey("title"))
				userName.setText(hMap.get("title"));
			userDetail.setText(hMap.get("desc"));
			showPicture(hMap.get("thumb"), ivDp);
			userName.setTag(hMap.get("U_ID"));
			userName.setOnClickListener(profileClick);
			ivDp.setTag(hMap.get("U_ID"));
			ivDp.setOnClickListener(profileClick);
			// Accept and decline carry the position, which answerRequest uses as the index into
			// aList.
			btAccept.setTag(position);
			btAccept.setOnClickListener(acceptClick);
			btDecline.setTag(position);
			btDecline.setOnClickListener(declineClick);
		} else if (type == 4) {
			rowView = inflater.inflate(R.layout.friend_lay, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userDetail = (TextView) rowView.findViewById(R.id.userDetail);
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("title"))
				userName.setText(hMap.get("title"));
			// Situation and country are joined by " - ": "Single" and "Spain" give "Single -
			// Spain", only "Spain" gives "Spain", neither gives an empty line.
			String detail = "";
			if (hMap.containsKey("situation"))
				detail = hMap.get("situation");
			if (hMap.containsKey("country"))
				detail = detail.equals("") ? hMap.get("country") : detail + " - "
						+ hMap.get("country");
			userDetail.setText(detail);
			showPicture(hMap.get("thumb"), ivDp);
			// Without U_ID the row is not clickable.
			if (hMap.containsKey("U_ID")) {
				rowView.setTag(hMap.get("U_ID"));
				rowView.setOnClickListener(profileClick);
			}
		} else {
			rowView = inflater.inflate(R.layout.recipient_lay, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("usrname"));
			TextView btRemove = (TextView) rowView.findViewById(R.id.btRemove);
			// Position read back by removeClick.
			btRemove.setTag(position);
			btRemove.setOnClickListener(removeClick);
		}
		return rowView;
	}

	/**
	 * Accepts (acceptFriendship) or declines (declineFriendship) the request of a
	 * Friends_Request row; params: function, result element, row index. The row goes on success.
	 */
	public class answerRequest extends AsyncTask<String, Void, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog pDialog;
		/**
		 * The answered row's map, kept so onPostExecute removes that map even if positions have
		 * shifted meanwhile.
		 */
		HashMap<String, String> row;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(act, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				// urls[2] is the row position; the row's request_id is Base64-encoded into the
				// query.
				row = aList.get(Integer.parseInt(urls[2]));
				HttpClient httpclient = new DefaultHttpClient();
				String url = Constants.URLGet + "&requestID="
						+ Constants.encodeBase64(row.get("request_id")) + Constants.reqCode
						+ "&function=" + urls[0];
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
				doc.getDocumentElement().normalize();
				// Success only when the reply holds an element named by urls[1] whose first Result
				// descendant has the text "1"; any other reply or an exception gives "0".
				NodeList nodeList = doc.getElementsByTagName(urls[1]);
				if (nodeList.getLength() != 0
						&& "1".equals(My_Profile.getValue((Element) nodeList.item(0), "Result"))) {
					return "1";
				}
				return "0";
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			if (result.equals("1")) {
				// Removed by map, not index; remove(Object) drops the first map equal in content.
				aList.remove(row);
				notifyDataSetChanged();
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	// Comments and likes of a picture or video reply into the keys Noti_pik / Noti_video read
	private static void putCommentsLikes(HashMap<String, String> hMap, Element fstElmnt)
			throws Exception {
		// getElementsByTagName searches all descendants, so every Comment and every User anywhere
		// under the element is counted.
		NodeList commentList = fstElmnt.getElementsByTagName("Comment");
		JSONArray jaComment = new JSONArray();
		for (int c = 0; c < commentList.getLength(); c++) {
			Element fstElmntC = (Element) commentList.item(c);
			JSONObject joC = new JSONObject();
			joC.put("_ID", My_Profile.getValue(fstElmntC, "UserID"));
			joC.put("usrname", My_Profile.getValue(fstElmntC, "UserName"));
			String pic = My_Profile.getValue(fstElmntC, "Avatar");
			// A missing Avatar or CommentText becomes an empty string, while a missing UserID,
			// UserName or Date leaves its key out, since JSONObject.put with null removes the key.
			joC.put("pic", pic == null ? "" : pic);
			String text = My_Profile.getValue(fstElmntC, "CommentText");
			joC.put("text", text == null ? "" : text);
			joC.put("date", My_Profile.getValue(fstElmntC, "Date"));
			jaComment.put(joC);
		}
		// Three Comment elements give commentCount "3"; none give "0" and all_comments "[]",
		// unlike parsePost, which leaves both keys out.
		hMap.put("commentCount", "" + commentList.getLength());
		hMap.put("all_comments", jaComment.toString());
		NodeList likeList = fstElmnt.getElementsByTagName("User");
		JSONArray jaLike = new JSONArray();
		for (int c = 0; c < likeList.getLength(); c++) {
			Element fstElmntC = (Element) likeList.item(c);
			JSONObject joC = new JSONObject();
			joC.put("_ID", My_Profile.getValue(fstElmntC, "UserID"));
			joC.put("usrname", My_Profile.getValue(fstElmntC, "UserName"));
			jaLike.put(joC);
		}
		hMap.put("likeCount", "" + likeList.getLength());
		hMap.put("likeNames", jaLike.toString());
	}

	/**
	 * Loads the post (getPostDetails), picture (getPictureDetails) or video (getVideoDetails) a
	 * notification is about and opens Social_Comment_Noti, Noti_pik or Noti_video with it.
	 * params: notification type, element id.
	 */
	public class getElement extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;
		HashMap<String, String> hMap;
		/**
		 * "post", "picture" or "video", set in doInBackground and read in onPostExecute to pick
		 * the screen.
		 */
		String kind;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(act, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				String url;
				// The prefix of the notification type picks the request; only the post request
				// also sends Constants.langCode. Ids are Base64-encoded and function names
				// appended already encoded.
				if (urls[0].startsWith("post")) {
					kind = "post";
					url = Constants.URLGet + "&userID="
							+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&postID="
							+ Constants.encodeBase64(urls[1]) + Constants.langCode
							+ Constants.reqCode + "&function=Z2V0UG9zdERldGFpbHM%3D";
				} else if (urls[0].startsWith("picture")) {
					kind = "picture";
					url = Constants.URLGet + "&userID="
							+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&pictureID="
							+ Constants.encodeBase64(urls[1]) + Constants.reqCode
							+ "&function=Z2V0UGljdHVyZURldGFpbHM%3D";
				} else {
					kind = "video";
					url = Constants.URLGet + "&userID="
							+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&videoID="
							+ Constants.encodeBase64(urls[1]) + Constants.reqCode
							+ "&function=Z2V0VmlkZW9EZXRhaWxz";
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded while the reply is parsed.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resData.getBytes()));
				doc.getDocumentElement().normalize();

				if (kind.equals("post")) {
					NodeList nodeList = doc.getElementsByTagName("Post");
					if (nodeList.getLength() == 0)
						return "0";
					// parsePost returns null for a post without type or posting user, which counts
					// as failure.
					hMap = My_Profile.parsePost((Element) nodeList.item(0));
					if (hMap == null)
						return "0";
				} else if (kind.equals("picture")) {
					NodeList nodeList = doc.getElementsByTagName("PictureDetails");
					if (nodeList.getLength() == 0)
						return "0";
					Element fstElmnt = (Element) nodeList.item(0);
					hMap = new HashMap<String, String>();
					hMap.put("picID", My_Profile.getValue(fstElmnt, "id"));
					hMap.put("bigImg", My_Profile.getValue(fstElmnt, "image"));
					My_Profile.putValue(hMap, "title", fstElmnt, "imagecaption");
					// like stays "0" unless the reply has UserLikesPicture text.
					hMap.put("like", "0");
					My_Profile.putValue(hMap, "like", fstElmnt, "UserLikesPicture");
					putCommentsLikes(hMap, fstElmnt);
				} else {
					NodeList nodeList = doc.getElementsByTagName("Video");
					if (nodeList.getLength() == 0)
						return "0";
					Element fstElmnt = (Element) nodeList.item(0);
					hMap = new HashMap<String, String>();
					hMap.put("video", "1");
					hMap.put("picID", My_Profile.getValue(fstElmnt, "VideoID"));
					hMap.put("bigImg", My_Profile.getValue(fstElmnt, "Thumb"));
					My_Profile.putValue(hMap, "videopath", fstElmnt, "Path");
					My_Profile.putValue(hMap, "title", fstElmnt, "Title");
					hMap.put("like", "0");
					My_Profile.putValue(hMap, "like", fstElmnt, "UserLikesVideo");
					putCommentsLikes(hMap, fstElmnt);
				}
				// A picture or video without image or thumb text fails, since its screen gets
				// bigImg as the "img" extra; a post may have no image.
				if (hMap.get("bigImg") == null && !kind.equals("post"))
					return "0";
				return "1";
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// Any failure shows the generic alert and opens nothing.
			if (!result.equals("1")) {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			} else if (kind.equals("post")) {
				// A post map goes as extra "aList"; picture and video maps go as "data", with
				// their image url also as "img".
				act.startActivity(new Intent(act, Social_Comment_Noti.class).putExtra("aList",
						hMap));
			} else if (kind.equals("picture")) {
				act.startActivity(new Intent(act, Noti_pik.class).putExtra("data", hMap)
						.putExtra("img", hMap.get("bigImg")));
			} else {
				act.startActivity(new Intent(act, Noti_video.class).putExtra("data", hMap)
						.putExtra("img", hMap.get("bigImg")));
			}
		}
	}
}
