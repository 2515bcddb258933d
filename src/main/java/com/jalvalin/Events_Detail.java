/*
 * Shows the details of one event, whose id comes from the launching intent's "id" extra, and lets
 * the user rate it. onCreate applies the saved language, binds the views and, when a connection is
 * available, starts getEvents; that task posts a request, parses the XML reply into maps in aList
 * and, on success, calls setUI to fill the text, thumbnail, video link, map marker and small star
 * rating from the first map. Tapping a big star stores starRating and asks for confirmation, and
 * confirming runs rateWS, whose reply decides the message shown and whether setBigStars marks the
 * chosen stars. Both tasks share pDialog for their progress spinner, and a local broadcast
 * receiver updates three count badges between onResume and onPause.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class Events_Detail extends FragmentActivity
{
	Resources recR;
	ProgressDialog pDialog;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	/**
	 * Filled by getEvents with one map per EventDetails element. Keys are added only when the
	 * reply has a value for them, so setUI tests optional keys with containsKey. Only the first
	 * map is ever displayed.
	 */
	ArrayList<HashMap<String,String>> aList=new ArrayList<HashMap<String,String>>();
	ImageView ivThumb,iv6,iv7,iv8,iv9,iv10;
	TextView tvTitle,tvDate,tvLocation,tvURL,tvPhone,tvMail,tvDesc,tvDescHeading;
	/**
	 * Stays 0 until starClick sets a value from 1 to 5. rateWS sends this value, and setBigStars
	 * reads it after a successful rating.
	 */
	int starRating=0;
	/**
	 * May be null if the map fragment cannot supply a map; addMarker checks for this before it
	 * draws.
	 */
	GoogleMap gMap;
	private AsyncTask<String, Void, String> reqEvent;
	/**
	 * The "GPS" preferences file. This activity reads "lang" for the UI language and "u_thumb" for
	 * the profile picture address.
	 */
	SharedPreferences prefs;
	@Override
    protected void onPause() {
      // Pairs with the registration in onResume, so badge broadcasts reach this screen only while
      // it is in the foreground.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
      super.onPause();
    }

	@Override
    protected void onResume() {
      super.onResume();
      // Only intents sent through LocalBroadcastManager with the action "my-event" reach
      // mMessageReceiver.
      LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
      new IntentFilter("my-event"));
    }
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The locale must be applied before setContentView, so that strings inflated from the
		// layout come from the saved language. The default is "en" when nothing is stored.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale myLocale = new Locale(prefs.getString("lang","en"));
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.events_detail);

		// On API 16 and above the transparent overlay image is hidden. On older versions it stays
		// as the layout declares it.
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			ImageView mTransparentImageView =(ImageView) findViewById(R.id.transparent_image);
			mTransparentImageView.setVisibility(View.GONE);
		}

		SupportMapFragment smf=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
		gMap=smf.getMap();

		recR=getResources();

		alertMng = new Alert_Dialog_Manager(this);
		conDec = new ConnectionDetector(this);

		iv6=(ImageView) findViewById(R.id.ivStar_big1);
		iv7=(ImageView) findViewById(R.id.ivStar_big2);
		iv8=(ImageView) findViewById(R.id.ivStar_big3);
		iv9=(ImageView) findViewById(R.id.ivStar_big4);
		iv10=(ImageView) findViewById(R.id.ivStar_big5);

		ivThumb=(ImageView) findViewById(R.id.ivThumb);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvDate=(TextView)findViewById(R.id.tvDate);
		tvLocation=(TextView)findViewById(R.id.tvLocation);
		tvMail=(TextView)findViewById(R.id.tvEmail);
		tvURL=(TextView)findViewById(R.id.tvURL);
		tvPhone=(TextView)findViewById(R.id.tvPhone);
		tvDesc=(TextView)findViewById(R.id.tvDesc);
		tvDescHeading=(TextView)findViewById(R.id.tvDescHeading);

		// Without a connection no request is made and aList stays empty, so setUI is never
		// reached; only the network alert is shown.
		if(conDec.isConnectingToInternet())
		{
			reqEvent=new getEvents();
			reqEvent.execute();
		}
		else
			alertMng.showNetAlert();
		final ImageButton profilePic=(ImageButton) findViewById(R.id.profile_pic);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		//On tablets, size the profile picture layout like the messages icon
		if(isTablet){
			final ImageButton messagesIcon=(ImageButton) findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic=(RelativeLayout) findViewById(R.id.layout_pic);
			if(layout_pic!=null) {
				// Views have zero width and height until the first layout pass, so the resize
				// waits for a global layout callback before it copies the messages icon's measured
				// size.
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

		// An empty or missing "u_thumb" leaves the profile button with its layout image.
		if(!prefs.getString("u_thumb","").equals(""))
			new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb",""));
	}
	
	
	/**
	 * Each of the three badges follows the same rule. The count "0" hides the badge, and any other
	 * string is shown as-is. The intent must carry "msgCount", "notiCount" and "friendCount",
	 * since each value is compared without a null check.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Get extra data included in the Intent
          String message = intent.getStringExtra("msgCount");
          TextView tvBadge=(TextView) findViewById(R.id.badgeText);
          if(!message.equals("0"))
          {
          	tvBadge.setVisibility(View.VISIBLE);
          	tvBadge.setText(message);
          }
          else
          	tvBadge.setVisibility(View.GONE);
          
          String noti = intent.getStringExtra("notiCount");
          TextView badgeTextNoti=(TextView) findViewById(R.id.badgeTextNoti);
          if(!noti.equals("0"))
          {
          	badgeTextNoti.setVisibility(View.VISIBLE);
          	badgeTextNoti.setText(noti);
          }
          else
          	badgeTextNoti.setVisibility(View.GONE);
          
          String frd = intent.getStringExtra("friendCount");
          TextView badgeTextNotiFrd=(TextView) findViewById(R.id.badgeTextNotiFrd);
          if(!frd.equals("0"))
          {
          	badgeTextNotiFrd.setVisibility(View.VISIBLE);
          	badgeTextNotiFrd.setText(frd);
          }
          else
          	badgeTextNotiFrd.setVisibility(View.GONE);
        }
      };

      /**
       * Keeps one decimal place, not two, because the pattern is "#.#" with English symbols so the
       * separator is always a dot. The formatted text is parsed back through Double so the result
       * always has a decimal part. For example 3.76 gives "3.8", and 4.0 formats as "4" but
       * returns "4.0". setUI relies on the digit after the dot being at index 2.
       */
      String roundTwoDecimals(double d)
      {
      	DecimalFormatSymbols dbSymbol=new DecimalFormatSymbols(Locale.ENGLISH);
        DecimalFormat twoDForm = new DecimalFormat("#.#",dbSymbol);
        return ""+Double.valueOf(twoDForm.format(d))+"";
      }

      public void backClick(View v)
      {
    	  GoogleAnalyticsUtils.uiActionEvent(this, "BackButtonClick ");
    	  finish();
      }

      public void setUI()
      {
    	  // Reads the first parsed event. getEvents calls this only when it returned null, which
    	  // happens only when it added at least one map to aList.
    	  final HashMap<String, String> hMap=aList.get(0);

    	  //THUMBNAIL
    	  if(hMap.get("thumb").matches(Constants.imagesURLStart))
    	  new DownloadImageTask(ivThumb).execute(hMap.get("thumb"));
    	  else
      	  new DownloadImageTask(ivThumb).execute(Constants.imgURL+hMap.get("thumb"));

    	  //VIDEO
    	  if(hMap.containsKey("video"))
    	  {
    		  RelativeLayout videoLay=(RelativeLayout) findViewById(R.id.videoLay);
    		  videoLay.setVisibility(View.VISIBLE);
    		  videoLay.setOnClickListener(new View.OnClickListener()
              {

				@Override
				public void onClick(View arg0)
				{
					GoogleAnalyticsUtils.uiActionEvent(Events_Detail.this, "VideLayButtonClick");
					Intent browserIntent = new Intent(Events_Detail.this, Movies_View.class);
					browserIntent.putExtra("URLGet", hMap.get("video"));
					startActivity(browserIntent);
				}
                   });
    	  }

    	  //TITLE
    	  tvTitle.setText(hMap.get("title"));

    	  //DESC
    	  tvDesc.setText(hMap.get("desc"));
    	  tvDescHeading.setVisibility(View.VISIBLE);

    	  //DATES
    	  tvDate.setText(recR.getString(R.string.from)+" "+hMap.get("dateFrom")+" "+recR.getString(R.string.to_small)+" "+hMap.get("dateTo"));
    	  tvDate.setVisibility(View.VISIBLE);
    	  
    	  // A marker is added only when the reply had coordinates. Its title is the event name and
    	  // its snippet is the location name, which may be null.
    	  if(hMap.containsKey("lati"))
    	  addMarker(hMap.get("lati"),hMap.get("longi"),hMap.get("title"),hMap.get("LocationName"));

    	  //CONTACTO
    	  if(hMap.containsKey("contact"))
    	  {
    		  tvMail.setText(hMap.get("contact"));
    		  tvMail.setVisibility(View.VISIBLE);
    		  tvMail.setOnClickListener(mailListener);
    		  tvMail.setTag(hMap.get("contact"));
    	  }
    	  //location
    	  if(hMap.containsKey("LocationName"))
    	  {
    		  tvLocation.setText(hMap.get("LocationName"));
    		  tvLocation.setVisibility(View.VISIBLE);
    	  }
    	  
    	  //link
    	  if(hMap.containsKey("URLGet"))
    	  {
			  tvURL.setText(hMap.get("URLGet"));
			  tvURL.setVisibility(View.VISIBLE);
			  tvURL.setOnClickListener(webListener);
			  tvURL.setTag(hMap.get("URLGet"));
    	  }
    	  if(hMap.containsKey("URLGet"))
    	  {
			 tvURL.setText(hMap.get("URLGet"));
			 tvURL.setVisibility(View.VISIBLE);
    	  }

    	  if(hMap.containsKey("URLGet"))
    	  {
    		  tvURL.setText(hMap.get("URLGet"));
    		  tvURL.setVisibility(View.VISIBLE);
    	  }
    	  
    	  //RATING
    	  float rightRating=Float.parseFloat(hMap.get("rating").toString().substring(2, 3));
    	  ImageView star1=(ImageView) findViewById(R.id.ivStar1);
    	  ImageView star2=(ImageView) findViewById(R.id.ivStar2);
    	  ImageView star3=(ImageView) findViewById(R.id.ivStar3);
    	  ImageView star4=(ImageView) findViewById(R.id.ivStar4);
    	  ImageView star5=(ImageView) findViewById(R.id.ivStar5);

    	  // The integer part gives the number of full stars, and the next star may get a half or
    	  // full image from the decimal digit. For example, "3.8" fills stars one to three and
    	  // also fills star four because 8 is above 5. "2.5" fills stars one and two and gives
    	  // star three a half image. A value of 5 or more fills all five stars, and 0 leaves every
    	  // star unchanged.
    	  if((int)Float.parseFloat(hMap.get("rating"))==1)
    	  {
    		  star1.setBackgroundResource(R.drawable.star_full_s);
    		  if((int)rightRating>4)
        	  {
    			  if((int)rightRating<6)
    				  star2.setBackgroundResource(R.drawable.star_half_s);
    			  else
    				  star2.setBackgroundResource(R.drawable.star_full_s);
        	  }
    	  }
    	  else if((int)Float.parseFloat(hMap.get("rating"))==2)
    	  {
    		  star1.setBackgroundResource(R.drawable.star_full_s);
    		  star2.setBackgroundResource(R.drawable.star_full_s);
    		  if((int)rightRating>4)
        	  {
    			  if((int)rightRating<6)
    				  star3.setBackgroundResource(R.drawable.star_half_s);
    			  else
    				  star3.setBackgroundResource(R.drawable.star_full_s);
        	  }
    	  }
    	  else if((int)Float.parseFloat(hMap.get("rating"))==3)
    	  {
    		  star1.setBackgroundResource(R.drawable.star_full_s);
    		  star2.setBackgroundResource(R.drawable.star_full_s);
    		  star3.setBackgroundResource(R.drawable.star_full_s);
    		  if((int)rightRating>4)
        	  {
    			  if((int)rightRating<6)
    				  star4.setBackgroundResource(R.drawable.star_half_s);
    			  else
    				  star4.setBackgroundResource(R.drawable.star_full_s);
        	  }
    	  }
    	  else if((int)Float.parseFloat(hMap.get("rating"))==4)
    	  {
    		  star1.setBackgroundResource(R.drawable.star_full_s);
    		  star2.setBackgroundResource(R.drawable.star_full_s);
    		  star3.setBackgroundResource(R.drawable.star_full_s);
    		  star4.setBackgroundResource(R.drawable.star_full_s);
    		  if((int)rightRating>4)
        	  {
    			  if((int)rightRating<6)
    				  star5.setBackgroundResource(R.drawable.star_half_s);
    			  else
    				  star5.setBackgroundResource(R.drawable.star_full_s);
        	  }
    	  }
    	  else if((int)Float.parseFloat(hMap.get("rating"))>=5)
    	  {
    		  star1.setBackgroundResource(R.drawable.star_full_s);
    		  star2.setBackgroundResource(R.drawable.star_full_s);
    		  star3.setBackgroundResource(R.drawable.star_full_s);
    		  star4.setBackgroundResource(R.drawable.star_full_s);
    		  star5.setBackgroundResource(R.drawable.star_full_s);
    	  }
      }
      
   	//ADD MARKER
       private void addMarker(final String lati,final String longi,final String title,final String desc)
       {
           // Map calls must run on the UI thread. Wrapping them here keeps addMarker usable
           // whether or not its caller is already on that thread.
           runOnUiThread(new Runnable() {
               public void run() {
                   if (gMap != null) {
                       // adding marker
                       gMap.addMarker(new MarkerOptions()
                       .icon(BitmapDescriptorFactory
                               .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                               .anchor(0.5f, 0.5f).title(title).snippet(desc)
                       .position(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi))));
                       // The camera is centred on the same point as the marker at zoom 12, and it
                       // animates there rather than jumping.
                       CameraPosition cp=new CameraPosition.Builder()
                       .target(new LatLng(Double.parseDouble(lati), Double.parseDouble(longi)))
                       .zoom(12)
                       .build();
                       gMap.animateCamera(CameraUpdateFactory
                      .newCameraPosition(cp));
                   }
               } 
           });
       }
       
       
      public class rateWS extends AsyncTask<String, Void, String>
      {
    		/**
    		 * Stays null when the reply has no RatedArticle element, and onPostExecute then shows
    		 * the failure message.
    		 */
    		String res=null;
    		@Override
    		protected void onPreExecute()
    		{
    			// Stored in the shared pDialog field. The same field also holds getEvents' dialog,
    			// so whichever task started last owns it.
    			pDialog = ProgressDialog.show(Events_Detail.this,recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
    			super.onPreExecute();
    		}

    		@Override
    		protected String doInBackground(String... urls)
    		{
    			try
    			{
    				HttpClient httpclient = new DefaultHttpClient();
    				// The client IP, the event id from the intent and starRating are each
    				// Base64-encoded before they go into the query string. The language code,
    				// request code and a fixed function value are appended after them.
    				String url=Constants.URLGet+"&userIPAddress="+Constants.encodeBase64(Constants.getLocalIpAddress())+
    						"&itemID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+
    						"&rating="+Constants.encodeBase64(starRating+"")+Constants.langCode+Constants.reqCode+"&function=cmF0ZUFydGljbGU%3D";

    				HttpPost httppost = new HttpPost(url);
    				HttpResponse response = httpclient.execute(httppost);
    				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
    				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    				DocumentBuilder db = dbf.newDocumentBuilder();

    				InputStream stream = new ByteArrayInputStream(resData.getBytes());
    				
    				Document doc = db.parse(stream);
    				doc.getDocumentElement().normalize();

    				// Only the first RatedArticle element is read, and its Result text becomes the
    				// task's result.
    				NodeList nodeList = doc.getElementsByTagName("RatedArticle");
    				if(nodeList.getLength()!=0)
    				{
    					Node node = nodeList.item(0);
    					Element fstElmnt = (Element) node;
    					res = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				res="0"; 
    			}
    			return res;
    		}

    		@Override
    		protected void onPostExecute(String result)
    		{
    			pDialog.dismiss();
    			// "1" means the rating was accepted, so the big stars are filled to starRating.
    			// "-1" shows the same-feedback message. Anything else, including null, shows the
    			// failure message.
    			if("1".equals(result))
    			{
    				alertMng.showMessageAlert(recR.getString(R.string.feedback_thanks),true);
    				setBigStars();
    			}
    			else if("-1".equals(result))
    				alertMng.showMessageAlert(recR.getString(R.string.feedback_same),true);
    			else
    				alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
    		}
       }

      public class getEvents extends AsyncTask<String, Void, String>
      {
    		/**
    		 * Stays null on success. doInBackground sets it to "0" only when no EventDetails
    		 * element arrives or an exception is thrown.
    		 */
    		String res=null;
    		@Override
    		protected void onPreExecute()
    		{
    			pDialog = ProgressDialog.show(Events_Detail.this,recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
    			super.onPreExecute();
    		}

    		@Override
    		protected String doInBackground(String... urls)
    		{
    			try
    			{
    				HttpClient httpclient = new DefaultHttpClient();
    				// The event id from the launching intent is Base64-encoded. It is followed by
    				// the language code, request code and a fixed function value.
    				String url=Constants.URLGet+"&eventID="+Constants.encodeBase64(getIntent().getStringExtra("id"))+Constants.langCode+Constants.reqCode+"&function=Z2V0RXZlbnREZXRhaWxz";

    				HttpPost httppost = new HttpPost(url);
    				HttpResponse response = httpclient.execute(httppost);
    				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
    				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    				DocumentBuilder db = dbf.newDocumentBuilder();

    				InputStream stream = new ByteArrayInputStream(resData.getBytes());
    				
    				Document doc = db.parse(stream);
    				doc.getDocumentElement().normalize();

    				// Every EventDetails element is parsed into its own map. The id, thumb, name,
    				// dateFrom, dateTo, Rating, contact, LocationName, LocationAddress and
    				// LocationCoordinates elements are read without a presence check, so a reply
    				// missing any of them ends in the catch block with result "0".
    				NodeList nodeList = doc.getElementsByTagName("EventDetails");
    				System.out.println("ELEMENTS: "+nodeList.getLength());
    				if(nodeList.getLength()!=0)
    					for(int i=0;i<nodeList.getLength();i++)
    					{
    						Node node = nodeList.item(i);
	    					Element fstElmnt = (Element) node;
	    					HashMap<String, String> hMap=new HashMap<String, String>();
	    					hMap.put("id",fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
	    					hMap.put("thumb",fstElmnt.getElementsByTagName("thumb").item(0).getChildNodes().item(0).getNodeValue());
	    					// Turns the two-character sequence backslash-n in the text into real
	    					// line breaks. Pattern.quote and quoteReplacement make both sides
	    					// literal rather than regex syntax.
	    					String descText=fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
	    					try
	    					{
	    						String descripcion=descText;
	    						if(descripcion.contains("{youtube}"))
	    						{
	    							// Takes the text between the first {youtube} and {/youtube} as
	    							// a video id and removes the whole tagged part from the
	    							// description. For example, "Intro {youtube}abc{/youtube}"
	    							// leaves the description "Intro " and stores the video address
	    							// ending in "?v=abc".
	    							String youtubeLink=descripcion.substring(descripcion.indexOf("{youtube}")+"{youtube}".length(),descripcion.indexOf("{/youtube}"));
	    							descripcion=descripcion.replace("{youtube}"+youtubeLink+"{/youtube}", "");
	    							youtubeLink="http://youtube.com/watch?v="+youtubeLink; 
	    							hMap.put("video",youtubeLink);
	    						}
	    						hMap.put("desc",descripcion);
	    					}
	    					catch(Exception e)
	    					{
	    						hMap.put("desc","");
	    					}
	    					hMap.put("title",fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
	    					hMap.put("dateFrom",fstElmnt.getElementsByTagName("dateFrom").item(0).getChildNodes().item(0).getNodeValue());
	    					hMap.put("dateTo",fstElmnt.getElementsByTagName("dateTo").item(0).getChildNodes().item(0).getNodeValue());
	    					// An empty Rating element becomes "0.0". That leaves every small star
	    					// unchanged in setUI, and its substring still finds the digit "0".
	    					if(fstElmnt.getElementsByTagName("Rating").item(0).hasChildNodes())
	    						hMap.put("rating",roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("Rating").item(0).getChildNodes().item(0).getNodeValue())));
	    					else
	    						hMap.put("rating","0.0");
	    					// URLGet is the only field checked for existence before it is read, so
	    					// an event without that element is still accepted.
	    					if(fstElmnt.getElementsByTagName("URLGet").getLength()>0)
	    					{
		    					if(fstElmnt.getElementsByTagName("URLGet").item(0).hasChildNodes())
		    						hMap.put("URLGet",fstElmnt.getElementsByTagName("URLGet").item(0).getChildNodes().item(0).getNodeValue());
	    					}
	    					if(fstElmnt.getElementsByTagName("contact").item(0).hasChildNodes())
	    						hMap.put("contact",fstElmnt.getElementsByTagName("contact").item(0).getChildNodes().item(0).getNodeValue());
	    					if(fstElmnt.getElementsByTagName("LocationName").item(0).hasChildNodes())
	    						hMap.put("LocationName",fstElmnt.getElementsByTagName("LocationName").item(0).getChildNodes().item(0).getNodeValue());
	    					if(fstElmnt.getElementsByTagName("LocationAddress").item(0).hasChildNodes())
	    						hMap.put("LocationAddress",fstElmnt.getElementsByTagName("LocationAddress").item(0).getChildNodes().item(0).getNodeValue());
	    					if(fstElmnt.getElementsByTagName("LocationCoordinates").item(0).hasChildNodes())
	    					{
	    						// Coordinates arrive as "latitude,longitude" and are split on the
	    						// comma. addMarker parses both halves as doubles.
	    						String []  st=fstElmnt.getElementsByTagName("LocationCoordinates").item(0).getChildNodes().item(0).getNodeValue().split(",");
	    						hMap.put("lati",st[0]);
			    				hMap.put("longi",st[1]);
	    					}
	    					aList.add(hMap);
    					}
    				else
    					res="0";
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				res="0";
    			}
    			return res;
    		}

    		@Override
    		protected void onPostExecute(String result)
    		{
    			if(pDialog.isShowing())
    				pDialog.dismiss();
    			// A null result means success, because doInBackground only sets res to "0" on an
    			// exception or when no event comes back. Any other value is ignored.
    			if(result==null)
    				setUI();
    			else if(result!=null&&result.equals("0"))
    				alertMng.showMessageAlert(recR.getString(R.string.req_failed),true);
    		}
      }
      
      public void homeClick(View v)
      {
      	GoogleAnalyticsUtils.uiActionEvent(this, "HomeButtonClick");
    	// CLEAR_TOP returns to an existing Home instance in the back stack instead of stacking a
    	// new one. This activity is not finished explicitly here.
    	Intent i = new Intent(Events_Detail.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
      }

  	public void friendsClick(View v)
  	{
  		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsButtonClick");
  		// Each of these navigation handlers passes "screen" = "event" so the target knows where it
  		// came from, then finishes this activity.
  		Intent i = new Intent(this, Friends.class).putExtra("screen", "event");
  		startActivity(i);
  		finish();
  	}

  	public void profileClick(View v)
  	{
  		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileButtonClick");
  		Intent i = new Intent(this, My_Profile.class).putExtra("screen", "event");
  		startActivity(i);
  		finish();
  	}

  	public void notificationClick(View v)
  	{
  		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationButtonClick");
  		Intent i = new Intent(this, Notifications.class).putExtra("screen", "event");
  		startActivity(i);
  		finish();
  	}

  	public void userSearchClick(View v)
  	{
  		// Opens the user list in search mode and finishes this screen. Unlike the other handlers,
  		// it logs no analytics event.
  		Intent i = new Intent(this, Users.class).putExtra("search", "1");
  		startActivity(i);
  		finish();
  	}

  	public void messagesClick(View v)
  	{
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesButtonClick");
		Intent i = new Intent(this, Messages.class).putExtra("screen", "event");
		startActivity(i);
		finish();
  	}
  	
      /**
       * The tapped view's tag picks the rating. Tags "1" to "4" map to themselves, and any other
       * tag value, not only "5", becomes 5. A view with no tag would fail on toString.
       */
      public void starClick(View v)
      {
    	  if(v.getTag().toString().equals("1"))
    	  {
    		  starRating=1;
    		  showMessageAlert(recR.getString(R.string.rate_event));
    	  }
    	  else if(v.getTag().toString().equals("2"))
    	  {
    		  starRating=2;
    		  showMessageAlert(recR.getString(R.string.rate_event));
    	  }
    	  else if(v.getTag().toString().equals("3"))
    	  {
    		  starRating=3;
    		  showMessageAlert(recR.getString(R.string.rate_event));
    	  }
    	  else if(v.getTag().toString().equals("4"))
    	  {
    		  starRating=4;
    		  showMessageAlert(recR.getString(R.string.rate_event));
    	  }
    	  else
    	  {
    		  starRating=5;
    		  showMessageAlert(recR.getString(R.string.rate_event));
    	  }
      }

      /**
       * Cancelling only closes the dialog and leaves starRating set. The positive button starts a
       * new rateWS each time it is chosen.
       */
      public void showMessageAlert(String message)
      {
  		AlertDialog.Builder alert = new AlertDialog.Builder(this);

  		alert.setTitle(recR.getString(R.string.app_name));
  		alert.setMessage(message);

  		alert.setPositiveButton(recR.getString(R.string.rate_big), new DialogInterface.OnClickListener() {
  		public void onClick(DialogInterface dialog, int whichButton) {
  		dialog.cancel();
  		new rateWS().execute();
  		}
  		});
  		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
  		public void onClick(DialogInterface dialog, int whichButton) {
  		dialog.cancel();
  		}
  		});
  		alert.show();
	}

      /**
       * Only sets full images for stars one through starRating and never clears any. A starRating
       * of 0 changes nothing.
       */
      public void setBigStars()
      {
    	  if(starRating==1)
    		  iv6.setBackgroundResource(R.drawable.star_full);
    	  else if(starRating==2)
    	  {
    		  iv6.setBackgroundResource(R.drawable.star_full);
    		  iv7.setBackgroundResource(R.drawable.star_full);
    	  }
    	  else if(starRating==3)
    	  {
    		  iv6.setBackgroundResource(R.drawable.star_full);
    		  iv7.setBackgroundResource(R.drawable.star_full);
    		  iv8.setBackgroundResource(R.drawable.star_full);
    	  }
    	  else if(starRating==4)
    	  {
    		  iv6.setBackgroundResource(R.drawable.star_full);
    		  iv7.setBackgroundResource(R.drawable.star_full);
    		  iv8.setBackgroundResource(R.drawable.star_full);
    		  iv9.setBackgroundResource(R.drawable.star_full);
    	  }
    	  else if(starRating==5)
    	  {
    		  iv6.setBackgroundResource(R.drawable.star_full);
    		  iv7.setBackgroundResource(R.drawable.star_full);
    		  iv8.setBackgroundResource(R.drawable.star_full);
    		  iv9.setBackgroundResource(R.drawable.star_full);
    		  iv10.setBackgroundResource(R.drawable.star_full);
    	  }
      }


  	//DOWNLOAD IMAGE
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
    	/**
    	 * Loads a bitmap from a URL on a background thread and shows it in the given view.
    	 * doInBackground returns null when the download or decode fails, and onPostExecute still
    	 * sets that null bitmap and makes the view visible.
    	 */
    	ImageView bmImage;

		public DownloadImageTask(ImageView bmImage)
		{
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls)
		{
			String urldisplay = urls[0];
			System.out.println(urldisplay);
			Bitmap mIcon11 = null;
			InputStream in = null;
			try
			{
				in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed in finally so it is released even when decodeStream throws.
				// A failure to close is only logged.
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result)
		{
			bmImage.setImageBitmap(result);
			bmImage.setVisibility(View.VISIBLE);
		}
	}
    
	View.OnClickListener mailListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// The tag set in setUI holds the address. Uri.fromParts builds a mailto URI, and the
			// chooser lets the user pick an app that handles it.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", v.getTag().toString(), null));

			startActivity(Intent.createChooser(emailIntent, null));
		}
	};
	
	View.OnClickListener webListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			GoogleAnalyticsUtils.uiActionEvent(Events_Detail.this, "WebButtonClick");
			// Uri.parse takes the tag text as-is. The link is opened with ACTION_VIEW, with no
			// scheme or format check.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
			startActivity(browserIntent );
		}
	};
}
