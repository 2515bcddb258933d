/*
 * Builds list rows from a list of string maps, choosing the row layout and the fields to show from
 * the integer type passed at construction: places, messages, users, map users or chat bubbles. Row
 * listeners read either the row position or a user id from the view tag and open other activities
 * with the map values as extras. Three AsyncTasks send friend, unfriend and remove-message
 * requests as HTTP POSTs and parse an XML reply. On success they either swap the row button's icon
 * and listener or remove the entry and refresh the list. The list reference, the swipe-tracking
 * fields and the alert manager created in getView are shared by all rows and tasks.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.helpers.RoundImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every row is inflated afresh in getView; convertView is never reused, so per-row state lives
 * only in view tags and listeners set on each call.
 */
public class ListAdapter extends BaseAdapter {

	/**
	 * Each map is one row; which keys must be present depends on type, and a missing key that a
	 * branch reads with equals() throws.
	 */
	ArrayList<HashMap<String, String>> aList;
	LayoutInflater inflater;
	/**
	 * Selects the getView branch: 1 and 2 inflate a layout with nothing bound here; 4 and 42 are
	 * places, 5 messages, 3 and 31 users, 55 chat bubbles.
	 */
	int type;
	Activity act;
	Resources recR;
	ImageLoader imgLoader;
	/**
	 * Read only for the "_ID" key, the current user's id, used to label chat bubbles and to build
	 * the friend and remove-message requests.
	 */
	SharedPreferences prefs;
	/**
	 * Shared across calls; for a type outside the handled values no branch assigns it, so getView
	 * returns whatever it last held, null before any row has been built.
	 */
	View rowView = null;

	public ListAdapter(Activity ctx, ArrayList<HashMap<String, String>> list,
			int t) {
		aList = new ArrayList<HashMap<String, String>>();
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Keeps the caller's list itself rather than a copy, so entries removed by RemoveMsgs
		// disappear from the caller's list too.
		aList = list;
		type = t;
		act = ctx;
		recR = act.getResources();
		imgLoader = new ImageLoader(ctx);
		prefs = ctx.getSharedPreferences("GPS", Context.MODE_PRIVATE);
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
		// The position is the id, so ids shift when an earlier entry is removed.
		return arg0;
	}

