/*
 * Shows and edits the user's privacy choice for four categories: posts, photos, videos and
 * friends. Each choice is kept only as the localized text of a TextView. On create it applies the
 * stored language and, when online, getPrivacyDetail fetches the settings and writes each label on
 * the UI thread; showOptionList lets the user replace one label with public, private or friends.
 * saveClick reads the four labels back into UpdatePrivacyDetail, which maps them to server codes,
 * posts them and, on a RESULT of "1", shows an alert whose button finishes the activity. Both
 * tasks share pDialog, and a local broadcast receiver, registered only between onResume and
 * onPause, updates three count badges.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class Privacy extends Activity {

	int bPost=0,bPhoto=0,bVideo=0,bFriend=0;
	/**
	 * The text of these labels is the selection state; UpdatePrivacyDetail compares it against the
	 * same localized strings, so the two must come from the same resources.
	 */
	TextView tvFriend,tvPhoto,tvVideo,tvPost;
	/**
	 * Shared by both AsyncTasks: set in each onPreExecute and dismissed in the matching
	 * onPostExecute.
	 */
	ProgressDialog pDialog; 
    /**
     * The "GPS" preferences file, read here for "lang", "_ID" and "u_thumb".
     */
    SharedPreferences prefs;
	
	Resources recR;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
    @Override
	protected void onPause() {
		// Unregistering here, paired with registering in onResume, means badge broadcasts only
		// reach this screen while it is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Listens for local broadcasts with the action "my-event".
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("my-event"));
		
	}
	/**
	 * Reads three string extras and drives one badge per extra: "0" hides the badge, and any other
	 * value is shown as its text, e.g. a msgCount of "3" makes badgeText visible with "3".
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  String message = intent.getStringExtra("msgCount");
			  TextView tvBadge=(TextView) findViewById(R.id.badgeText);
			  if(!message.equals("0")){
				  tvBadge.setVisibility(View.VISIBLE);
				  tvBadge.setText(message);
			  }else{
				  tvBadge.setVisibility(View.GONE);
			  }
			  String noti = intent.getStringExtra("notiCount");
			  TextView badgeTextNoti=(TextView) findViewById(R.id.badgeTextNoti);
			  if(!noti.equals("0")){
				  badgeTextNoti.setVisibility(View.VISIBLE);
				  badgeTextNoti.setText(noti);
			  }else{
				  badgeTextNoti.setVisibility(View.GONE);
			  }
			  String frd = intent.getStringExtra("friendCount");
			  TextView badgeTextNotiFrd=(TextView) findViewById(R.id.badgeTextNotiFrd);
			  if(!frd.equals("0")){
				  badgeTextNotiFrd.setVisibility(View.VISIBLE);
				  badgeTextNotiFrd.setText(frd);
			  }else{
				  badgeTextNotiFrd.setVisibility(View.GONE);
			  }
		  }
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The language code from "lang" (default "en") is applied before setContentView, so the
		// inflated layout and every later getString use that locale.
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);   
	    Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
        Configuration config = new Configuration();
        config.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.privacy);
		
		// Every label string, both those shown and those compared on save, is read through this
		// Resources object.
		recR=getResources();
		alertMng=new Alert_Dialog_Manager(this);
		conDec= new ConnectionDetector(this);
		
		tvPhoto=(TextView) findViewById(R.id.btPhotos);
		tvVideo=(TextView) findViewById(R.id.btVideo);
		tvPost=(TextView) findViewById(R.id.btPosts);
		tvFriend=(TextView) findViewById(R.id.btFriend);
		
		// Without a connection only the network alert is shown, and the labels keep whatever text
		// the layout gives them.
		if(conDec.isConnectingToInternet()){
		   new getPrivacyDetail().execute();
		}else{
		     alertMng.showNetAlert();	
	    }
		
		final ImageButton profilePic= (ImageButton) findViewById(R.id.profile_pic);
		 
		// Only tablet layouts resize the picture container, and only when that layout contains
		// layout_pic.
		final boolean isTablet=getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			final ImageButton messagesIcon= (ImageButton) findViewById(R.id.mesagesIcon);
			
			final RelativeLayout layout_pic = (RelativeLayout) findViewById(R.id.layout_pic);
			
			if(layout_pic!=null){
				ViewTreeObserver vto = layout_pic.getViewTreeObserver(); 

				// Sizes are only known after layout, so match the picture to the messages icon then
				vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
				    @Override 
				    public void onGlobalLayout() { 
				    	profilePic.getViewTreeObserver().removeOnGlobalLayoutListener(this); 

				        LinearLayout.LayoutParams layoutParamsView = 
				        		(LinearLayout.LayoutParams) layout_pic.getLayoutParams();

				        // Copies the messages icon's measured size onto the picture container,
				        // e.g. a 48 by 64 pixel icon yields a 48 by 64 container.
				        layoutParamsView.width =   messagesIcon.getWidth(); 
				        layoutParamsView.height =  messagesIcon.getHeight(); 

				        layout_pic.setLayoutParams(layoutParamsView); 
				    } 
				});
			}
		}
		// The thumbnail is loaded only when a non-empty "u_thumb" URL is stored;
		// DownloadImageTaskAux is given profilePic as its target.
		if(!prefs.getString("u_thumb", "").equals("")){
			new DownloadImageTaskAux(profilePic).execute(new String[]{prefs.getString("u_thumb", "")});
		}
	}
	/**
	 * Each of the four click handlers records a UI event and opens the option list for its own
	 * label.
	 */
	public void postClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PrivacyClick");
		showOptionList(tvPost);
	}
	public void photoClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "PhotoClick");
		showOptionList(tvPhoto);
	}
	public void friendClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendClick");
		showOptionList(tvFriend);
	}
	public void videoClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "VideoClick");
		showOptionList(tvVideo);
	}
	 
	 
	/**
	 * Offers three choices in the order public, private, friends; pos indexes the same array, so
	 * choosing index 2 writes the friends string into tv. Nothing is sent until saveClick.
	 */
	public void showOptionList(final TextView tv){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
			   final CharSequence[] array = { recR.getString(R.string.privacy_public),
		        		recR.getString(R.string.privacy_private),recR.getString(R.string.friends)};
			 
			   builder.setItems(array, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int pos) {
		               // The 'pos' argument contains the index position
		               // of the selected item
		    		    tv.setText(array[pos].toString());
		    		    dialog.cancel();
		           }
		    });
		    // Cancel closes the list and leaves the label unchanged.
		    builder.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
		 
		   // Get the AlertDialog from create()
		   AlertDialog d = builder.create();
		   d.show();
	}
	public void homeClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "HomeClick");
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing Home instance forward and clears activities
		// above it instead of stacking a new copy.
		Intent it = new Intent(this,Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}
	
	public void backClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "BackClick");
		finish();
	}
	
	/**
	 * Behaves exactly like backClick apart from the event name.
	 */
	public void socialClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SocialClick");
		finish();
	}
	public void saveClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "SaveClick");
		if(conDec.isConnectingToInternet()){
		   // The four label texts are captured at click time, in the constructor's order friend,
		   // photo, video, post.
		   new UpdatePrivacyDetail(tvFriend.getText().toString(),tvPhoto.getText().toString(),tvVideo.getText().toString(),tvPost.getText().toString()).execute();
	    }else{
	    	   alertMng.showNetAlert();	
	    }
	}
	/**
	 * Not cancellable, so the only way out is OK, which finishes the activity; used after a
	 * successful save.
	 */
	public void showMessageAlert(String message) {
 		
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
 	        
 	        alert.setCancelable(false);
 	        alert.setTitle(recR.getString(R.string.app_name));
 	        alert.setMessage(message);
 	 
 	        
 	        alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {                    
 	            public void onClick(DialogInterface dialog, int whichButton) {
 	            	finish();
 				}
 			});
 	        
 	        alert.show();
 	}
	public void profileClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MyProfileClick");
		// Each of these four navigation handlers passes "screen" = "settings" and finishes this
		// activity, so it is not left on the back stack.
		startActivity(new Intent(this,My_Profile.class).putExtra("screen", "settings"));
		finish();
	}
	public void friendsClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "FriendsClick");
		startActivity(new Intent(this,Friends.class).putExtra("screen", "settings"));
		finish();
	}
	public void notificationClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "NotificationsClick");
		startActivity(new Intent(this,Notifications.class).putExtra("screen", "settings"));
		finish();
	}
	public void messagesClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(this, "MessagesClick");
		startActivity(new Intent(this,Messages.class).putExtra("screen", "settings"));
		finish();
	}
    /**
     * Unlike the other handlers, this one records no event and passes "search" = "1" instead.
     */
    public void userSearchClick(View v){
    	
    	startActivity(new Intent(this,Users.class).putExtra("search", "1"));
    	finish();
    }
	/**
	 * On success the result stays null. Any exception turns it into "0", and only "0" makes
	 * onPostExecute show the failure alert.
	 */
	public class getPrivacyDetail extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			
			 pDialog = ProgressDialog.show(Privacy.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true); 
			 super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... urls) {
			String  result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The user id from "_ID" is encoded with Constants.encodeBase64, and the function
				// name is appended as a fixed, already-encoded value.
				String url = Constants.URLGet+"&userid="+ Constants.encodeBase64(prefs.getString("_ID", ""))+
						Constants.langCode+Constants.reqCode+"&function=Z2V0UHJpdmFjeVNldHRpbmdz";	
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
			    String resData = EntityUtils.toString(response.getEntity(),"UTF-8");
			    System.out.println(resData);
			    
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				// Normalizing merges adjacent text nodes, so each privacy tag's value can be read
				// as its first child node.
				doc.getDocumentElement().normalize();
				
				// Only the first privacy element is used; with none, no label changes and no error
				// is reported.
				NodeList nodeList = doc.getElementsByTagName("privacy");
				
				if(nodeList.getLength()!=0){
					
					// Views may only be changed on the main thread, so the labels are set in a
					// queued Runnable. doInBackground can return before they change, and
					// exceptions thrown inside it are not caught by this method's catch.
					Node node = nodeList.item(0);
						Element fstElmnt = (Element) node;
{						runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									// Server codes: 40 = private, 30 = friends, anything else = public
									if(fstElmnt.getElementsByTagName("picsPrivacy").item(0).getChildNodes()
											.getLength()>0){
										// An element with no child is skipped, leaving its label
										// as it was; otherwise "40" gives private, "30" gives
										// friends and any other value, e.g. "0", gives public.
										if(fstElmnt.getElementsByTagName("picsPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("40")){
											tvPhoto.setText(recR.getString(R.string.privacy_private));
										}else if(fstElmnt.getElementsByTagName("picsPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("30")){
											tvPhoto.setText(recR.getString(R.string.friends));
										}else{
										    tvPhoto.setText(recR.getString(R.string.privacy_public));
										}
									}
									
									// The friends, videos and posts elements follow the same rule
									// as picsPrivacy.
									if(fstElmnt.getElementsByTagName("friendsPrivacy").item(0).getChildNodes()
											.getLength()>0){
										if(fstElmnt.getElementsByTagName("friendsPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("40")){
											tvFriend.setText(recR.getString(R.string.privacy_private));
										}else if(fstElmnt.getElementsByTagName("friendsPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("30")){
											tvFriend.setText(recR.getString(R.string.friends));
										}else{
											tvFriend.setText(recR.getString(R.string.privacy_public));
										}
									}
									
									if(fstElmnt.getElementsByTagName("videosPrivacy").item(0).getChildNodes()
											.getLength()>0){
										if(fstElmnt.getElementsByTagName("videosPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("40")){
											tvVideo.setText(recR.getString(R.string.privacy_private));
										}else if(fstElmnt.getElementsByTagName("videosPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue().equals("30")){
											tvVideo.setText(recR.getString(R.string.friends));
										}else{
											tvVideo.setText(recR.getString(R.string.privacy_public));
										}
									}
									
									if(fstElmnt.getElementsByTagName("postsPrivacy").item(0).getChildNodes()
											.getLength()>0){
										String posts = fstElmnt.getElementsByTagName("postsPrivacy").item(0).getChildNodes()
												.item(0).getNodeValue();
										// The posts mapping is written as a nested conditional but
										// chooses the same three strings as the branches above.
										tvPost.setText(recR.getString(posts.equals("40") ? R.string.privacy_private
												: posts.equals("30") ? R.string.friends : R.string.privacy_public));
									}
								}
							});
						}
					}
			}
			catch (Exception e) { 
				e.printStackTrace();
				// Any failure, whether from the network, the parsing, a missing tag or the cast,
				// is reported as "0".
				result="0";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only if it is still showing.
			if(pDialog.isShowing()) pDialog.dismiss();
			
			if(result!=null && result.equals("0")){
				
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
		}
	}

     /**
      * Turns the four label texts into server codes and posts them. A text that matches neither
      * the private nor the friends string keeps the default code "0".
      */
     public class UpdatePrivacyDetail extends AsyncTask<String, Void, String>{
    	 
    	 String friend,photo,video,post;
    	 String  _photo="0",_video="0",_friend="0",_post="0";
    	 
    	 public UpdatePrivacyDetail(String friend,String photo,String video,String post){
    		 this.friend=friend;
    		 this.photo=photo;
    		 this.video=video;
    		 this.post=post;
    	 }
    	 protected void onPreExecute() {
    		 pDialog = ProgressDialog.show(Privacy.this, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true); 
    		 super.onPreExecute();
    	 }
		
    	 protected String doInBackground(String... urls) {
			// Defaults to "0", so an exception or a missing Result element both count as failure
			// in onPostExecute.
			String result="0";
			
			try{
				// Server codes: 40 = private, 30 = friends, 0 = public
				if(friend.equals(recR.getString(R.string.privacy_private))){
		    		  _friend="40";
		    	  }else if(friend.equals(recR.getString(R.string.friends))){
		    		  _friend="30";
		    	  }
				
				if(photo.equals(recR.getString(R.string.privacy_private))){
		    		  _photo="40";
		    	  }else if(photo.equals(recR.getString(R.string.friends))){
		    		  _photo="30";
		    	  }
				if(video.toString().equals(recR.getString(R.string.privacy_private))){
		    		  _video="40";
		    	  }else if(video.equals(recR.getString(R.string.friends))){
		    		  _video="30";
		    	  }
				if(post.equals(recR.getString(R.string.privacy_private))){
		    		  _post="40";
		    	  }else if(post.equals(recR.getString(R.string.friends))){
		    		  _post="30";
		    	  }
			   HttpClient httpclient = new DefaultHttpClient();
			   // Each code is Base64-encoded through Constants.encodeBase64 before being added as
			   // a query parameter, alongside the encoded user id.
			   String url = Constants.URLGet+"&userid="+ Constants.encodeBase64(prefs.getString("_ID", ""))+
					   "&friendsPrivacy="+Constants.encodeBase64(_friend)+"&photosPrivacy="+Constants.encodeBase64(_photo)+
					   "&videosPrivacy="+Constants.encodeBase64(_video)+"&postsPrivacy="+Constants.encodeBase64(_post)+
					   Constants.reqCode+"&function=dXBkYXRlUHJpdmFjeVNldHRpbmdz";	
			   HttpPost httppost = new HttpPost(url);
			   HttpResponse response = httpclient.execute(httppost);
			   String resData = EntityUtils.toString(response.getEntity(),"UTF-8"); 
			   System.out.println(resData);
			    
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(resData.getBytes());
				Document doc = db.parse(stream);
				doc.getDocumentElement().normalize();
				
				NodeList nodeList = doc.getElementsByTagName("Result");
				
				if(nodeList.getLength()!=0){
					
					Node node = nodeList.item(0);
					Element fstElmnt = (Element) node;
					
					// Takes the text of the first RESULT inside the first Result element; "1"
					// means the update was accepted.
					result = fstElmnt.getElementsByTagName("RESULT").item(0).getChildNodes().item(0).getNodeValue();
	
						
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				
			}
			return result;
		}
    	 
    	 
    	/**
    	 * "1" shows the success alert that finishes the screen; any other value shows the failure
    	 * alert and keeps the user's edited labels on screen.
    	 */
    	protected void onPostExecute(String result) {
    		
			if(pDialog.isShowing()) pDialog.dismiss();
			
			if(result.equals("1")){
				
				showMessageAlert(recR.getString(R.string.privacy_changed));
				
			}else{
				
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
    	}
    }
	}
