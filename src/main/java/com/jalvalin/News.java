/*
 * Shows a paged list of articles from one content category, loading each page in a background task
 * and merging it into a pull-to-refresh list. Three triggers start the task: the first load in
 * onCreate, a pull-down that reloads page one and replaces the list, and reaching the last item,
 * which asks for the next page. The fields pageNum, firstTime and loadmore are shared by these
 * listeners and the task. They decide which page is requested, whether a progress dialog appears
 * and whether rows replace or extend the list.
 */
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
import java.lang.ref.WeakReference;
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

public class News extends Activity 
{		
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	SharedPreferences prefs;
	PullToRefreshListView mPullRefreshListView;
	Resources recR;
		
	/**
	 * Backing data for the adapter. Each map holds the keys id, created, rating, desc, title,
	 * image and commentsNo. It is changed only in onPostExecute, on the main thread, and each
	 * change is followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ListAdapter_III lAdapter;
	
	/**
	 * One-based page index: pull-to-refresh resets it to 1, and each end-of-list load adds 1.
	 */
	int pageNum=1;
	int pageResults=10;
	/**
	 * 0 means the next request is the initial load or a load-more, which shows the progress dialog
	 * and appends. 1 means a pull-to-refresh, which shows no dialog, replaces the list and must
	 * end the refresh animation.
	 */
	int firstTime =0;	
	/**
	 * Set to 1 while a load-more request runs, or after an empty page, so that further end-of-list
	 * events start no request.
	 */
	int loadmore =0;
		
	ProgressDialog pDialog;
	
	private AsyncTask<String, Void, String> reqArticle;
	
	// Notifications sync
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
			// Same three badge counts as on the other screens; each extra must be present, and "0"
			// hides its badge.
			String message = intent.getStringExtra("msgCount");
			TextView tvBadge;
			
			tvBadge=(TextView) findViewById(R.id.badgeText);
			
			if (!message.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(message);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
			
			String noti = intent.getStringExtra("notiCount");
			
			tvBadge=(TextView) findViewById(R.id.badgeTextNoti);
			
			if (!noti.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(noti);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
						
			String frd = intent.getStringExtra("friendCount");
			
			tvBadge=(TextView) findViewById(R.id.badgeTextNotiFrd);
			
			if (!frd.equals("0"))
			{
				tvBadge.setVisibility(View.VISIBLE);
				tvBadge.setText(frd);
			}
			
			else
			{
				tvBadge.setVisibility(View.GONE);
			}
	    }
	};
	
	@Override
	protected void onPause() 
	{
	    // Unregister since the activity is not visible
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
	    // Register mMessageReceiver to receive messages.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//Get the saved preferences
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);	
		
