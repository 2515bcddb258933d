/*
 * Shows one social-feed photo full screen and lets the user like it, comment on it or delete it.
 * The photo is either a single image loaded by URL into a zoomable view, or one page of a
 * swipeable pager built over a list of photo maps. The string map hMap holds the state of the
 * photo on screen, and loadLikesAndComments redraws the labels and the delete button from it each
 * time the page changes. Like and delete requests run as AsyncTasks that post a URL built from
 * Constants, parse the XML reply with DOM, and in onPostExecute update labels, adopt a newly
 * parsed map or close the screen. Some outcomes are copied into static fields that other screens
 * can read.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.helpers.ImageAdapter;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Social_Big_Image extends Activity {

	/**
	 * Used only in single-image mode, to load the remote picture into the zoomable view.
	 */
	ImageLoader imgLoader;
	/**
	 * Map for the photo now on screen. onPageSelected replaces it, parseLikeResult2 replaces it,
	 * parseLikeResult1 writes into it, and postLike.onPostExecute swaps it for likeResultMap. Keys
	 * read here include like, likeCount, commentCount, U_ID, picture_id, userphotos_check,
	 * like_ID, like_type and PostID.
	 */
	HashMap<String, String> hMap;
	/**
	 * Written by parseLikeResult on the background thread. postLike.onPostExecute adopts it as
	 * hMap only after a successful reply.
	 */
	HashMap<String, String> likeResultMap;
	/**
	 * Pager index from the last onPageSelected. It stays -1 until the user changes page, and
	 * commentClick then falls back to the intent's position extra.
	 */
	int currentPos = -1;
	/**
	 * Opened as the "GPS" preferences file. This class reads the language code under "lang" and
	 * the signed-in user id under "_ID" from it.
	 */
	SharedPreferences prefs;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alert;

	/**
	 * likeText1 is the like/unlike toggle label, likeText shows the like and comment counts, and
	 * deletePicTxt is shown only to the photo's owner.
	 */
	TextView likeText1, commentTxt, deletePicTxt;
	private TextView likeText;
	/**
	 * Static, so the value outlives this activity instance. It is set from the "position" extra
	 * and used as the pager's starting page.
	 */
	static int pos_update = -1;
	/**
	 * Set by postLike.onPostExecute to the normalised like count after a successful post like.
	 */
	static String like_update = "";
	/**
	 * Set by postLike.onPostExecute to the post's like flag, "0" or the server's value, after a
	 * successful post like.
	 */
	static String like_val_update = "";
	static String pos_tag = "";
	/**
	 * Every photo map passed as listAllPhotos, in pager order. It stays empty in single-image
	 * mode, so only the pager listener indexes it.
	 */
	ArrayList<HashMap<String, String>> aListAll = new ArrayList<HashMap<String, String>>();

	static boolean updated = true;
	/**
	 * Cached Resources, used to pick singular or plural count labels.
	 */
	Resources recR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read first, because the language stored under "lang" (default "en") must be applied
		// before the layout is inflated.
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE);
		
		// change language
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
	    // The locale is applied to the base context's resources before setContentView, so strings
	    // in the layout and later getString calls resolve in the chosen language.
	    Locale.setDefault(langLocal);
	    Configuration config = new Configuration();
	    config.locale = langLocal;
	    getBaseContext().getResources().updateConfiguration(config,
	    getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.social_pik_fullscreen);

		// The extra is a String and is parsed as an int; a non-numeric value throws
		// NumberFormatException. Without the extra, the static pos_update keeps whatever value it
		// held before.
		if (getIntent().hasExtra("position")) {
			pos_update = Integer.parseInt(getIntent().getStringExtra("position"));
		}
		conDec = new ConnectionDetector(Social_Big_Image.this);
		alert = new Alert_Dialog_Manager(Social_Big_Image.this);
		recR = this.getResources();
		imgLoader = new ImageLoader(this);

		TouchImageView imgView = (TouchImageView) findViewById(R.id.bigImg);
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

		// The presence of listAllPhotos picks the mode: pager over a list, or a single zoomable
		// image.
		if (getIntent().hasExtra("listAllPhotos")) {
			
			imgView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			
			// Unchecked cast of the serialized list. This branch also requires the "position"
			// extra, because Integer.parseInt(null) throws NumberFormatException.
			aListAll = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("listAllPhotos");
			hMap = aListAll.get(Integer.parseInt(getIntent().getStringExtra("position")));
			
			// Collects each map's "image" value in list order, so pager page i shows aListAll
			// entry i and onPageSelected can index aListAll by page.
			ArrayList<String> images = new ArrayList<String>();
			for (int i=0;i<aListAll.size();i++){
				images.add(aListAll.get(i).get("image"));
			}
			
			ImageAdapter adapter = new ImageAdapter(Social_Big_Image.this, images);
		    adapter.SetImages(images);
		    // The listener is attached before the adapter and the starting page are set. Later
		    // swipes then update hMap through onPageSelected.
		    viewPager.setOnPageChangeListener(mViewPagerListener);
		    viewPager.setAdapter(adapter);
	        // pos_update holds the same parsed "position" as the hMap lookup above, so the first
	        // page shown matches hMap. Passing false jumps there without animation.
	        viewPager.setCurrentItem(pos_update, false);
	        
		} else {
			
			imgView.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			
			// In single-image mode the photo's map comes from the "aList" extra and its address
			// from the "img" extra.
			hMap = (HashMap<String, String>) getIntent().getSerializableExtra("aList");
			String img = getIntent().getStringExtra("img");
			// A null value, or one that fully matches the regular expression
			// Constants.imagesURLStart, is passed through unchanged. Anything else is treated as
			// relative and prefixed, so "p/x.jpg" becomes Constants.imgURL + "p/x.jpg".
			imgLoader.DisplayImage(img == null || img.matches(Constants.imagesURLStart) ? img : Constants.imgURL + img, imgView);
			// Lets the user zoom the single image up to four times its fitted size.
			imgView.setMaxZoom(4f);
			
		}

		likeText1 = (TextView) findViewById(R.id.likesTxt);
		commentTxt = (TextView) findViewById(R.id.commentTxt);
		deletePicTxt = (TextView) findViewById(R.id.deletePic);
		likeText = (TextView) findViewById(R.id.likeText);

		// Runs after the four views are found, because it writes to all of them.
		loadLikesAndComments();
	}

	ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {

		// Keeps currentPos, hMap and the labels in step with the visible page. The other two
		// callbacks do nothing.
		public void onPageSelected(int position) {
			currentPos = position;
			hMap = aListAll.get(position);
			loadLikesAndComments();
			
		}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		public void onPageScrollStateChanged(int state) {
			
		}
	};

	/**
	 * Rebuilds the like toggle, the counts line and the delete button from hMap alone. It is
	 * called once from onCreate and again on each page change.
	 */
	private void loadLikesAndComments(){
	    
		try {
			
			// All three texts are cleared first, so values from the previous page do not remain
			// when the new map lacks a key.
			likeText1.setText("");
			likeText.setText("");
			commentTxt.setText("");
			
			// The toggle reads "like" only when the flag is exactly "0"; any other value shows
			// "unlike".
			if (hMap.containsKey("like")) {
				if (hMap.get("like").equals("0")) {
					likeText1.setText(getResources().getString(R.string.like));
				} else {
					likeText1.setText(getResources().getString(R.string.unlike));
				}
				
				// The singular label is used only for the exact string "1". For example, likeCount
				// "2" and commentCount "1" give "2 likes     1 comment", with the trailing spaces
				// separating the two parts.
				if (hMap.containsKey("likeCount")) {
					if (hMap.get("likeCount").equals("1")) {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.like) + "     ");
					} else {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.likes) + "     ");
					}
					likeText.setVisibility(View.VISIBLE);
				}
				
				if (hMap.containsKey("commentCount")) {
					if (hMap.get("commentCount").equals("1")) {
						likeText.append(hMap.get("commentCount") + " "
								+ recR.getString(R.string.comment));
					} else {
						likeText.append(hMap.get("commentCount") + " "
								+ recR.getString(R.string.comments));
					}
					likeText.setVisibility(View.VISIBLE);
				}
			} else {
				// Without a "like" key the counts line is hidden. With the key but no count keys,
				// the text is empty and its visibility is left as it was.
				likeText.setVisibility(View.GONE);
			}

			// The delete control is shown only when the photo's U_ID equals the stored user id.
			// The preference default is "", so a signed-out user matches only a map whose U_ID is
			// also "".
			if (hMap.containsKey("U_ID")
					&& hMap.get("U_ID").equals(
							prefs.getString("_ID", "").toString())) {
				deletePicTxt.setVisibility(View.VISIBLE);
			} else {
				deletePicTxt.setVisibility(View.GONE);
			}

			likeText1.setVisibility(View.VISIBLE);
			commentTxt.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Any exception, such as a key mapped to null, is printed. The remaining steps are
			// then skipped, so the two final setVisibility calls do not run.
			e.printStackTrace();
		}
	}
	
	/**
	 * Connectivity is checked before any request starts. The userphotos_check key selects the
	 * picture endpoint (postLike_photo) over the feed-post endpoint (postLike). Both receive the
	 * original "position" extra, not currentPos.
	 */
	public void likeClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "LikeClick");
		System.out.println("like click");
		if (!conDec.isConnectingToInternet()) {
			alert.showNetAlert();
		} else {
			System.out.println("else loop");
			if (hMap.containsKey("userphotos_check")) {
				new postLike_photo().execute(getIntent()
						.getStringExtra("position"));
			} else {
				new postLike().execute(getIntent().getStringExtra("position"));
			}
		}
	}

	/**
	 * Opens the comment screen with the current map and the page index, using currentPos once the
	 * pager has moved and the intent's position otherwise. In the user-photos case this screen
	 * also finishes; otherwise it stays on the back stack.
	 */
	public void commentClick(View v) {
		
		GoogleAnalyticsUtils.uiActionEvent(this, "CommentClick");
		if (hMap.containsKey("userphotos_check")) {
			startActivity(new Intent(this, Social_Comment.class)
					.putExtra("pos", currentPos >= 0 ? currentPos :
							Integer.parseInt(getIntent().getStringExtra(
									"position")))
					.putExtra("heading", "1")
					.putExtra("userphotos_check", "yes")
					.putExtra("aList", hMap));
			// Closes this screen after handing over to the comment screen, but only for user
			// photos.
			finish();
		} else {
			startActivity(new Intent(this, Social_Comment.class).putExtra("pos", currentPos >= 0 ? currentPos :
					Integer.parseInt(getIntent().getStringExtra("position")))
					.putExtra("heading", "1").putExtra("aList", hMap));
		}

	}

	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}

	/**
	 * Connectivity is checked when the button is pressed, not again when the user confirms. Only
	 * the positive button starts DeletePic.
	 */
	public void deleteClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "DeleteClick");
		if (!conDec.isConnectingToInternet()) {
			alert.showNetAlert();
		} else {
			AlertDialog.Builder deletePicAlert = new AlertDialog.Builder(
					Social_Big_Image.this);
			deletePicAlert.setTitle(getResources().getString(R.string.app_name));
			deletePicAlert.setMessage(getResources().getString(
					R.string.delete_msg_alert));

			deletePicAlert.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new DeletePic().execute();
							dialog.dismiss();
						}
					});

			deletePicAlert.setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			deletePicAlert.show();
		}
	}

	/**
	 * Asks the server to remove hMap's picture_id on behalf of the stored user. onPostExecute
	 * closes this screen on success and shows an alert otherwise.
	 */
	private class DeletePic extends AsyncTask<String, String, String> {
		String res;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			// This local shadows the field res and is the value returned. The field only mirrors
			// the last parsed value.
			String res = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// A fixed value, already encoded and URL-escaped, that names the server operation;
				// it is sent as is.
				String function = "cmVtb3ZlUGljdHVyZQ%3D%3D";
				String group_id = hMap.get("picture_id");

				// Each id is passed through Constants.encodeBase64 before being appended. The
				// query is sent as the URL of a POST with no body.
				String url_select = Constants.URLGet + "&userIDRemoving="
						+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&picid="
						+ Constants.encodeBase64(group_id) + Constants.reqCode
						+ "&function=" + function;

				System.out.println("Delete Pic URLGet is:  " + url_select);

				HttpPost httppost = new HttpPost(url_select);

				HttpResponse response = httpclient.execute(httppost);
				// Reads the whole reply, decoding it as UTF-8 when the response does not name a
				// charset.
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println(resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				// normalize merges adjacent text nodes, so the first child of RESULT holds the
				// full value.
				doc.getDocumentElement().normalize();

				// Searches the whole document for Result elements at any depth.
				NodeList nodeList = doc.getElementsByTagName("Result");

				if (nodeList.getLength() > 0) {

					// Loops over every Result, so the RESULT text of the last one wins. A Result
					// without a RESULT child throws and falls through to "0".
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						res = fstElmnt.getElementsByTagName("RESULT").item(0)
								.getChildNodes().item(0).getNodeValue();
						this.res = res;
					}

				} else {
					// With no Result element, or after any exception, the task reports "0", which
					// onPostExecute treats as failure.
					res = "0";
				}

			} catch (Exception e) {
				e.printStackTrace();
				res = "0";
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the exact string "1" counts as deleted. The two Photos flags are set to 1
			// before this screen finishes.
			if (result.equals("1")) {
				Photos.bigImageOpen = 1;
				Photos.bigImageOpen2 = 1;
				finish();
			} else {
				alert.showMessageAlert(
						getResources().getString(R.string.req_failed), false);
			}
		}
	}

	/**
	 * Posts the picture_id with the user id taken from the intent's "U_ID" extra, not from
	 * preferences. It sends the same function value as UnLikePics; the two differ only in how
	 * onPostExecute turns the reply into a label.
	 */
	private class LikePics extends AsyncTask<String, String, String> {
		String res;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String function = "cmVtb3ZlTGlrZVBpY3R1cmU%3D";
				String picture_id = hMap.get("picture_id");
				String url_select = Constants.URLGet
						+ "&userID="
						+ Constants.encodeBase64(getIntent().getStringExtra(
								"U_ID")) + "&pictureID="
						+ Constants.encodeBase64(picture_id) + Constants.reqCode
						+ "&function=" + function;
				System.out.println("Like URLGet is:  " + url_select);

				HttpPost httppost = new HttpPost(url_select);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println(resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Result");

				if (nodeList.getLength() > 0) {

					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElement = (Element) node;

						// The tag here is lower-case "result". getElementsByTagName is
						// case-sensitive, so this does not match the "RESULT" element read by
						// DeletePic.
						String result = fstElement.getElementsByTagName(
								"result").item(0).getChildNodes().item(0)
								.getNodeValue();
						// The field res keeps the text of the last Result. It stays null when
						// there is no Result element or the request throws.
						res = result;
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply of "1" leaves the photo liked, so the toggle offers "unlike"; any other
			// reply offers "like".
			if (result.equals("1")) {
				likeText1.setText(getResources().getString(R.string.unlike));
			} else {
				likeText1.setText(getResources().getString(R.string.like));
			}

		}
	}

	/**
	 * Sends the same request as LikePics and reads the reply the same way.
	 */
	private class UnLikePics extends AsyncTask<String, String, String> {
		String res;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String function = "cmVtb3ZlTGlrZVBpY3R1cmU%3D";
				String picture_id = hMap.get("picture_id");
				String url_select = Constants.URLGet
						+ "&userID="
						+ Constants.encodeBase64(getIntent().getStringExtra("U_ID"))
						+ "&pictureID=" + Constants.encodeBase64(picture_id)
						+ Constants.reqCode + "&function=" + function;
				System.out.println("Remove Like URLGet is: " + url_select);

				HttpPost httppost = new HttpPost(url_select);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println(resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Result");

				if (nodeList.getLength() > 0) {

					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;

						String result = fstElmnt.getElementsByTagName(
								"result").item(0).getChildNodes().item(0)
								.getNodeValue();
						res = result;
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The label mapping is the reverse of LikePics: "1" means the like is gone, so the
			// toggle offers "like" again.
			if (result.equals("1")) {
				likeText1.setText(getResources().getString(R.string.like));
			} else {
				likeText1.setText(getResources().getString(R.string.unlike));
			}
		}
	}

	/**
	 * Toggles a like on a user photo. The current flag chooses the operation, and the reply is
	 * parsed into a new or updated hMap before onPostExecute relabels the toggle.
	 */
	public class postLike_photo extends AsyncTask<String, Void, String> {

		int _ID;
		HashMap<String, String> hMapLike;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			String result = "0";

			try {
				// Parses the position string passed to execute. A non-numeric value throws and the
				// task returns "0".
				_ID = Integer.parseInt(urls[0]);
				// hMap is captured here on the background thread. A page change before this line
				// would make the task act on the new page's photo.
				hMapLike = hMap;

				System.out.println("hMapLike:  " + hMapLike);

				HttpClient httpclient = new DefaultHttpClient();
				String function = "";
				// A flag of "0" sends a like; any other value sends a removal. Here the operation
				// name is encoded at run time, not stored pre-encoded.
				if (hMapLike.get("like").equals("0")) {
					System.out.println("like 0");
					function = Constants.encodeBase64("likePicture");
				} else {
					System.out.println("like 1");
					function = Constants.encodeBase64("removeLikePicture");
				}

				String url_select = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&pictureID="
						+ Constants.encodeBase64(hMapLike.get("picture_id"))
						+ "&function=" + function + Constants.reqCode;
				System.out.println("Like URLGet is:  " + url_select);

				HttpPost httppost = new HttpPost(url_select);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println("response " + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("Result");

				// A Result element goes to parseLikeResult1, which marks the photo unliked.
				// Otherwise the PictureDetails reply goes to parseLikeResult2, which rebuilds the
				// map as liked.
				if (nodeList.getLength() != 0) {
					// Both parsers run inside doInBackground, so they change hMap before
					// onPostExecute reads it.
					result = parseLikeResult1(nodeList, _ID);
				} else {
					nodeList = doc.getElementsByTagName("PictureDetails");
					result = parseLikeResult2(nodeList, _ID);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("result is:  " + result);
			// Acts only on "1". The label follows hMap's flag as the parser left it: liking sets
			// "1" and shows "unlike", removing sets "0" and shows "like". The count text is not
			// refreshed here.
			if (result.equals("1")) {
				System.out.println("success  " + hMapLike.get("like"));
				if (hMap.get("like").equals("1")) {
					likeText1.setText(getResources().getString(R.string.unlike));
				} else {
					likeText1.setText(getResources().getString(R.string.like));
				}

			}
		}
	}

	/**
	 * Returns the text of the first Result's "result" element. Once that read succeeds, it marks
	 * hMap unliked, stores the intent's "img" as bigImg and sets userphotos_check, whatever the
	 * returned value is.
	 */
	public String parseLikeResult1(NodeList nodeList, int _ID) {
		String result = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			result = fstElmnt.getElementsByTagName("result").item(0)
					.getChildNodes().item(0).getNodeValue();
			System.out.println("pos type " + result);
			
			hMap.put("like", "0");
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			hMap.put("userphotos_check", "yes");
			
		} catch (Exception e) {
			// When the element is missing, the error is printed and "" is returned. postLike_photo
			// then treats the call as failed, and hMap is left unchanged because the puts come
			// after the read.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a completely new map from the first PictureDetails element. It assigns that map to
	 * the field only as the last step, so a parse failure leaves the current hMap in place.
	 */
	private String parseLikeResult2(NodeList nodeList, int _ID) {
		String result = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			// This local shadows the field; "this.hMap" below is where the field is replaced.
			HashMap<String, String> hMap = new HashMap<String, String>();

			// The Comments element must exist, even when empty; otherwise item(0) is null, the
			// call throws, and the method returns "0". Whitespace-only content also counts as
			// children and gives commentCount "0".
			if (fstElmnt.getElementsByTagName("Comments").item(0)
					.hasChildNodes()) {

				// getElementsByTagName searches every descendant of the picture element, so each
				// Comment anywhere inside it is counted. For example, two Comment nodes give
				// commentCount "2".
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", likeList.getLength() + "");

				JSONArray jaComment = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put(
							"_ID",
							fstElmntC.getElementsByTagName("UserID").item(0)
									.getChildNodes().item(0).getNodeValue());
					joC.put(
							"usrname",
							fstElmntC.getElementsByTagName("UserName").item(0)
									.getChildNodes().item(0).getNodeValue());
					// Missing avatar or comment text is stored as "" instead of being skipped, so
					// every JSON entry has all five keys.
					if (fstElmntC.getElementsByTagName("Avatar").item(0)
							.hasChildNodes()) {
						joC.put(
								"pic",
								fstElmntC.getElementsByTagName("Avatar")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
					} else {
						joC.put("pic", "");
					}
					if (fstElmntC.getElementsByTagName("CommentText").item(0)
							.hasChildNodes()) {
						joC.put(
								"text",
								fstElmntC.getElementsByTagName("CommentText")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
					} else {
						joC.put("text", "");
					}
					joC.put("date", fstElmntC.getElementsByTagName("Date")
							.item(0).getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}

				// The comments are kept as a JSON array string, because the map holds only
				// strings.
				hMap.put("all_comments", jaComment.toString());
			}

			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {

				// Likers are counted from every User descendant, and each becomes a JSON entry
				// with _ID and usrname under likeNames.
				NodeList likeList = fstElmnt.getElementsByTagName("User");
				hMap.put("likeCount", likeList.getLength() + "");

				JSONArray jaLike = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put(
							"_ID",
							fstElmntC.getElementsByTagName("UserID").item(0)
									.getChildNodes().item(0).getNodeValue());
					joC.put(
							"usrname",
							fstElmntC.getElementsByTagName("UserName").item(0)
									.getChildNodes().item(0).getNodeValue());
					jaLike.put(joC);
				}

				hMap.put("likeNames", jaLike.toString());
			}

			// The flag is forced to "1", because this reply is handled as the result of a
			// successful like.
			hMap.put("like", "1");
			hMap.put("userphotos_check", "yes");
			hMap.put("bigImg", getIntent().getStringExtra("img"));
			// picture_id is read last and is required; a missing id element throws and discards
			// the whole map.
			hMap.put(
					"picture_id",
					fstElmnt.getElementsByTagName("id").item(0).getChildNodes()
							.item(0).getNodeValue());

			this.hMap = hMap;
			System.out.println("-----------  " + hMap.get("like"));
			result = "1";
		} catch (Exception e) {
			e.printStackTrace();
			result = "0";
		}
		return result;
	}

	/**
	 * Toggles a like on a feed post and, on success, replaces hMap with the post as the server now
	 * describes it.
	 */
	public class postLike extends AsyncTask<String, Void, String> {

		int _ID;
		HashMap<String, String> hMapLike;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The map is captured on the UI thread before the request. onPostExecute compares it
			// with hMap to detect a page change made meanwhile.
			hMapLike = hMap;
		}

		@Override
		protected String doInBackground(String... urls) {
			String result = "0";

			try {
				_ID = Integer.parseInt(urls[0]);

				System.out.println("hMapLike:  " + hMapLike);

				HttpClient httpclient = new DefaultHttpClient();
				String function = "";
				// A flag of "0" sends the like operation; any other value sends the removal. Both
				// values are fixed and already encoded.
				if (hMapLike.get("like").equals("0")) {
					System.out.println("like 0");
					function = "bGlrZVNOUG9zdA%3D%3D";
				} else {
					System.out.println("like 1");
					function = "cmVtb3ZlTGlrZVNOUG9zdA%3D%3D";
				}

				// The post is identified by PostID, and an existing like by like_ID and like_type.
				// All three come from the captured map and are encoded like the user id.
				String url_select = Constants.URLGet + "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&likeID="
						+ Constants.encodeBase64(hMapLike.get("like_ID"))
						+ "&likeType="
						+ Constants.encodeBase64(hMapLike.get("like_type"))
						+ "&postID="
						+ Constants.encodeBase64(hMapLike.get("PostID"))
						+ Constants.reqCode + "&function=" + function;
				System.out.println("Like URLGet is:  " + url_select);

				HttpPost httppost = new HttpPost(url_select);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				System.out.println("simple like iresult " + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				// Only the first Post element is parsed. A reply without one leaves the result "0"
				// and likeResultMap unchanged.
				NodeList nodeList = doc.getElementsByTagName("Post");

				if (nodeList.getLength() != 0) {
					result = parseLikeResult(nodeList, _ID);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("result is:  " + result);
			// The reply is applied only when it is "1" and hMap is still the same object captured
			// in onPreExecute. A swipe during the request replaces hMap, and the reply is then
			// dropped.
			if (result.equals("1") && hMap == hMapLike) {
				hMap = likeResultMap;
				System.out.println("success  " + hMapLike.get("like"));
				// a post without likes carries no likeCount
				String likeCount = hMap.get("likeCount");
				if (hMap.get("like").equals("0")) {
					likeText1.setText(getResources().getString(R.string.like));
					hMap.put("likeCount",
							Integer.valueOf(likeCount == null ? "0" : likeCount) + "");
					// Copies the count and flag to static fields and sets Social_Net.pos_tag to 0,
					// so another screen can pick up the change.
					like_update = hMap.get("likeCount");
					like_val_update = hMap.get("like");
					System.out.println("AMOUNT OF LIKES " + like_update);
					Social_Net.pos_tag=0;
					if (hMap.get("likeCount").equals("1")) {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.like) + "     ");
					} else {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.likes) + "     ");
					}

				} else {
					// With a non-"0" flag the post is liked, so the toggle offers "unlike". The
					// counts line is rebuilt in the same way as the branch above.
					likeText1.setText(getResources().getString(R.string.unlike));

					hMap.put("likeCount",
							Integer.valueOf(likeCount == null ? "0" : likeCount) + "");
					like_update = hMap.get("likeCount");
					System.out.println("AMOUNT OF LIKES " + like_update);
					Social_Net.pos_tag=0;
					like_val_update = hMap.get("like");
					if (hMap.get("likeCount").equals("1")) {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.like) + "     ");
					} else {
						likeText.setText(hMap.get("likeCount") + " "
								+ recR.getString(R.string.likes) + "     ");
					}

				}

			}
		}
	}

	/**
	 * Converts the first Post element into a feed-post map and stores it in likeResultMap. It
	 * returns "1", or "0" on any exception, in which case likeResultMap keeps its previous value.
	 */
	public String parseLikeResult(NodeList nodeList, int _ID) {
		String result = "";
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			HashMap<String, String> hMap = new HashMap<String, String>();

			// PostType is required and chooses which type-specific elements are read further down.
			String type = fstElmnt.getElementsByTagName("PostType").item(0)
					.getChildNodes().item(0).getNodeValue();
			hMap.put("PostType", type);

			// Each optional element must still be present: getElementsByTagName(...).item(0)
			// returns null when it is absent, hasChildNodes then throws, and the whole parse
			// fails. An empty element is stored as "".
			if (fstElmnt.getElementsByTagName("CommentID").item(0)
					.hasChildNodes()) {
				hMap.put(
						"CommentID",
						fstElmnt.getElementsByTagName("CommentID").item(0)
								.getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("CommentID", "");
			}

			if (fstElmnt.getElementsByTagName("Comment_Type").item(0)
					.hasChildNodes()) {
				hMap.put(
						"Comment_Type",
						fstElmnt.getElementsByTagName("Comment_Type").item(0)
								.getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("Comment_Type", "");
			}

			// Comments are collected as in parseLikeResult2: a count of every Comment descendant
			// plus a JSON array with _ID, usrname, pic, text and date.
			if (fstElmnt.getElementsByTagName("Comments").item(0)
					.hasChildNodes()) {

				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", likeList.getLength() + "");

				JSONArray jaComment = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put(
							"_ID",
							fstElmntC.getElementsByTagName("UserID").item(0)
									.getChildNodes().item(0).getNodeValue());
					joC.put(
							"usrname",
							fstElmntC.getElementsByTagName("UserName").item(0)
									.getChildNodes().item(0).getNodeValue());
					if (fstElmntC.getElementsByTagName("Avatar").item(0)
							.hasChildNodes()) {
						joC.put(
								"pic",
								fstElmntC.getElementsByTagName("Avatar")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
					} else {
						joC.put("pic", "");
					}
					if (fstElmntC.getElementsByTagName("CommentText").item(0)
							.hasChildNodes()) {
						joC.put(
								"text",
								fstElmntC.getElementsByTagName("CommentText")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
					} else {
						joC.put("text", "");
					}
					joC.put("date", fstElmntC.getElementsByTagName("Date")
							.item(0).getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}

				hMap.put("all_comments", jaComment.toString());

			}

			// The like flag comes directly from UserLikesPost, so after a toggle it reflects the
			// server's view rather than a locally flipped value.
			hMap.put("like",
					fstElmnt.getElementsByTagName("UserLikesPost").item(0)
							.getChildNodes().item(0).getNodeValue());

			if (fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes()) {
				hMap.put(
						"like_ID",
						fstElmnt.getElementsByTagName("LikeID").item(0)
								.getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("like_ID", "");
			}

			if (fstElmnt.getElementsByTagName("Like_Type").item(0)
					.hasChildNodes()) {
				hMap.put(
						"like_type",
						fstElmnt.getElementsByTagName("Like_Type").item(0)
								.getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("like_type", "");
			}

			// The like count and likeNames are set only when Likes has children, so a post with no
			// likes has no likeCount key.
			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {

				NodeList likeList = fstElmnt.getElementsByTagName("User");
				hMap.put("likeCount", likeList.getLength() + "");

				JSONArray jaLike = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;

					JSONObject joC = new JSONObject();
					joC.put(
							"_ID",
							fstElmntC.getElementsByTagName("UserID").item(0)
									.getChildNodes().item(0).getNodeValue());
					joC.put(
							"usrname",
							fstElmntC.getElementsByTagName("UserName").item(0)
									.getChildNodes().item(0).getNodeValue());
					jaLike.put(joC);
				}

				hMap.put("likeNames", jaLike.toString());
			}

			// PostID is required here, because postLike sends it back on the next toggle.
			hMap.put(
					"PostID",
					fstElmnt.getElementsByTagName("PostID").item(0)
							.getChildNodes().item(0).getNodeValue());

			if (type.equals("profile")) {

				// In each type branch, optional fields are skipped when their element is empty, so
				// the key is absent rather than "".
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				// created is read without an empty check; an empty element gives a null node and
				// fails the whole parse.
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			else if (type.equals("videos")) {

				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes()) {
					hMap.put(
							"videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				// For videos the title falls back to videotitle only when title is empty. The
				// image shown for a video post is its videothumb, stored under bigImg.
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("videotitle")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes()) {
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("videothumb")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("videodescription")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}

			}

			else if (type.equals("videos.like")) {

				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("videotitle")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes()) {
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("videothumb")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes()) {
					hMap.put(
							"videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("videodescription")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}

			}

			else if (type.equals("sharedpicinalbum")) {

				// Shared album posts take their bigImg from lastalbumimage.
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("lastalbumimage").item(0)
						.hasChildNodes()) {
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("lastalbumimage")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}

			}

			else if (type.equals("album.like")) {

				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			else if (type.equals("uploadedpic")) {

				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				// Uploaded pictures map imagecaption to content and image to bigImg.
				if (fstElmnt.getElementsByTagName("imagecaption").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("imagecaption")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("image").item(0)
						.hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("image").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			else if (type.equals("albums.comment")) {

				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			else if (type.equals("profile.avatar.upload")) {

				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				// Avatar uploads take bigImg from avatarpic; cover uploads below take it from
				// coverpic.
				if (fstElmnt.getElementsByTagName("avatarpic").item(0)
						.hasChildNodes()) {
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("avatarpic").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			else if (type.equals("cover.upload")) {

				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("coverpic").item(0)
						.hasChildNodes()) {
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("coverpic").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			} else {
				// Any unrecognised type is rewritten to "profile" and parsed like a profile post,
				// except that the title is passed through Html.fromHtml, so markup such as
				// "<b>Hi</b>" is stored as "Hi".
				hMap.put("PostType", "profile");

				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				}
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							Html.fromHtml(
									fstElmnt.getElementsByTagName("title")
											.item(0).getChildNodes().item(0)
											.getNodeValue()).toString());
				}
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes()) {
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}

			}

			// Assigned only after every required element has been read, so a failed parse never
			// leaves a half-filled map here.
			likeResultMap = hMap;
			result = "1";
		} catch (Exception e) {
			e.printStackTrace();
			result = "0";
		}
		return result;
	}

	/**
	 * Opens the comment screen in the same way as commentClick, but always uses the intent's
	 * original "position" and ignores currentPos.
	 */
	public void likeCommentClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "LikeCommentClick");
		if (hMap.containsKey("userphotos_check")) {
			startActivity(new Intent(this, Social_Comment.class)
					.putExtra("pos",
							Integer.parseInt(getIntent().getStringExtra(
									"position")))
					.putExtra("heading", "1")
					.putExtra("userphotos_check", "yes")
					.putExtra("aList", hMap));
			finish();
		} else {
			startActivity(new Intent(this, Social_Comment.class).putExtra("pos",
					Integer.parseInt(getIntent().getStringExtra("position")))
					.putExtra("heading", "1").putExtra("aList", hMap));
		}
	}

}
