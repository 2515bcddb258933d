package com.jalvalin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Screen listing the articles of the category named by the "movie" extra, 10 per page. Pulling
 * down reloads from page 1, reaching the last row appends the next page, and the toolbar badges
 * show the unread counts.
 */
public class Movies_Main extends Activity{
	
	ConnectionDetector conDec;
	
	Alert_Dialog_Manager alertMng;
	
	PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Backing list handed to lAdapter. getArticles adds rows to it and tells the adapter in
	 * onPostExecute.
	 */
	ArrayList<HashMap<String, String>> aList=new ArrayList<HashMap<String,String>>();
	
	ProgressDialog pDialog;
	
	ListAdapter_III lAdapter;
	
	Resources recR;
	
	SharedPreferences prefs;
	
	
	private AsyncTask<String, Void, String> reqArticle;
	/**
	 * Pages are 1-based and pageResults is the number of rows asked for per request. A pull-down
	 * resets both.
	 */
	int pageNum=1;
	int pageResults=10;
	
	//Loading more container
	int firstTime=0;
	/**
	 * 1 blocks load-more. It is set while a load-more request runs and again after an "empty"
	 * result. Every finished request first resets it to 0.
	 */
	int loadmore=0;
	
	
	//NOTIFICATION VARIABLES
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
    {
    	// Each extra is a count as a string. "0" hides its badge and any other value is shown as
    	// the badge text.
    	@Override
    	public void onReceive(Context context, Intent intent) 
        {
    		String message = intent.getStringExtra("msgCount");//Count Message.
            TextView tvBadge= (TextView) findViewById(R.id.badgeText);
    	      
            if (!message.equals("0")) 
            {
            	tvBadge.setVisibility(View.VISIBLE);
            	tvBadge.setText(message);
            } 
            else 
            {
            	tvBadge.setVisibility(View.GONE);
            }
            
            
            String noti = intent.getStringExtra("notiCount");//Notificaciones sin leer.
            TextView badgeTextNoti= (TextView) findViewById(R.id.badgeTextNoti);
      
            if (!noti.equals("0")) 
            {
            	badgeTextNoti.setVisibility(View.VISIBLE);
            	badgeTextNoti.setText(noti);
            } 
            else 
            {
            	badgeTextNoti.setVisibility(View.GONE);
            }
            
            String frd = intent.getStringExtra("friendCount");//Friends request(Invitaciones) sin leer.
            TextView badgeTextNotiFrd= (TextView) findViewById(R.id.badgeTextNotiFrd);
      
            if (!frd.equals("0")) 
            {
            	badgeTextNotiFrd.setVisibility(View.VISIBLE);
            	badgeTextNotiFrd.setText(frd);
            } 
            else 
            {
            	badgeTextNotiFrd.setVisibility(View.GONE);
            }
    	}
	};
    
    @Override
    protected void onPause() 
    {
    	// Paired with the registration in onResume, so badges only update while this screen is in
    	// the foreground.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);//NOTIFICACIONES
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Only local broadcasts with the action "my-event" reach the receiver, so the sender must
    	// use the same action string.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("my-event"));//Notificaciones.
    }
	
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs =this.getSharedPreferences("GPS",Context.MODE_PRIVATE); 
		
		// The saved language, "en" by default, is applied before setContentView so that the
		// layout's strings resolve in it.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		
		
		setContentView(R.layout.movies_main);
		
		
		//Initialize dialog manager
		alertMng = new Alert_Dialog_Manager(this);
		//Traditional connection detector
		conDec=new ConnectionDetector(this);
		
