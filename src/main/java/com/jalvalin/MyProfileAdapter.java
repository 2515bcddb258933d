/*
 * Builds the rows of a profile screen and handles the actions taken on them. Row 0, or any row
 * whose map has a "profile" key, becomes a header; its layout depends on that key's value. Every
 * other row becomes a feed post, laid out by its "PostType" value. The click listeners are shared
 * fields that read a row index, user id or post code back from the tapped view's tag, so getView
 * must set the matching tag on each view it wires. Like, unfriend, friend request, report and
 * remove each run as an AsyncTask that sends a query URL and parses an XML reply. The task then
 * replaces, re-inserts or removes an entry of aList and calls notifyDataSetChanged so the list
 * redraws.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatro.nearby.MyTextView_bold;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

public class MyProfileAdapter extends BaseAdapter {
	/**
	 * Backing rows, each a flat string map. statusClick, sendMessageClick, friendRequest,
	 * editPost, getUserDetails and the unfriend code all read index 0 as the profile header, so
	 * the header has to stay first and the list cannot be empty while these run. The constructor's
	 * list replaces this initial empty one.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	SharedPreferences prefs;
	LayoutInflater inflater;
	Activity act;
	/**
	 * Reassigned by every getView call, so it holds whichever row was built last. The
	 * friendRequest listener searches it for btFriend and null-checks the result, because the last
	 * row built need not be a header.
	 */
	View rowView = null;
	Resources recR;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	/**
	 * Set to aList.get(0) each time a header row is built. aboutClick passes it whole to AboutMe.
	 */
	HashMap<String, String> hm;
	/**
	 * Filled by postClick from the part of a tag before the bar, and compared with
	 * Constants.postsNA before any detail screen opens.
	 */
	String codigoArticulo;
	/**
	 * Filled by postClick from the part of a tag after the bar. It picks which detail activity
	 * opens.
	 */
	String categoriaArticulo;
	ImageLoader imgLoader;
	/**
	 * Row index that reportPost removes after an admin deletion succeeds. reportClick reads it
	 * from the tvPhoto child's tag, which getView sets to the row position only when isAdmin is
	 * true.
	 */
	int positionToRemove;
	My_Profile _profile;
	/**
	 * The like/comment summary of the row getView is building. The footer wiring at the end of
	 * getView checks its visibility after a post branch has filled it.
	 */
	TextView likeText;
	/**
	 * Read once in the constructor, so a later change to the stored flag reaches only adapters
	 * created after it. It switches both the report path and the URL built by reportPost.
	 */
	boolean isAdmin = false;

	/**
	 * Uses the "GPS" preferences file both for the admin flag and for the signed-in user id "_ID".
	 * getView and the tasks compare "_ID" with post owners. _profile is the screen that gets
	 * hashtag clicks, picture changes and reloads.
	 */
	public MyProfileAdapter(Activity ctx,
			ArrayList<HashMap<String, String>> aList, My_Profile _profile) {
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.aList = aList;
		this.act = ctx;
		recR = act.getResources();
		imgLoader = new ImageLoader(ctx);
		prefs = ctx.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		if (prefs != null) {
			isAdmin = prefs.getBoolean("isAdmin", false);
		}
		alertMng = new Alert_Dialog_Manager(act);
		conDec = new ConnectionDetector(act);
		this._profile = _profile;
	}

	@Override
	public int getCount() {
		return aList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the row's map itself, so a caller that changes it changes the adapter's data.
		return aList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the position, so ids shift when a row is removed.
		return arg0;
	}

	/**
	 * Shared by the three publish buttons of each header. Tag "1" opens the status composer, "2"
	 * the photo composer, and any other tag the video composer. The heading and user id are always
	 * taken from row 0, whatever row holds the button.
	 */
	OnClickListener statusClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			System.out.println(v.getTag().toString());
			HashMap<String, String> hMap = aList.get(0);
			if (v.getTag().toString().equals("1")) {
				act.startActivity(new Intent(act, Social_Publish.class).putExtra(
						"heading", hMap.get("u_name")).putExtra("U_ID",
						hMap.get("U_ID")));
			} else if (v.getTag().toString().equals("2")) {
				act.startActivity(new Intent(act, Social_Photo.class).putExtra(
						"heading", hMap.get("u_name")).putExtra("U_ID",
						hMap.get("U_ID")));
			} else {
				act.startActivity(new Intent(act, Social_Video.class).putExtra(
						"heading", hMap.get("u_name")).putExtra("U_ID",
						hMap.get("U_ID")));
			}
		}
	};
	/**
	 * The tag is the header's position as an Integer, and toString plus parseInt turns it back
	 * into an index. Social_Big_Image gets the avatar URL, the position as text and that row's
	 * whole map.
	 */
	OnClickListener profileDpClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HashMap<String, String> hm = aList.get(Integer.parseInt(v.getTag()
					.toString()));
			if (v.getTag().toString().length() != 0) {
				act.startActivity(new Intent(act, Social_Big_Image.class).putExtra("img",
						hm.get("u_pic")).putExtra("position",
						v.getTag().toString()).putExtra("aList", aList.get(
						Integer.parseInt(v.getTag().toString()))));
			}
		}
	};
	/**
	 * The id comes from the tag, while the profile map is hm, the row-0 map captured the last time
	 * a header was built.
	 */
	OnClickListener aboutClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String id = v.getTag().toString();
			act.startActivity(new Intent(act, AboutMe.class).putExtra("proHash",
					hm).putExtra("id", id));
		}
	};
	/**
	 * The tag holds the profile's user id, set on both the photo count and its heading.
	 */
	OnClickListener photosClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, Photos.class).putExtra("U_ID",
					v.getTag().toString()));
		}
	};
	/**
	 * The tag holds the profile's user id, set on both the friend count and its heading.
	 */
	OnClickListener friendsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, Friend_See_All.class).putExtra("U_ID",
					v.getTag().toString()));
		}
	};
	/**
	 * The tag is the header position as a string. The confirmation dialog uses it to look up that
	 * row's u_name and friendshipConnectionID. Offline, only the network alert appears.
	 */
	OnClickListener unfriendsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!conDec.isConnectingToInternet()) {
				alertMng.showNetAlert();
			} else {
				showunfriendRequestalert(Integer.parseInt(v.getTag().toString()));
			}
		}
	};
	/**
	 * The tag holds the profile's user id, set on both the video count and its heading.
	 */
	OnClickListener videosClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, Videos.class).putExtra("U_ID",
					v.getTag().toString()));
		}
	};
	/**
	 * The tag is the row position as a string. postLike parses it back and, when the reply is
	 * good, rewrites that row's map.
	 */
	OnClickListener likeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conDec.isConnectingToInternet()) {
				new postLike().execute(v.getTag().toString());
			} else {
				alertMng.showNetAlert();
			}
		}
	};
	/**
	 * The tag is the row position as a string. It goes to Social_Comment as an int "pos", together
	 * with that row's map. Both commentLay and a visible likeText use this listener.
	 */
	OnClickListener commentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, Social_Comment.class).putExtra("pos",
					Integer.parseInt(v.getTag().toString())).putExtra(
					"heading", "1").putExtra("aList",
					aList.get(Integer.parseInt(v.getTag().toString()))));
		}
	};
	/**
	 * The tag has the form code|category, built in getView from articuloCodigo and
	 * categoriaCodigo. The bar is escaped because split takes a regex. For example, the tag "42|X"
	 * gives code "42" and category "X". A map missing both keys yields "null|null", which still
	 * splits into two parts.
	 */
	OnClickListener postClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String data = v.getTag().toString();
			codigoArticulo = data.split("\\|")[0];
			categoriaArticulo = data.split("\\|")[1];
			// A post whose code equals Constants.postsNA opens nothing. A category that matches
			// none of the branches below also does nothing.
			if (!codigoArticulo.equals(Constants.postsNA)) {
				if (categoriaArticulo.equals(Constants.postsEvent)) {
					act.startActivity(new Intent(act, Events_Detail.class)
							.putExtra("id", codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsGayMovies)
						|| categoriaArticulo.equals(Constants.postsLesMovies)) {
					act.startActivity(new Intent(act, Movie_Detail.class).putExtra(
							"id", codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsEngPlaces)
						|| categoriaArticulo.equals(Constants.postsPrPlaces)
						|| categoriaArticulo.equals(Constants.postsEspPlaces)) {
					act.startActivity(new Intent(act, Place_Detail.class)
							.putExtra("id", codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsNews)) {
					act.startActivity(new Intent(act, News_More.class).putExtra(
							"id", codigoArticulo));
				} else if (categoriaArticulo.equals(Constants.postsArticles)) {
					act.startActivity(new Intent(act, Articles_More.class)
							.putExtra("id", codigoArticulo));
				}
			}
		}
	};
	/**
	 * The tag is a user id. This opens a My_Profile screen for that user, including the one
	 * already shown.
	 */
	OnClickListener profileClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, My_Profile.class).putExtra("U_ID",
					v.getTag().toString()));
		}
	};
	/**
	 * On this path getView has tagged reportLay with the PostID. Admins get the removal dialog,
	 * and the row index comes from the tvPhoto child, which getView tags with the position only
	 * for admins. Non-admins are asked for a report reason.
	 */
	OnClickListener reportClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isAdmin) {
				positionToRemove = Integer.parseInt(v.findViewById(R.id.tvPhoto)
						.getTag().toString());
				showRemoveAlert(v.getTag().toString());
			} else {
				// The report row is tagged with the post ID
				showPasswordalert(v.getTag().toString());
			}
		}
	};
	/**
	 * The tag is the row position as an Integer. The post's owner gets Remove and Edit unless the
	 * post is a video; everyone else reaching this menu gets Remove only. Remove comes first in
	 * both arrays, so index 0 always means remove.
	 */
	OnClickListener editClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final HashMap<String, String> hMap = aList.get(Integer.parseInt(v
					.getTag().toString()));

			final CharSequence[] items;

			if (hMap.get("U_ID").equals(prefs.getString("_ID", ""))
					&& !hMap.get("PostType").equals("videos")) {
				items = new CharSequence[] {
						recR.getString(R.string.remove),
						recR.getString(R.string.edit) };
			} else {
				items = new CharSequence[] { recR.getString(R.string.remove) };
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(act.getString(R.string.edit));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					// Index 0 is Remove in both item arrays, so any other index can only be the
					// Edit entry of the owner's menu.
					if (pos == 0) {
						removePost(hMap);
					} else {
						editPost(hMap);
					}
					dialog.cancel();
				}
			}).setNegativeButton(recR.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
		}
	};
	/**
	 * Tagged like editClick with the Integer row position, but this menu offers Remove alone.
	 */
	OnClickListener removeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final HashMap<String, String> hMap = aList.get(Integer.parseInt(v
					.getTag().toString()));
			final CharSequence[] items;
			items = new CharSequence[] { recR.getString(R.string.remove) };
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(act.getString(R.string.edit));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					if (pos == 0) {
						removePost(hMap);
					}
					dialog.cancel();
				}
			}).setNegativeButton(recR.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
		}
	};
	OnClickListener unfriendRequest = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conDec.isConnectingToInternet()) {
				alertMng.showNetAlert();
			} else {
				showunfriendRequestalert();
			}
		}
	};
	/**
	 * Sends a friend request to the header user with an empty message. The button text changes at
	 * once, before the reply arrives. On success getUserDetails rebuilds the header as "req_sent"
	 * and reloads the profile.
	 */
	OnClickListener friendRequest = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new friendRequest().execute(aList.get(0).get("U_ID"), aList.get(0)
					.get("u_username"), "");
			TextView txtFriends = (TextView) rowView.findViewById(R.id.btFriend);
			if (txtFriends != null) {
				txtFriends.setText(recR
						.getString(R.string.frd_request_already_sent));
			}
		}
	};
	/**
	 * The message recipient is always the header user in row 0, whichever view was tapped.
	 */
	OnClickListener sendMessageClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HashMap<String, String> hMap = aList.get(0);
			act.startActivity(new Intent(act, Compose_Message.class).putExtra(
					"U_ID", hMap.get("U_ID")).putExtra("usrname",
					hMap.get("u_username")));
		}
	};

	/**
	 * Inflates a new view on every call and ignores convertView. No tag or listener can carry over
	 * from another row, but each call pays for a full inflation. The branch is chosen first by
	 * header status, then by the exact PostType string. A row that matches no branch returns the
	 * previously built rowView.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> hMap = aList.get(position);
		// A new HashTagHelper is made for each row. A tapped tag arrives without its leading '#',
		// so the '#' is added back before _profile.hashtagClick is called.
		HashTagHelper hashTagHelper = HashTagHelper.Creator.create(act
				.getResources().getColor(R.color.blue_text_color),
				new HashTagHelper.OnHashTagClickListener() {
					@Override
					public void onHashTagClicked(String hashTag) {
						_profile.hashtagClick("#" + hashTag);
					}
				});

		// The first row (or any row marked "profile") is the profile header; the rest are posts
		if (position == 0 || hMap.containsKey("profile")) {
			// "my" means the signed-in user's own profile. Only this header gets the edit link and
			// the picture-change buttons.
			if (hMap.get("profile") != null && hMap.get("profile").equals("my")) {
				rowView = inflater.inflate(R.layout.profile_top_lay, parent, false);

				RelativeLayout textS = (RelativeLayout) rowView
						.findViewById(R.id.publishStatus);
				RelativeLayout photoS = (RelativeLayout) rowView
						.findViewById(R.id.publishPhoto);
				RelativeLayout videoS = (RelativeLayout) rowView
						.findViewById(R.id.publishVideo);
				textS.setOnClickListener(statusClick);
				photoS.setOnClickListener(statusClick);
				videoS.setOnClickListener(statusClick);
				// These tags are the values statusClick compares against: "1" status, "2" photo,
				// "3" video.
				textS.setTag("1");
				photoS.setTag("2");
				videoS.setTag("3");

				TextView tvPhoto = (TextView) rowView.findViewById(R.id.photoCount);
				tvPhoto.setText(hMap.get("picturecount"));
				TextView tvVideo = (TextView) rowView.findViewById(R.id.videoCount);
				tvVideo.setText(hMap.get("videocount"));
				TextView tvFriend = (TextView) rowView.findViewById(R.id.friendCount);
				tvFriend.setText(hMap.get("friendcount"));

				TextView tvPhotoHead = (TextView) rowView
						.findViewById(R.id.photoCountHead);
				TextView tvVideoHead = (TextView) rowView
						.findViewById(R.id.videoCountHead);
				TextView tvFriendHead = (TextView) rowView
						.findViewById(R.id.friendCountHead);
				// Each count and its heading share one listener and are each tagged with the
				// profile's user id, so tapping either one opens the same list.
				tvPhoto.setOnClickListener(photosClick);
				tvPhoto.setTag(hMap.get("U_ID"));
				tvVideo.setOnClickListener(videosClick);
				tvVideo.setTag(hMap.get("U_ID"));
				tvFriend.setOnClickListener(friendsClick);
				tvFriend.setTag(hMap.get("U_ID"));
				tvPhotoHead.setOnClickListener(photosClick);
				tvPhotoHead.setTag(hMap.get("U_ID"));
				tvVideoHead.setOnClickListener(videosClick);
				tvVideoHead.setTag(hMap.get("U_ID"));
				tvFriendHead.setOnClickListener(friendsClick);
				tvFriendHead.setTag(hMap.get("U_ID"));

				TextView tvEdit = (TextView) rowView.findViewById(R.id.tvEdit);
				tvEdit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						act.startActivity(new Intent(act, Edit_Profile.class));
					}
				});

				// Final because the anonymous listeners below capture them. They are handed to
				// _profile.changePik with "dp" or "cover" to choose which picture changes.
				final ImageButton btDP = (ImageButton) rowView
						.findViewById(R.id.btChangeDP);
				final ImageButton btCover = (ImageButton) rowView
						.findViewById(R.id.btChangeCover);
				btDP.setVisibility(View.VISIBLE);
				btCover.setVisibility(View.VISIBLE);
				btDP.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						_profile.changePik(btDP, "dp");
					}
				});
				btCover.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						_profile.changePik(btCover, "cover");
					}
				});
				TextView tvAboutMe = (TextView) rowView.findViewById(R.id.tvAboutMe);
				tvAboutMe.setTag(hMap.get("U_ID"));
				// Refreshes the map that aboutClick sends. Every header branch does this, because
				// aboutClick reads the field and not the tag.
				hm = aList.get(0);
				tvAboutMe.setOnClickListener(aboutClick);

				ImageView proDp = (ImageView) rowView.findViewById(R.id.ivDp);
				// An Integer tag. profileDpClick turns it back into an index with toString and
				// parseInt.
				proDp.setTag(position);
				proDp.setOnClickListener(profileDpClick);
			} else if (hMap.get("profile") != null
					&& hMap.get("profile").equals("friend")) {
				// Header for an accepted friend. The friend button's tag is the position, which
				// leads to the unfriend confirmation.
				rowView = inflater.inflate(R.layout.profile_top_lay_friend, parent,
						false);
				TextView tvFriendStatus = (TextView) rowView
						.findViewById(R.id.btFriend);
				tvFriendStatus.setOnClickListener(unfriendsClick);
				// Stored as a string so unfriendsClick can parse it and the dialog can look up
				// this row's friendshipConnectionID.
				tvFriendStatus.setTag("" + position);
				TextView tvMsg = (TextView) rowView.findViewById(R.id.btMsg);
				tvMsg.setOnClickListener(sendMessageClick);

				RelativeLayout textS = (RelativeLayout) rowView
						.findViewById(R.id.publishStatus);
				RelativeLayout photoS = (RelativeLayout) rowView
						.findViewById(R.id.publishPhoto);
				RelativeLayout videoS = (RelativeLayout) rowView
						.findViewById(R.id.publishVideo);
				textS.setOnClickListener(statusClick);
				photoS.setOnClickListener(statusClick);
				videoS.setOnClickListener(statusClick);
				textS.setTag("1");
				photoS.setTag("2");
				videoS.setTag("3");

				TextView tvPhoto = (TextView) rowView.findViewById(R.id.photoCount);
				tvPhoto.setText(hMap.get("picturecount"));
				TextView tvVideo = (TextView) rowView.findViewById(R.id.videoCount);
				tvVideo.setText(hMap.get("videocount"));
				TextView tvFriend = (TextView) rowView.findViewById(R.id.friendCount);
				tvFriend.setText(hMap.get("friendcount"));

				TextView tvPhotoHead = (TextView) rowView
						.findViewById(R.id.photoCountHead);
				TextView tvVideoHead = (TextView) rowView
						.findViewById(R.id.videoCountHead);
				TextView tvFriendHead = (TextView) rowView
						.findViewById(R.id.friendCountHead);
				tvPhoto.setOnClickListener(photosClick);
				tvPhoto.setTag(hMap.get("U_ID"));
				tvVideo.setOnClickListener(videosClick);
				tvVideo.setTag(hMap.get("U_ID"));
				tvFriend.setOnClickListener(friendsClick);
				tvFriend.setTag(hMap.get("U_ID"));
				tvPhotoHead.setOnClickListener(photosClick);
				tvPhotoHead.setTag(hMap.get("U_ID"));
				tvVideoHead.setOnClickListener(videosClick);
				tvVideoHead.setTag(hMap.get("U_ID"));
				tvFriendHead.setOnClickListener(friendsClick);
				tvFriendHead.setTag(hMap.get("U_ID"));

				TextView tvfrdAbout = (TextView) rowView.findViewById(R.id.frdAbout);
				tvfrdAbout.setTag(hMap.get("U_ID"));
				hm = aList.get(0);
				tvfrdAbout.setOnClickListener(aboutClick);

				ImageView proDp = (ImageView) rowView.findViewById(R.id.ivDp);
				proDp.setTag(position);
				proDp.setOnClickListener(profileDpClick);
			} else if (hMap.get("profile") != null
					&& hMap.get("profile").equals("req_sent")) {
				// Pending request: the not-friend layout is reused with the button relabelled.
				// Tapping it goes through unfriendsClick, which sends this row's
				// friendshipConnectionID to withdraw the request.
				rowView = inflater.inflate(R.layout.profile_top_lay_not_friend,
						parent, false);
				TextView tvFriendStatus = (TextView) rowView
						.findViewById(R.id.btFriend);
				tvFriendStatus
						.setText(recR.getString(R.string.frd_request_already_sent));
				tvFriendStatus.setOnClickListener(unfriendsClick);
				tvFriendStatus.setTag("" + position);
				TextView tvMsg = (TextView) rowView.findViewById(R.id.btMsg);
				tvMsg.setOnClickListener(sendMessageClick);
				TextView tvPhoto = (TextView) rowView.findViewById(R.id.photoCount);
				tvPhoto.setText(hMap.get("picturecount"));
				TextView tvVideo = (TextView) rowView.findViewById(R.id.videoCount);
				tvVideo.setText(hMap.get("videocount"));
				TextView tvFriend = (TextView) rowView.findViewById(R.id.friendCount);
				tvFriend.setText(hMap.get("friendcount"));

				TextView tvPhotoHead = (TextView) rowView
						.findViewById(R.id.photoCountHead);
				TextView tvVideoHead = (TextView) rowView
						.findViewById(R.id.videoCountHead);
				TextView tvFriendHead = (TextView) rowView
						.findViewById(R.id.friendCountHead);
				tvPhoto.setOnClickListener(photosClick);
				tvPhoto.setTag(hMap.get("U_ID"));
				tvVideo.setOnClickListener(videosClick);
				tvVideo.setTag(hMap.get("U_ID"));
				tvFriend.setOnClickListener(friendsClick);
				tvFriend.setTag(hMap.get("U_ID"));
				tvPhotoHead.setOnClickListener(photosClick);
				tvPhotoHead.setTag(hMap.get("U_ID"));
				tvVideoHead.setOnClickListener(videosClick);
				tvVideoHead.setTag(hMap.get("U_ID"));
				tvFriendHead.setOnClickListener(friendsClick);
				tvFriendHead.setTag(hMap.get("U_ID"));

				TextView aboutTxt = (TextView) rowView.findViewById(R.id.notFrdAbout);
				aboutTxt.setTag(hMap.get("U_ID"));
				hm = aList.get(0);
				aboutTxt.setOnClickListener(aboutClick);

				ImageView proDp = (ImageView) rowView.findViewById(R.id.ivDp);
				proDp.setTag(position);
				proDp.setOnClickListener(profileDpClick);
			} else {
				// Reached by any other "profile" value, including the "noFriend" set after a
				// successful unfriend, and by a row-0 map with no "profile" key at all. Tapping
				// the button here sends a new friend request.
				rowView = inflater.inflate(R.layout.profile_top_lay_not_friend,
						parent, false);
				TextView tvFriendStatus = (TextView) rowView
						.findViewById(R.id.btFriend);
				tvFriendStatus.setOnClickListener(friendRequest);
				TextView tvMsg = (TextView) rowView.findViewById(R.id.btMsg);
				tvMsg.setOnClickListener(sendMessageClick);
				TextView tvPhoto = (TextView) rowView.findViewById(R.id.photoCount);
				tvPhoto.setText(hMap.get("picturecount"));
				TextView tvVideo = (TextView) rowView.findViewById(R.id.videoCount);
				tvVideo.setText(hMap.get("videocount"));
				TextView tvFriend = (TextView) rowView.findViewById(R.id.friendCount);
				tvFriend.setText(hMap.get("friendcount"));

				TextView tvPhotoHead = (TextView) rowView
						.findViewById(R.id.photoCountHead);
				TextView tvVideoHead = (TextView) rowView
						.findViewById(R.id.videoCountHead);
				TextView tvFriendHead = (TextView) rowView
						.findViewById(R.id.friendCountHead);
				tvPhoto.setOnClickListener(photosClick);
				tvPhoto.setTag(hMap.get("U_ID"));
				tvVideo.setOnClickListener(videosClick);
				tvVideo.setTag(hMap.get("U_ID"));
				tvFriend.setOnClickListener(friendsClick);
				tvFriend.setTag(hMap.get("U_ID"));
				tvPhotoHead.setOnClickListener(photosClick);
				tvPhotoHead.setTag(hMap.get("U_ID"));
				tvVideoHead.setOnClickListener(videosClick);
				tvVideoHead.setTag(hMap.get("U_ID"));
				tvFriendHead.setOnClickListener(friendsClick);
				tvFriendHead.setTag(hMap.get("U_ID"));

				TextView aboutTxt = (TextView) rowView.findViewById(R.id.notFrdAbout);
				aboutTxt.setTag(hMap.get("U_ID"));
				hm = aList.get(0);
				aboutTxt.setOnClickListener(aboutClick);
				ImageView proDp = (ImageView) rowView.findViewById(R.id.ivDp);
				proDp.setTag(position);
				proDp.setOnClickListener(profileDpClick);
			}

			// Runs after the branch above so every header variant loads the avatar and the cover
			// the same way. ImageLoader.DisplayImage gets the stored URL as it is.
			if (hMap.get("u_pic") != null) {
				if (hMap.containsKey("u_pic")) {
					ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
					imgLoader.DisplayImage(hMap.get("u_pic"), ivDp);

				}
			}

			if (hMap.get("u_cover") != null) {
				if (hMap.containsKey("u_cover")) {
					ImageView ivCover = (ImageView) rowView.findViewById(R.id.ivCover);
					imgLoader.DisplayImage(hMap.get("u_cover"), ivCover);
				}
			}

			// The user name is filled for every header variant from u_name.
			TextView tvTitle = (TextView) rowView.findViewById(R.id.userName);
			tvTitle.setText(hMap.get("u_name"));

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("profile")) {
			// Plain text post. The body text is both the hashtag target and the link to the
			// related article.
			rowView = inflater.inflate(R.layout.social_lay, parent, false);

			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				// String.matches must match the whole string, so Constants.imagesURLStart has to
				// be a pattern covering an entire absolute URL. Anything that fails it is treated
				// as a relative path and prefixed with Constants.imgURL.
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			TextView userTime = (TextView) rowView.findViewById(R.id.userTime);
			userTime.setText(hMap.get("created"));

			// The singular label is used only for the exact string "1". For example, likeCount "1"
			// with commentCount "3" shows "1", the like label, five spaces, then "3" and the
			// comments label. The count "0" takes the plural label.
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
			// append adds to whatever text the view already holds. With no likeCount, the comment
			// count follows the layout's own text instead of a like count.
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

			// The title and content are joined by a blank line in one view. A row with content but
			// no title starts with the two newlines.
			TextView postText = (TextView) rowView.findViewById(R.id.postText);
			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			if (hMap.containsKey("content")) {
				postText.append("\n\n" + hMap.get("content"));
			}
			postText.setOnClickListener(postClick);

			// Hashtag handling comes after the text is complete, so tags in both the title and the
			// content become clickable.
			hashTagHelper.handle(postText);
			// This must match the split in postClick: code first, then a bar, then the category.
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));
		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("album.like")) {
			// The picture layout for a liked album. Unlike the other picture types, it hides the
			// user name when absent and hides the image when there is no bigImg.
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
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
				// The URL is captured in a final local, while the tag keeps the position so the
				// tap handler can pass the row map as well.
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("2 " + v.getTag().toString() + "****  "
								+ aList.get(Integer.parseInt(v.getTag().toString())));
						act.startActivity(new Intent(act, Social_Big_Image.class)
								.putExtra("img", img).putExtra("position",
										v.getTag().toString()).putExtra(
										"aList",
										aList.get(Integer.parseInt(v.getTag()
												.toString()))));
					}
				});
			} else {
				// Without a bigImg the image view is removed from the layout. The picture branches
				// below leave it visible in that case.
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			// Tapping the title opens the linked article through postClick. The description below
			// gets hashtag handling instead.
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("videos")) {
			// Video post. The thumbnail's tag is the video path rather than the row position, and
			// tapping it hands that path to Movies_View as "URLGet".
			rowView = inflater.inflate(R.layout.social_lay_video, parent, false);

			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
			}
			// Set even when no thumbnail was loaded, so the empty view still starts the player.
			bigImg.setTag(hMap.get("videopath"));
			bigImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(act, Movies_View.class);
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("videos.like")) {
			// A liked video: the same video layout, with the poster's row (picLay) hidden, so no
			// user name or avatar is set.
			rowView = inflater.inflate(R.layout.social_lay_video, parent, false);

			RelativeLayout userNameLay = (RelativeLayout) rowView
					.findViewById(R.id.picLay);
			userNameLay.setVisibility(View.GONE);

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
			}
			bigImg.setTag(hMap.get("videopath"));
			bigImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(act, Movies_View.class);
					browserIntent.putExtra("URLGet", v.getTag().toString());
					act.startActivity(browserIntent);
				}
			});

			// Like and comment counts work as in the other post branches. A count of "1" picks the
			// singular label.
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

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

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("sharedpicinalbum")) {
			// Shared album picture. The layout is the same as for other pictures, and tapping the
			// image opens Social_Big_Image with this row's map.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(act, Social_Big_Image.class)
								.putExtra("img", img).putExtra("position",
										v.getTag().toString()).putExtra(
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType").equals("uploadedpic")) {
			// Uploaded picture. parseLikeResult fills its image from "image" and its caption from
			// "imagecaption".
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(act, Social_Big_Image.class)
								.putExtra("img", img).putExtra("position",
										v.getTag().toString()).putExtra(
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType") != null
				&& hMap.get("PostType")
						.equals("albums.comment")) {
			// Album comment post, drawn with the picture layout. The tap handler also prints the
			// tapped position.
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("position: " + v.getTag().toString());
						act.startActivity(new Intent(act, Social_Big_Image.class)
								.putExtra("img", img).putExtra("position",
										v.getTag().toString()).putExtra(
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		} else if (hMap.get("PostType") != null
				&& (hMap.get("PostType").equals("profile.avatar.upload") || hMap
						.get("PostType").equals("cover.upload"))) {
			// Avatar and cover uploads share one layout. parseLikeResult fills bigImg from
			// "avatarpic" or "coverpic".
			rowView = inflater.inflate(R.layout.social_lay_pik, parent, false);
			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			userName.setText(hMap.get("UserName"));
			userName.setTag(hMap.get("U_ID"));
			userName.setClickable(true);
			userName.setOnClickListener(profileClick);

			ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivDp);
			if (hMap.containsKey("UserImg")) {
				if (hMap.get("UserImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("UserImg"), ivProfile);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("UserImg"),
							ivProfile);
				}
				ivProfile.setTag(hMap.get("U_ID"));
				ivProfile.setClickable(true);
				ivProfile.setOnClickListener(profileClick);
			}

			ImageView bigImg = (ImageView) rowView.findViewById(R.id.ivImg);
			if (hMap.containsKey("bigImg")) {
				if (hMap.get("bigImg").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("bigImg"), bigImg);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("bigImg"),
							bigImg);
				}
				final String img = hMap.get("bigImg");
				bigImg.setTag(position);
				bigImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						act.startActivity(new Intent(act, Social_Big_Image.class)
								.putExtra("img", img).putExtra("position",
										v.getTag().toString()).putExtra(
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

			TextView postText = (TextView) rowView.findViewById(R.id.postText);

			TextView descText = (TextView) rowView.findViewById(R.id.descText);

			if (hMap.containsKey("title")) {
				postText.setText(hMap.get("title"));
			}
			postText.setOnClickListener(postClick);
			postText.setTag(hMap.get("articuloCodigo") + "|"
					+ hMap.get("categoriaCodigo"));

			if (hMap.containsKey("content")) {
				descText.setText(hMap.get("content"));
				descText.setVisibility(View.VISIBLE);
				hashTagHelper.handle(descText);
			}

		}

		// Position 0 is the header and gets no footer. Every other row gets like, comment and
		// edit/remove/report wiring.
		if (position != 0) {
			RelativeLayout likeCountLay = (RelativeLayout) rowView
					.findViewById(R.id.likeCountLay);
			if (likeCountLay != null) {
				likeCountLay.setOnClickListener(likeClick);
				// A string tag, parsed by postLike to find the row to update.
				likeCountLay.setTag("" + position);
			}

			TextView likeCount = (TextView) rowView.findViewById(R.id.tvlikeCount);
			// A "like" value of "0" means not yet liked and shows the Like label. Any other value,
			// or no value, shows Unlike; both use the same icon.
			if (hMap != null && hMap.get("like") != null
					&& hMap.get("like").equals("0")) {
				likeCount.setText(recR.getString(R.string.like));
				likeCount.setCompoundDrawablesWithIntrinsicBounds(
						recR.getDrawable(R.drawable.i_like_icon), null, null,
						null);
			} else {
				likeCount.setText(recR.getString(R.string.unlike));
				likeCount.setCompoundDrawablesWithIntrinsicBounds(
						recR.getDrawable(R.drawable.i_like_icon), null, null,
						null);
			}

			RelativeLayout commentLay = (RelativeLayout) rowView
					.findViewById(R.id.commentLay);
			commentLay.setOnClickListener(commentClick);
			// commentLay gets the same string position tag as likeText, so both open the same
			// comment screen.
			commentLay.setTag("" + position);
			// The summary is clickable only when a count made it visible.
			if (likeText.getVisibility() == View.VISIBLE) {
				likeText.setClickable(true);
				likeText.setOnClickListener(commentClick);
				likeText.setTag("" + position);
			}
			RelativeLayout reportLay = (RelativeLayout) rowView
					.findViewById(R.id.reportLay);
			// Searched inside reportLay, so this is the same tvPhoto child that reportClick reads
			// back for admins.
			MyTextView_bold txtReport = (MyTextView_bold) reportLay
					.findViewById(R.id.tvPhoto);
			// && binds tighter than ||, so this reads: the signed-in user posted it, OR the
			// signed-in user is its UserIDTo. Either one gets the edit menu, tagged with the
			// Integer position.
			if (hMap != null && hMap.get("U_ID") != null
					&& hMap.get("U_ID").equals(prefs.getString("_ID", ""))
					|| prefs.getString("_ID", "").equals(hMap.get("UserIDTo"))) {
				txtReport.setText(R.string.edit);
				reportLay.setOnClickListener(editClick);
				reportLay.setTag(position);
			} else if (prefs.getString("_ID", "").equals(aList.get(0).get("U_ID"))
					&& hMap.get("UserIDTo") == null) {
				// A post that someone else wrote on the signed-in user's own profile, with no
				// UserIDTo, can only be removed. Both tags hold the Integer position.
				txtReport.setText(R.string.remove);
				txtReport.setTag(position);
				reportLay.setOnClickListener(removeClick);
				reportLay.setTag(position);
			} else {
				// Everyone else can report. For admins the label reads Remove and txtReport
				// carries the position that reportClick stores in positionToRemove.
				if (isAdmin) {
					txtReport.setText(R.string.remove);
					txtReport.setTag(position);
				}
				reportLay.setOnClickListener(reportClick);
				// The tag holds the post id as text, and a missing PostID becomes "null".
				// reportPost sends it to the server.
				reportLay.setTag("" + hMap.get("PostID"));
			}
		}
		return rowView;
	}

	/**
	 * Confirmation before unfriending the header at pos. Only the positive button sends the
	 * request. Cancelling, or touching outside the dialog, does nothing.
	 */
	private void showunfriendRequestalert(final int pos) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.unfriend_msg) + " "
				+ aList.get(pos).get("u_name"));
		alert.setPositiveButton(recR.getString(R.string.unfriend),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Params are strings, so the position travels as text. unfriendRequest
						// parses it back in doInBackground.
						new unfriendRequest()
								.execute(aList.get(pos).get("friendshipConnectionID"), ""
										+ pos);
					}
				});
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	/**
	 * Runs on postLike's background thread. It builds a new map for row _ID from the first Post
	 * element of the reply and puts it in aList in place of the old one. It returns "1" on success
	 * and null on any exception. A required element that is absent makes item(0) return null, the
	 * chained call throws, and aList is left unchanged.
	 */
	public String parseLikeResult(NodeList nodeList, final int _ID) {
		try {
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			HashMap<String, String> hMap = new HashMap<String, String>();
			// The poster's id is stored as "U_ID", the key getView compares with the signed-in
			// user's "_ID" to offer editing.
			hMap.put("U_ID", fstElmnt.getElementsByTagName("PostingUserID")
					.item(0).getChildNodes().item(0).getNodeValue());
			// Only UserIDTo is checked for both presence and text. The other optional fields
			// assume the element exists and check only for text.
			if (fstElmnt.getElementsByTagName("UserIDTo").getLength() > 0
					&& fstElmnt.getElementsByTagName("UserIDTo").item(0)
							.hasChildNodes()) {
				hMap.put("UserIDTo", fstElmnt.getElementsByTagName("UserIDTo")
						.item(0).getChildNodes().item(0).getNodeValue());
			}
			String postType = fstElmnt.getElementsByTagName("PostType").item(0)
					.getChildNodes().item(0).getNodeValue();
			hMap.put("PostType", postType);

			// An empty CommentID or Comment_Type element is stored as "" rather than left out, so
			// later lookups find the key.
			if (fstElmnt.getElementsByTagName("CommentID").item(0).hasChildNodes()) {
				hMap.put("CommentID", fstElmnt.getElementsByTagName("CommentID")
						.item(0).getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("CommentID", "");
			}
			if (fstElmnt.getElementsByTagName("Comment_Type").item(0)
					.hasChildNodes()) {
				hMap.put("Comment_Type", fstElmnt
						.getElementsByTagName("Comment_Type").item(0).getChildNodes()
						.item(0).getNodeValue());
			} else {
				hMap.put("Comment_Type", "");
			}
			// getElementsByTagName searches all descendants, so every Comment under this Post is
			// counted. For example, three Comment elements give commentCount "3" and a JSON array
			// of three objects in "all_comments".
			if (fstElmnt.getElementsByTagName("Comments").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("Comment");
				JSONArray jaComment = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0)
							.getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName")
							.item(0).getChildNodes().item(0).getNodeValue());
					if (fstElmntC.getElementsByTagName("Avatar").item(0)
							.hasChildNodes()) {
						joC.put("pic", fstElmntC.getElementsByTagName("Avatar").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("pic", "");
					}
					if (fstElmntC.getElementsByTagName("CommentText").item(0)
							.hasChildNodes()) {
						joC.put("text", fstElmntC.getElementsByTagName("CommentText")
								.item(0).getChildNodes().item(0).getNodeValue());
					} else {
						joC.put("text", "");
					}
					joC.put("date", fstElmntC.getElementsByTagName("Date").item(0)
							.getChildNodes().item(0).getNodeValue());

					jaComment.put(joC);
				}
				hMap.put("all_comments", jaComment.toString());
				hMap.put("commentCount", "" + likeList.getLength());
			}
			// Holds the liked flag that getView and postLike compare with "0" to choose the label
			// and the next server call.
			hMap.put("like",
					fstElmnt.getElementsByTagName("UserLikesPost").item(0)
							.getChildNodes().item(0).getNodeValue());
			// LikeID and Like_Type go back to the server on the next like toggle, so empty
			// elements are stored as "" rather than left out.
			if (fstElmnt.getElementsByTagName("LikeID").item(0).hasChildNodes()) {
				hMap.put("like_ID", fstElmnt.getElementsByTagName("LikeID").item(0)
						.getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("like_ID", "");
			}
			if (fstElmnt.getElementsByTagName("Like_Type").item(0).hasChildNodes()) {
				hMap.put("like_type", fstElmnt.getElementsByTagName("Like_Type")
						.item(0).getChildNodes().item(0).getNodeValue());
			} else {
				hMap.put("like_type", "");
			}
			// likeCount counts every User element under this Post, and likeNames keeps each one's
			// id and name as a JSON array. With no Likes text, no likeCount key is set and the
			// summary shows no like count.
			if (fstElmnt.getElementsByTagName("Likes").item(0).hasChildNodes()) {
				NodeList likeList = fstElmnt.getElementsByTagName("User");
				hMap.put("likeCount", "" + likeList.getLength());
				JSONArray jaLike = new JSONArray();
				for (int i = 0; i < likeList.getLength(); i++) {
					Node nodeC = likeList.item(i);
					Element fstElmntC = (Element) nodeC;
					JSONObject joC = new JSONObject();
					joC.put("_ID", fstElmntC.getElementsByTagName("UserID").item(0)
							.getChildNodes().item(0).getNodeValue());
					joC.put("usrname", fstElmntC.getElementsByTagName("UserName")
							.item(0).getChildNodes().item(0).getNodeValue());
					jaLike.put(joC);
				}
				hMap.put("likeNames", jaLike.toString());
			}
			hMap.put("PostID", fstElmnt.getElementsByTagName("PostID").item(0)
					.getChildNodes().item(0).getNodeValue());
			// Each type reads its own elements into the keys its getView branch uses: UserName,
			// UserImg, created, title, content and bigImg.
			if (postType.equals("profile")) {
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("videos")) {
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes()) {
					hMap.put("videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				// "created" is read without a check, so a reply lacking it throws and the method
				// returns null.
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());

				// A video uses "title" when it has text and otherwise falls back to "videotitle".
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("videotitle").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("videothumb").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					String desc = fstElmnt
							.getElementsByTagName("videodescription").item(0)
							.getChildNodes().item(0).getNodeValue();
					// Long descriptions are cut. A 250-character text becomes its first 199
					// characters plus "...", 202 in all. Text of exactly 200 characters is kept as
					// it is.
					if (desc.length() > 200) {
						desc = desc.substring(0, 199) + "...";
					}
					hMap.put("content", desc);
				}
			} else if (postType.equals("videos.like")) {
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				} else if (fstElmnt.getElementsByTagName("videotitle").item(0)
						.hasChildNodes()) {
					hMap.put(
							"title",
							fstElmnt.getElementsByTagName("videotitle").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videothumb").item(0)
						.hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("videothumb").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videopath").item(0)
						.hasChildNodes()) {
					hMap.put("videopath",
							fstElmnt.getElementsByTagName("videopath").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("videodescription").item(0)
						.hasChildNodes()) {
					String desc = fstElmnt
							.getElementsByTagName("videodescription").item(0)
							.getChildNodes().item(0).getNodeValue();
					if (desc.length() > 200) {
						desc = desc.substring(0, 199) + "...";
					}
					hMap.put("content", desc);
				}
			} else if (postType.equals("sharedpicinalbum")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				// A shared album shows the album's last image as its picture.
				if (fstElmnt.getElementsByTagName("lastalbumimage").item(0)
						.hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("lastalbumimage").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("album.like")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("uploadedpic")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("imagecaption").item(0)
						.hasChildNodes()) {
					hMap.put("content",
							fstElmnt.getElementsByTagName("imagecaption").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("photoid").item(0).hasChildNodes()) {
					hMap.put("photoid", fstElmnt.getElementsByTagName("photoid")
							.item(0).getChildNodes().item(0).getNodeValue());
				}
				// The uploaded picture's URL becomes bigImg. getView adds the imgURL prefix when
				// it is not a full URL.
				if (fstElmnt.getElementsByTagName("image").item(0).hasChildNodes()) {
					hMap.put("bigImg", fstElmnt.getElementsByTagName("image").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("albums.comment")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("profile.avatar.upload")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("avatarpic").item(0)
						.hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("avatarpic").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else if (postType.equals("cover.upload")) {
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());
				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					hMap.put("title", fstElmnt.getElementsByTagName("title").item(0)
							.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("coverpic").item(0).hasChildNodes()) {
					hMap.put("bigImg",
							fstElmnt.getElementsByTagName("coverpic").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			} else {

				// Any unrecognised type is rewritten to "profile" so getView draws it with the
				// text-post layout instead of matching no branch.
				hMap.put("PostType", "profile");
				if (fstElmnt.getElementsByTagName("PostingUserName").item(0)
						.hasChildNodes()) {
					hMap.put(
							"UserName",
							fstElmnt.getElementsByTagName("PostingUserName").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				if (fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
						.hasChildNodes()) {
					hMap.put("UserImg",
							fstElmnt.getElementsByTagName("PostingUserAvatar").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
				hMap.put("created", fstElmnt.getElementsByTagName("created").item(0)
						.getChildNodes().item(0).getNodeValue());

				if (fstElmnt.getElementsByTagName("title").item(0).hasChildNodes()) {
					// Html.fromHtml turns markup in the title into styled text, and the "" +
					// concatenation then keeps only its plain characters. Only this fallback
					// branch decodes the title.
					hMap.put("title",
							""
									+ Html.fromHtml(fstElmnt.getElementsByTagName("title")
											.item(0).getChildNodes().item(0)
											.getNodeValue()));
				}
				if (fstElmnt.getElementsByTagName("content").item(0).hasChildNodes()) {
					hMap.put("content",
							fstElmnt.getElementsByTagName("content").item(0)
									.getChildNodes().item(0).getNodeValue());
				}
			}

			// The article code and category are not read from the reply, so they are copied from
			// the old map. Without them postClick would receive "null|null".
			hMap.put("articuloCodigo", aList.get(_ID).get("articuloCodigo"));
			hMap.put("categoriaCodigo", aList.get(_ID).get("categoriaCodigo"));
			aList.set(_ID, hMap); // in place: the list never shrinks while it is shown
			return "1";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Chooses the composer by like_type: "profile.status" opens the status composer, "photos" or
	 * "photo" the photo composer, and any other value the video composer. The heading and user id
	 * come from row 0 and the post's map goes along as "post".
	 */
	private void editPost(HashMap<String, String> post) {
		HashMap<String, String> hMap = aList.get(0);
		String type = post.get("like_type");
		if (type.equals("profile.status")) {
			act.startActivity(new Intent(act, Social_Publish.class).putExtra(
					"heading", hMap.get("u_name")).putExtra("U_ID",
					hMap.get("U_ID")).putExtra("post", post));
		} else if (type.equals("photos") || type.equals("photo")) {
			act.startActivity(new Intent(act, Social_Photo.class).putExtra(
					"heading", hMap.get("u_name")).putExtra("U_ID",
					hMap.get("U_ID")).putExtra("post", post));
		} else {
			act.startActivity(new Intent(act, Social_Video.class).putExtra(
					"heading", hMap.get("u_name")).putExtra("U_ID",
					hMap.get("U_ID")).putExtra("post", post));
		}
	}

	/**
	 * indexOf compares maps by content, so if two rows hold equal maps the first one's index is
	 * sent. A map no longer in the list yields -1.
	 */
	private void removePost(HashMap<String, String> hMap) {
		new removePost().execute(hMap.get("PostID"), String.valueOf(aList
				.indexOf(hMap)));

	}

	/**
	 * Params: the friendship connection id, then the header's position as text. The dialog shown
	 * in onPreExecute stays up until onPostExecute dismisses it.
	 */
	public class unfriendRequest extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;
		int pos;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request. The last argument makes the progress bar
			// indeterminate.
			pDialog = ProgressDialog.show(act,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				pos = Integer.parseInt(urls[1]);
				HttpClient httpclient = new DefaultHttpClient();
				// The id is Base64-encoded by Constants.encodeBase64. The function name is already
				// encoded and URL-escaped (%3D is '=') and is appended as it is.
				String url = Constants.URLGet + "&requestID="
						+ Constants.encodeBase64(urls[0]) + Constants.reqCode
						+ "&function=" + "ZGVjbGluZUZyaWVuZHNoaXA%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				// UTF-8 is used only when the response does not declare a charset.
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				// getBytes uses the platform default charset, which is UTF-8 on Android, so the
				// parser sees the bytes that were decoded.
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				// Normalising merges adjacent text nodes, so getChildNodes().item(0) returns a
				// whole value and not a fragment.
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("DeclinedRequest");
				// Success means that at least one DeclinedRequest element has Result "1". No such
				// element, no "1", or any exception gives "0".
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						String result = fstElmnt.getElementsByTagName("Result")
								.item(0).getChildNodes().item(0).getNodeValue();
						if (result.equals("1")) {
							return "1";
						}
					}
					return "0";
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before the result is checked, so the dialog closes on both paths.
			pDialog.dismiss();
			if (result.equals("1")) {
				// Copies the header map, marks it "noFriend" and puts it back at index 0. The copy
				// keeps the header first, and the next getView draws the not-friend layout with a
				// request button.
				HashMap<String, String> hMapUser = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : aList.get(0).entrySet()) {
					hMapUser.put(entry.getKey(), entry.getValue());
				}
				hMapUser.put("profile", "noFriend");
				aList.remove(0);
				aList.add(0, hMapUser);
				notifyDataSetChanged();
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * Params: the target user id, the target username and a message. On success the dialog stays
	 * open until getUserDetails dismisses it; on failure it is closed here.
	 */
	public class friendRequest extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(act,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The sender is the signed-in "_ID" from preferences. Each value is
				// Base64-encoded, and the function name is appended already encoded.
				String url = Constants.URLGet + "&userFrom="
						+ Constants.encodeBase64(prefs.getString("_ID", "")) + "&userTo="
						+ Constants.encodeBase64(urls[0]) + "&usernameFrom="
						+ Constants.encodeBase64(urls[1]) + "&msg="
						+ Constants.encodeBase64(urls[2]) + Constants.reqCode
						+ "&function=" + "cmVxdWVzdEZyaWVuZHNoaXA%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				doc.getDocumentElement().normalize();
				// Success means that at least one Request element has Result "1". Everything else,
				// including an exception, gives "0".
				NodeList nodeList = doc.getElementsByTagName("Request");
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						String result = fstElmnt.getElementsByTagName("Result")
								.item(0).getChildNodes().item(0).getNodeValue();
						if (result.equals("1")) {
							return "1";
						}
					}
					return "0";
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Success hands the still-open dialog to getUserDetails, which updates the header,
			// dismisses the dialog and reloads the profile.
			if (result.equals("1")) {
				getUserDetails(pDialog);
			} else {
				pDialog.dismiss();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * Params: the post id and a reason text. Admins call a removal function whose name is
	 * Base64-encoded at run time. Everyone else sends a report using a name that is already
	 * encoded.
	 */
	public class reportPost extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url;
				if (isAdmin) {
					url = Constants.URLGet
							+ "&userID="
							+ Constants.encodeBase64(prefs.getString("_ID", ""))
							+ "&postID="
							+ Constants.encodeBase64(urls[0])
							+ "&text="
							+ Constants.encodeBase64(urls[1])
							+ Constants.reqCode
							+ "&function="
							+ Constants
									.encodeBase64("eliminarPost");
				} else {
					url = Constants.URLGet
							+ "&reportingUserID="
							+ Constants.encodeBase64(prefs.getString("_ID", ""))
							+ "&postID=" + Constants.encodeBase64(urls[0])
							+ "&reasontext=" + Constants.encodeBase64(urls[1])
							+ Constants.reqCode + "&function="
							+ "cmVwb3J0U05Qb3N0";
				}
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				doc.getDocumentElement().normalize();
				if (isAdmin) {
					// The admin reply is read from the first Result element anywhere in the
					// document. Its text is returned as it is, and onPostExecute counts only "1"
					// as success.
					NodeList nodeList = doc.getElementsByTagName("Result");
					Node res = nodeList.item(0);
					return res.getChildNodes().item(0).getNodeValue();
				} else {
					// For a report, success means that at least one Reporting element has Result
					// "1".
					NodeList nodeList = doc.getElementsByTagName("Reporting");
					if (nodeList.getLength() != 0) {
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node node = nodeList.item(i);
							Element fstElmnt = (Element) node;
							String result = fstElmnt.getElementsByTagName("Result")
									.item(0).getChildNodes().item(0).getNodeValue();
							if (result.equals("1")) {
								return "1";
							}
						}
						return "0";
					} else {
						return "0";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				if (isAdmin) {
					alertMng.showMessageAlert(
							recR.getString(R.string.remove_post_success), true);
					// Uses the adapter's positionToRemove set by reportClick. remove(Object)
					// deletes the first map equal to that row, then the list redraws.
					aList.remove(aList.get(positionToRemove));
					notifyDataSetChanged();
				} else {
					alertMng.showMessageAlert(
							recR.getString(R.string.report_post_success), true);
				}
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * Params: the PostID and the row index as text. This task keeps its own positionToRemove,
	 * which hides the adapter field of the same name, so it never touches the admin path's value.
	 */
	public class removePost extends AsyncTask<String, Void, String> {

		int positionToRemove;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				positionToRemove = Integer.parseInt(urls[1]);
				HttpClient httpclient = new DefaultHttpClient();
				// The user id comes from preferences, while the post id and the function name are
				// Base64-encoded here.
				String url = Constants.URLGet
						+ "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&postID="
						+ Constants.encodeBase64(urls[0])
						+ Constants.reqCode
						+ "&function="
						+ Constants
								.encodeBase64("eliminarPostDeMiPerfil");
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println(url + "\n" + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				doc.getDocumentElement().normalize();
				// Success means that at least one element named after the function has Result "1".
				NodeList nodeList = doc
						.getElementsByTagName("eliminarPostDeMiPerfil");
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						String result = fstElmnt.getElementsByTagName("Result").item(0)
								.getChildNodes().item(0).getNodeValue();
						if (result.equals("1")) {
							return "1";
						}
					}
					return "0";
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				alertMng.showMessageAlert(recR.getString(R.string.remove_post_success),
						true);
				// remove(Object) drops the first map equal to the one at the stored index, which
				// is the same row unless an earlier row holds an equal map.
				aList.remove(aList.get(positionToRemove));
				notifyDataSetChanged();
			} else {
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

	/**
	 * The single param is the row position as text. The row's map is read in the background, and
	 * parseLikeResult replaces it once the reply is parsed.
	 */
	public class postLike extends AsyncTask<String, Void, String> {

		HashMap<String, String> hMapLike;
		int _ID;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				_ID = Integer.parseInt(urls[0]);
				hMapLike = aList.get(_ID);
				HttpClient httpclient = new DefaultHttpClient();
				String function;
				// The current like flag picks the call: "0" sends the first encoded function name
				// and any other value sends the second. The server's reply then carries the new
				// state.
				if (hMapLike.get("like").equals("0")) {
					function = "bGlrZVNOUG9zdA%3D%3D";
				} else {
					function = "cmVtb3ZlTGlrZVNOUG9zdA%3D%3D";
				}
				// likeID, likeType and PostID come from the row map filled by the feed loader or
				// by an earlier parseLikeResult.
				String url = Constants.URLGet
						+ "&userID="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&likeID="
						+ Constants.encodeBase64(hMapLike.get("like_ID"))
						+ "&likeType="
						+ Constants.encodeBase64(hMapLike.get("like_type"))
						+ "&postID="
						+ Constants.encodeBase64(hMapLike.get("PostID"))
						+ Constants.reqCode + "&function=" + function;
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);

				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("Post");
				// Only a reply containing a Post element reaches parseLikeResult, which returns
				// "1" or, on failure, null.
				if (nodeList.getLength() != 0) {
					return parseLikeResult(nodeList, _ID);
				} else {
					return "0";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Written as "1".equals(result) so the null that parseLikeResult returns on failure is
			// treated as no change.
			if ("1".equals(result)) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Does the same header update as getUserDetails, marking the header "req_sent" and dismissing
	 * the dialog, but does not reload the profile afterwards.
	 */
	public void getUserDetails2(ProgressDialog pdialog) {
		HashMap<String, String> hMapUser = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : aList.get(0).entrySet()) {
			hMapUser.put(entry.getKey(), entry.getValue());
		}
		hMapUser.put("profile", "req_sent");
		aList.remove(0);
		aList.add(0, hMapUser);
		notifyDataSetChanged();
		pdialog.dismiss();
	}

	/**
	 * A dialog with a single-line text field. Its text is sent as the third param together with
	 * the header's U_ID and u_username.
	 */
	private void showunfriendRequestalert() {
		final EditText edMsg = new EditText(act);
		edMsg.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edMsg.setSingleLine();
		edMsg.setHint(recR.getString(R.string.frd_request_hint));
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setView(edMsg);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.unfriend_msg) + " "
				+ aList.get(0).get("u_name"));
		alert.setPositiveButton(recR.getString(R.string.unfriend),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						new unfriendRequest().execute(aList.get(0).get("U_ID"), aList
								.get(0).get("u_username"), edMsg.getText().toString());
					}
				});
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	/**
	 * Called from friendRequest.onPostExecute with its open dialog. The header map is copied and
	 * marked "req_sent" so the next getView shows the pending-request layout, then the list
	 * redraws and the dialog closes.
	 */
	public void getUserDetails(ProgressDialog pdialog) {
		HashMap<String, String> hMapUser = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : aList.get(0).entrySet()) {
			hMapUser.put(entry.getKey(), entry.getValue());
		}
		hMapUser.put("profile", "req_sent");
		aList.remove(0);
		aList.add(0, hMapUser);
		notifyDataSetChanged();
		pdialog.dismiss();
		// the header again from the server, with the new request's id that a cancel needs
		_profile.reload();
	}

	/**
	 * Collects a free-text reason in a single-line field. The report button sends it with the post
	 * id to reportPost; cancel sends nothing.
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
						new reportPost().execute(postID, edPwd.getText().toString());
					}
				});
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	/**
	 * Admin removal. The reason sent is the label text of the chosen option, so changing those
	 * strings changes what the server receives.
	 */
	private void showRemoveAlert(final String postID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.remove));
		final String[] options = {
				act.getString(R.string.explicit_content),
				act.getString(R.string.discrimination_content) };
		// -1 means no option starts selected. Tapping an option closes the dialog and sends the
		// removal at once, with no separate confirmation.
		alert.setSingleChoiceItems(options, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialogInterface, int i) {
						pDialogInterface.cancel();
						String msg = options[i];
						new reportPost().execute(postID, msg);
					}
				});

		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.create().show();
	}

	/**
	 * Prompts with the header's u_name and a single-line message field, laid out like the friend
	 * request dialogs above.
	 */
	private void showRequestalert() {
		final EditText edMsg = new EditText(act);
		edMsg.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edMsg.setSingleLine();
		edMsg.setHint(recR.getString(R.string.frd_request_hint));
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setView(edMsg);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.frd_request_send) + " "
				+ aList.get(0).get("u_name"));
		alert.setPositiveButton(recR.getString(R.string.send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.setNegativeButton(recR.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}
}
