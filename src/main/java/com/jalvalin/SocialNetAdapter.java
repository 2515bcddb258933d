/*
 * Turns a list of string maps, one per social-feed post, into list rows, choosing a layout and
 * filling its widgets according to each map's "PostType" value. Row widgets carry tags that shared
 * click listeners read back to open profiles, comments, big images, videos or detail screens. A
 * tag can be a list position, a user id, a post id or an "articulo|categoria" pair. Liking runs
 * postLike, which posts to the server, rebuilds the row's map from the XML reply through
 * parseLikeResult and refreshes the list. Reporting, or removal when the stored isAdmin flag is
 * set, goes through a dialog and then reportPost, and reportClick must set positionToRemove before
 * an admin removal finishes.
 */
package com.jalvalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each entry of aList is one row, and getCount, getItem and getItemId all read from it. A row's
 * position also serves as its item id.
 */
public class SocialNetAdapter extends BaseAdapter {
	/**
	 * The initial empty list is replaced by the constructor argument, so the adapter and its
	 * caller share one list object. Rows added or removed on either side appear after
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	/**
	 * Obtained from the activity in the constructor. Every getView call inflates a new row with
	 * it.
	 */
	LayoutInflater inflater;
	/**
	 * The host activity. It is needed as a Social_Net for getHashtag, and as the context for every
	 * Intent started and dialog shown here.
	 */
	Social_Net act;
	/**
	 * Resources of the activity, used for every label, color and drawable in the rows and alerts.
	 */
	Resources recR;
	/**
	 * Loads profile avatars and post images into ImageViews, after getView has turned each value
	 * into a full address.
	 */
	ImageLoader imgLoader;
	/**
	 * Opened on the "GPS" preferences file. It supplies the admin flag here and the current user's
	 * "_ID", which is sent with like and report requests.
	 */
	SharedPreferences prefs;
	/**
	 * Shows the activity's alerts: no connection, invalid video, and the outcome of a report or
	 * removal.
	 */
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	/**
	 * Holds the like/comment summary view of the row most recently built by getView. The shared
	 * code after the type branches reads it to decide whether that row's summary is clickable.
	 */
	TextView likeText;
	private final float POST_LINE_SPACING = 1.15f;
	/**
	 * Filled by postClick from the tapped title's tag, before it picks a detail screen.
	 */
	String codigoArticulo, categoriaArticulo;
	/**
	 * Reassigned by every getView call to the row being built, and returned at the end of that
	 * call.
	 */
	View rowView = null;
	/**
	 * Read once in the constructor. When true, the report control is relabelled as remove, and
	 * reportPost sends a removal request instead of a report.
	 */
	boolean isAdmin=false;
	/**
	 * List index of the post an admin chose to remove. reportClick sets it, and
	 * reportPost.onPostExecute reads it to drop that row.
	 */
	int positionToRemove;

	/**
	 * Expects the activity to be a Social_Net, because the cast below fails otherwise. The list is
	 * kept by reference, not copied.
	 */
	public SocialNetAdapter(Activity ctx,
			ArrayList<HashMap<String, String>> aList) {
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.aList = aList;
		act = (Social_Net) ctx;
		recR = act.getResources();
		imgLoader = new ImageLoader(ctx);
		prefs = ctx.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		// getBoolean falls back to false, so a user with no stored flag gets the report flow.
		if (prefs != null) {
			isAdmin = prefs.getBoolean("isAdmin", false);
		}
		// Both helpers are bound to the activity, so alerts and connectivity checks run against
		// it.
		alertMng = new Alert_Dialog_Manager(act);
		conDec = new ConnectionDetector(act);
	}

	@Override
	public int getCount() {
		// The count follows the shared list, so rows added by the caller or dropped by an admin
		// removal show up after the next refresh.
		return aList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's map object itself, so changes made to it affect what getView draws
		// next.
		return aList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position itself, so an item's id changes whenever an earlier row is removed.
		return position;
	}

