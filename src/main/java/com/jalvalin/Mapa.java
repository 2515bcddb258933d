/*
 * Shows users near a location on a map as clustered markers, and in two pull-to-refresh lists fed
 * by a paged server query. onCreate sets the locale and the sex filter, waits for the map and
 * starts location lookup. An accepted fix in onLocationChanged moves the camera; when the move
 * finishes, startDemo wires the ClusterManager and centerAndGetUsersInMapRadius turns the visible
 * width into a radius in kilometres for setMapRadius, which launches getUserRadius. Each parsed
 * user goes into aList and alistRadius and starts a DownloadImageTask, which adds a deduplicated
 * Person to the cluster. Camera moves re-run the query once the map has rested for 2 s, and the
 * tasks share pageNumRadius, loadmore, refreshCheck and radi/lati/longi with the activity.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.jalvalin.listeners.TimeoutableLocationListener;
import com.jalvalin.managers.TimeoutableLocationManager;
import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity itself is the callback for the ClusterManager's cluster and item clicks and for
 * TimeoutableLocationManager's fixes and timeout, so those handlers read and write its fields
 * directly.
 */
public class Mapa extends FragmentActivity implements ClusterManager.OnClusterClickListener<Person>, ClusterManager.OnClusterInfoWindowClickListener<Person>, ClusterManager.OnClusterItemClickListener<Person>, ClusterManager.OnClusterItemInfoWindowClickListener<Person>, TimeoutableLocationListener {
	LinearLayout menuLay;
	RelativeLayout midLay,midMapLay,menuTextLay;
	GoogleMap gMap;
	PullToRefreshListView mPullRefreshListView,lViewMapRadius;
	ListAdapter lAdapter, nearAdapter;
	/**
	 * True while the nearby list panel is hidden; menuClick flips it and onResume resets it when
	 * it reopens the list.
	 */
	boolean close = false;
	TextView menuTv,tvBadge;
	/**
	 * Rows of the nearby list, bound through nearAdapter; onPostExecute of getUserRadius fills it
	 * and clearMap empties it.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	Alert_Dialog_Manager alertMng;
	Resources recR;
	ConnectionDetector conDec;
	public Location CurrentLoc;
	SharedPreferences prefs;              
	/**
	 * Set to 1 while a menu slide animation runs and back to 0 in its onAnimationEnd, so menuClick
	 * ignores taps until the 500 ms slide is over.
	 */
	int animCheck = 0;
	int pageUsers = 50;
	int pageNum = 0;
	/**
	 * While 1, the last-item listeners start no further page; onPostExecute resets it to 0, and an
	 * "empty" result sets it back to 1 so paging stops at the last page.
	 */
	int loadmore=0;
	/**
	 * Parameters of the most recent getUserRadius, written by its constructor; doInBackground
	 * reads them when it runs, and onResume and the nearby list's paging repeat the query with
	 * them.
	 */
	String radi,lati,longi;
	/**
	 * Set to 1 by a pull-to-refresh so that the next onPostExecute completes the refresh
	 * indicators of both lists and resets it.
	 */
	int refreshCheck=0;
	Animation fromBottom,toBottom;
    /**
     * Filter flags sent with every radius query; being static they are shared by all instances,
     * and onCreate resets them before reading the stored sex filter.
     */
    static String man = "", woman = "", friends = "";
	/**
	 * Visible bounds of the map, recorded after the first camera move and each time the camera
	 * rests.
	 */
	LatLngBounds curScreen;
    LatLng center;
	private ClusterManager<Person> mClusterManager;
	/**
	 * When 1 at onResume, the map and lists are cleared and the query is run again, then it goes
	 * back to 0.
	 */
	static int filterCheck=0;
	public LocationListener mlocListener;
    public LocationManager mlocManager;
	private AsyncTask<String,Void,String> circleReq;
	ArrayList<HashMap<Object, Object>> circleList;
	Location placeLoc;
	/**
	 * Rows of the radius list; setMapRadius replaces it with a new list each call, so it stays
	 * null until the first setMapRadius.
	 */
	ArrayList<HashMap<String, String>> alistRadius;
	   /**
	    * Receives the unread-message count in the "msgCount" extra: "0" hides the badge, any other
	    * text is shown in it. It is registered in onResume and unregistered in onPause, so the
	    * badge only updates while the screen is visible.
	    */
	   private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    String message=intent.getStringExtra("msgCount");
	    if(!message.equals("0")){
	    	tvBadge.setVisibility(View.VISIBLE);
	  	    tvBadge.setText(message);
	    }else{
	    	tvBadge.setVisibility(View.GONE);
	    }
	      }
	   };	
	  
	protected void onPause() {
	   // Unregister since the activity is not visible
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	   super.onPause();
	}

	/**
	 * Stops the updates that getLoactions registered for MyLocationListener, if it registered any.
	 */
	protected void onDestroy() {
		if (mlocManager != null && mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
		}
		super.onDestroy();
	}
	
	/**
	 * Registration under "my-event" is paired with the unregister in onPause.
	 */
	protected void onResume() {
		   super.onResume();
		   LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("my-event"));
	if(filterCheck==1){
			filterCheck=0;
			clearMap();
			if(conDec.isConnectingToInternet()){
				
				
		 	  // 0 is View.VISIBLE. With the radius list open, the radius query is repeated with
		 	  // the last stored radius and position; otherwise the nearby list is reopened and the
		 	  // map's area is queried again from its first page.
		 	  if(midMapLay.getVisibility()==0){
		 		pageNumRadius=0;
		 		alistRadius.clear();
		 		
		 		if(alistRadius.size()>0){
		 			alistRadius.clear();
		 		}
		 		new getUserRadius(radi,lati,longi).execute();
		 	  }else{
		 		   pageNum=0;
		 		   aList.clear();
		 		// Reopens the nearby list if menuClick had hidden it, restoring the same
		 		// background and label that slideFromBottomToTop sets.
		 		if(mPullRefreshListView!=null && (mPullRefreshListView.getVisibility()==View.GONE)){
		 			close = false;
			        mPullRefreshListView.setVisibility(View.VISIBLE);
					menuTextLay.setBackgroundResource(R.drawable.view_nearby_bg_h);
					menuTv.setText(recR.getString(R.string.see_nearby));
		 		}
					if(aList.size()>0){
						 aList.clear();
					 	  	}
						// Does nothing while CurrentLoc is still null, so before the first fix the
						// cleared map stays empty.
						centerAndGetUsersInMapRadius();
						   }
				}else{
					alertMng.showNetAlert();
				}
		}
	}
	
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		prefs = getSharedPreferences("GPS", Context.MODE_PRIVATE); 
		// The stored language, "en" by default, is applied before setContentView so the inflated
		// layout and later getString calls use it.
		Locale locale = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(locale);                
	    Configuration config = new Configuration();   
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.mapa);
		man = "";
		woman = "";
		friends = "";
		// The stored sex filter is compared case-insensitively with the localized woman and man
		// strings; for example a stored value equal to R.string.woman gives woman = "1" and man =
		// "", while the default "all" leaves both empty.
		String check = prefs.getString("u_sex", "all");
		if (getString(R.string.woman).equalsIgnoreCase(check)) {
			woman = "1";
		} else if (getString(R.string.man).equalsIgnoreCase(check)) {
			man = "1";
		}
		midLay=(RelativeLayout)findViewById(R.id.midLay);
		midMapLay=(RelativeLayout)findViewById(R.id.midMapLay);
		menuTextLay=(RelativeLayout)findViewById(R.id.menuList);
		tvBadge=(TextView)findViewById(R.id.badgeText);
		alertMng = new Alert_Dialog_Manager(this);
		recR = getResources();
		conDec = new ConnectionDetector(this);
		menuLay=(LinearLayout)findViewById(R.id.listLay);
		menuTv=(TextView)findViewById(R.id.menuText);
		// Without Play services the activity shows a toast and finishes; all remaining setup is in
		// the else branch, so none of it runs.
		if (!servicesConnected()) {
			Toast.makeText(this, getString(R.string.error_google_play_services),Toast.LENGTH_LONG).show();
			finish();
		}else{
			try {
				// A failure here is only logged; setup carries on.
				MapsInitializer.initialize(this);
			} catch (Exception e){
				e.printStackTrace();
			}
				 SupportMapFragment smf=((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView));   
				 // The map arrives asynchronously and gMap stays null until then, which is why
				 // addMarker, the camera listener and onLocationChanged check it before use.
				 smf.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap pGoogleMap) {
		  	 			gMap=pGoogleMap;
		  	 			if (gMap != null) {
		  	 				gMap.getUiSettings().setZoomControlsEnabled(true);//to show right bottom zoom icons
		  	 				gMap.getUiSettings().setRotateGesturesEnabled(false);
		  	 	           }
					}
		  	    });
			// Location lookup starts only when a connection exists; otherwise the network alert is
			// shown and no users are loaded.
			if(conDec.isConnectingToInternet()){
				checkLocation();
			}else{
				alertMng.showNetAlert();
			}
			// When launched with srchBtnCheck set to "1", the filter screen is opened on top at
			// once.
			if(getIntent().hasExtra("srchBtnCheck") && getIntent().getStringExtra("srchBtnCheck").equals("1")){
				startActivity(new Intent(this, Mapa_Search.class));
			}
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lViewMap);
			// Both fields start as the same adapter over aList; setMapRadius later points lAdapter
			// at a new adapter over alistRadius while nearAdapter keeps aList.
			lAdapter=nearAdapter=new ListAdapter(this, aList,3);
			mPullRefreshListView.setAdapter(lAdapter);
			   mPullRefreshListView.setOnRefreshListener(new NearbyListRefreshListener());
			   // loadmore stays 1 until a getUserRadius task finishes, so repeated end-of-list
			   // events advance the page only once per load. The next page of the last query is
			   // added to the list.
			   mPullRefreshListView .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			    	public void onLastItemVisible() {
			    		if(conDec.isConnectingToInternet()){
			    			if(loadmore!=1){
			    				loadmore=1;
			    				pageNumRadius=pageNumRadius+1;
			    				new getUserRadius(radi,lati,longi).execute();
			  	  		}
			  	  		}else{
			  	  			alertMng.showNetAlert();
			  	  		}
					}
				});
			   // Each animation is loaded once and reused; the slide methods set the duration and
			   // replace the listener on the shared object every time.
			   fromBottom = AnimationUtils.loadAnimation(this, R.anim.rail_from_bottom);
			   toBottom = AnimationUtils.loadAnimation(this, R.anim.rail_to_bottom);
			   // Runs after checkLocation, so the timer-based lookup and the dialog-driven
			   // MyLocationListener lookup can both be active.
			   showLocationDialog();	
			   
			   	ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
			    	boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			    	// On tablets, after the first layout pass the profile picture container is
			    	// sized to match the messages icon; the listener removes itself so this runs
			    	// once.
			    	if (isTablet) {
				    	final ImageButton messagesIcon = (ImageButton) findViewById(R.id.mesagesIcon);
				    	final RelativeLayout layout_pic = (RelativeLayout)findViewById(R.id.layout_pic);
				    	if(layout_pic != null){
					    	ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 
							vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
								
							    @SuppressWarnings("deprecation")
							    @Override 
							    public void onGlobalLayout() { 
							        	
							    profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							    LinearLayout.LayoutParams layoutParamsView =(LinearLayout.LayoutParams) layout_pic.getLayoutParams();
							   	layoutParamsView.width = messagesIcon.getWidth();
								layoutParamsView.height = messagesIcon.getHeight();
							    layout_pic.setLayoutParams(layoutParamsView);         
							    } 
							       });  
				    	}
				    	
			    	}
			    	// u_thumb holds the thumbnail address; an empty value means no picture is
			    	// downloaded.
			    	if(!prefs.getString("u_thumb", "").equals("")) new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		}
	}
	/**
	 * Same as onBackPressed, plus an analytics event: with the radius panel open it closes it and
	 * shows the map panel again, otherwise the activity finishes.
	 */
	public void backClick(View v){
		
		GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick");
			if(midMapLay.getVisibility()==View.GONE){
				finish();
			}else{
				midMapLay.setVisibility(View.GONE);
				midLay.setVisibility(View.VISIBLE);
			}	
		
		}
	public void onBackPressed() {
		
		if(midMapLay.getVisibility()==View.GONE){
			finish();
		}else{
			midMapLay.setVisibility(View.GONE);
			midLay.setVisibility(View.VISIBLE);
		}		
	}
	/**
	 * Formats to at most one decimal with a '.' separator so Double.valueOf can parse it; for
	 * example 3.456 gives "3.5" and 2.0 gives "2", which becomes "2.0".
	 */
	String roundTwoDecimals(double d) {
		DecimalFormatSymbols dbSymbol=new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat twoDForm = new DecimalFormat("#.#",dbSymbol);
		return ""+ Double.valueOf(twoDForm.format(d));
	}	


	 /**
	  * Runs on the UI thread because map calls must happen there; the coordinates are parsed from
	  * strings, and the icon is the image drawn on the pin background by fromDrawable.
	  */
	 private void addMarker(final String lati,final String longi,final String title,final String desc,final int isLast,final Bitmap img) {
		    runOnUiThread(new Runnable() {
		    	
        @Override
        public void run() {
    		if(gMap!=null){
    			Marker marker = gMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(fromDrawable(new BitmapDrawable(getResources(), img)))).anchor(0.5f,0.5f).title(title).position(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi))));
    			marker.setSnippet(desc);
    		}
        }
    });
			 }
	     /**
	      * Keeps the zoom between 7 and 16 by animating back to the nearest limit, reclusters when
	      * the zoom is in range, and starts a debounced reload of the visible area.
	      */
	     public GoogleMap.OnCameraChangeListener getCameraChangeListener()
	        {
	        	return new GoogleMap.OnCameraChangeListener()
	            {
	                @Override
	            	public void onCameraChange(CameraPosition position){
	                	if(gMap!=null){
		                	float zoomLevel=gMap.getCameraPosition().zoom;
		                	VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();
		                	   Point x = gMap.getProjection().toScreenLocation(visibleRegion.farRight);
		                	    Point y = gMap.getProjection().toScreenLocation(visibleRegion.nearLeft);

		                	    // farRight maps to the screen's width and nearLeft to its height,
		                	    // so halving gives the screen centre; for example a 1080×1920 map
		                	    // gives point (540, 960).
		                	    Point centerPoint = new Point(x.x / 2, y.y / 2);
		                	    LatLng centerFromPoint = gMap.getProjection().fromScreenLocation(centerPoint);
		                	if(zoomLevel<7){
		                		gMap.getUiSettings().setZoomGesturesEnabled(true);
		                		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerFromPoint, 7));
		                	}else if(zoomLevel>16){
		                		gMap.getUiSettings().setZoomGesturesEnabled(true);
		                		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerFromPoint, 16));
		                	}else{
		                		// Both branches recluster; oldPos only records the last in-range
		                		// zoom.
		                		if(oldPos!=gMap.getCameraPosition().zoom){
		                		oldPos=gMap.getCameraPosition().zoom;
		                		mClusterManager.cluster();

		                	}else{
		                	mClusterManager.cluster();
		                	}
		                		}									
		               	center=gMap.getCameraPosition().target;	                
		               	// Any pending reload is dropped and a new one is queued, so the query runs
		               	// only once the camera has been still for 2000 ms.
		               	if(handler.hasMessages(0)){
			               	 handler.removeMessages(0);
		                  }
		               	handler.sendEmptyMessageDelayed(0, 2000);
	                	}
	            	}
	        	};
	        }
	     /**
	      * Last zoom level seen between 7 and 16 by the camera listener.
	      */
	     float oldPos=0;
	     /**
	      * Created on the main thread, so handleMessage runs there. Message 0 from the camera
	      * listener makes CurrentLoc the camera target, so from then on queries centre on what the
	      * user is looking at rather than on the device fix; it then records the bounds and runs
	      * the query again.
	      */
	     Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					LatLng c=gMap.getCameraPosition().target;
					CurrentLoc = new Location("NewLoc");
					CurrentLoc.setLatitude(c.latitude);
					CurrentLoc.setLongitude(c.longitude);
					curScreen=gMap.getProjection().getVisibleRegion().latLngBounds;
					centerAndGetUsersInMapRadius();
				}
			};
			/**
			 * Page index sent with every radius query: 0 is the first page, the last-item
			 * listeners increment it, and a failed request in onPostExecute steps it back.
			 */
			int pageNumRadius=0;
			
			
			/**
			 * Pull-to-refresh on the nearby list: it stamps the refresh time on the indicator,
			 * empties aList and queries the current area again; refreshCheck lets onPostExecute
			 * end the spinner.
			 */
			class NearbyListRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
			    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			        String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        // Update the LastUpdatedLabel
			        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			    	if(conDec.isConnectingToInternet()){
			    				pageNum=0;
			    				if(aList.size()>0){
							 aList.clear();
							 nearAdapter.notifyDataSetChanged();
			    				}
				        		refreshCheck=1;
				        		centerAndGetUsersInMapRadius();
				        	}else{
				        		alertMng.showNetAlert();
				        	}
			    	}
			}
			public void homeClick(View v){

				GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
				finish();
				
			}
			public void filterClick(View v){

				GoogleAnalyticsUtils.uiActionEvent(this, "FilterButtonClick");
				startActivity(new Intent(this, Mapa_Search.class));
			}
			
			/**
			 * Toggles the nearby list. When showing, the list is made visible before sliding up;
			 * when hiding, it becomes GONE only at the end of the slide. Taps during an animation
			 * do nothing because animCheck is 1.
			 */
			public void menuClick(View v){	
				GoogleAnalyticsUtils.uiActionEvent(this, "MenuButtonClick");
				if(close && animCheck==0){
					close=false;
					animCheck=1;
					mPullRefreshListView.setVisibility(View.VISIBLE);
					menuLay.startAnimation(slideFromBottomToTop(v));
				}else if(!close && animCheck==0){
					close=true;					
					animCheck=1;					
					menuLay.startAnimation(slideFromTopToBottom(v));
				}
			}
			
			/**
			 * At the end of the slide down the list becomes GONE, the button gets the normal
			 * background and the label changes to see_nearby_gay; animCheck is released so
			 * menuClick responds again.
			 */
			private Animation slideFromTopToBottom(final View v) {
		    	Animation anim = toBottom;
		    	anim.setDuration(500);
		    	anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						animCheck=0;
	    				v.setBackgroundResource(R.drawable.view_nearby_bg_n);
						mPullRefreshListView.setVisibility(View.GONE);
						menuTv.setText(recR.getString(R.string.see_nearby_gay));
						
					}
				});
		    	return anim;
		    }
			
			 /**
			  * At the end of the slide up the button gets the highlighted background and the
			  * see_nearby label, and animCheck is released.
			  */
			 private Animation slideFromBottomToTop(final View v) {
		    	Animation anim=fromBottom;
		    	anim.setDuration(500);
		    	anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						animCheck=0;
	    				v.setBackgroundResource(R.drawable.view_nearby_bg_h);
						menuTv.setText(recR.getString(R.string.see_nearby));
						
					}
				});
		    	return anim;
		    }
			/**
			 * Like the other navigation handlers that finish, it replaces this screen; searchClick
			 * and filterClick keep it, so Back returns to the map.
			 */
			public void userClick(View v){
				
	    		GoogleAnalyticsUtils.uiActionEvent(this, "UserButtonClick");
				startActivity(new Intent(this, Users.class));
				finish();
			}
			
			public void searchClick(View v){
				
	    		GoogleAnalyticsUtils.uiActionEvent(this, "SearchButtonClick");
				startActivity(new Intent(this, Search.class));

			}
			
			/**
			 * Starts a new instance of this activity and finishes the current one, which reruns
			 * the whole setup.
			 */
			public void MapaClick(View v){
				
	    		GoogleAnalyticsUtils.uiActionEvent(this, "MapButtonClick");
				startActivity(new Intent(this,Mapa.class));
				finish();

			}
			
			public void messagesClick(View v){
				
	    		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
				startActivity(new Intent(this,Messages.class));
				finish();

			}
			
			public void placesClick(View v){
				
	    		GoogleAnalyticsUtils.uiActionEvent(this, "PlacesButtonClick");
				startActivity(new Intent(this,Places.class));
				finish();

			}
			/**
			 * Forwards the "screen" extra to the profile screen when this activity received one.
			 */
			public void profileClick(View v){
				if(getIntent().getStringExtra("screen")!=null)
					startActivity(new Intent(this,My_Profile.class).putExtra("screen",getIntent().getStringExtra("screen")));
				else
					startActivity(new Intent(this,My_Profile.class));
				finish();
			}
            @Override
			  protected void onActivityResult(int requestCode, int resultCode, Intent data){
			    super.onActivityResult(requestCode, resultCode, data);
			    if(requestCode==10){
			    	if (tLocManager == null) {
			    		checkLocation();
			    		return;
			    	}
			    	if (!tLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			    		alert.setTitle(recR.getString(R.string.app_name));
			    		alert.setMessage(recR.getString(R.string.location_not_found));

			    		alert.setPositiveButton(recR.getString(R.string.alert_settings), new
			    		DialogInterface.OnClickListener() {

			    		public void onClick(DialogInterface dialog, int whichButton) {

			    		startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
			    		}
			    		});

			    		alert.setNegativeButton(recR.getString(R.string.cancel), new
			    		DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int whichButton) { 
			    					dialog.dismiss();
			    			
			    			}
			    		});

			    		alert.show(); 
			    	}else{
			    		tLocManager.initializeUpdatesWithTimer();
			    	}
			    	
	
			    }
			  }
			
			
			    /**
			     * Both rationale branches make the same request; requestingGPSPermissions keeps a
			     * second request from being made while one may be pending, and the answer arrives
			     * in onRequestPermissionsResult.
			     */
			    private void checkLocation() {
					if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						if(!requestingGPSPermissions) {
							boolean should = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
							if (should) {
								requestingGPSPermissions = true;
								ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
							} else {
								requestingGPSPermissions = true;
								ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
							}
						}

					} else {
						startLocationUpdates();
					}
				}
			/**
			 * Creates the manager with the 20 s LOCATION_TIMEOUT and this activity as listener;
			 * fixes go to onLocationChanged and expiry to onTimeouted. The alert appears only when
			 * no fix is cached and the network provider is off; otherwise timed updates start,
			 * even if a fix is already cached.
			 */
			private void startLocationUpdates() {
					tLocManager=TimeoutableLocationManager.initializeWithoutUpdates(this, this, LOCATION_TIMEOUT);
				if (Splash.mainLoc == null && !tLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					showLocationAlert();
			    	}else{
			    		tLocManager.initializeUpdatesWithTimer();
			    	}
			}

			/**
			 * The settings button uses request code 10, so returning from settings reruns the
			 * provider check in onActivityResult.
			 */
			private void showLocationAlert(){

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(recR.getString(R.string.app_name));
				alert.setMessage(recR.getString(R.string.location_not_found));

				alert.setPositiveButton(recR.getString(R.string.alert_settings), new
						DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
					}
				});

				alert.setNegativeButton(recR.getString(R.string.cancel), new
						DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								dialog.dismiss();

							}
						});

				alert.show(); 

			}


	    /**
	     * Measures from the middle of the left edge (centre latitude, west longitude) to the
	     * point; when the point is the camera target this is half the visible width. For example,
	     * at the equator with the west edge 0.1° of longitude from the centre, the result is about
	     * 11,100 m.
	     */
	    public float calcRadiusFromPoint(LatLng point) {
	        // Get the left edge longitude of the visible region
	        VisibleRegion vr = gMap.getProjection().getVisibleRegion();
	        double left = vr.latLngBounds.southwest.longitude;

	        // Get center location of the map
	        LatLng centerCoords = gMap.getCameraPosition().target;
	        Location middleLeftCornerLocation = new Location("middleLeft");	// Middle of the left edge of the display
	        middleLeftCornerLocation.setLatitude(centerCoords.latitude);
	        middleLeftCornerLocation.setLongitude(left);

	        // Get the point (converted into a location object)
	        Location newPoint = new Location("point");
	        newPoint.setLatitude(point.latitude);
	        newPoint.setLongitude(point.longitude);

	        // return the distance (in meters)
	        float dis = middleLeftCornerLocation.distanceTo(newPoint);
	        return dis;
	    }
	    /**
	     * Rounds log2(E / distance) + 1 and clamps it to 1..21; for example distance 3 gives
	     * log2(13358) ≈ 13.71, plus 1 is 14.71, rounded to 15.
	     */
	    public float zoomLevel(double distance){
	    	double E=40075;
	    	float zoom = (byte) (Math.round(Math.log(E/  distance) / Math.log(2) + 1));
	    	if (zoom > 21) zoom = 21;       
	        if (zoom < 1) zoom = 1;
	        return zoom;		    
	}
	    
		

		/**
		 * Shows the cluster size and the name of its first person; returning true marks the click
		 * as handled.
		 */
		@Override
		public boolean onClusterClick(Cluster<Person> cluster) {
			  String firstName = cluster.getItems().iterator().next().name;
		        Toast.makeText(this, cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();
		        return true;
			
		}

		/**
		 * Switches to the radius panel and binds it to the current lAdapter. Its refresh and
		 * paging listeners query radius "1" around CurrentLoc, replacing any listeners set by
		 * setMapRadius, and the first page is requested only when alistRadius is empty.
		 */
		@Override
		public void onClusterInfoWindowClick(Cluster<Person> cluster) {
			midLay.setVisibility(View.GONE);
			midMapLay.setVisibility(View.VISIBLE);
			lViewMapRadius = (PullToRefreshListView)findViewById(R.id.lViewMapRadius);
			lViewMapRadius.setAdapter(lAdapter);
			lViewMapRadius.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					if(conDec.isConnectingToInternet()){
						pageNumRadius=0;
						if(alistRadius.size()>0){
							alistRadius.clear();
						}
						refreshCheck=1;
						new getUserRadius("1",""+CurrentLoc.getLatitude(),""+CurrentLoc.getLongitude()).execute();
					}else{
						alertMng.showNetAlert();
					}
				}
			});
			lViewMapRadius .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
		    	public void onLastItemVisible() {
		    		if(conDec.isConnectingToInternet()){
		    			if(loadmore!=1){
		    				loadmore=1;
		    				pageNumRadius=pageNumRadius+1;
		    				new getUserRadius("1",""+CurrentLoc.getLatitude(),""+CurrentLoc.getLongitude()).execute();
		    			}
		    		}else{
		    			alertMng.showNetAlert();
		    		}
				}
			});
			
		    if(alistRadius.isEmpty()){
		    	if(conDec.isConnectingToInternet()){
		    		new getUserRadius("1", ""+ CurrentLoc.getLatitude(), "" + CurrentLoc.getLongitude()).execute();
		    	}else{
		    		alertMng.showNetAlert();
		    	}
		    	
		    }
		}


		/**
		 * Returning false lets the map's default marker behaviour run.
		 */
		@Override
		public boolean onClusterItemClick(Person item) {
		       return false;
		}


		/**
		 * Opens the tapped person's profile by id; this screen stays open underneath.
		 */
		@Override
		public void onClusterItemInfoWindowClick(Person item) {
			startActivity(new Intent(this,My_Profile.class).putExtra("U_ID",item._id));          
		}
		
		/**
		 * Must run after the map is ready and before any addItems, which use mClusterManager. The
		 * manager is assigned before the renderer is built because PersonRenderer's constructor
		 * passes mClusterManager on; the manager then receives marker and info-window clicks and
		 * forwards them to this activity.
		 */
		protected void startDemo(LatLng center) {
		    mClusterManager = new ClusterManager<Person>(this, getMap());
		    mClusterManager.setRenderer(new PersonRenderer());
		    getMap().setOnCameraChangeListener(getCameraChangeListener());

			getMap().setOnMarkerClickListener(mClusterManager);
			getMap().setOnInfoWindowClickListener(mClusterManager);
			mClusterManager.setOnClusterInfoWindowClickListener(this);
			mClusterManager.setOnClusterItemClickListener(this);
			mClusterManager.setOnClusterItemInfoWindowClickListener(this);
		}


		private GoogleMap getMap() {
			return gMap;
		}
		/**
		 * Uses two icon generators: single people are drawn from a padded square ImageView of
		 * custom_profile_image size, and clusters from the multi_profile layout; both use the
		 * cluster_bkg background.
		 */
		public class PersonRenderer extends DefaultClusterRenderer<Person> {
			private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
			private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
			private final ImageView mImageView;
			private final ImageView mClusterImageView;
			private final int mDimension;

			public PersonRenderer() {
				super(getApplicationContext(), gMap, mClusterManager);

				View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
				mClusterIconGenerator.setContentView(multiProfile);
				mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

				mClusterIconGenerator.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.cluster_bkg));

				mImageView = new ImageView(getApplicationContext());
				mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
				mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
				int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
				mImageView.setPadding(padding, padding, padding, padding);
				mIconGenerator.setContentView(mImageView);
				mIconGenerator.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.cluster_bkg));
			}

			@Override
			protected void onBeforeClusterItemRendered(Person person, MarkerOptions markerOptions) {
				 // The bitmap of the person's drawable is handed straight to
				 // DownloadImageTaskAux.onPostExecute with mImageView, without running the task,
				 // and the icon is then drawn from that view.
				 mImageView.setImageDrawable(person.drPhoto);
				 Bitmap bitmap = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
				 new DownloadImageTaskAux(mImageView).onPostExecute(bitmap);	
				 Bitmap icon = mIconGenerator.makeIcon();
				 markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(person.name).snippet(person.snippet);	
			}

			@Override
			protected void onBeforeClusterRendered(Cluster<Person> cluster, MarkerOptions markerOptions) {
				// Every cluster gets the same cluster_multi picture with its size written on it as
				// text.
				List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
				int width = mDimension;
				int height = mDimension;

						Drawable drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.cluster_multi);

					mClusterImageView.setImageDrawable(drawable);
					Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(recR.getString(R.string.see_more_users));
			}

			@Override
			protected boolean shouldRenderAsCluster(Cluster<Person> cluster) {
				// Render as a cluster only when it holds more than one person.
				return cluster.getSize() > 1;
			}
		}

		/**
		 * Linear scan comparing ids case-insensitively, so each add costs time proportional to the
		 * number of people already on the map.
		 */
		private boolean isAlreadyAdded(String _id){
			boolean flag=false;
			for(Person item:clusterItems){
				if(_id.equalsIgnoreCase(item._id)){
					flag=true;
					break;
				}
			}
			return flag;
		}
	/**
	 * Draws the pin background over the whole 100×100 bitmap, then the image inset by 9 px on the
	 * left, top and right and 20 px at the bottom, that is within (9, 9) to (91, 80).
	 */
	protected Bitmap fromDrawable(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
            Drawable bgdraw = getResources().getDrawable(R.drawable.pin_highlight);							
		bgdraw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		bgdraw.draw(canvas);
		drawable.setBounds(9, 9, canvas.getWidth()-9, canvas.getHeight()-20);		
		drawable.draw(canvas);
		return bitmap;
		}
	

		/**
		 * The avatar address comes from the row's "picture" entry, and the execute arguments are
		 * not read. A failed download leaves the bitmap null but the person is still added, from
		 * the background thread, before returning.
		 */
		public  class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		    HashMap<String, String> hMap;
		    int bool;
		    public DownloadImageTask(HashMap<String, String> hMap){
				this.hMap = hMap;
				
			}
		    @Override
		    protected Bitmap doInBackground(String... urls) {
		        Bitmap mIcon11 = null;
		        try {
		            InputStream in = new java.net.URL(hMap.get("picture")).openStream();
		            mIcon11 = BitmapFactory.decodeStream(in);
		            in.close();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        checkExsistanceAndAdd(new LatLng(Double.parseDouble(hMap.get("latitude")),Double.parseDouble(hMap.get("longitude"))),hMap.get("username"),mIcon11,hMap.get("sex")+ ", "+  hMap.get("sentimentalsituation"),hMap.get("U_ID"));
		        return mIcon11;
		    }
		    @Override
		    protected void onPostExecute(Bitmap result) {
		    	
		    }
		}

		/**
		 * People already put into the cluster manager, used by isAlreadyAdded to skip ids seen
		 * before; clearMap empties it.
		 */
		ArrayList<Person> clusterItems=new ArrayList<Person>();
		/**
		 * Synchronized so that two download tasks finishing together cannot both pass the check
		 * for the same id and add a duplicate.
		 */
		private synchronized void checkExsistanceAndAdd(LatLng ltLng, String name,Bitmap img, String snippet,String _id){
			if(!isAlreadyAdded(_id)){
				addItems(ltLng,name,img,snippet,_id);
			}
		}
		/**
		 * The item is added from the calling background thread, while the recluster is posted to
		 * the UI thread; each added person triggers its own recluster.
		 */
		private void addItems(LatLng ltLng, String name,Bitmap img, String snippet,String _id) {
			Person item= new Person(ltLng,name,snippet,_id, new BitmapDrawable(getResources(), img));
			clusterItems.add(item);
			mClusterManager.addItem(item);
			forceRecluster();
			
		}
		private void forceRecluster() {
				runOnUiThread(new Runnable() {
					    
			        @Override
			        public void run() {
			        	mClusterManager.cluster();
			        }
			    });
		}
		/**
		 * Empties the cluster manager (and its markers), the nearby list and the list used to
		 * deduplicate; alistRadius is left as it is.
		 */
		private synchronized void clearMap() {
			// Calling cluster after clearItems removes the markers that were already drawn.
			if (mClusterManager != null) {
				mClusterManager.clearItems();
				mClusterManager.cluster();

			}
			if (aList != null) {
				aList.clear();
				nearAdapter.notifyDataSetChanged();
			}
			if (clusterItems != null) {
				clusterItems.clear();

			}

		}
		/**
		 * Each call creates a new radius list and adapter and goes back to the first page, so
		 * earlier pages are dropped. The
		 * listeners capture radius and pos, so pull-to-refresh and paging repeat this exact query.
		 * The first page is requested at once.
		 */
		protected void setMapRadius(final int radius, final LatLng pos) {
			lViewMapRadius = (PullToRefreshListView)findViewById(R.id.lViewMapRadius);
			// aList is not reset here; onPostExecute clears it when the first page arrives.
			alistRadius= new ArrayList<HashMap<String, String>>();
			pageNumRadius=0;
			lAdapter=new ListAdapter(this, alistRadius,31);
			lViewMapRadius.setAdapter(lAdapter);			
			lViewMapRadius.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					if(conDec.isConnectingToInternet()){
						pageNumRadius=0;
						if(alistRadius.size()>0){
							alistRadius.clear();
						}
						refreshCheck=1;
						new getUserRadius(""+radius,""+pos.latitude,""+pos.longitude).execute();
					}else{
						alertMng.showNetAlert();
					}
				}
			});
			lViewMapRadius .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
		    	public void onLastItemVisible() {
		    		if(conDec.isConnectingToInternet()){
		    			if(loadmore!=1){
		    				loadmore=1;
		    				pageNumRadius=pageNumRadius+1;
		    				new getUserRadius(""+radius,""+pos.latitude,""+pos.longitude).execute();
		    			}
		    		}else{
		    			alertMng.showNetAlert();
		    		}
				}
			});
		    if(conDec.isConnectingToInternet()){
		    	new getUserRadius(""+radius,""+pos.latitude,""+pos.longitude).execute();
	    	}else{
	    		alertMng.showNetAlert();
	    	}
}
		  /**
		   * The constructor writes its arguments into the activity's radi, lati and longi, so a
		   * task reads the parameters of the most recently created task, and pageNumRadius as it
		   * is when the request is sent.
		   */
		  public class getUserRadius extends AsyncTask<String, Void, String> {
			// read in the background, added to the lists on the UI thread
			ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();
			
			protected getUserRadius(String radi,String lati,String longi){
				Mapa.this.lati=lati;
				Mapa.this.longi=longi;
				Mapa.this.radi=radi;
			}
		     	@Override
		             protected void onPreExecute() {
		                 super.onPreExecute();
		             }
		            
		             @Override
		             protected String doInBackground(String... urls) {	
		     			 try {
		     				 DefaultHttpClient httpclient = new DefaultHttpClient();
		         			
		         			// Every parameter value is passed through Constants.encodeBase64
		         			// before being appended; the page number comes from pageNumRadius at
		         			// this moment.
		         			String URL=Constants.URLGet+"&latitude="+Constants.encodeBase64(lati)+"&longitude="+ Constants.encodeBase64(longi)+"&radious="+Constants.encodeBase64(radi)+"&men="+ Constants.encodeBase64(man)+"&women="+ Constants.encodeBase64(woman)+"&connected="+ Constants.encodeBase64(friends)+"&page="+ Constants.encodeBase64(pageNumRadius+"")+ Constants.langCode +Constants.reqCode+ "&function="+ Constants.encodeBase64("getUsersInRadious");
		         			System.out.println("radi: "+URL);
		         			HttpPost httppost = new HttpPost(URL);
		         			HttpResponse response = httpclient.execute(httppost);
		         			String resData = EntityUtils.toString(response.getEntity(),"UTF-8");
		         			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		         			// Refuse DOCTYPE declarations so the response cannot pull in external entities
		         			try {
		         				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		         			} catch (Exception featureEx) {
		         				dbf.setExpandEntityReferences(false);
		         			}
		         			 DocumentBuilder db = dbf.newDocumentBuilder();
		         			 InputStream stream;
		         			 stream = new ByteArrayInputStream(resData.getBytes());
		         			 Document doc = db.parse(stream);
		         			 doc.getDocumentElement().normalize();
		         				// Returns "empty" when no User element exists, null after a full
		         				// parse or at the first malformed entry, and "0" when the request
		         				// or parsing throws. Entries missing relationshipstatus also end
		         				// parsing; a missing avatar, country, city or isonline gets "",
		         				// "", "" or "0" instead.
		         				NodeList nodeList = doc.getElementsByTagName("User");
		         				System.out.println("ELEMENTS: "+nodeList.getLength());
		         				if(nodeList.getLength()==0){
		         					return "empty";
		         				}
		         				for (int s = 0; s < nodeList.getLength(); s++){						
		         					try{
		         						Node node = nodeList.item(s);
		         						Element fstElmnt = (Element) node;
		         						// Final because the Runnable below captures it to start
		         						// the avatar download.
		         						final HashMap<String, String> hMap = new HashMap<String, String>();
		         						hMap.put("U_ID", fstElmnt.getElementsByTagName("userid").item(0).getChildNodes().item(0).getNodeValue());
		         						hMap.put("username", fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
		         						try{
		         							hMap.put("sentimentalsituation", fstElmnt.getElementsByTagName("relationshipstatus").item(0).getChildNodes().item(0).getNodeValue());
		         						}catch(Exception e){
		         							return null;
		         						}
		         						hMap.put("sex", fstElmnt.getElementsByTagName("sex").item(0).getChildNodes().item(0).getNodeValue());
		         						boolean isNull=false;
		         						try{
		         							hMap.put("picture", fstElmnt.getElementsByTagName("avatar").item(0).getChildNodes().item(0).getNodeValue());
		         						}catch(Exception e){
		         							isNull=true;
		         						}
		         						// Runs at most once, storing an empty picture address when
		         						// the avatar element was missing.
		         						while(isNull){
		         							isNull=false;
		         							hMap.put("picture", "");
		         						}
		         						try{
		         							hMap.put("country", fstElmnt.getElementsByTagName("country").item(0).getChildNodes().item(0).getNodeValue());
		         						}catch(Exception e){
		         							hMap.put("country", "");
		         						}
		         						try{
		         							hMap.put("ciudad", fstElmnt.getElementsByTagName("city").item(0).getChildNodes().item(0).getNodeValue());
		         						}catch(Exception e){
		         							hMap.put("ciudad", "");
		         						}
		         						hMap.put("longitude", fstElmnt.getElementsByTagName("longitude").item(0).getChildNodes().item(0).getNodeValue());
		         						hMap.put("latitude", fstElmnt.getElementsByTagName("latitude").item(0).getChildNodes().item(0).getNodeValue());
		         						hMap.put("sexualorientation", fstElmnt.getElementsByTagName("orientation").item(0).getChildNodes().item(0).getNodeValue());
		         						try{
		         							hMap.put("isonline", fstElmnt.getElementsByTagName("isonline").item(0).getChildNodes().item(0).getNodeValue());
		         						}catch(Exception e){
		         							hMap.put("isonline", "0");
		         						}
		         						aListNew.add(hMap);
		         						
		         						
		         						// Each download starts on the UI thread as soon as its
		         						// user is parsed, before onPostExecute adds the rows to
		         						// the lists.
		         						runOnUiThread(new Runnable() {
		         		         			@Override
		         		         			public void run() {
		         		         				new DownloadImageTask(hMap).execute();
		         		         				}
		         		         		});
		         					}catch(Exception e){
		         						// A malformed user entry ends the parsing without reporting a failure
		         						return null;
		         					}
		         					}
		     					
		     			return null;
		                 

		     		} catch (Exception ex) {
		     			ex.printStackTrace();
		     			 return "0";
		     		}
		             }
		             /**
		              * Releases loadmore, merges the new rows into both lists and then acts on the
		              * result code. On "0" the page number steps back, so the next scroll asks for
		              * the same page again: if page 2 fails it returns to 1 and the next
		              * end-of-list requests 2. On "empty" paging stays blocked.
		              */
		             @Override
		             protected void onPostExecute(String result) {
		         		loadmore=0;
		         		if(!isFinishing()){
		         			// aList starts again with a first page, while alistRadius accumulates
		         			// across pages until a refresh or a new setMapRadius replaces it.
		         			if(pageNumRadius==0) aList.clear();
		         			aList.addAll(aListNew);
		         			alistRadius.addAll(aListNew);
		         			nearAdapter.notifyDataSetChanged();
		         			// Both lists' pull-to-refresh indicators are completed here.
		         			if(refreshCheck==1){
		         				refreshCheck=0;
		         				lViewMapRadius.onRefreshComplete();
		         				mPullRefreshListView.onRefreshComplete();
		         			}
		         			// Null means the parse finished or stopped early, so the radius list's
		         			// adapter is refreshed too; nearAdapter was already notified above.
		         			if(result==null){
		         				lAdapter.notifyDataSetChanged();
		         				
		         				
		         			}else if(result.equals("0")){					
		         				if(pageNumRadius>0) pageNumRadius--;
		         				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);		         			
		         			}else if(result.equals("empty")){					
		         				loadmore=1;
		         			}
		         		}
		         		
		         	}
		     	
		     }
		       
			/**
			 * Success or a required update both count as available. Otherwise the Play services
			 * error dialog, when one is provided, is shown in an ErrorDialogFragment, and false
			 * makes onCreate finish.
			 */
			public boolean servicesConnected() {
				int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
				if (ConnectionResult.SUCCESS == resultCode || ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == resultCode) {
					Log.d("Location Updates", "Google Play services is available.");
					return true;
				}
				else {
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

					// If Google Play services can provide an error dialog
					if (errorDialog != null) {
						ErrorDialogFragment errorFragment = new ErrorDialogFragment();
						errorFragment.setDialog(errorDialog);
						errorFragment.show(getSupportFragmentManager(), "Location Updates");
					}
					return false;
				}
			}

			/**
			 * Wraps the ready-made Play services dialog so the fragment manager can show it;
			 * onCreateDialog returns whatever setDialog stored.
			 */
			public static class ErrorDialogFragment extends DialogFragment {
							private Dialog mDialog = null;

				public ErrorDialogFragment() {
					super();

				}

				public void setDialog(Dialog dialog) {
					mDialog = dialog;

				}

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {

					return mDialog;

				}
			}
			/**
			 * Keeps the first fix whose accuracy radius is under 101 m, caches it in CurrentLoc
			 * and Splash.mainLoc, and stops its own updates; it does not move the map.
			 */
			public class MyLocationListener implements LocationListener{

		    	@Override
		    	public void onLocationChanged(Location loc){
		    		if(loc.getAccuracy()<101){
					CurrentLoc=loc;
					mlocManager.removeUpdates(mlocListener);
					Splash.mainLoc=loc;
					}	
		    		}
		    	

		    	@Override
		    	public void onProviderDisabled(String provider){}


		    	@Override
		    	public void onProviderEnabled(String provider){}


		    	@Override
		    	public void onStatusChanged(String provider, int status, Bundle extras){}


		    	}
			@Override
			public void onLocationChanged(Location location) {
				// Only fixes with an accuracy radius under 101 m that arrive once the map is ready
				// are used; after another one the manager, which stops on any fix, listens again.
				if(location.getAccuracy()<101 && gMap!=null){
					Splash.mainLoc = location;
					CurrentLoc = location;
					placeLoc = Splash.mainLoc;
					center = new LatLng(placeLoc.getLatitude(), placeLoc.getLongitude());
					CameraPosition cp;
					// zoomLevel(3) gives 15, so the camera centres on the fix at zoom 15.
					cp=new CameraPosition.Builder().target(new LatLng(placeLoc.getLatitude(),placeLoc.getLongitude())).zoom(zoomLevel(3)).build(); 
					gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp),new GoogleMap.CancelableCallback() {
						@Override
						public void onFinish() {
							// The cluster manager and camera listener are set up, and the first
							// query is made, only when the animation finishes; onCancel does
							// nothing.
							startDemo(center);

							curScreen = gMap.getProjection().getVisibleRegion().latLngBounds;
							centerAndGetUsersInMapRadius();

						}
						@Override
						public void onCancel() {
						}
					});
				}else{
					// Covers an inaccurate fix or one that arrived before the map was ready: timed
					// updates start again.
					tLocManager.initializeUpdatesWithTimer();
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}


			
			@Override
			public void onTimeouted() {
				// The toast is posted to the UI thread, and the activity then finishes because no
				// location was found in time.
				runOnUiThread(new Runnable() {
		            public void run() {
		            	Toast.makeText(Mapa.this,R.string.location_not_found,Toast.LENGTH_SHORT).show();
		            }
		        });
				finish();
			}

			/**
			 * Locations are requested at once only when shareLocation is stored; otherwise "yes"
			 * and "always" call getLoactions. "No" saves a 0,0 position instead, and "always" stores shareLocation so the
			 * dialog is skipped next time.
			 */
			private void showLocationDialog() {
				Resources res = getResources();
				boolean share = prefs.getBoolean("shareLocation", false);
				// With shareLocation stored, locations are fetched at once and no dialog is built.
				if (share) getLoactions();
				if (!share) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(res.getString(R.string.location_alert_title));
					alertDialog.setMessage(res.getString(R.string.location_alert_message));
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, res.getString(R.string.location_alert_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							getLoactions();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.location_alert_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Both coordinates are sent as "0" rather than taken from CurrentLoc.
							new SaveLocation("0", "0").execute();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.location_alert_always), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							getSharedPreferences("GPS", Context.MODE_PRIVATE).edit().putBoolean("shareLocation", true).commit();
							getLoactions();
						}
					});
					alertDialog.show();
				}
			}

			/**
			 * Updates are requested only when no fix is cached and location permission is granted,
			 * preferring the network provider to
			 * GPS. Minimum time and distance of 0 deliver every update. CurrentLoc stays null
			 * until a fix is cached.
			 */
			private void getLoactions() {
				if (Splash.mainLoc == null && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (mlocListener != null) mlocManager.removeUpdates(mlocListener);
					mlocListener = new MyLocationListener();
					if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
					} else if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
					}
				}
				// CurrentLoc takes the cached fix even when it is null; SaveLocation with "" then
				// reads CurrentLoc, and if it is null the exception is caught and the task returns
				// "0".
				CurrentLoc = Splash.mainLoc;
				new SaveLocation("", "").execute();
			}

			/**
			 * Needs a location and a ready map, since calcRadiusFromPoint uses gMap. The cast
			 * applies before the division: 2500.7 m gives 2500 / 1000 = 2 km, and 800 m gives 0,
			 * raised to 1.
			 */
			private void centerAndGetUsersInMapRadius() {
				if (CurrentLoc != null) {
					LatLng centerLatLng = new LatLng(CurrentLoc.getLatitude(), CurrentLoc.getLongitude());
					float disFl = calcRadiusFromPoint(centerLatLng);
					// Radius in kilometres, at least 1
					int dist = (int) disFl / 1000;
					if (dist == 0) {
						dist = 1;
					}
					setMapRadius(dist, centerLatLng);
				}
			}


		 /**
		  * Sends the user's position with the "_ID" stored in prefs; "0" arguments send base64 "0"
		  * for both coordinates, anything else sends CurrentLoc's coordinates. The response body
		  * and the result are not used.
		  */
		 public class SaveLocation extends AsyncTask<String, Void, String>{

			String lat,lon;
			public SaveLocation(String lat,String lon){
				this.lat=lat;
				this.lon=lon;
				}
			@Override
			protected void onPreExecute() {
			super.onPreExecute();
				}

			@Override
			protected String doInBackground(String... urls) {
				try {
					lat=lat.equals("0")?Constants.encodeBase64("0"):Constants.encodeBase64(""+CurrentLoc.getLatitude());
					lon=lon.equals("0")?Constants.encodeBase64("0"):Constants.encodeBase64(""+CurrentLoc.getLongitude());
				 	String URL=Constants.URLGet+
							"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+
							"&latitud="+lat+
							"&longitud="+lon+
				 			Constants.langCode+Constants.reqCode+
				 			"&function="+Constants.encodeBase64("guardarPosicion");

			 	
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(URL);
				HttpResponse response = httpclient.execute(httppost);

				System.out.println(" ");
				return null;
				} catch (Exception e) {
					 e.printStackTrace();
					 return "0";
				}
			}
			@Override
			protected void onPostExecute(String result) {
			}	
				}
		    /**
		     * Set before the fine-location permission request so checkLocation does not make
		     * another one.
		     */
		    boolean requestingGPSPermissions = false;
		    /**
		     * Time in milliseconds, 20 s, after which TimeoutableLocationManager reports
		     * onTimeouted.
		     */
		    static final public long LOCATION_TIMEOUT = 20 * 1000;

		    /**
		     * Request code handed to the Play services error dialog.
		     */
		    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
		    /**
		     * Request code for the fine-location permission, matched in
		     * onRequestPermissionsResult.
		     */
		    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 200;
		    /**
		     * A grant starts location updates and a denial shows the settings alert; an empty
		     * result array, as from an interrupted request, does nothing.
		     */
		    @Override
		    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startLocationUpdates();
					} else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
						showLocationAlert();
					}
				}
			}
		}

				    /**
				     * Created in startLocationUpdates, so it stays null until location permission
				     * is granted; onActivityResult checks for that.
				     */
				    public TimeoutableLocationManager tLocManager;
}