		recR =this.getResources();
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lView);
		lAdapter = new ListAdapter_III(this, aList, 8);
		mPullRefreshListView.setAdapter(lAdapter);
		
		
		//Detect Pull
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			// Pull-down reload. firstTime is set to 1, so this request clears aList and replaces its
			// rows instead of appending.
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				if(conDec.isConnectingToInternet())
	        	{
	        		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        		// Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    
                    // Start again from the first page of 10 rows.
                    pageNum=1;//Reinit page number
    				pageResults=10;//Reinit results per page number
    				firstTime=1;//The list is replaced, also after a load-more that found nothing
    				reqArticle = new getArticles();
    				reqArticle.execute();
    				
	        		
	        	}
	        	else
	        		alertMng.showNetAlert();
				
			}
			
		});
		
		
		
		// Detect pull up for more content!
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				
				if(conDec.isConnectingToInternet())
	        	{
					//Skip while a request is running or no more results are available.
					if(loadmore!=1)
					{
						loadmore=1;//Block further loads until this one finishes.
						// With firstTime at 0 the list is not cleared, so the next page is
						// appended, and the progress dialog is shown. onPostExecute sets firstTime
						// back to 1 on success.
						firstTime=0;//0=First time creating list; 1=Cleaning and re-creating.
						
						// For example, after the first load this asks for page 2, the next 10
						// rows.
						pageNum+=1;//Increase page number
						reqArticle = new getArticles();
	    				reqArticle.execute();
					}
					
	        	}
	        	else
	        		alertMng.showNetAlert();
				
			}
			
		});
		
		
		//Call now the content request
		if(conDec.isConnectingToInternet())
        {
			// Initial load. firstTime is 0, so the dialog shows and rows go into the empty list.
			reqArticle = new getArticles();
			reqArticle.execute();
			
        	
        }
        else
        	alertMng.showNetAlert();
		
		
		
		
		  //TABLET
		    final ImageButton profilePic=(ImageButton) findViewById(R.id.profile_pic);
		    final boolean isTablet=this.getResources().getBoolean(R.bool.isTablet);
			if (isTablet)
			{
				// Tablet layout: the profile picture container is resized to the size of the
				// messages icon once layout is done.
				final ImageButton messagesIcon=(ImageButton) findViewById(R.id.mesagesIcon);//For TABLET layout as Auxiliar for measuring.
				final RelativeLayout layout_pic=(RelativeLayout) findViewById(R.id.layout_pic);
				// The resize only happens when the current layout contains layout_pic.
				if (layout_pic!=null)
				{
					final ViewTreeObserver vto = layout_pic.getViewTreeObserver();
		            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		            {
		                @Override
		                public void onGlobalLayout()
		                {
		                    // Removed on the first callback so the resize runs only once.
		                    profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		                    LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
		                    
		                    // Sizes are read here, after layout, because before layout they are
		                    // still 0.
		                    layoutParamsView.width = messagesIcon.getWidth();
		                    layoutParamsView.height = messagesIcon.getHeight();
		                    
		                    layout_pic.setLayoutParams(layoutParamsView);
		                   
		                }
		            });
					
				}
			}
			
			//Loading profile pic if not "".
			if(!prefs.getString("u_thumb", "").equals(""))
				new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", ""));
		
	}
	
	
	//Retreieve articles
	public class getArticles extends AsyncTask<String, Void, String>
	{
		/**
		 * The dialog is only shown for the initial load and for load-more (firstTime 0). A
		 * pull-down has its own indicator.
		 */
		@Override
		protected void onPreExecute() {
			
			//Show progress dialog if needed.
			if(firstTime==0)
				pDialog = ProgressDialog.show(Movies_Main.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg) , true);

			super.onPreExecute();
		}
		/**
		 * Returns null when rows were added, "empty" when the response has no Article elements,
		 * and "0" on any exception (network, parse or a missing tag).
		 */
		@Override
		protected String doInBackground(String... urls) {

			String result=null;

			try
			{
				//Make XML request.
				HttpClient httpclient = new DefaultHttpClient();


				// Every parameter value is Base64-encoded through Constants.encodeBase64. The
				// category comes from the "movie" extra and the order is always "2".
				String URLGet=Constants.URLGet
						+"&catid="     +Constants.encodeBase64(getIntent().getStringExtra("movie") )
						+"&pagenum="   +Constants.encodeBase64(pageNum+"")
						+"&page_rows=" +Constants.encodeBase64(pageResults+"")//Total number of results:
						+"&order="     +Constants.encodeBase64("2")
						+Constants.langCode+Constants.reqCode+"&function=Z2V0Q2F0ZWdvcnlDb250ZW50TGlzdFZpZGVvc1lUVmltZW8%3D";

				
				HttpPost post = new HttpPost(URLGet);
				HttpResponse postresponse = httpclient.execute(post);


				//Read XML response (values)
				String responseString = EntityUtils.toString(postresponse.getEntity(), "UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try
				{
					//Refuse DOCTYPE declarations (external entities).
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException pce)
				{
					//Parser does not support this feature.
				}
				DocumentBuilder db = dbf.newDocumentBuilder();

				//Create an object of XML
				InputStream istream =  new ByteArrayInputStream(responseString.getBytes());
				Document doc = db.parse( istream );
				// Merges adjacent text nodes so that the first child of each tag holds its whole
				// text.
				doc.getDocumentElement().normalize();

				// Match XML tag
				NodeList nodes = doc.getElementsByTagName("Article");
				System.out.println("ELEMENTS: "+nodes.getLength());
				// With no Article elements the list is left untouched and the result is "empty".
				if(nodes.getLength()!=0)
				{
					//Check if it's the first time creating list, otherwise add (elements per 10)
					if(firstTime!=0)
					{
						// firstTime is only non-zero after a successful load or for a pull-down, so a
						// pull-down replaces the list.
						aList.clear();//We need to empty the list, otherwise add them
					}

					
					for (int i = 0; i < nodes.getLength(); i++) 
					{

						Node node = nodes.item(i);
						Element fstElmnt = (Element) node;


						//Extract article values:
						HashMap<String,String> hMap=new HashMap<String, String>();
						// Every tag except rating must exist and have text. Otherwise an exception
						// ends the page with "0", keeping any rows already added.
						hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("created", fstElmnt.getElementsByTagName("created").item(0).getChildNodes().item(0).getNodeValue());
						
						// An empty rating element is stored as "0.0".
						if(fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes())
							hMap.put("rating", roundTwoDecimals(Double.parseDouble(fstElmnt.getElementsByTagName("rating").item(0).getChildNodes().item(0).getNodeValue())));
						else
							hMap.put("rating","0.0");
						
						
						// Turns the two-character sequence backslash-n into a real newline.
						// Quoting keeps both strings from being read as regex or replacement
						// syntax.
						String descText = fstElmnt.getElementsByTagName("introtext").item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
						
						hMap.put("desc", ""+descText.trim());
						hMap.put("title", fstElmnt.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("image", fstElmnt.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue());
						hMap.put("commentsNo", fstElmnt.getElementsByTagName("numberofcomments").item(0).getChildNodes().item(0).getNodeValue() );

						//Add element
						aList.add(hMap);

					}

				}
				else
				{
					result="empty";
				}


			}
			catch (Exception e)
			{
				e.printStackTrace();
				result="0";
			}

			return result;
		}
		@Override
		protected void onPostExecute(String result) {

			// Reset before the branches, so only an "empty" result leaves load-more blocked, until
			// the next request completes.
			loadmore=0;//Reset value to enable loading more (in case it was previously = 1)

			// Closing progress dialog
			if(pDialog.isShowing())
				pDialog.dismiss();

			
			if(result==null)
			{
				lAdapter.notifyDataSetChanged();
				
				
				// onRefreshComplete is only needed on later requests, to stop the pull indicator.
				if(firstTime==0)
					firstTime=1;//So that the "list.clear" only works for the "pull down" request or NO first elements uploaded :P.
				else
					mPullRefreshListView.onRefreshComplete();
				
			}
			else if (result.equals("0"))
			{
				if (pageNum > 1)
					pageNum--;
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			else if(result.equals("empty"))
			{
				//Stop further loading, no more results
				loadmore=1;

				alertMng.showMessageAlert(recR.getString(R.string.no_result_found), true);
			}



		}
	}
	
	
	/**
	 * Keeps one decimal place with DecimalFormat's default half-even rounding: 4.36 gives "4.4"
	 * and 3 gives "3", which comes back as "3.0" through Double.valueOf. English symbols are used
	 * because Double.valueOf cannot parse a comma separator.
	 */
	String roundTwoDecimals(double d) 
	{
		DecimalFormatSymbols dbSymbol=new DecimalFormatSymbols(Locale.ENGLISH);//format 4,5 to 4.5
		DecimalFormat twoDForm = new DecimalFormat("#.#",dbSymbol);
		return ""+Double.valueOf(twoDForm.format(d));
	}
	
	
	//BUTTON CLICKS:
	////////////////////
	public void backClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		this.finish();
	}
	
	public void homeClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// If Home is already in the task, every activity above it, this one included, is finished.
		Intent i = new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void profileClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "MyProfileClick");
		Intent j = new Intent(this, My_Profile.class);
		startActivity(j);
		// Navigation buttons finish this screen, so Back from the target does not return here.
		finish();
	}
	
	public void userSearchClick(View v)
	{
		// Opens the users screen in search mode ("search" = "1").
		Intent j = new Intent(this, Users.class).putExtra("search", "1");
		startActivity(j);
		finish();
	}
	
	public void friendsClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		Intent j = new Intent(this, Friends.class);
		startActivity(j);
		finish();
	}
	
	public void notificationClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationClick");
		Intent j = new Intent(this, Notifications.class);
		startActivity(j);
		finish();
	}
	
	public void messagesClick(View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		Intent j = new Intent(this, Messages.class).putExtra("screen", "social_net");
		startActivity(j);
		finish();
	}
	
}
