/*
 * Shows nearby places as photo markers on a map, with a slide-in list and buttons that open other
 * screens. onCreate applies the saved language and sets up the map. If connected, it calls
 * checkLocation, which uses a cached location or asks for permission and a one-shot network fix;
 * either path ends in getPlaces, which posts the coordinates to the server, parses the XML reply
 * into aList and starts a DownloadImageTask per place whose bitmap becomes a marker through
 * addMarker. After the first fetch, a camera listener keeps the zoom within limits and, when the
 * stored location leaves the view, schedules a refetch through handler two seconds later. aList is
 * the one list shared by the adapter, the markers and the extras sent to other activities.
 */
package com.jalvalin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

public class Places extends FragmentActivity {

	GoogleMap gMap;
	LinearLayout menuLay;
	Location placeLoc;
	public Location CurrentLoc;
	ProgressDialog pDialog;
	ConnectionDetector conDec;
	Alert_Dialog_Manager alertMng;
	Animation fromBottom, toBottom;
	ListView lViewSearch;
	ListAdapter lAdapter;
	TextView menuTv, tvBadge;
	Resources recR;
	public LocationManager mlocManager;
	/**
	 * Filled only by getPlaces.onPostExecute, which replaces its contents in place so lAdapter,
	 * built on this same list, sees the change after notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

	/**
	 * 1 while a menu slide animation runs and 0 otherwise; menuClick ignores taps while it is 1.
	 */
	int animCheck = 0;
	/**
	 * True once the list panel has been slid down; menuClick uses it to choose the next direction.
	 */
	boolean close = false;
	/**
	 * Set once a permission request is sent so later checkLocation calls don't start a second
	 * request.
	 */
	boolean requestingGPSPermissions = false;
	/**
	 * Static, so the coordinates last copied by getPlaces.onPreExecute are shared by every
	 * instance and are still sent when a fetch starts with no placeLoc.
	 */
	static Double lat, lng;
	SharedPreferences prefs;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 200;


	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the badge receiver only runs while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));
	}

	/**
	 * Updates the message badge from local "my-event" broadcasts: a "msgCount" of "0" hides it,
	 * and any other text is shown as it is.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msgCount");
			if (!message.equals("0")) {
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "lang" preference, default "en", becomes the default locale and resource
		// configuration before setContentView, so the layout inflates with strings in that
		// language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		String lang = prefs.getString("lang", "en");
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.places);

		fromBottom = AnimationUtils.loadAnimation(this, R.anim.rail_from_bottom);
		toBottom = AnimationUtils.loadAnimation(this, R.anim.rail_to_bottom);

		menuTv = (TextView) findViewById(R.id.menuText);
		menuLay = (LinearLayout) findViewById(R.id.listLay);
		tvBadge = (TextView) findViewById(R.id.badgeText);

		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		lViewSearch = (ListView) findViewById(R.id.lViewSearch);

		lAdapter = new ListAdapter(this, aList, 42);
		lViewSearch.setAdapter(lAdapter);

		recR = getResources();

		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
		        R.id.mapView);
		gMap = smf.getMap();
		if (gMap != null) {
			// Tapping a marker's info window opens Place_Detail with the marker title and the
			// whole list; nothing happens until a fetch has filled aList.
			gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (aList.size() > 0) {
						startActivity(new Intent(Places.this, Place_Detail.class).putExtra(
						        "place_name", marker.getTitle()).putExtra("list", aList));
					}
				}
			});
			gMap.getUiSettings().setRotateGesturesEnabled(false);
		}

		// With no map or no reported connection, only the network alert shows and no location
		// lookup or fetch is started.
		if (!conDec.isConnectingToInternet() || gMap == null) {
			alertMng.showNetAlert();
		} else {
			//checking location update
			checkLocation();
		}

		// A "srchBtnCheck" extra of "3" opens the search screen straight away; aList is still
		// empty here because the fetch runs asynchronously.
		if (getIntent().hasExtra("srchBtnCheck")) {
			if (getIntent().getStringExtra("srchBtnCheck").equals("3")) {
				startActivity(new Intent(this, Places_Search.class).putExtra("place", "1").putExtra(
				        "list", aList));
			}
		}

		if (gMap != null) {
			if (conDec.isConnectingToInternet()) {
				// placeLoc is only set at this point when checkLocation took the cached
				// Splash.mainLoc. zoomLevel(4) gives 14: 40075 / 4 is about 10019, log2 of that is
				// about 13.3, plus 1 rounds to 14.
				if (placeLoc != null) {
					CameraPosition cp = new CameraPosition.Builder().target(
					        new LatLng(placeLoc.getLatitude(), placeLoc.getLongitude())).zoom(
					        zoomLevel(4)).build();
					gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
			}
			// No camera listener yet; getPlaces.onPostExecute installs it after the first fetch,
			// so early camera moves can't trigger refetches.
			gMap.setOnCameraChangeListener(null);
		}

		final ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// On tablets, the profile picture container is resized to the messages icon's measured
		// size, which is only known after the first layout pass.
		if (isTablet) {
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

		// The stored thumbnail URL, if there is one, is loaded into the profile button by
		// DownloadImageTaskAux.
		if(!prefs.getString("u_thumb", "").equals(""))
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));

	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// dit holds only the most recently started image task, so only that one is cancelled.
		// Location updates are removed so the listener can't fire after the activity is gone.
		if(dit!=null)
			dit.cancel(true);
		if (mlocManager != null && mlocListener != null)
			mlocManager.removeUpdates(mlocListener);
	}

	/**
	 * Formats with pattern "#.#" and English symbols, giving at most one fractional digit with a
	 * dot separator, then reparses so whole numbers gain ".0". For example, 3.46 gives "3.5" and
	 * 4.0 gives "4.0". DecimalFormat rounds half-even, so 2.25 gives "2.2".
	 */
	String roundTwoDecimals(double d) 
	{
		DecimalFormatSymbols dbSymbol = new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat twoDForm = new DecimalFormat("#.#", dbSymbol);
		return "" + Double.valueOf(twoDForm.format(d));
	}

	private void addMarker(final String lati, final String longi, final String title,
	        final String desc, final int isLast, final Bitmap img) {

		// Markers must be added on the UI thread, so the map call is posted there even though the
		// bitmap came from a background task.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (gMap != null) {

					// A coordinate that fails to parse throws here, and that place simply gets no
					// marker.
					try {

						// fromDrawable frames the downloaded image inside the pin graphic; anchor
						// 0.5, 0.5 centres the 75-pixel icon on the coordinate.
						Marker newBuildingMarker = gMap.addMarker(new MarkerOptions().icon(
						        BitmapDescriptorFactory.fromBitmap(fromDrawable(new BitmapDrawable(getResources(), img)))).anchor(0.5f, 0.5f).title(title).position(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi))));

						newBuildingMarker.setSnippet(desc);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Last DownloadImageTask started by getPlaces.onPostExecute; read by that loop and by
	 * onDestroy.
	 */
	private AsyncTask<String, Void, Bitmap> dit;
	/**
	 * Receives message 0, which the camera listener posts two seconds after the view stops
	 * containing placeLoc. Shows a progress dialog unless the activity is finishing, removes every
	 * marker and starts a new fetch, which reads its coordinates from placeLoc.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("RUN");
			weakRef = new WeakReference<Places>(Places.this);
			if (weakRef.get() != null && !weakRef.get().isFinishing()) {
				pDialog = ProgressDialog.show(Places.this, recR.getString(R.string.pdialog_title),
				        recR.getString(R.string.pdialog_msg), true);
			}
			gMap.clear();
			new getPlaces().execute();
		}
	};

	/**
	 * Keeps the zoom between 6 and 16 by animating back to zoomLevel(999) = 6 or zoomLevel(4) =
	 * 14. It also debounces refetching: every camera change cancels a pending message 0, so
	 * handler runs only after the camera has rested for two seconds with placeLoc outside the
	 * visible bounds.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {

				System.out.println("TESTER  " + gMap.getCameraPosition().zoom);
				float zoomLevel = gMap.getCameraPosition().zoom;

				LatLng target = gMap.getCameraPosition().target;
				VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();

				Point x = gMap.getProjection().toScreenLocation(visibleRegion.farRight);
				Point y = gMap.getProjection().toScreenLocation(visibleRegion.nearLeft);
				// farRight maps to the top-right screen corner and nearLeft to the bottom-left, so
				// halving their x and y gives the screen centre, which is converted back to a
				// LatLng for the re-zoom.
				Point centerPoint = new Point(x.x / 2, y.y / 2);
				LatLng centerFromPoint = gMap.getProjection().fromScreenLocation(centerPoint);

				if (zoomLevel < 6) {
					System.out.println("zoom Iside cdondition ");
					gMap.getUiSettings().setZoomGesturesEnabled(true);
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerFromPoint,
					        zoomLevel(999)));
				} else if (zoomLevel > 16) {
					System.out.println("zoom Iside 1 cdondition ");
					gMap.getUiSettings().setZoomGesturesEnabled(true);
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerFromPoint,
					        zoomLevel(4)));
				}

				if (gMap != null) {
					if (handler.hasMessages(0)) {
						handler.removeMessages(0);
					}

					LatLngBounds bounds = gMap.getProjection().getVisibleRegion().latLngBounds;

					try {
						// A null placeLoc throws here; the catch only logs it, and no refetch is
						// scheduled.
						if (bounds.contains(new LatLng(placeLoc.getLatitude(), placeLoc.getLongitude())))
							System.out.println("IN");
						else {
							System.out.println("OUT");
							handler.sendEmptyMessageDelayed(0, 2000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};
	}

	/**
	 * Draws the pin background across a 75 by 75 bitmap, then the place image inset to the box
	 * from (9, 9) to (66, 55), leaving a 20-pixel strip below it.
	 */
	protected Bitmap fromDrawable(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable bgdraw = this.getResources().getDrawable(R.drawable.pin_highlight);
		bgdraw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		bgdraw.draw(canvas);
		drawable.setBounds(6 + 3, 6 + 3, canvas.getWidth() - 3 - 6, canvas.getHeight() - 20);
		drawable.draw(canvas);
		return bitmap;
	}

	public void backClick(View v) {
		finish();
	}

	public void listClick(View v) {
		startActivity(new Intent(this, Places_List.class).putExtra("list", aList));
	}

	public void filterClick(View v) {
		startActivity(new Intent(this, Places_Search.class).putExtra("place", "1").putExtra("list",
		        aList));
	}

	public void homeClick(View v) {
		// CLEAR_TOP returns to an existing Home instance and removes the activities above it,
		// instead of stacking a new one.
		startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void mapClick(View v) {
		startActivity(new Intent(this, Mapa.class));
		finish();
	}

	/**
	 * The "screen" extra is forwarded to My_Profile unless it is missing or "social_net"; either
	 * way this screen closes.
	 */
	public void profileClick(View v) {
		if (getIntent().getStringExtra("screen") != null
		        && !getIntent().getStringExtra("screen").equals("social_net"))
			startActivity(new Intent(this, My_Profile.class).putExtra("screen",
			        getIntent().getStringExtra("screen")));
		else
			startActivity(new Intent(this, My_Profile.class));
		finish();
	}

	public void userClick(View v) {
		startActivity(new Intent(this, Users.class));
		finish();
	}

	public void searchClick(View v) {
		startActivity(new Intent(this, Search.class));
	}

	public void messagesClick(View v) {
		startActivity(new Intent(this, Messages.class));
		finish();
	}

	/**
	 * One fetch of places around the coordinates in lat and lng. Results go into aListNew first,
	 * so a reply that yields no places leaves aList as it was.
	 */
	public class getPlaces extends AsyncTask<String, Void, String> {
		// read in the background, shown on the UI thread
		ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();

		public getPlaces() {
			// weakRef is refreshed for each new task so onPostExecute can check that this activity
			// is still alive before showing alerts.
			weakRef = new WeakReference<Places>(Places.this);
		}
		

		@Override
		protected void onPreExecute() {

			// Copies placeLoc into the static lat and lng; if placeLoc is null, the exception is
			// logged and the previous values are sent.
			if (gMap != null) {
				try {
					lat = placeLoc.getLatitude();
					lng = placeLoc.getLongitude();
					System.out.println("LATITUDE  " + lat + "   LONGITUDE   " + lng);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The same coordinates go out as both the search point and the user position, each
				// passed through Constants.encodeBase64, with the language and request parts from
				// Constants appended.
				String URLGet = Constants.URLGet + "&latitude="
				        + Constants.encodeBase64("" + lat) + "&longitude="
				        + Constants.encodeBase64("" + lng) + "&latitudeuser="
				        + Constants.encodeBase64("" + lat) + "&longitudeuser="
				        + Constants.encodeBase64("" + lng) + Constants.langCode
				        + Constants.reqCode + "&function=Z2V0UGxhY2Vz";
				System.out.println("URLGet PLACES CLASS " + URLGet);
				HttpPost httppost = new HttpPost(URLGet);
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("GET PLACES " + resData);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(is);
				doc.getDocumentElement().normalize();
				// Each Place element becomes one map. id, title, image, latitude, longitude,
				// distance and type must each have a text child; otherwise the exception ends the
				// loop and the task returns "0".
				NodeList nodeList = doc.getElementsByTagName("Place");
				System.out.println("ELEMENTS: " + nodeList.getLength());

				if (nodeList.getLength() != 0) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("id",
						        fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());

						// address and rating may be empty elements, giving "" and "0.0". A present
						// address is passed through Constants.convertHTML and trimmed, and rating
						// and distance go through roundTwoDecimals, so a distance of 1.27 becomes
						// "1.3".
						if (fstElmnt.getElementsByTagName("address").item(0).hasChildNodes())
							hMap.put(
							        "address",
							        Constants.convertHTML(
							                fstElmnt.getElementsByTagName("address").item(0).getChildNodes().item(0).getNodeValue()).trim());
						else
							hMap.put("address", "");

						if (fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes())
							hMap.put("rating",
							        roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue())));
						else
							hMap.put("rating", "0.0");

						hMap.put("latitude", fstElmnt.getElementsByTagName("latitude").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("longitude", fstElmnt.getElementsByTagName("longitude").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put(
						        "distance",
						        roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("distance").item(0).getChildNodes().item(0).getNodeValue())));
						hMap.put("type", fstElmnt.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue());
						// Any failure reading description, including a missing or empty element,
						// only blanks that field.
						try {
							hMap.put(
							        "description",
							        Constants.convertHTML(
							                fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue()).trim());
						} catch (Exception e) {
							hMap.put("description", "");
						}
						aListNew.add(hMap);
					}
					// "1" means at least one Place was read, "empty" means the reply had none, and
					// "0" means the request or parsing threw.
					result = "1";
				} else
					result = "empty";
			} catch (Exception e) {
				e.printStackTrace();
				result = "0";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened by whichever path started this fetch.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// if previously list of data exist then first clear the alist
			if (aListNew.size() > 0) {
				aList.clear();
				aList.addAll(aListNew);
			}

			// The camera listener is attached only now, so no refetch can be scheduled before a
			// result has arrived.
			gMap.setOnCameraChangeListener(getCameraChangeListener());

			if (result != null) {
				// The list check comes before the result code, so a list kept from an earlier
				// fetch, or places parsed before an error, are drawn and no alert appears.
				if (aList.size() > 0) {
					lAdapter.notifyDataSetChanged();
					// Starts one image task per place; each finished download adds that place's
					// marker, so markers appear in completion order. The loop stops early if the
					// last assigned task was cancelled.
					for (int i = 0; i < aList.size(); i++) {
						if (dit != null && dit.isCancelled())
							break;
						if (i == 0) {
							dit = new DownloadImageTask(aList.get(i), i);
							dit.execute();
						} else {
							dit = new DownloadImageTask(aList.get(i), i);
							dit.execute();
						}
					}
				} else if (result.equals("0")) {
					// Alerts are shown only if weakRef still points to an activity that is not
					// finishing.
					if (weakRef.get() != null && !weakRef.get().isFinishing()) {
						alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
					}
				} else if (result.equals("empty")) {
					if (weakRef.get() != null && !weakRef.get().isFinishing()) {
						alertMng.showMessageAlert(recR.getString(R.string.places_not_found), true);
					}
				}
			}
		}
	}

	/**
	 * Set by the getPlaces constructor and by handler, and read before dialogs and alerts are
	 * shown.
	 */
	private WeakReference<Places> weakRef = null;

	public void menuClick(View v) {
		// Ignores taps while a slide runs. The first tap, with close false, slides the panel down
		// and hides the list; the next one shows the list before sliding the panel back up.
		if (close && animCheck == 0) {
			close = false;
			animCheck = 1;
			lViewSearch.setVisibility(View.VISIBLE);
			menuLay.startAnimation(slideFromBottomToTop(v));
		} else if (!close && animCheck == 0) {
			close = true;
			animCheck = 1;
			menuLay.startAnimation(slideFromTopToBottom(v));
		}
	}

	/**
	 * Reuses the preloaded toBottom animation and replaces its listener on each call. When the
	 * animation ends, the button background, list visibility and label switch to the closed state,
	 * and animCheck returns to 0 so menuClick accepts taps again.
	 */
	private Animation slideFromTopToBottom(final View v) {
		Animation anim = toBottom;
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animCheck = 0;
				v.setBackgroundResource(R.drawable.view_nearby_bg_n);
				lViewSearch.setVisibility(View.GONE);
				menuTv.setText(recR.getString(R.string.see_place_around));
			}
		});
		return anim;
	}

	/**
	 * Mirrors slideFromTopToBottom for opening; the list is already visible when it starts, so
	 * only the button background and label change at the end.
	 */
	private Animation slideFromBottomToTop(final View v) {
		Animation anim = fromBottom;
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animCheck = 0;
				v.setBackgroundResource(R.drawable.view_nearby_bg_h);
				menuTv.setText(recR.getString(R.string.place_around));
			}
		});
		return anim;
	}

	/**
	 * Takes the first fix with accuracy under 101 metres, stores it in Splash.mainLoc and
	 * placeLoc, starts a fetch, then unregisters itself. A later checkLocation finds
	 * Splash.mainLoc set and fetches at once.
	 */
	public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			// getAccuracy is in metres: a fix of 100.5 passes, while 101 or worse is ignored and
			// the listener keeps waiting.
			if (loc.getAccuracy() < 101) {
				Splash.mainLoc = loc;
				placeLoc = loc;

				new getPlaces().execute();

				mlocManager.removeUpdates(mlocListener);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Created in startLocationUpdates or onActivityResult and removed in onDestroy.
	 */
	public LocationListener mlocListener;

	/**
	 * Computes log2(40075 / radius) + 1, rounds it and clamps it to 1..21. A radius of 4 gives 14,
	 * and 999 gives 6 (40075 / 999 is about 40.1, log2 is about 5.3, plus 1 rounds to 6).
	 */
	public float zoomLevel(double radius) {
		double E = 40075;
		Log.i("Astrology", "result: " + ((Math.log(E / radius) / Math.log(2)) + 1));
		float result = (byte) Math.round((Math.log(E / radius) / Math.log(2)) + 1);
		if (result > 21)
			result = 21;
		if (result < 1)
			result = 1;
		System.out.println("Zoom>>>>>> " + result);
		return result;
	}

	/**
	 * Without a cached Splash.mainLoc and with the network provider off, only the settings alert
	 * appears. Otherwise a progress dialog opens and network updates are requested with no minimum
	 * time or distance; the fetch that follows the fix dismisses the dialog.
	 */
	private void startLocationUpdates() {
		if (mlocManager == null)
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (Splash.mainLoc == null && !mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showLocationAlert();
		} else {
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mlocListener = new MyLocationListener();
			pDialog = ProgressDialog.show(Places.this, recR.getString(R.string.pdialog_title),
					recR.getString(R.string.pdialog_msg), true);
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
		}
	}

	/**
	 * Has three paths. A cached Splash.mainLoc is used at once for a fetch. Without fine-location
	 * permission, a request is sent once and onRequestPermissionsResult continues. With
	 * permission, startLocationUpdates waits for a fix.
	 */
	private void checkLocation() {
		if (Splash.mainLoc != null) {
			placeLoc = Splash.mainLoc;

			pDialog = ProgressDialog.show(Places.this, recR.getString(R.string.pdialog_title),
			        recR.getString(R.string.pdialog_msg), true);
			new getPlaces().execute();
		} else if (ActivityCompat.checkSelfPermission(Places.this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if(!requestingGPSPermissions) {
				boolean mostrarDiag = ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION);

				if (mostrarDiag) {
					requestingGPSPermissions = true;
					ActivityCompat.requestPermissions(Places.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				} else {
					requestingGPSPermissions = true;
					ActivityCompat.requestPermissions(Places.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				}
			}
		} else {
			startLocationUpdates();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, does nothing; a denial shows
		// the settings alert.
		switch (requestCode) {

			case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				} else if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					showLocationAlert();
				}
			}
		}
	}

		/**
		 * Offers the location settings screen under request code 10, which onActivityResult checks
		 * on return.
		 */
		private void showLocationAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(recR.getString(R.string.app_name));
		alert.setMessage(recR.getString(R.string.location_not_found));
		alert.setPositiveButton(recR.getString(R.string.alert_settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
					}
				});

		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from settings, the network provider is checked again: if it is still off, the
		// same prompt repeats; if it is on, a one-shot fix starts through MyLocationListener.
		if (requestCode == 10) {
			if (mlocManager == null)
				mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(recR.getString(R.string.app_name));
				alert.setMessage(recR.getString(R.string.location_not_found));
				alert.setPositiveButton(recR.getString(R.string.alert_settings),
				        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
						        startActivityForResult(
						                new Intent(
						                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
						                10);
					        }
				        });

				alert.setNegativeButton(recR.getString(R.string.cancel),
				        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
						        dialog.dismiss();
					        }
				        });
				alert.show();
			} else {
				pDialog = ProgressDialog.show(Places.this, recR.getString(R.string.pdialog_title),
				        recR.getString(R.string.pdialog_msg), true);
				if (mlocListener == null)
					mlocListener = new MyLocationListener();
				mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				        mlocListener);
			}
		}
	}

	/**
	 * Downloads one place's image URL and hands the bitmap to addMarker with the place's
	 * coordinates, title and address as the snippet; a failed download is logged and a null bitmap
	 * is passed on.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		HashMap<String, String> hMap;
		/**
		 * The place's index in aList, passed on to addMarker.
		 */
		int bool;

		public DownloadImageTask(HashMap<String, String> hMap, int bool) {
			this.hMap = hMap;
			this.bool = bool;

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(hMap.get("image")).openStream();
				try {
					mIcon11 = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon11;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			addMarker(hMap.get("latitude"), hMap.get("longitude"), hMap.get("title"),
			        hMap.get("address"), bool, result);
		}
	}
}