	/**
	 * Expects the tag to hold a user id string (set from U_ID or userIDFrom), not a position,
	 * unlike the other listeners.
	 */
	OnClickListener profileClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, My_Profile.class).putExtra(
					"U_ID", v.getTag().toString()));

		}
	};
	/**
	 * The tag holds the row position; the map at that position supplies id, distance and type as
	 * extras.
	 */
	OnClickListener placeDetailClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v
					.getTag().toString()));
			act.startActivity(new Intent(act, Place_Detail.class).putExtra(
					"id", hMap.get("id")).putExtra("dist", hMap.get("distance"))
					.putExtra("type", hMap.get("type")));
		}
	};
	/**
	 * The tag holds the row position, set in the user branches; the map's U_ID and username go to
	 * the compose screen.
	 */
	OnClickListener sendMessageClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v
					.getTag().toString()));
			act.startActivity(new Intent(act, Compose_Message.class).putExtra(
					"U_ID", hMap.get("U_ID"))
					.putExtra("usrname", hMap.get("username")));
		}
	};
	/**
	 * Swipe state shared by every message row: ACTION_DOWN stores the start x, ACTION_MOVE keeps
	 * the start minus the current x, and ACTION_UP reads and then zeroes it.
	 */
	private int action_down_x = 0, action_up_x = 0, difference = 0;

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HashMap<String, String> hMap = aList.get(position);
		// Recreated on every row; the tasks' failure alerts and the network alerts use this field,
		// so at least one row must have been built before they run.
		alert = new Alert_Dialog_Manager(act);
		if (type == 1) {
			rowView = inflater.inflate(R.layout.search_lay, parent, false);
		} else if (type == 2) {
			rowView = inflater.inflate(R.layout.map_lay_gay, parent, false);
		} else if (type == 4) {
			rowView = inflater.inflate(R.layout.places_lay, parent, false);

			TextView clubTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			TextView clubType = (TextView) rowView.findViewById(R.id.tvClub);
			TextView clubAddress = (TextView) rowView
					.findViewById(R.id.tvAddress);
			TextView tvHeading = (TextView) rowView
					.findViewById(R.id.tvHeading);
			tvHeading.setVisibility(View.GONE);
			clubTitle.setText(hMap.get("title"));
			TextView clubDistance = (TextView) rowView
					.findViewById(R.id.tvDistance);
			// An empty distance leaves the layout's default text instead of showing " km".
			if (!hMap.get("distance").equals(""))
				clubDistance.setText(hMap.get("distance") + " km");
			clubType.setText(hMap.get("type"));
			clubAddress.setText(hMap.get("address"));
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);

			if (!hMap.get("image").equals("")) {
				// String.matches needs the whole value to match the regex in
				// Constants.imagesURLStart; anything else is treated as a relative name and
				// prefixed with Constants.imgURL.
				if (hMap.get("image").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("image"), ivDp);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("image"),
							ivDp);
				}
			}
			// Takes the single character at index 2 as the tenths digit, so the rating must look
			// like "3.7": one whole digit, a separator and at least one more digit; a shorter
			// string throws.
			float rightRating = Float.parseFloat(hMap.get("rating").toString()
					.substring(2, 3));

			ImageView star1 = (ImageView) rowView.findViewById(R.id.ivStar1);
			ImageView star2 = (ImageView) rowView.findViewById(R.id.ivStar2);
			ImageView star3 = (ImageView) rowView.findViewById(R.id.ivStar3);
			ImageView star4 = (ImageView) rowView.findViewById(R.id.ivStar4);
			ImageView star5 = (ImageView) rowView.findViewById(R.id.ivStar5);
			// The whole part picks how many stars are full, and the tenths digit decides the next
			// star: 5 gives a half star, 6 to 9 a full one, 0 to 4 nothing. For "3.7", stars 1 to
			// 3 are full and 7 fills star 4; for "3.5", star 4 is half. A whole part of 5 or more
			// fills all five, and 0 sets no star.
			if ((int) Float.parseFloat(hMap.get("rating")) == 1) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star2.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star2.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 2) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star3.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star3.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 3) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star4.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star4.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 4) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				star4.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star5.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star5.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) >= 5) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				star4.setBackgroundResource(R.drawable.star_full_s);
				star5.setBackgroundResource(R.drawable.star_full_s);
			}

			// The position tag is what placeDetailClick reads to find the map.
			rowView.setOnClickListener(placeDetailClick);
			rowView.setTag(position);
		} else if (type == 42) {
			// Same as type 4, except that type and address share one line and the heading and
			// address view are shown only when a description exists.
			rowView = inflater.inflate(R.layout.places_lay, parent, false);

			TextView clubTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			TextView clubType = (TextView) rowView.findViewById(R.id.tvClub);
			TextView clubAddress = (TextView) rowView
					.findViewById(R.id.tvAddress);
			clubTitle.setText(hMap.get("title"));
			TextView clubDistance = (TextView) rowView
					.findViewById(R.id.tvDistance);
			if (!hMap.get("distance").equals(""))
				clubDistance.setText(hMap.get("distance") + " km");
			clubType.setText(hMap.get("type") + " " + hMap.get("address"));
			TextView tvHeading = (TextView) rowView
					.findViewById(R.id.tvHeading);
			// The visibility is set both ways each time, so the layout's default for these views
			// never decides the result.
			if (hMap.get("description").equals("")) {
				tvHeading.setVisibility(View.GONE);
				clubAddress.setVisibility(View.GONE);
			} else {
				tvHeading.setVisibility(View.VISIBLE);
				clubAddress.setText(" " + hMap.get("description"));
			}
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);

			if (!hMap.get("image").equals("")) {
				if (hMap.get("image").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("image"), ivDp);
				} else {
					imgLoader.DisplayImage(Constants.imgURL + hMap.get("image"),
							ivDp);
				}
			}

			float rightRating = Float.parseFloat(hMap.get("rating").toString()
					.substring(2, 3));

			ImageView star1 = (ImageView) rowView.findViewById(R.id.ivStar1);
			ImageView star2 = (ImageView) rowView.findViewById(R.id.ivStar2);
			ImageView star3 = (ImageView) rowView.findViewById(R.id.ivStar3);
			ImageView star4 = (ImageView) rowView.findViewById(R.id.ivStar4);
			ImageView star5 = (ImageView) rowView.findViewById(R.id.ivStar5);
			if ((int) Float.parseFloat(hMap.get("rating")) == 1) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star2.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star2.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 2) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star3.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star3.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 3) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star4.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star4.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) == 4) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				star4.setBackgroundResource(R.drawable.star_full_s);
				if ((int) rightRating > 4) {
					if ((int) rightRating < 6) {
						star5.setBackgroundResource(R.drawable.star_half_s);
					} else {
						star5.setBackgroundResource(R.drawable.star_full_s);
					}
				}
			} else if ((int) Float.parseFloat(hMap.get("rating")) >= 5) {
				star1.setBackgroundResource(R.drawable.star_full_s);
				star2.setBackgroundResource(R.drawable.star_full_s);
				star3.setBackgroundResource(R.drawable.star_full_s);
				star4.setBackgroundResource(R.drawable.star_full_s);
				star5.setBackgroundResource(R.drawable.star_full_s);
			}

			rowView.setOnClickListener(placeDetailClick);
			rowView.setTag(position);

		} else if (type == 5) {
			// A message row whose is_read value is "0" gets the highlight background; any other
			// value keeps the layout default.
			rowView = inflater.inflate(R.layout.messages_lay, parent, false);

			if (hMap.get("is_read").equals("0"))
				rowView.setBackgroundColor(recR
						.getColor(R.color.msg_highlight_color));
			TextView uName = (TextView) rowView.findViewById(R.id.userName);
			TextView uMsg = (TextView) rowView.findViewById(R.id.userMsg);
			TextView uTime = (TextView) rowView.findViewById(R.id.timeStatus);
			final RelativeLayout messageLay = (RelativeLayout) rowView
					.findViewById(R.id.messageLay);
			final ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);
			// With fewer than six messages each avatar is fetched directly by DownloadImageTask;
			// larger lists go through imgLoader.
			if (aList.size() < 6) {
				if (hMap.get("user_thumb").matches(Constants.imagesURLStart)) {
					new DownloadImageTask(ivDp).execute(hMap.get("user_thumb"));
				} else {

					new DownloadImageTask(ivDp).execute(Constants.imgURL
							+ hMap.get("user_thumb"));
				}
			} else {
				if (hMap.get("user_thumb").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("user_thumb"), ivDp);
				} else {
					imgLoader.DisplayImage(Constants.imgURL
							+ hMap.get("user_thumb"), ivDp);
				}
			}

			uName.setText(hMap.get("userFromName"));
			uMsg.setText(hMap.get("body"));
			uTime.setText(hMap.get("posted_on"));

			// The position is stored on the inner layout because the touch listener below reads it
			// from the view it receives.
			messageLay.setTag(position);

			final TextView removeBtn = (TextView) rowView
					.findViewById(R.id.removeBtn);

			// Returning true consumes every event, so a tap is recognised here (movement of at
			// most 75 px) rather than by a click listener.
			messageLay.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Parsed again on each event from the tag, hiding getView's own position
					// parameter inside this listener.
					int position = Integer.parseInt(v.getTag().toString());
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						action_down_x = (int) event.getX();
						break;
					case MotionEvent.ACTION_UP:
						// difference is start minus current x, so it is positive when the finger
						// moves left: down at 300 and last move at 200 gives 100, which shows the
						// delete button; -100 hides it.
						if (Math.abs(difference) <= 75) {
							getMessageClick(position);
						} else if (difference > 75) {
							// swipe to the left ... show delete button
							removeBtn.setVisibility(View.VISIBLE);
							ivDp.getLayoutParams().width = (int) act
									.getResources().getDimension(
											R.dimen.user_picWd);
							messageLay
									.setPadding(
											0,
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding),
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding),
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding));
							// The remove button gets the position tag and its listener only once
							// it is revealed by a swipe.
							removeBtn.setTag(position);
							removeBtn.setOnClickListener(removeMsgClick);
						} else if (difference < -75) {
							// swipe to the right ... hide delete button
							removeBtn.setVisibility(View.GONE);
							ivDp.getLayoutParams().width = (int) act
									.getResources().getDimension(
											R.dimen.map_imgsize);
							messageLay
									.setPadding(
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding),
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding),
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding),
											(int) act
													.getResources()
													.getDimension(
															R.dimen.map_connect_padding));
						}

						// Cleared after every release so the next gesture, possibly on another
						// row, starts from zero.
						action_down_x = action_up_x = difference = 0;

						break;
					case MotionEvent.ACTION_MOVE:
						action_up_x = (int) event.getX();
						// Only ACTION_MOVE updates difference, so a press released without any
						// move events counts as a tap.
						difference = action_down_x - action_up_x;
						break;
					}
					return true;
				}
			});
		} else if (type == 3) {
			rowView = inflater.inflate(R.layout.user_lay, parent, false);

			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userDetail = (TextView) rowView
					.findViewById(R.id.userDetail);
			TextView tvOnline = (TextView) rowView.findViewById(R.id.tvOnline);
			ImageButton sendMessage = (ImageButton) rowView
					.findViewById(R.id.btnSendMessage);
			ImageButton addPeople = (ImageButton) rowView
					.findViewById(R.id.btnAddPeople);
			// An isonline value of "0" hides the online marker; any other value shows it.
			if (hMap.get("isonline").equals("0")) {
				tvOnline.setVisibility(View.GONE);
			} else {
				tvOnline.setVisibility(View.VISIBLE);
			}
			userName.setText((hMap.get("username")));
			userDetail.setText(hMap.get("sex") + " - " + hMap.get("country")
					+ "\n" + hMap.get("ciudad") + "\n"
					+ hMap.get("sexualorientation") + " - "
					+ hMap.get("sentimentalsituation"));
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);

			if (!hMap.get("picture").equals("")) {
				if (hMap.get("picture").matches(Constants.imagesURLStart)) {
					// Only full URLs get the rounded loader; relative names take the branch below.
					imgLoader.DisplayImageRound(hMap.get("picture"), ivDp);
				} else {
					imgLoader.DisplayImage(
							Constants.imgURL + hMap.get("picture"), ivDp);
					// Reads the bitmap cached for the same URL from a new MemoryCache and sets it
					// wrapped in a RoundImage on the same view right after the DisplayImage call.
					Bitmap bm1 = new MemoryCache().get(Constants.imgURL
							+ hMap.get("picture"));
					RoundImage roundedImage = new RoundImage(bm1);
					ivDp.setImageDrawable(roundedImage);
				}
				if (hMap.containsKey("U_ID")) {
					ivDp.setTag(hMap.get("U_ID"));
					ivDp.setClickable(true);
					ivDp.setOnClickListener(profileClick);
				}
			}
			// True only when isFriend is present and equal to "0"; a missing key gets the
			// request-sent icon like an existing friend.
			boolean isNotFriend = hMap.containsKey("isFriend")
					&& hMap.get("isFriend").equals("0") ? true : false;
			if (isNotFriend) {
				addPeople.setImageDrawable(ContextCompat.getDrawable(act,
						R.drawable.add_to_friends));
			} else {
				addPeople.setImageDrawable(ContextCompat.getDrawable(act,
						R.drawable.request_send));

			}
			// Without U_ID no listeners are attached, so the name, message and add buttons stay
			// inactive.
			if (hMap.containsKey("U_ID")) {
				userName.setTag(hMap.get("U_ID"));
				userName.setClickable(true);
				userName.setOnClickListener(profileClick);
				sendMessage.setOnClickListener(sendMessageClick);
				sendMessage.setTag(position);
				// A row that is not a friend sends a request; otherwise the button removes the
				// friendship only if a friendshipConnectionID exists, and has no listener if not.
				if (isNotFriend) {
					addPeople.setOnClickListener(friendRequest);
					addPeople.setTag(position);
				} else if (hMap.containsKey("friendshipConnectionID")) {
					addPeople.setOnClickListener(removeFriendClick);
					addPeople.setTag(position);
				}
			}
		} else if (type == 31) {
			// A shorter user row for the map list, with no city line and no friend button, and a
			// TextView as the send button.
			rowView = inflater.inflate(R.layout.map_lay, parent, false);

			TextView userName = (TextView) rowView.findViewById(R.id.userName);
			TextView userDetail = (TextView) rowView
					.findViewById(R.id.userDetail);
			TextView tvOnline = (TextView) rowView.findViewById(R.id.tvOnline);
			TextView sendMessage = (TextView) rowView.findViewById(R.id.btSend);
			if (hMap.get("isonline").equals("0")) {
				tvOnline.setVisibility(View.GONE);
			} else {
				tvOnline.setVisibility(View.VISIBLE);
			}
			userName.setText((hMap.get("username")));
			userDetail.setText(hMap.get("sex") + " - " + hMap.get("country")
					+ "\n" + hMap.get("sexualorientation") + " - "
					+ hMap.get("sentimentalsituation"));
			ImageView ivDp = (ImageView) rowView.findViewById(R.id.ivDp);

			if (!hMap.get("picture").equals("")) {
				if (hMap.get("picture").matches(Constants.imagesURLStart)) {
					imgLoader.DisplayImage(hMap.get("picture"), ivDp);
				} else {
					imgLoader.DisplayImage(
							Constants.imgURL + hMap.get("picture"), ivDp);
				}
				if (hMap.containsKey("U_ID")) {
					ivDp.setTag(hMap.get("U_ID"));
					ivDp.setClickable(true);
					ivDp.setOnClickListener(profileClick);
				}
			}

			if (hMap.containsKey("U_ID")) {
				userName.setTag(hMap.get("U_ID"));
				userName.setClickable(true);
				userName.setOnClickListener(profileClick);
				sendMessage.setOnClickListener(sendMessageClick);
				sendMessage.setTag(position);
			}
		} else if (type == 55) {
			rowView = inflater.inflate(R.layout.listitem_discuss, parent, false);
			wrapper = (LinearLayout) rowView
					.findViewById(R.id.wrapper);
			TextView countryName = (TextView) rowView.findViewById(R.id.comment);
			countryName.setText(hMap.get("body"));
			ImageView ivProfile = (ImageView) rowView
					.findViewById(R.id.profileImg);

			ivProfile.setTag(hMap.get("userIDFrom"));
			ivProfile.setClickable(true);
			ivProfile.setOnClickListener(profileClick);
			// A message whose sender id equals the stored "_ID" is drawn as the user's own bubble
			// on the right without an avatar; others go on the left with the sender's image.
			if (prefs.getString("_ID", "").equals(hMap.get("userIDFrom"))) {
				countryName.setBackgroundResource(R.drawable.bubble_mine);
				wrapper.setGravity(Gravity.RIGHT);
				ivProfile.setVisibility(View.GONE);
				
			} else {
				
				countryName.setBackgroundResource(R.drawable.bubble_someone);
				wrapper.setGravity(Gravity.LEFT);
				ivProfile.setVisibility(View.VISIBLE);
				imgLoader.DisplayImage(hMap.get("img"), ivProfile);
			}
		}

		return rowView;
	}

	private LinearLayout wrapper;
	
	/**
	 * Opens the chat for the message at this position, forwarding the current activity's "screen"
	 * extra, then finishes the current activity so it leaves the back stack.
	 */
	private void getMessageClick(int position) {
		if (aList.size() != 0 && aList != null) {
			HashMap<String, String> hMap = aList.get(position);
			act.startActivity(new Intent(act, Chat.class).putExtra("id",
					hMap.get("parentMsgID")).putExtra("screen",
					act.getIntent().getStringExtra("screen")).putExtra(
					"username", hMap.get("userFromName")));
			act.finish();
		}
	}

	/**
	 * Sends a friend request. The params are the target user id, the sender's username, a message
	 * and the ImageButton to update, in that order.
	 */
	public class friendRequest extends AsyncTask<Object, Void, String> {

		ProgressDialog pDialog;
		ImageButton view;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(act,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String userTo = urls[0].toString();
				String usernameFrom = urls[1].toString();
				String msg = urls[2].toString();
				// Kept in a field so onPostExecute can change this button's icon and listener once
				// the reply arrives.
				view = (ImageButton) urls[3];
				// Every value goes through Constants.encodeBase64 and is placed in the URL query;
				// the function value is a fixed encoded string, and the POST has no body.
				String url = Constants.URLGet
						+ "&userFrom="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&userTo=" + Constants.encodeBase64(userTo)
						+ "&usernameFrom="
						+ Constants.encodeBase64(usernameFrom)
						+ "&msg=" + Constants.encodeBase64(msg)
						+ Constants.reqCode + "&function="
						+ "cmVxdWVzdEZyaWVuZHNoaXA%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				System.out.println(url + "\n" + resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// getBytes() uses the platform default charset to turn the UTF-8 decoded reply
				// back into bytes for the XML parser.
				InputStream stream = new ByteArrayInputStream(
						resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Succeeds if any Request element's first Result child has the text "1"; a missing
				// element or text node throws and is caught as failure.
				NodeList nodeList = doc.getElementsByTagName("Request");
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						String result = fstElmnt
								.getElementsByTagName("Result").item(0)
								.getChildNodes().item(0).getNodeValue();
						if (result.equals("1")) {
							return "1";
						}
					}
				}
				return "0";
			} catch (Exception e) {
				e.printStackTrace();
				// Any network, parse or cast failure reports "0", so the caller cannot tell an
				// error from a refused request.
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the same button switches to the request-sent icon and to
			// removeFriendClick, so the next tap offers to cancel it.
			if (result.equals("1")) {
				if (view != null) {
					view.setImageDrawable(ContextCompat.getDrawable(act,
							R.drawable.request_send));
					view.setOnClickListener(removeFriendClick);
				}
				pDialog.dismiss();
			} else {
				pDialog.dismiss();
				alert.showMessageAlert(recR.getString(R.string.req_failed),
						true);
			}
		}
	}

	/**
	 * Removes a friendship. The params are the friendshipConnectionID, the row position as a
	 * string and the ImageButton to update.
	 */
	public class unfriendRequest extends AsyncTask<Object, Void, String> {

		ProgressDialog pDialog;
		ImageButton view;
		int pos;

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(act,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... urls) {
			try {
				view = (ImageButton) urls[2];
				pos = Integer.parseInt(urls[1].toString());
				HttpClient httpclient = new DefaultHttpClient();
				// Only the encoded request id goes in the query, followed by Constants.reqCode and
				// the fixed function value.
				String url = Constants.URLGet + "&requestID="
						+ Constants.encodeBase64(urls[0].toString())
						+ Constants.reqCode + "&function="
						+ "ZGVjbGluZUZyaWVuZHNoaXA%3D";
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				System.out.println(url + "\n" + resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(
						resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Success is a DeclinedRequest element whose Result text is "1", checked the same
				// way as in friendRequest.
				NodeList nodeList = doc.getElementsByTagName("DeclinedRequest");
				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						String result = fstElmnt
								.getElementsByTagName("Result").item(0)
								.getChildNodes().item(0).getNodeValue();
						if (result.equals("1")) {
							return "1";
						}
					}
				}
				return "0";
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				if (view != null) {
					view.setImageDrawable(ContextCompat.getDrawable(act,
							R.drawable.add_to_friends));
					// Refers to the friendRequest listener field, not the task class of the same
					// name, turning the button back into an add-friend button.
					view.setOnClickListener(friendRequest);
				}
				pDialog.dismiss();
			} else {
				pDialog.dismiss();
				alert.showMessageAlert(recR.getString(R.string.req_failed),
						true);
			}
		}
	}

	/**
	 * Reads the row position from the tag and starts the task with an empty message and the
	 * clicked view as the button to update.
	 */
	OnClickListener friendRequest = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = Integer.parseInt(v.getTag().toString());
			HashMap<String, String> hm = aList.get(position);
			new friendRequest().execute(hm.get("U_ID"), hm.get("username"), "",
					v);
		}
	};
	/**
	 * Checks connectivity first; only when online does it ask for confirmation, passing the
	 * position from the tag and the clicked view.
	 */
	OnClickListener removeFriendClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			cd = new ConnectionDetector(act);
			if (!cd.isConnectingToInternet()) {
				alert.showNetAlert();
			} else {
				showunfriendRequestalert(Integer.parseInt(v.getTag().toString()),v);
			}
		}
	};
	Alert_Dialog_Manager alert;
	ConnectionDetector cd;

	/**
	 * The local builder named alert hides the alert manager field inside this method.
	 */
	private void showunfriendRequestalert(final int pos, final View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setCancelable(true);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.unfriend_msg) + " "
				+ aList.get(pos).get("username"));
		alert.setPositiveButton(recR.getString(R.string.unfriend),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// The task starts only from the confirm button; cancel just closes the
						// dialog.
						new unfriendRequest().execute(
								aList.get(pos).get("friendshipConnectionID"), "" + pos, view);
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
	 * Reads the position from the remove button's tag, set when the row was swiped left, and
	 * passes it as the third param so the entry can be dropped on success.
	 */
	OnClickListener removeMsgClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> hm = aList.get(Integer.parseInt(v.getTag()
					.toString()));
			String msgId = hm.get("parentMsgID"), removeUserId = hm
					.get("userIDFrom");
			cd = new ConnectionDetector(act);
			if (!cd.isConnectingToInternet()) {
				alert.showNetAlert();
			} else {
				System.out.println("position: "
						+ Integer.parseInt(v.getTag().toString()));
				new RemoveMsgs().execute(msgId, removeUserId, v.getTag()
						.toString());
			}
		}
	};

	/**
	 * Fetches one image on a background thread; spaces in the URL become %20 before opening the
	 * stream.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0].replaceAll(" ", "%20");
			Bitmap mIcon11 = null;
			InputStream in = null;
			try {
				in = new java.net.URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Null when the download or decoding fails, so the view is then given a null bitmap.
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * Holds a single Button reference for a row.
	 */
	class ViewHolder {
		Button remove_btn;
	}

	/**
	 * Removes a message on the server. Params are the message id, a second value it does not read,
	 * and the list index as a string.
	 */
	private class RemoveMsgs extends AsyncTask<String, String, String> {
		ProgressDialog pDialog;
		int index;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(act,
					recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
		}

		@Override
		protected String doInBackground(String... params) {
			String msgId = params[0];
			// Parsed before the try block, so a non-numeric index fails outside the handler.
			index = Integer.parseInt(params[2]);
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url = Constants.URLGet
						+ "&userIDRemoving="
						+ Constants.encodeBase64(prefs.getString("_ID", ""))
						+ "&msgid=" + Constants.encodeBase64(msgId)
						+ Constants.reqCode + "&function="
						+ "cmVtb3ZlTWVzc2FnZQ%3D%3D";
				System.out.println(url);
				HttpPost httppost = new HttpPost(url);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				System.out.println("data:  " + resData);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(
						resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				// Only the first Result element matters: its inner RESULT text is returned, or "0"
				// when RESULT has no text.
				NodeList nodeList = doc.getElementsByTagName("Result");
				System.out.println("nodelist length:  " + nodeList.getLength());

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					Element frstElemnt = (Element) node;
					String result = frstElemnt
							.getElementsByTagName("RESULT").item(0).hasChildNodes() ? frstElemnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue() : "0";
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// "2" marks an exception, and null means no Result element; both fall into the
				// failure alert below.
				return "2";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// "1".equals(...) copes with the null result, which result.equals would not.
			if ("1".equals(result)) {
				alert.showMessageAlert(
						act.getResources().getString(
								R.string.remove_msg_alert), false);
				// Removing by the clicked index shifts later entries down; notifyDataSetChanged
				// rebuilds the rows so every position tag is set again.
				aList.remove(index);
				notifyDataSetChanged();
			} else {
				alert.showMessageAlert(
						act.getResources().getString(R.string.req_failed), false);
			}

		}
	}
}
