/*
 * Lets the user pick users by name from one of three shared static lists: Compose_Message.aList,
 * Block_User.aListStatic or Users_Search.aListStatic, chosen by the "srch_user" intent extra. Each
 * edit filters that list into aListAll, the rows the adapter shows, and each row keeps "pos", its
 * index back in the source list. After typing pauses for 1.5 seconds, the handler starts
 * fetchNames. fetchNames queries the server, appends users whose ids are not yet in the shared
 * list, and filters again with the latest text. Tapping a row flips its "check" flag both in
 * aListAll and at the same index in the source list.
 */
package com.jalvalin;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Add_Recipient extends Activity{

	EditText edSearch;
	TextView search_frds;
	ListView lView;
	ListAdapter lAdapter;
	ProgressBar pBar;
	
	/**
	 * Holds the latest search task so onDestroy can cancel it. Each new search replaces the
	 * reference without cancelling the earlier task.
	 */
	AsyncTask<String, Void, String> fetchReq;
	
	/**
	 * Selects the shared list: "cmpose_msg", "blck" or "user_search". The watcher calls equals on
	 * it at once, so the caller must supply the extra.
	 */
	String srch_user_for;
	/**
	 * Last non-blank text from the watcher, stored untrimmed. The handler reads it to decide
	 * whether to search, and onPostExecute reads it to filter again.
	 */
	String searchChars = "";

	ConnectionDetector conDec;
	SharedPreferences prefs;

	/**
	 * Rows shown by ListAdapter. Each map holds "pos" (source index as a string), "U_ID",
	 * "usrname" and "check" ("0" means not selected). A "pos" value stays valid only while the
	 * source list keeps its order.
	 */
	ArrayList<HashMap<String, String>> aListAll = new ArrayList<HashMap<String, String>>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The saved "lang" code, default "en", is applied before setContentView so the layout and
		// its strings load in that language.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		Locale langLocal = new Locale(prefs.getString("lang", "en"));
		Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.add_recipient);
		
		conDec = new ConnectionDetector(Add_Recipient.this);
		
		srch_user_for = getIntent().getStringExtra("srch_user");
		
		edSearch = (EditText)findViewById(R.id.edSearch);
		lView = (ListView)findViewById(R.id.lView);
		// The adapter reads aListAll directly, so every change to that list needs
		// notifyDataSetChanged before the ListView draws again.
		lAdapter = new ListAdapter(Add_Recipient.this);
		lView.setAdapter(lAdapter);
		
		pBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		search_frds = (TextView) findViewById(R.id.search_frds);
		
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
				// Text made only of spaces counts as empty and takes the else branch.
				if(s.toString().trim().length()>0)
				{
					aListAll.clear();

						// Matching is a case-insensitive substring test on usrname with the
						// untrimmed text. For example, "an" matches "Jane" and "ANDY", but "an "
						// with a trailing space does not match "Jane".
						if(srch_user_for.equals("cmpose_msg"))
						{
							for(int i=0; i<Compose_Message.aList.size(); i++)
							{
								if(Compose_Message.aList.get(i).get("usrname").toString().toLowerCase().contains(s.toString().toLowerCase()))
								{
									HashMap<String, String> hashAll = new HashMap<String, String>();
									// The index is stored as text, and the row click listener
									// parses it back to replace the entry in the source list.
									hashAll.put("pos", ""+i);
									hashAll.put("U_ID", ""+Compose_Message.aList.get(i).get("U_ID"));
									hashAll.put("usrname", ""+Compose_Message.aList.get(i).get("usrname"));
									hashAll.put("check", ""+Compose_Message.aList.get(i).get("check"));
									aListAll.add(hashAll);
								}
							}
						}
						else
							if(srch_user_for.equals("blck"))
							{
								aListAll.clear();

								Block_User.aListStatic.clear();
								
								for(int i=0; i<Block_User.aListStatic.size(); i++)
								{
									if(Block_User.aListStatic.get(i).get("usrname").toString().toLowerCase().contains(s.toString().toLowerCase()))
									{
										HashMap<String, String> hashAll = new HashMap<String, String>();
										hashAll.put("pos", ""+i);
										hashAll.put("U_ID", ""+Block_User.aListStatic.get(i).get("U_ID"));
										hashAll.put("usrname", ""+Block_User.aListStatic.get(i).get("usrname"));
										hashAll.put("check", ""+Block_User.aListStatic.get(i).get("check"));
										aListAll.add(hashAll);
									}
								}
							}
							else
								if(srch_user_for.equals("user_search"))
								{
									aListAll.clear();

									for(int i=0; i<Users_Search.aListStatic.size(); i++)
									{
										if(Users_Search.aListStatic.get(i).get("usrname").toString().toLowerCase().contains(s.toString().toLowerCase()))
										{
											HashMap<String, String> hashAll = new HashMap<String, String>();
											hashAll.put("pos", ""+i);
											hashAll.put("U_ID", ""+Users_Search.aListStatic.get(i).get("U_ID"));
											hashAll.put("usrname", ""+Users_Search.aListStatic.get(i).get("usrname"));
											hashAll.put("check", ""+Users_Search.aListStatic.get(i).get("check"));
											aListAll.add(hashAll);
										}
									}
								}
					
					// The list is shown only when something matched. With no matches, the list
					// keeps its previous visibility but shows no rows.
					if(aListAll.size()>0)
					{
						search_frds.setVisibility(View.GONE);
						lView.setVisibility(View.VISIBLE);
					}
					lAdapter.notifyDataSetChanged();
					if(conDec.isConnectingToInternet())
					{
						// The same text is kept for the delayed search and for filtering again
						// after the server replies.
						searchChars = ""+s;
						// Debounce: each keystroke drops the pending message 0 and schedules a new
						// one 1500 ms later. Only the text typed before a 1.5 second pause reaches
						// the handler.
						if(handler.hasMessages(0))
						{
							handler.removeMessages(0);
						}
						handler.sendEmptyMessageDelayed(0, 1500);
					}
					else
					{
						// When offline, the local filtering above still shows its results, but no
						// server search is scheduled.
						new Alert_Dialog_Manager(Add_Recipient.this).showNetAlert();
					}
				}
				else
				{
					// Clearing the text hides the list and cancels any pending search. aListAll is
					// then refilled from Compose_Message.aList whatever the mode, while the list
					// stays hidden.
					lView.setVisibility(View.GONE);
					handler.removeMessages(0);
					aListAll.clear();
					lAdapter.notifyDataSetChanged();
					for(int i=0; i<Compose_Message.aList.size(); i++)
					{
							HashMap<String, String> hashAll = new HashMap<String, String>();
							hashAll.put("pos", ""+i);
							hashAll.put("U_ID", ""+Compose_Message.aList.get(i).get("U_ID"));
							hashAll.put("usrname", ""+Compose_Message.aList.get(i).get("usrname"));
							hashAll.put("check", ""+Compose_Message.aList.get(i).get("check"));
							aListAll.add(hashAll);
					}
				}
			}
		});
	}

	
	// Starts the server search once typing has paused
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			// The trimmed text must be longer than 2 characters. "ab" never reaches the server,
			// while "abc" sends the untrimmed searchChars.
			if(searchChars.trim().length()>2)
			{
				fetchReq = new fetchNames();
				fetchReq.execute(searchChars);
			}
			
		};
	};
	
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from running, so a dropped search does not touch
		// the shared lists.
		handler.removeMessages(0);
		if(fetchReq!=null)
		{
			// Passing true also interrupts the background thread if it is already running.
			fetchReq.cancel(true);
		}
		
		super.onDestroy();
	}

	
	/**
	 * Closes the screen. Any toggles made before this stay in the shared lists, because rows write
	 * into them directly.
	 */
	public void backClick(View v)
	{
		finish();
	}

	
	/**
	 * Inflates a new row on every getView call and never reuses convertView, so each row gets a
	 * fresh click listener tied to its current position.
	 */
	public class ListAdapter extends BaseAdapter
	{
		/**
		 * Shared by all calls and overwritten each time; it only holds the row being built.
		 */
		View rowView = null;
		LayoutInflater inflater;
		Activity act;
		Resources recR;
		SharedPreferences prefs;

		public ListAdapter(Activity ctx)
		{
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			act = ctx;
			recR = act.getResources();
			prefs = act.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		}

		@Override
		public View getView(final int position,View convertView,ViewGroup parent)
		{
			final HashMap<String, String> hMap = aListAll.get(position);
			rowView = inflater.inflate(R.layout.compose_check_lay, parent, false);
			TextView tv = (TextView) rowView.findViewById(R.id.tvUserName);
			tv.setText(hMap.get("usrname"));
			RelativeLayout tickLay = (RelativeLayout) rowView.findViewById(R.id.tickLay);
			// "0" shows the unselected background; any other value shows the selected one.
			if(hMap.get("check").equals("0"))
			{
				tickLay.setBackgroundResource(R.drawable.social_dropdown_btn_n);
			}
			else
			{
				tickLay.setBackgroundResource(R.drawable.social_dropdown_blue_btn_h);
			}

			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The tag holds the row position set at the end of getView, so the click reads
					// the row as it stands in aListAll at tap time.
					HashMap<String, String> rowHash = aListAll.get(Integer.parseInt(arg0.getTag().toString()));
					HashMap<String, String> rowHashNew = new HashMap<String, String>();
					// Builds a copy with the flag flipped rather than changing rowHash in place.
					if(rowHash.get("check").equals("0"))
					{
						rowHashNew.put("check", "1");
					}
					else
					{
						rowHashNew.put("check", "0");
					}
					rowHashNew.put("U_ID", rowHash.get("U_ID"));
					rowHashNew.put("usrname", rowHash.get("usrname"));
					rowHashNew.put("pos", rowHash.get("pos"));
					
					// The row is removed here and reinserted at the same index below, so the order
					// stays the same. For example, tapping row 2 whose "pos" is 5 replaces
					// aListAll[2] and source entry 5 with flipped copies.
					aListAll.remove(Integer.parseInt(arg0.getTag().toString()));

					if(srch_user_for.equals("cmpose_msg"))
					{
						Compose_Message.aList.remove(Integer.parseInt(rowHash.get("pos")));
					}
					else
						if(srch_user_for.equals("blck"))
						{
							Block_User.aListStatic.remove(Integer.parseInt(rowHash.get("pos")));
						}
						else
							if(srch_user_for.equals("user_search"))
							{
								Users_Search.aListStatic.remove(Integer.parseInt(rowHash.get("pos")));
							}
					
					
					
						// The source list entry gets only check, U_ID and usrname, matching the
						// maps that addUsers appends; "pos" exists only in aListAll.
						HashMap<String, String> checkHash = new HashMap<String, String>();
						checkHash.put("check", rowHashNew.get("check"));
						checkHash.put("U_ID", rowHash.get("U_ID"));
						checkHash.put("usrname", rowHash.get("usrname"));
						
						if(srch_user_for.equals("cmpose_msg"))
						{
							Compose_Message.aList.add(Integer.parseInt(rowHash.get("pos")), checkHash);
							aListAll.add(Integer.parseInt(arg0.getTag().toString()), rowHashNew);
							lAdapter.notifyDataSetChanged();
						}
						else
							if(srch_user_for.equals("blck"))
							{	
								Block_User.aListStatic.add(Integer.parseInt(rowHash.get("pos")), checkHash);
								aListAll.add(Integer.parseInt(arg0.getTag().toString()), rowHashNew);
								lAdapter.notifyDataSetChanged();
								// In block and user-search modes, one toggle ends the screen.
								// Compose mode stays open so several recipients can be toggled.
								finish();
							}
							else
							if(srch_user_for.equals("user_search"))
							{
								Users_Search.aListStatic.add(Integer.parseInt(rowHash.get("pos")), checkHash);
								aListAll.add(Integer.parseInt(arg0.getTag().toString()), rowHashNew);
								lAdapter.notifyDataSetChanged();
								finish();
							}
					}
			});
					
			rowView.setTag(position);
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
	
	
	// ASYNC TASK FOR FETCHING USERNAMES ON SEARCHING \\
	
	public class fetchNames extends AsyncTask<String, Void, String>{

		/**
		 * Set by doInBackground and read by onPostExecute; it holds results only when the task
		 * returns "1".
		 */
		NodeList users;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request starts; onPostExecute hides the bar again
			// in every outcome.
			pBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... TypedChars) {
			
			String respStr;
			
			try{
				HttpClient httpclient = new DefaultHttpClient();

				// The requesting user id from prefs "_ID" and the typed text are each
				// base64-encoded into the query string. Constants.reqCode and a fixed function
				// parameter follow, and the POST carries no body.
				String url = Constants.URLGet
				        					+"&requestingUserID="+Constants.encodeBase64(prefs.getString("_ID", ""))
				        					+"&typedchars="+Constants.encodeBase64(TypedChars[0])
				        					+Constants.reqCode
											+"&function=c2VhcmNoVXNlcnNBc1R5cGluZw%3D%3D";
				
				System.out.println(url);
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The body is read as UTF-8 and then turned back into bytes with the platform
				// default charset before parsing.
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("User");
				System.out.println("NL: "+nodeList.getLength());
				// The result codes are "empty" for no User elements, "1" for matches and "0" for
				// any exception, including network and parse errors. onPostExecute handles each
				// one differently.
				if(nodeList.getLength()==0)
				{
					respStr = "empty";
				}
				else
				{
					users = nodeList;
					respStr = "1";
				}
			}
			catch(Exception e){e.printStackTrace();
			respStr = "0";
			}

			return respStr;
		}

		// Adds the fetched users to the shared list. It runs from onPostExecute, on the UI thread.
		private String addUsers(NodeList nodeList)
		{
			String respStr;

			try{
					// Each returned user is appended only if its id is not already in the selected
					// shared list, and new users start unchecked.
					for (int i = 0; i < nodeList.getLength(); i++) {
						
						Node node = nodeList.item(i);
						Element fstElmnt = (Element) node;
						
						HashMap<String, String> hMap = new HashMap<String, String>();
						
						if(srch_user_for.equals("cmpose_msg"))
						{
							if(Compose_Message.aList.size()>0)
							{
								for(int a=0; a<Compose_Message.aList.size(); a++)
								{
									HashMap<String, String> listHash = Compose_Message.aList.get(a);
									// The loop stops at the first entry with the same U_ID.
									// Otherwise it appends when it reaches the last index. With
									// ids 4 and 7, an incoming 7 stops at a=1, while an incoming 9
									// is appended at a=1. On the next pass it then matches itself
									// and stops.
									if(fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue().equals(listHash.get("U_ID")))
									{
										break;
									}
									else
									{
										if(a==Compose_Message.aList.size()-1)
										{
											hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("check", "0");
											
											Compose_Message.aList.add(hMap);
										}
									}
								}
							}
							else
							{
								hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("check", "0");
								
								Compose_Message.aList.add(hMap);
							}
						}
						else
						if(srch_user_for.equals("blck"))
						{
							if(Block_User.aListStatic.size()>0)
							{
								for(int a=0; a<Block_User.aListStatic.size(); a++)
								{
									HashMap<String, String> listHash = Block_User.aListStatic.get(a);
									if(fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue().equals(listHash.get("U_ID")))
									{
										break;
									}
									else
									{
										if(a==Block_User.aListStatic.size()-1)
										{
											hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("check", "0");
											
											Block_User.aListStatic.add(hMap);
										}
									}
								}
							}
							else
							{
								hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("check", "0");
								
								Block_User.aListStatic.add(hMap);
							}
						}
						else
						if(srch_user_for.equals("user_search"))
						{
							if(Users_Search.aListStatic.size()>0)
							{
								for(int a=0; a<Users_Search.aListStatic.size(); a++)
								{
									HashMap<String, String> listHash = Users_Search.aListStatic.get(a);
									if(fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue().equals(listHash.get("U_ID")))
									{
										break;
									}
									else
									{
										if(a==Users_Search.aListStatic.size()-1)
										{
											hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
											hMap.put("check", "0");
											
											Users_Search.aListStatic.add(hMap);
										}
									}
								}
							}
							else
							{
								hMap.put("U_ID", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("usrname", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
								hMap.put("check", "0");
								
								Users_Search.aListStatic.add(hMap);
							}
						}
					}
					// If a User element lacks an id or username child, the exception gives "0",
					// but users appended before it stay in the shared list.
					respStr = "1";
			}
			catch(Exception e){e.printStackTrace();
			respStr = "0";
			}
			
			return respStr;
		}

		
		@Override
		protected void onPostExecute(String result) {
			
			// Because of the short-circuit, addUsers runs only after a successful fetch.
			if(result.equals("1") && addUsers(users).equals("1"))
			{
				// Filtering uses the current searchChars, which may be newer than the text this
				// task sent if the user kept typing.
				if(searchChars.trim().length()>0)
				{
					aListAll.clear();
					
					if(srch_user_for.equals("cmpose_msg"))
					{
						for(int i=0; i<Compose_Message.aList.size(); i++)
						{
							if(Compose_Message.aList.get(i).get("usrname").toString().toLowerCase().contains(searchChars.toString().toLowerCase()))
							{
								HashMap<String, String> hashAll = new HashMap<String, String>();
								hashAll.put("pos", ""+i);
								hashAll.put("U_ID", ""+Compose_Message.aList.get(i).get("U_ID"));
								hashAll.put("usrname", ""+Compose_Message.aList.get(i).get("usrname"));
								hashAll.put("check", ""+Compose_Message.aList.get(i).get("check"));
								aListAll.add(hashAll);
							}
						}
					}
					else
						if(srch_user_for.equals("blck"))
						{
							aListAll.clear();
							
							for(int i=0; i<Block_User.aListStatic.size(); i++)
							{
								if(Block_User.aListStatic.get(i).get("usrname").toString().toLowerCase().contains(searchChars.toString().toLowerCase()))
								{
									HashMap<String, String> hashAll = new HashMap<String, String>();
									hashAll.put("pos", ""+i);
									hashAll.put("U_ID", ""+Block_User.aListStatic.get(i).get("U_ID"));
									hashAll.put("usrname", ""+Block_User.aListStatic.get(i).get("usrname"));
									hashAll.put("check", ""+Block_User.aListStatic.get(i).get("check"));
									aListAll.add(hashAll);
								}
							}
						}
						else
							if(srch_user_for.equals("user_search"))
							{
								aListAll.clear();
								
								for(int i=0; i<Users_Search.aListStatic.size(); i++)
								{
									if(Users_Search.aListStatic.get(i).get("usrname").toString().toLowerCase().contains(searchChars.toString().toLowerCase()))
									{
										HashMap<String, String> hashAll = new HashMap<String, String>();
										hashAll.put("pos", ""+i);
										hashAll.put("U_ID", ""+Users_Search.aListStatic.get(i).get("U_ID"));
										hashAll.put("usrname", ""+Users_Search.aListStatic.get(i).get("usrname"));
										hashAll.put("check", ""+Users_Search.aListStatic.get(i).get("check"));
										aListAll.add(hashAll);
									}
								}
							}
					// The list is shown and refreshed only when at least one name matches.
					if(aListAll.size()>0)
					{
						lView.setVisibility(View.VISIBLE);
						lAdapter.notifyDataSetChanged();
					}
				}
			}
			else
				if(result.equals("empty"))
				{
					// Only the "empty" result shows a message; "0" just hides the progress bar.
					new Alert_Dialog_Manager(Add_Recipient.this).showMessageAlert(getResources().getString(R.string.no_result_found),true);
				}
			pBar.setVisibility(View.GONE);
		}
		
	}
	
}
