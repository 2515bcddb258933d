/*
 * Lets the user type a place name, shows matching suggestions from the Places autocomplete
 * service, and passes the picked entry's reference to a static field on Sign_Up_Two. Each edit
 * restarts a one-second delay on the handler, so only the text present when typing pauses is
 * searched. The fetchLocation task downloads and parses suggestions in the background into its own
 * list, and onPostExecute swaps them into aListAll, which ListAdapter reads. A failure or a non-OK
 * status replaces the list with a single "no result" row, which the adapter centres and leaves
 * unclickable.
 */
package com.jalvalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Location extends Activity {
	
	EditText edSearch;
	/**
	 * Text of the latest scheduled search; the handler reads it when the delay ends, and
	 * afterTextChanged compares new trimmed text against it to skip repeats.
	 */
	String searchChars="";
	ConnectionDetector conDec;
	// List view data
	ArrayList<HashMap<String, String>> aListAll = new ArrayList<HashMap<String, String>>();
	ListView lView;
	ListAdapter lAdapter;
	ProgressBar pBar;
	Resources recR;
	SharedPreferences prefs;
	
	// Runs the delayed search once typing has paused
	Handler handler = new Handler(){
		// A new fetchLocation is created for each message because an AsyncTask instance can
		// execute only once.
		public void handleMessage(Message msg){
			new fetchLocation().execute(searchChars);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		// Same locale setup as the other screens: the "lang" code from the "GPS" preferences, with
		// English when none is saved, applied before the layout is inflated.
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(
				config,
				getBaseContext().getResources().getDisplayMetrics()); 
		
		setContentView(R.layout.search_location);
		edSearch = (EditText)findViewById(R.id.edSearch);
		conDec = new ConnectionDetector(Search_Location.this);
		lView = (ListView) findViewById(R.id.lView);
		// The adapter reads aListAll directly, so later changes to that list show only after
		// notifyDataSetChanged.
		lAdapter = new ListAdapter(Search_Location.this);
		lView.setAdapter(lAdapter);
		recR = getResources();
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		
		setTextWatcher();
	}
	
	private void setTextWatcher() {
		edSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A non-blank, changed query with a connection is debounced: any pending message 0
				// is dropped and a new one is posted 1000 ms out. For example, typing "par" and
				// then "pari" within a second sends one request, for "pari".
				if(s.toString().trim().length() > 0 
						&& conDec.isConnectingToInternet()
						&& !s.toString().trim().equals(searchChars) 	)
				{
					searchChars = ""+s;
					if(handler.hasMessages(0)){
						handler.removeMessages(0);
					}
					handler.sendEmptyMessageDelayed(0, 1000);
				}
				else if(!conDec.isConnectingToInternet()){
					new Alert_Dialog_Manager(Search_Location.this).showNetAlert();
				}
				else if(s.length()==0){
					handler.removeMessages(0);
					searchChars = ""+s;
					aListAll.clear();
					HashMap<String, String> hMap = new HashMap<String, String>();
					hMap.put("description", recR.getString(R.string.no_result_found));
					aListAll.add(hMap);
					lAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	
	
	public void backClick(View v) {
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
	
	
	/**
	 * Renders each aListAll map as one row showing its "description"; the row's tag carries the
	 * map's "reference".
	 */
	public class ListAdapter extends BaseAdapter{
		View rowView = null;
		LayoutInflater inflater;
		Activity act;
		Resources recR;
		ImageLoader imgLoader;
		SharedPreferences prefs;
		
		public ListAdapter(Activity ctx) {
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			act = ctx;
			recR = act.getResources();
			imgLoader = new ImageLoader(ctx);
			prefs = act.getSharedPreferences("GPS", MODE_PRIVATE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final HashMap<String, String> hMap = aListAll.get(position);
			
			rowView = inflater.inflate(R.layout.compose_check_lay, parent, false);
			TextView tv = (TextView)rowView.findViewById(R.id.tvUserName);
			tv.setText(hMap.get("description"));
			
			// The no-result row is recognised by its text alone, so it gets centred and no click
			// listener.
			if(hMap.get("description").equals(recR.getString(R.string.no_result_found))) {
				tv.setGravity(Gravity.CENTER);
			}
			else{
			// Clicking a suggestion copies the row's tag, the prediction reference, into
			// Sign_Up_Two.countryRef and closes this screen.
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Sign_Up_Two.countryRef = arg0.getTag().toString();
					finish();
				}
			});
			}
			// The no-result row has no "reference" key, so its tag is null.
			rowView.setTag(hMap.get("reference"));
			
			return rowView;
		}
		@Override
		public int getCount() {
			
			return aListAll.size();
		}
		@Override
		public Object getItem(int arg0) {

			return aListAll.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {

			return arg0;
		}

	}
	
	/**
	 * Returns "1" when the service answers with status OK, even if it sends no predictions, and
	 * "0" for a non-OK status or a failed request. A body that cannot be parsed as JSON is
	 * returned unchanged, and onPostExecute treats that as a failure too because it is not "1".
	 */
	public class fetchLocation extends AsyncTask<String, Void, String>{
		// read in the background, shown on the UI thread
		ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();
		
		@Override
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String response = "";
			HttpClient httpclient = new DefaultHttpClient();
			try{
				// URLEncoder writes spaces as "+" in form style, so "new york" becomes
				// "new%20york" after the replace.
				String query = URLEncoder.encode(args[0], "UTF-8").replace("+", "%20");
				
				// The query asks only for geocode-type results with English descriptions, whatever
				// the app language is.
				String url = Constants.site("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=")
						+query
						+ "&types=geocode&language=en&sensor=true&key="+ "YOUR_GOOGLE_PLACES_API_KEY";
				HttpPost httppost = new HttpPost(url);
				HttpResponse reponse = httpclient.execute(httppost);
				response = EntityUtils.toString(reponse.getEntity(), "UTF-8");
				
				try{
					JSONObject joResult = new JSONObject(response);
					if(joResult.get("status").equals("OK")){
						JSONArray prediction = joResult.getJSONArray("predictions");
						
						for(int i=0;i<prediction.length();i++){
							HashMap<String, String> hMap = new HashMap<String, String>();
							JSONObject joPredict = prediction.getJSONObject(i);
							hMap.put("description", ""+joPredict.get("description"));
							// get throws when a prediction lacks either key; the inner catch then
							// leaves response as the raw body, so the partly filled aListNew is
							// never shown.
							hMap.put("reference", ""+joPredict.get("reference"));
							aListNew.add(hMap);
						}
						response = "1";
					}
					else{
						response = "0";
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}catch (Exception e) {
				e.printStackTrace();
				response = "0";
			}finally{
				// Runs after success and failure alike, so the client's connections are always
				// released.
				httpclient.getConnectionManager().shutdown();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so aListAll, which the adapter reads, changes only here,
			// while the background work fills only aListNew.
			pBar.setVisibility(View.GONE);
			if(result.equals("1")){
				aListAll.clear();
				aListAll.addAll(aListNew);
				lAdapter.notifyDataSetChanged();
			}else{
				// Any result other than "1" shows the single no-result row.
				aListAll.clear();
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("description", recR.getString(R.string.no_result_found));
				aListAll.add(hMap);
				lAdapter.notifyDataSetChanged();
			}
		}
		
		
	}


}