		//Set language
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		// Applied before setContentView so the news layout and the dialog strings use the stored
		// language.
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,
		getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.news);
		
		alertMng= new Alert_Dialog_Manager(this);
		
        conDec = new ConnectionDetector(News.this);
        
        recR = getResources();
        
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lView);
		
		lAdapter = new ListAdapter_III(this, aList, 2);
				
		mPullRefreshListView.setAdapter(lAdapter);
                
        //Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) 
            {
            	if (conDec.isConnectingToInternet())
                {
                	// Update the LastUpdatedLabel
                	String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                	DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                	
            		// A refresh always restarts at page one with firstTime set to 1. The result
            		// then replaces the whole list, and the pull view's own indicator is used in
            		// place of the progress dialog.
            		pageNum=1; pageResults=10; firstTime=1;
            		
            		reqArticle = new getArticles();
                	reqArticle.execute();            		
                }
                
                else
                {
                	alertMng.showNetAlert();
                }
            }
        });	
        
      //Set a listener to be invoked when the list reaches the end
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() 
        {
            @Override
            public void onLastItemVisible() 
            {	
            	if (conDec.isConnectingToInternet())
                {
            		// Example: after page 1 is shown, reaching the end sets loadmore to 1 and
            		// pageNum to 2. Further end-of-list events while that request runs are ignored
            		// until onPostExecute clears loadmore.
            		if (loadmore!=1)
                	{
                		loadmore=1; firstTime=0; pageNum++;
                		
                		reqArticle = new getArticles();
                    	reqArticle.execute();
                	}
                }
                
                else
                {
                	alertMng.showNetAlert();
                }
            }
        });
        
        // The initial load runs with firstTime 0 and pageNum 1, so it shows the progress dialog
        // and appends to the empty list.
        if (conDec.isConnectingToInternet())
        {
        	reqArticle = new getArticles();
        	reqArticle.execute();
        }
        
        else
        {
        	alertMng.showNetAlert();
        }
                
		// On tablets, size the profile picture layout to match the messages icon
        ImageButton profilePic = (ImageButton) findViewById(R.id.profile_pic);
		boolean isTablet =  getResources().getBoolean(R.bool.isTablet);		
		if (isTablet) 
		{
			final ImageButton messagesIcon= (ImageButton) findViewById(R.id.mesagesIcon);
			final RelativeLayout layout_pic= (RelativeLayout) findViewById(R.id.layout_pic);
			
			// Same sizing as on the settings screen: it is done after layout so the messages icon
			// has real dimensions, and it needs layout_pic's parent to be a LinearLayout.
			if (layout_pic != null)
			{
				final ViewTreeObserver vto = layout_pic.getViewTreeObserver();			
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() 
						{
							profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							LinearLayout.LayoutParams layoutParamsView = (LinearLayout.LayoutParams) layout_pic.getLayoutParams();
							layoutParamsView.width = messagesIcon.getWidth();
							layoutParamsView.height = messagesIcon.getHeight();
						
							layout_pic.setLayoutParams(layoutParamsView);
						}
				});	
			}
		}
		
		// An empty "u_thumb" means no stored thumbnail, so nothing is downloaded.
		if (!prefs.getString("u_thumb", "").equals(""))
		{
			// get image async
    		new DownloadImageTaskAux(profilePic).execute(prefs.getString("u_thumb", "")); 
		}
	}
	
	/**
	 * Runs one page request. The HTTP call and the XML parsing happen on a worker thread and fill
	 * newItems; only onPostExecute, on the main thread, touches aList, the adapter and the pull
	 * view. doInBackground returns null for a parsed, non-empty page, "empty" when the response
	 * has no Article elements, and "0" when anything throws.
	 */
	public class getArticles extends AsyncTask <String, Void, String>
	{		
		private WeakReference<News> weakRef;
		private ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
		private boolean replaceAll = false;
		
		public getArticles() 
		{
			super();

		    // Held weakly so onPreExecute can check that the activity still exists and is not
		    // finishing before it shows a dialog on it.
		    weakRef= new WeakReference<News>(News.this);
		}
		
		protected void onPreExecute() 
		{   
			// Only the initial and load-more requests get the blocking dialog; refreshes rely on
			// the pull view.
			if (firstTime==0 && weakRef.get() != null && !weakRef.get().isFinishing()) 
			{
				pDialog = ProgressDialog.show(News.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
			}
			
				
			super.onPreExecute();
		}		

		@Override
		protected String doInBackground(String... urls) 
		{
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				
				// The page number, the page size and the fixed category and order values are each
				// passed through Constants.encodeBase64 before going into the query string. The
				// language and request codes are appended from Constants.
				String url = Constants.URLGet + "&catid="+Constants.encodeBase64("32")+"&pagenum="+Constants.encodeBase64(""+pageNum)+"&page_rows="+Constants.encodeBase64(""+pageResults)+"&order="+Constants.encodeBase64("2")+Constants.langCode+Constants.reqCode+"&function=Z2V0Q2F0ZWdvcnlDb250ZW50TGlzdA%3D%3D";
				
				HttpPost httppost = new HttpPost(url);
				
				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references stay as nodes instead of being replaced by their text during
				// parsing.
				dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    
			    InputStream stream = new ByteArrayInputStream(resData.getBytes());
			    Document doc = db.parse(stream);
			    doc.getDocumentElement().normalize();			  
			    
			    NodeList nodeList = doc.getElementsByTagName("Article");			    
			    System.out.println("ELEMENTS: " + nodeList.getLength());
			    
			    if (nodeList.getLength()!= 0)
			    {
			    	// Decided from firstTime at parse time: a refresh has set it to 1, so this
			    	// page replaces the list, while 0 appends.
			    	if (firstTime !=0)
				    {
				    	replaceAll = true;
				    }
					
					for (int i=0;i<nodeList.getLength();i++)
					{
						Node node = nodeList.item(i);
						
						Element fstElmnt = (Element) node;
						
						HashMap<String, String> hMap = new HashMap<String, String>();
	 					
						// Every tag read here except rating must have a text child. A missing tag
						// or an empty element throws, and the catch below turns that into the "0"
						// result for the whole page.
						hMap.put("id",fstElmnt.getElementsByTagName("id")
								   .item(0).getChildNodes().item(0).getNodeValue());

						hMap.put("created",fstElmnt.getElementsByTagName("created")
				   				   .item(0).getChildNodes().item(0).getNodeValue());						
						
						// An empty rating element stores "0.0"; otherwise the value goes through
						// roundTwoDecimals, so 3.46 becomes "3.5".
						if (fstElmnt.getElementsByTagName("rating").item(0).hasChildNodes())
						{
							hMap.put("rating",roundTwoDecimals(Double.parseDouble(
								   	     fstElmnt.getElementsByTagName("rating")
								   	     .item(0).getChildNodes().item(0).getNodeValue())));	
						}
					
						else
						{
							hMap.put("rating","0.0");	
						}
						
						// Turns each literal backslash followed by n in the intro text into a real
						// line break, then trims the leading and trailing whitespace.
						String descText = fstElmnt.getElementsByTagName("introtext")
							   	     .item(0).getChildNodes().item(0).getNodeValue().replaceAll(Pattern.quote("\\n"), Matcher.quoteReplacement("\n"));
						
						hMap.put("desc", descText.trim());
						
						hMap.put("title",fstElmnt.getElementsByTagName("title")
					   	   	   .item(0).getChildNodes().item(0).getNodeValue());
						
						hMap.put("image",fstElmnt.getElementsByTagName("image")
					       	 .item(0).getChildNodes().item(0).getNodeValue());
						
						hMap.put("commentsNo",fstElmnt.getElementsByTagName("numberofcomments")
						       	 .item(0).getChildNodes().item(0).getNodeValue());
											
						newItems.add(hMap);
			    	}
					
					return null;
			    }
			    
			    else
			    {
			    	return "empty";
			    }				    		  
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
				
				return "0";
			}			
		}		

		protected void onPostExecute(String result) 
		{	
			// Cleared before the result is examined so that a later end-of-list event can load
			// again; the "empty" branch sets it back to 1.
			loadmore = 0;
			
			if (pDialog != null && pDialog.isShowing()) 
			{
				pDialog.dismiss();  
			}
			
			if (result == null )
		    {
		       if (replaceAll)
		       {
		    	   aList.clear();
		       }
		       aList.addAll(newItems);
		       lAdapter.notifyDataSetChanged();
		       
		       // An initial or load-more success flips firstTime to 1; a refresh success instead
		       // ends the pull-down animation.
		       if (firstTime ==0)
		       {
		    	   firstTime=1;
		       }
		       
		       else
		       {
		    	   mPullRefreshListView.onRefreshComplete();
		       }
		    }
			
			else if (result.equals("0"))
			{
				// Undoes the increment from a failed load-more. A failed request for page 3 puts
				// pageNum back to 2, so the next end-of-list event asks for page 3 again.
				if (pageNum > 1)
					pageNum--;
				mPullRefreshListView.onRefreshComplete();
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			
			}			
			
			else if (result.equals("empty"))
			{
				// Blocks further load-more requests after an empty page until a pull-to-refresh
				// request completes and clears the flag; pageNum stays at the empty page's number.
				loadmore=1;
				mPullRefreshListView.onRefreshComplete();
				alertMng.showMessageAlert(recR.getString(R.string.no_result_found), true);
			}
		}
	}
	
	public void srchBtnClick (View v)
    {      
    	GoogleAnalyticsUtils.uiActionEvent(this, "NewsClick");
    	
    	startActivity(new Intent(this, SearchBtnScreen.class));
    }
	
	public void backClick (View v)
    {
    	GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
    	
    	finish();
    }
	
	/**
	 * Formats with the pattern "#.#", which keeps at most one decimal, using English symbols so
	 * the separator is a dot. Parsing back through Double.valueOf adds ".0" to whole numbers, so
	 * 4.04 gives "4.0" and 3.46 gives "3.5".
	 */
	String roundTwoDecimals(double d) 
	{	    
		DecimalFormatSymbols dbSymbol= new DecimalFormatSymbols(Locale.ENGLISH);
		
		DecimalFormat twoDForm = new DecimalFormat("#.#",dbSymbol);		
		return ""+Double.valueOf(twoDForm.format(d).toString().replace(",", "."));
	}	
	
	public void homeClick (View v)
    {
    	GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
    	
    	// CLEAR_TOP returns to an existing Home in the task and closes the screens above it.
    	startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
	
	public void friendsClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		
		// Bottom-menu actions pass "news" as the "screen" extra and finish this activity so it is
		// not left on the back stack.
		startActivity(new Intent(this, Friends.class).putExtra("screen", "news"));
		finish();
	}
	
	public void userSearchClick (View v)
	{
		startActivity(new Intent(this, Users.class).putExtra("search", "1"));
		finish();
	}
	
	public void profileClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "ProfileClick");
		
		startActivity(new Intent(this, My_Profile.class).putExtra("screen", "news"));
		finish();
	}
	
	public void notificationClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		
		startActivity(new Intent(this, Notifications.class).putExtra("screen", "news"));
		finish();
	}
	
	public void messagesClick (View v)
	{
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		
		startActivity(new Intent(this, Messages.class).putExtra("screen", "news"));
		finish();
	}
}