	/**
	 * Builds a new row on each call without reusing convertView, so every tag and listener is set
	 * fresh from the map at this position. The map must contain "PostType" and "like": the first
	 * selects one of three layouts, and the second sets the like button's label. After the type
	 * branches, shared code wires the like, comment, summary and report controls.
	 */
	@Override
	public View getView(int position, final View convertView,
			final ViewGroup parent) {
		final HashMap<String, String> hMap = aList.get(position);
		// Highlights hashtags in the text views it is later attached to. A tap calls back into the
		// activity with the tag given a leading "#", so "news" becomes "#news".
		HashTagHelper hashTagHelper = HashTagHelper.Creator.create(act
				.getResources().getColor(R.color.blue_text_color),
				new HashTagHelper.OnHashTagClickListener() {

					@Override
					public void onHashTagClicked(String hashTag) {
						act.getHashtag("#" + hashTag);
					}
				});
		System.out.println("Value of post type  " + hMap.get("PostType"));
		// Plain text posts use social_lay, which has no separate description view, so title and
		// content both go into postText.
		if (hMap.get("PostType").equals("profile")) {
			rowView = inflater.inflate(R.layout.social_lay, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userNameTo = (TextView) rowView
					.findViewById(R.id.userNameTo);
			ImageView ivArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
			ivArrow.setVisibility(View.GONE);
			// The arrow and the recipient's name appear only when the post is addressed to another
			// user. Otherwise the arrow stays hidden from the line above.
			if (hMap.get("UserNameTo") != null) {
				ivArrow.setVisibility(View.VISIBLE);
				userNameTo.setText(hMap.get("UserNameTo"));
				userNameTo.setTag(hMap.get("UserIDTo"));
				userNameTo.setClickable(true);
				userNameTo.setOnClickListener(profileClick);
			}
			userName.setText(hMap.get("UserName"));
			// profileClick passes this user id tag on to My_Profile, so both the name and the
			// avatar open the poster's profile.
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			// Without a "UserImg" key, the avatar keeps the layout's image and is not made
			// clickable.
			if (hMap.containsKey("UserImg")) {
				// matches tests the whole string against the regular expression in
				// Constants.imagesURLStart. A value that matches is used as a complete address;
				// anything else is treated as a path and prefixed with Constants.imgURL.
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			// The "created" value is shown exactly as received; no date formatting happens here.
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
			// Builds one summary line, and the like part ends with five spaces to separate it from
			// the comment part appended next. For example, likeCount "1" and commentCount "3" give
			// "1", the singular like string, five spaces, then "3" and the plural comments string.
			// Only the exact string "1" picks the singular.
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
			// The comment part is appended rather than set, so it follows the like part when there
			// is one, and stands alone when the map has no "likeCount".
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			// When both are present, the content follows the title after a blank line. With
			// content only, two newlines are appended to whatever postText already holds.
			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {
				postText.append("\n\n" + hMap.get("content"));
			}
			// Tapping the text opens a detail screen only when its tag names an article and a
			// category that postClick knows.
			postText.setOnClickListener(postClick);
			hashTagHelper.handle(postText);
			// Concatenation turns a missing key into the text "null", so a post without article
			// data is tagged "null|null". postClick splits this tag on the pipe.
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
		} else if (hMap.get("PostType").equals("album.like")) {
			// Album-like rows use the picture layout. Unlike the other picture types, the poster's
			// name is hidden when the map has no "UserName".
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			if (hMap.containsKey("UserName")) {
				userName.setText(hMap.get("UserName"));
				userName.setTag(hMap.get("U_ID"));
				userName.setClickable(true);
				userName.setOnClickListener(profileClick);
			} else {
				userName.setVisibility(View.GONE);
			}

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			// Image posts store the row position in the image's tag. On a tap it is parsed back to
			// fetch this row's map, and Social_Big_Image receives that map along with the image
			// value and the position as text.
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}
				// Captured raw, before the imgURL prefix, so the big-image screen gets the value
				// exactly as the map holds it.
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(
								act, Social_Big_Image.class).putExtra(
								"img", img)
								.putExtra("position", v.getTag().toString())
								.putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			} else {
				// A map with no image key hides the picture entirely, so no click target is left.
				bigImg.setVisibility(View.GONE);
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			// Here the content goes into the separate description view, which is made visible only
			// when content is present and given hashtag handling. The title stays in postText.
			descText.setLineSpacing(0, POST_LINE_SPACING);
			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
		} else if (hMap.get("PostType").equals("videos")) {
			// Video rows use social_lay_video. The thumbnail comes from "bigImg", and the tap
			// target carries "videopath" instead of a position.
			rowView = inflater.inflate(R.layout.social_lay_video, parent,
					false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userNameTo = (TextView) rowView
					.findViewById(R.id.userNameTo);
			ImageView ivArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
			ivArrow.setVisibility(View.GONE);
			if (hMap.get("UserNameTo") != null) {
				ivArrow.setVisibility(View.VISIBLE);
				userNameTo.setText(hMap.get("UserNameTo"));
				userNameTo.setTag(hMap.get("UserIDTo"));
				userNameTo.setClickable(true);
				userNameTo.setOnClickListener(profileClick);
			}
			// Video posts can name a recipient, as profile posts do. setText with a missing name
			// leaves the view empty.
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}
			}
			// Tagged and made clickable even without a thumbnail. The tap sends the path to
			// Movies_View as "URLGet".
			bigImg.setTag(hMap.get("videopath"));
			bigImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(act,
							Movies_View.class);
					browserIntent.putExtra("URLGet", v.getTag().toString());
					act.startActivity(browserIntent);
				}
			});

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			descText.setLineSpacing(0, POST_LINE_SPACING);
			if (hMap.containsKey("title")) {

				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType").equals("videos.like")) {
			// Uses the same video layout, but the poster header (picLay) is hidden, so no name,
			// avatar or time is filled for this type.
			rowView = inflater.inflate(R.layout.social_lay_video, parent,
					false);

			RelativeLayout userNameLay = (RelativeLayout) rowView
					.findViewById(R.id.picLay);
			userNameLay.setVisibility(View.GONE);

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}

				bigImg.setTag(hMap.get("videopath"));
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(act,
								Movies_View.class);
						browserIntent.putExtra("URLGet", v.getTag().toString());
						act.startActivity(browserIntent);
					}
				});
			} else {
				// Without a thumbnail, the video path is never attached, and tapping shows the
				// invalid-video alert instead of opening a player.
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alertMng.showMessageAlert(
								recR.getString(R.string.invalid_video_URL),
								true);
					}
				});
			}

			// The like summary is built as in the other branches, even though the header is
			// hidden.
			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			descText.setLineSpacing(0, POST_LINE_SPACING);
			// A title goes into postText. Without one, postText is only forced visible and keeps
			// whatever the layout gives it.
			if (hMap.containsKey("title")) {

				postText.setText(hMap.get("title"));
			} else {
				postText.setVisibility(View.VISIBLE);
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType").equals("sharedpicinalbum")) {
			// Shared album pictures get a clickable, tagged avatar even when no "UserImg" is
			// supplied, unlike the profile and video types.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userNameTo = (TextView) rowView
					.findViewById(R.id.userNameTo);
			ImageView ivArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
			ivArrow.setVisibility(View.GONE);
			if (hMap.get("UserNameTo") != null) {
				ivArrow.setVisibility(View.VISIBLE);
				userNameTo.setText(hMap.get("UserNameTo"));
				userNameTo.setTag(hMap.get("UserIDTo"));
				userNameTo.setClickable(true);
				userNameTo.setOnClickListener(profileClick);
			}
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			ivProfile.setTag(hMap.get("U_ID"));
			ivProfile.setClickable(true);
			ivProfile.setOnClickListener(profileClick);

			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			// Without "bigImg", the image view stays in place with no picture or listener; this
			// branch does not hide it.
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}

				// Same big-image handling as album likes: the position tag leads the tap back to
				// this row's map.
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(
								act, Social_Big_Image.class).putExtra(
								"img", img)
								.putExtra("position", v.getTag().toString())
								.putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			// This view and postText below resolve to the same R.id.postText widget, so a title in
			// the map overwrites the caption set here. For example, caption "Beach" with title
			// "Album" leaves "Album" shown.
			TextView view = (TextView) rowView.findViewById(R.id.postText);
			if (hMap.containsKey("imagecaption")) {

				view.setText(hMap.get("imagecaption"));
				view.setVisibility(View.VISIBLE);
			}
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			descText.setLineSpacing(0, POST_LINE_SPACING);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}
		} else if (hMap.get("PostType").equals("uploadedpic")) {
			// Uploaded pictures follow the album-like steps, but they always set the poster's name
			// and can show a recipient.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userNameTo = (TextView) rowView
					.findViewById(R.id.userNameTo);
			ImageView ivArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
			ivArrow.setVisibility(View.GONE);
			if (hMap.get("UserNameTo") != null) {
				ivArrow.setVisibility(View.VISIBLE);
				userNameTo.setText(hMap.get("UserNameTo"));
				userNameTo.setTag(hMap.get("UserIDTo"));
				userNameTo.setClickable(true);
				userNameTo.setOnClickListener(profileClick);
			}
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}

				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(
								act, Social_Big_Image.class).putExtra(
								"img", img)
								.putExtra("position", v.getTag().toString())
								.putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			descText.setLineSpacing(0, POST_LINE_SPACING);
			if (hMap.containsKey("title")) {

				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}
		} else if (hMap.get("PostType").equals("albums.comment")) {
			// Album comments have no recipient arrow. As with shared album pictures, the avatar is
			// tagged and made clickable before the image check.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			ivProfile.setTag(hMap.get("U_ID"));
			ivProfile.setClickable(true);
			ivProfile.setOnClickListener(profileClick);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}

				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(
								act, Social_Big_Image.class).putExtra(
								"img", img)
								.putExtra("position", v.getTag().toString())
								.putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			if (hMap.containsKey("title")) {

				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				// In this branch the description's line spacing is set only inside the content
				// check, so a row without content keeps the default spacing.
				descText.setLineSpacing(0, POST_LINE_SPACING);
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}
		} else if (hMap.get("PostType").equals("profile.avatar.upload")||hMap.get("PostType").equals("cover.upload")) {
			// Avatar and cover uploads share this branch, and parseLikeResult fills their "bigImg"
			// from avatarpic or coverpic respectively.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			ivProfile.setTag(hMap.get("U_ID"));
			ivProfile.setClickable(true);
			ivProfile.setOnClickListener(profileClick);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("UserImg"), ivProfile);
				}
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg")
						.matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("bigImg"), bigImg);
				}

				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(
								act, Social_Big_Image.class).putExtra(
								"img", img)
								.putExtra("position", v.getTag().toString())
								.putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			likeText = (TextView) rowView.findViewById(R.id.likeText);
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
			TextView postText = (TextView) rowView
					.findViewById(R.id.postText);
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
			TextView descText = (TextView) rowView
					.findViewById(R.id.descText);
			descText.setLineSpacing(0, POST_LINE_SPACING);
			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {

				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}
		}

		/*
		 * add likes code
		 */
		RelativeLayout likeCountLay = (RelativeLayout) rowView
				.findViewById(R.id.likeCountLay);
		// The layout's tag is the row position as text. postLike parses it back into the aList
		// index whose map it rebuilds.
		likeCountLay.setOnClickListener(likeClick);
		likeCountLay.setTag("" + position);

		TextView likeCount = (TextView) rowView.findViewById(R.id.tvlikeCount);
		// "like" is the server's flag for the current user. "0" shows the like label and anything
		// else shows unlike, with the same icon in both states. A map without this key throws
		// here.
		if (hMap.get("like").equals("0")) {
			likeCount.setText(recR.getString(R.string.like));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(
					recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		} else {
			likeCount.setText(recR.getString(R.string.unlike));
			likeCount.setCompoundDrawablesWithIntrinsicBounds(
					recR.getDrawable(R.drawable.i_like_icon), null, null, null);
		}
		// The position tag lets commentClick hand the comments screen this row's map.
		RelativeLayout commentLay = (RelativeLayout) rowView.findViewById(R.id.commentLay);
		commentLay.setOnClickListener(commentClick);
		commentLay.setTag("" + position);
		// Only a visible summary becomes a tap target. It opens the comments screen asking for the
		// likes-and-comments view.
		if(likeText.getVisibility()==View.VISIBLE){
			likeText.setClickable(true);
			likeText.setOnClickListener(seeLikeCommentClick);
			likeText.setTag("" + position);
		}
		RelativeLayout reportLay = (RelativeLayout) rowView.findViewById(R.id.reportLay);
		// For admins, the report label reads remove, and its text view carries the position as an
		// Integer, which reportClick reads to set positionToRemove. Non-admin rows leave that view
		// untagged.
		if(isAdmin){
			TextView txtReport=(TextView) reportLay.findViewById(R.id.tvPhoto);
			txtReport.setText(R.string.remove);
			txtReport.setTag(position);
		}
		reportLay.setOnClickListener(reportClick);
		// The layout itself carries the post id, and a map without "PostID" yields the text
		// "null".
		reportLay.setTag("" + hMap.get("PostID"));
		return rowView;
	}

	/**
	 * Connectivity is checked before each like toggle. An offline tap shows the network alert and
	 * sends nothing.
	 */
	View.OnClickListener likeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (conDec.isConnectingToInternet()) {
				new postLike().execute(v
						.getTag().toString());
			} else {
				alertMng.showNetAlert();
			}

		}
	};
	/**
	 * Opens the comment screen with the row position as an int extra and the row's map, found by
	 * parsing the same tag.
	 */
	View.OnClickListener commentClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act,Social_Comment.class)
			.putExtra("pos", Integer.parseInt(v.getTag().toString())).putExtra(
					"aList",
					aList.get(Integer.parseInt(v.getTag()
							.toString()))));
		}
	};
	/**
	 * Same as commentClick, plus a "getLikeComment" extra of "likes_comment". That extra is the
	 * only difference Social_Comment sees between the two entry points.
	 */
	View.OnClickListener seeLikeCommentClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act,Social_Comment.class)
			.putExtra("pos", Integer.parseInt(v.getTag().toString())).putExtra(
					"aList",
					aList.get(Integer.parseInt(v.getTag()
							.toString()))).putExtra("getLikeComment", "likes_comment"));
		}
	};
	/**
	 * Opens the profile of the user id carried in the tapped view's tag. A null tag throws inside
	 * the try and is only printed, so the tap does nothing.
	 */
	View.OnClickListener profileClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				act.startActivity(new Intent(act, My_Profile.class)
						.putExtra("U_ID", v.getTag().toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Both paths pass on the post id from the layout's tag. Admins first store the row position
	 * from the inner text view's tag, then choose a removal reason; other users type a report
	 * reason.
	 */
	View.OnClickListener reportClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(isAdmin){
				// findViewById searches the tapped layout's children for the text view that
				// getView tagged with the position for admins.
				positionToRemove = Integer.parseInt(v.findViewById(R.id.tvPhoto).getTag().toString());
				showRemoveAlert(v.getTag().toString());
			}else{
				showPasswordalert(v.getTag().toString());
			}
		}
	};
	/**
	 * Opens the detail screen that fits the post's category, passing the article code as "id".
	 */
	View.OnClickListener postClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			/*Get tag String where postArticulo code and postCategory code is separated by pipe (|).
			 * Then break that into two different string postArticulo code and postCategory code*/
			String data = v.getTag().toString();
			// The pipe is escaped because split takes a regular expression in which a bare | means
			// alternation. For example, "123|45" yields "123" and "45".
			codigoArticulo = data.split("\\|")[0];
			categoriaArticulo = data.split("\\|")[1];

			// A post whose article code equals Constants.postsNA opens nothing. Categories not
			// listed below also fall through without navigating.
			if (!codigoArticulo.equals(Constants.postsNA)) {
				if (categoriaArticulo.equals(Constants.postsEvent)) {
					act.startActivity(new Intent(act,
							Events_Detail.class).putExtra("id",
							codigoArticulo));
				} else if (categoriaArticulo
						.equals(Constants.postsGayMovies)
						|| categoriaArticulo
								.equals(Constants.postsLesMovies)) {
					// Both movie categories share the movie detail screen.
					act.startActivity(new Intent(act,
							Movie_Detail.class).putExtra("id",
							codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsEngPlaces)
						|| categoriaArticulo
								.equals(Constants.postsPrPlaces)
						|| categoriaArticulo
								.equals(Constants.postsEspPlaces)) {
					// The three place categories share one place detail screen.
					act.startActivity(new Intent(act,
							Place_Detail.class).putExtra("id",
							codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsNews)) {
					act.startActivity(new Intent(act,
							News_More.class).putExtra("id",
							codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsArticles)) {
					act.startActivity(new Intent(act,
							Articles_More.class).putExtra("id",
							codigoArticulo));
				}
			}
		}
	};

	/**
	 * Toggles the current user's like on one post. The single argument is the row position as
	 * text. The reply's first Post element replaces that row's map, and the list is redrawn when
	 * parsing succeeds.
	 */
	public class postLike extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * This task's row index and the row's map, both set in doInBackground before the request
		 * is built.
		 */
		int _ID;
		HashMap<String, String> hMapLike;

		@Override
		protected String doInBackground(String... urls) {
			// Each task uses a new HTTP client, which is shut down in the finally block.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				_ID = Integer.parseInt(urls[0]);
				// The index comes from the tag. The map read here decides which function value is
				// sent and supplies like_ID, like_type and PostID.
				hMapLike = aList.get(_ID);
				String function;
				// The function value is chosen by the row's current state: a row with "like" equal
				// to "0" sends the first value, and any other row sends the second.
				if (hMapLike.get("like").equals("0")) {
					function = "bGlrZVNOUG9zdA%3D%3D";
				} else {
					function = "cmVtb3ZlTGlrZVNOUG9zdA%3D%3D";
				}
				// Every parameter travels in the query string, each passed through
				// Constants.encodeBase64, and the POST carries no body. The current user id comes
				// from the "_ID" preference, which defaults to an empty string.
				String url = Constants.URLGet +
						"&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&likeID="
						+ Constants.encodeBase64(hMapLike.get("like_ID"))
						+ "&likeType="
						+ Constants.encodeBase64(hMapLike
								.get("like_type"))
						+ "&postID="
						+ Constants.encodeBase64(hMapLike.get("PostID"))
						+ Constants.reqCode + "&function=" + function;
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The reply text, read as UTF-8, is turned back into bytes with the platform
				// default charset and parsed as XML.
				InputStream stream = new ByteArrayInputStream(resData
						.getBytes());
				org.w3c.dom.Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// A reply with no Post element, like any exception, yields "0", so the row is left
				// as it was.
				NodeList nodeList = doc.getElementsByTagName("Post");
				if (nodeList.getLength() != 0) {
					return parseLikeResult(nodeList,_ID);
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure prints its stack trace and returns "0", so the row stays as drawn.
				return "0";
			} finally {
				// The client's connections are shut down on every exit path, whether the request
				// succeeded or failed.
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			// The literal comes first because parseLikeResult returns null on a parse error. Any
			// result other than "1" skips the redraw.
			if ("1".equals(result)) {
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Reads the first element in nodeList and builds a fresh map for row _ID, using the same keys
	 * that getView uses, then swaps it into aList. Returns "1" on success, or null if any lookup
	 * fails, in which case the row is unchanged.
	 */
	public String parseLikeResult(final NodeList nodeList,int _ID) {
		try {

			Node node = nodeList.item(0);

			Element fstElmnt = (Element) node;

			// A new map rather than an update, so keys the reply lacks are dropped unless the
			// copy-back loop at the end restores them.
			HashMap<String, String> hMap = new HashMap<String, String>();
			// Throughout this method, an element's text is read as its first child node's value.
			// An element that exists but is empty has no children, so required fields such as this
			// one must be non-empty or the call throws.
			String postType = fstElmnt.getElementsByTagName("PostType").item(0)
					.getChildNodes().item(0).getNodeValue();
			hMap.put("PostType", postType);
			// getElementsByTagName searches all descendants, and item(0) is the first match in
			// document order. Tags tested only with hasChildNodes must still exist, because a
			// missing element makes item(0) null and the exception ends the parse with null.
			if (fstElmnt.getElementsByTagName("CommentID").item(0).hasChildNodes()) {
				hMap.put(
						"CommentID",
						fstElmnt.getElementsByTagName("CommentID").item(0)
								.getChildNodes().item(0).getNodeValue());
			}else {
				hMap.put("CommentID", "");
			}
			if (fstElmnt.getElementsByTagName("Comment_Type").item(0).hasChildNodes()) {
				hMap.put(
						"Comment_Type",
						fstElmnt.getElementsByTagName("Comment_Type").item(0)
								.getChildNodes().item(0).getNodeValue());
			}else {
				hMap.put("Comment_Type", "");
			}
			// Each Comment element becomes one JSON object with CommentID, _ID, usrname, pic, text
			// and date, and commentCount is their number; three Comment elements give "3". An
			// empty Comments element leaves both keys out, so getView shows no comment count.
			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				hMap.put("commentCount", "" + likeList.getLength());
				JSONArray jaComment = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();

					// Inside the loop, CommentID, UserID, UserName and Date are read from the
					// nested comment element, and each must be non-empty.
					joC.put("CommentID", fstElmntC.getElementsByTagName("CommentID").item(0).getChildNodes().item(0).getNodeValue());
					joC.put(
							"_ID",
							fstElmntC.getElementsByTagName("UserID").item(0)
									.getChildNodes().item(0).getNodeValue());
					joC.put(
							"usrname",
							fstElmntC.getElementsByTagName("UserName").item(0)
									.getChildNodes().item(0).getNodeValue());
					// A missing avatar or comment text becomes an empty string, but the other four
					// fields are required for every comment.
					if (fstElmntC.getElementsByTagName("Avatar").item(0).hasChildNodes())
						joC.put(
								"pic",
								fstElmntC.getElementsByTagName("Avatar").item(0)
										.getChildNodes().item(0).getNodeValue());
					else
						joC.put("pic", "");
					if (fstElmntC.getElementsByTagName("CommentText").item(0)
							.hasChildNodes())
						joC.put(
								"text",
								fstElmntC.getElementsByTagName("CommentText")
										.item(0).getChildNodes().item(0)
										.getNodeValue());
					else
						joC.put("text", "");
					joC.put("date",
							fstElmntC.getElementsByTagName("Date").item(0)
									.getChildNodes().item(0).getNodeValue());
					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());
			}
			// Stored under "like", the flag that getView and the next postLike compare with "0".
			hMap.put("like",
					fstElmnt.getElementsByTagName("UserLikesPost").item(0)
							.getChildNodes().item(0).getNodeValue());
			// LikeID and Like_Type default to empty strings, so the next toggle still sends both,
			// encoded from empty values.
			if (fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes()) {
				hMap.put("like_ID", fstElmnt.getElementsByTagName("LikeID")
						.item(0).getChildNodes().item(0).getNodeValue());
			}else {
					hMap.put("like_ID","");
			}
			if (fstElmnt.getElementsByTagName("Like_Type").item(0).hasChildNodes()) {
				hMap.put("like_type", fstElmnt
						.getElementsByTagName("Like_Type").item(0)
						.getChildNodes().item(0).getNodeValue());
			}else{
				hMap.put("like_type","");
			}
			// Each User element inside the post adds one entry to likeNames, and their count
			// becomes likeCount. With no likes, the key is absent and getView leaves out the like
			// part of the summary.
			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("User");

				hMap.put("likeCount", "" + likeList.getLength());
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
			// PostID is required, because it feeds the report control's tag and the next like
			// request.
			hMap.put(
					"PostID",
					fstElmnt.getElementsByTagName("PostID").item(0)
							.getChildNodes().item(0).getNodeValue());
			// Each post type copies its own elements. Every type branch below reads "created"
			// unconditionally, so it must be non-empty.
			if (postType.equals("profile")) {
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
			} else if (postType.equals("videos")) {
				// Video posts also keep videopath, which getView tags onto the thumbnail for
				// Movies_View.
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes())
					hMap.put("videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				// The post title takes priority, and videotitle is used only when title is empty.
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				}else if (fstElmnt.getElementsByTagName("videotitle").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("videotitle").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				// The video thumbnail is stored as "bigImg", the key that getView loads into the
				// picture view.
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("videothumb").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					String desc = fstElmnt.getElementsByTagName(
							"videodescription").item(0).getChildNodes()
							.item(0).getNodeValue();
					// A long description is cut to its first 199 characters plus "...", so a
					// 250-character text becomes 202 characters. Texts of 200 characters or fewer
					// are kept whole.
					if (desc.length() > 200)
						desc = desc.substring(0, 199) + "...";
					hMap.put("content", desc);
				}
			} else if (postType.equals("videos.like")) {
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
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
							fstElmnt.getElementsByTagName("videotitle").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("videothumb").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes())
					hMap.put(
							"videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					String desc = fstElmnt.getElementsByTagName(
							"videodescription").item(0).getChildNodes()
							.item(0).getNodeValue();
					if (desc.length() > 200)
						desc = desc.substring(0, 199) + "...";
					hMap.put("content", desc);
				}
			} else if (postType.equals("sharedpicinalbum")) {
				// Shared album pictures take their big image from lastalbumimage, and store
				// imagecaption under "content", which getView shows in the description view.
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("lastalbumimage").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("lastalbumimage")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("imagecaption").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("imagecaption")
									.item(0).getChildNodes().item(0)
									.getNodeValue());

			} else if (postType.equals("album.like")) {
				// No image element is read for album likes, so the rebuilt map has no "bigImg" and
				// getView hides the picture.
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
			} else if (postType.equals("uploadedpic")) {
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				// Uploaded pictures store imagecaption as "content", like shared album pictures,
				// and take their big image from the image element.
				if (fstElmnt.getElementsByTagName("imagecaption").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("imagecaption")
									.item(0).getChildNodes().item(0)
									.getNodeValue());

				// getView itself does not read photoid; it travels with the row's map to the
				// screens that receive it.
				if (fstElmnt.getElementsByTagName("photoid").item(0)
						.hasChildNodes())
					hMap.put(
							"photoid",
							fstElmnt.getElementsByTagName("photoid").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("image").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("image").item(0)
									.getChildNodes().item(0).getNodeValue());

			} else if (postType.equals("albums.comment")) {
				// No image element is read for album comments, so the rebuilt row has no "bigImg".
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
			} else if (postType.equals("profile.avatar.upload")) {
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				// The uploaded avatar picture becomes the row's big image.
				if (fstElmnt.getElementsByTagName("avatarpic").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("avatarpic").item(0)
									.getChildNodes().item(0).getNodeValue());
			} else if (postType.equals("cover.upload")) {
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				// The uploaded cover picture becomes the row's big image.
				if (fstElmnt.getElementsByTagName("coverpic").item(0)
						.hasChildNodes())
					hMap.put(
							"bigImg",
							fstElmnt.getElementsByTagName("coverpic").item(0)
									.getChildNodes().item(0).getNodeValue());
			} else {
				// Unknown types are stored as "profile" so that getView has a layout for them. The
				// original type string is not kept.
				hMap.put("PostType", "profile");
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes())
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes())
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar")
									.item(0).getChildNodes().item(0)
									.getNodeValue());
				hMap.put(
						"created",
						fstElmnt.getElementsByTagName("created").item(0)
								.getChildNodes().item(0).getNodeValue());
				// Only in this branch is the title run through Html.fromHtml and turned back into
				// a string, which drops markup tags from it.
				if (fstElmnt.getElementsByTagName("title").item(0)
						.hasChildNodes())
					hMap.put(
							"title",
							Html.fromHtml(fstElmnt
									.getElementsByTagName("title").item(0)
									.getChildNodes().item(0).getNodeValue())
									+ "");
				if (fstElmnt.getElementsByTagName("content").item(0)
						.hasChildNodes())
					hMap.put(
							"content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
			}

			// what the like reply does not carry stays as the row had it
			for (String key : new String[] { "U_ID", "UserNameTo", "UserIDTo", "articuloCodigo", "categoriaCodigo", "codigoHTML" })
				if (aList.get(_ID).containsKey(key))
					hMap.put(key, aList.get(_ID).get(key));
			// Replacing the map at the same index keeps every position tag already on screen
			// pointing at this post.
			aList.set(_ID, hMap); // in place: the list never shrinks while it is shown
		} catch (Exception e) {
			e.printStackTrace();
			// A null return tells onPostExecute not to redraw, leaving the previous map in place.
			return null;
		}
		return "1";
	}
	/**
	 * Lets an admin pick one of two localized reasons. Choosing one closes the dialog and starts
	 * reportPost with the post id and the chosen label text.
	 */
	private void showRemoveAlert(final String postID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.remove));
		final String options[] = {act.getString(R.string.explicit_content),act.getString(R.string.discrimination_content)};
		// -1 starts with nothing selected, so a reason is sent only when one is tapped.
		alert.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface pDialogInterface, int i) {
		        // i contains the index starting from top to bottom
		    	pDialogInterface.cancel();
		    	// i is the tapped option, 0 or 1, so the message is that reason's localized text.
		    	String msg = options[i];
		    	new reportPost().execute(postID,msg);
		    }
		});
		// Cancel closes the dialog without sending any request.
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		final AlertDialog theAlertDialog = alert.create();
		theAlertDialog.show();
	}
	/**
	 * Asks a non-admin user for a free-text reason in a single-line field. The report button sends
	 * whatever was typed, including an empty string, while cancel sends nothing.
	 */
	private void showPasswordalert(final String postID) {
		final EditText edPwd = new EditText(act);
		edPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edPwd.setSingleLine();
		edPwd.setHint(recR.getString(R.string.reason_hint));
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setView(edPwd);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.report_post));
		alert.setPositiveButton(recR.getString(R.string.report),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						new reportPost().execute(postID,edPwd.getText().toString());
					}
				});
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		final AlertDialog theAlertDialog = alert.create();
		theAlertDialog.show();
	}

	/**
	 * Sends either a removal (for admins) or a report (for other users) about one post. The
	 * arguments are the post id and the reason text, and the result is "1" on success and "0"
	 * otherwise.
	 */
	public class reportPost extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			// As in postLike, each request gets its own client, which the finally block shuts
			// down.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String url;
				// The admin request builds its function name by encoding a readable name at run
				// time, and sends userID and text. The report request uses reportingUserID,
				// reasontext and a fixed, pre-encoded function value.
				if(isAdmin){
					url = Constants.URLGet +
							"&userID="
							+ Constants.encodeBase64(prefs.getString("_ID",
									""))
							+ "&postID="
							+ Constants.encodeBase64(urls[0]) +
							"&text=" + Constants.encodeBase64(urls[1])+Constants.reqCode +
							"&function="
							+ Constants.encodeBase64("eliminarPost");
				}else{
					url = Constants.URLGet +
							"&reportingUserID="
							+ Constants.encodeBase64(prefs.getString("_ID",
									""))
							+ "&postID="
							+ Constants.encodeBase64(urls[0]) +
							"&reasontext=" + Constants.encodeBase64(urls[1])+Constants.reqCode +
							"&function=cmVwb3J0U05Qb3N0";
				}
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				// Writes the request address and the raw reply to standard output.
				System.out.println(url+"\n"+resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData
						.getBytes());
				org.w3c.dom.Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				// For admins, the text of the first Result element is returned unchanged, so only
				// the exact text "1" counts as success. A missing Result element throws and yields
				// "0".
				if(isAdmin){
					NodeList nodeList = doc.getElementsByTagName("Result");
					Node res = nodeList.item(0);
					return res.getChildNodes().item(0).getNodeValue();
				}else {
					// A report succeeds when any Reporting element has Result "1". No Reporting
					// elements, or none with "1", gives "0".
					NodeList nodeList = doc.getElementsByTagName("Reporting");
					if (nodeList.getLength() != 0) {
							for (int i = 0; i < nodeList.getLength(); i++) {
								Node node = nodeList.item(i);
								Element fstElmnt = (Element) node;
								if (fstElmnt.getElementsByTagName("Result")
										.item(0).getChildNodes().item(0)
										.getNodeValue().equals("1")) {
									return "1";
								}
							}
					}
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			// "1" shows the success message that fits the user's role. Any other result shows the
			// request-failed alert.
			if (result.equals("1")) {
				if(isAdmin){
					alertMng.showMessageAlert(
							recR.getString(R.string.remove_post_success),
							true);
					// remove(Object) drops the first map equal in content to the one at
					// positionToRemove, which is normally that same entry. positionToRemove must
					// still point at the chosen row when this runs, because a later removal click
					// overwrites it.
					aList.remove(aList.get(positionToRemove));
					// Redraws so the removed post leaves the list. Non-admin reports leave the
					// list unchanged.
					notifyDataSetChanged();
				}else{
					alertMng.showMessageAlert(
							recR.getString(R.string.report_post_success),
							true);
				}
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed),
						true);
			}
		}
	}
}
