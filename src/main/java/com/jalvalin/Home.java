/*
 * Home screen: it applies the saved language, shows its layout and, when online, starts requests
 * that copy the profile into the "GPS" SharedPreferences, fetch message, friend-request and
 * notification counts, and store an admin flag. The badge request and the Handler form a loop:
 * each finished request posts a message that starts the next one 15 seconds later, until onDestroy
 * cancels the task and drops the pending message. Each request posts to a URL built from Constants
 * and the Base64-encoded "_ID" user id, then parses the XML reply with DOM. Click handlers log an
 * analytics event, then open screens or log out.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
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

/**
 * Activity whose fields are shared by the inner tasks, the Handler and the click handlers; prefs
 * must be set in onCreate before any task runs, since every task reads "_ID" from it.
 */
public class Home extends Activity {
    /**
     * Static flag set true in onStart and onResume and false in onPause and onStop, so it is true
     * from the screen starting until it pauses; being static, it can be read without an instance.
     */
    public static Boolean isVisible = false;
    Resources recR;
    public Alert_Dialog_Manager alertMng;
    TextView tvBadge, tvMsg;
    /**
     * Latest badge counts keyed "notiCount", "friendCount", "msgCount" and "totalCount"; stays
     * null until a badge reply is parsed, and after display holds capped strings such as "9+".
     */
    HashMap<String, String> hMap;
    public static Home mainActivity;
    SharedPreferences prefs;
    /**
     * Holds the current badge task; the Handler and the task itself read its isCancelled state to
     * decide whether the polling loop goes on.
     */
    private AsyncTask<String, Void, String> reqBadgeValue;
    private AsyncTask<String, Void, String> getUserDetail;
    ConnectionDetector conDec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        AppEventsLogger.activateApp(this);
        Constants.setURLToken(this);

        // A non-null "exit" extra opens Login and finishes this screen; finish only takes effect
        // after onCreate returns, so the setup below still runs.
        if (getIntent().getStringExtra("exit") != null) {
            startActivity(new Intent(Home.this, Login.class));
            Home.this.finish();
        }

        // prefs must be assigned before checkForAppRating, which does nothing while prefs is null,
        // and before the tasks that read "_ID".
        prefs = getSharedPreferences("GPS", MODE_PRIVATE);
        // The rating check runs only on a launch from the splash screen with no saved state, so
        // recreating the activity, for example after rotation, does not raise the launch counter.
        if (getIntent().getBooleanExtra("fromSplash", false) && savedInstanceState == null) {
            checkForAppRating();
        }


        // Query fragment holding the Base64 form of the saved language code, default "en"; only
        // ReqUserDetails appends it to its URL.
        Constants.langCode = "&lang=" + Constants.encodeBase64(prefs.getString("lang", "en"));
        //Language change
        Locale langLocal = new Locale(prefs.getString("lang", "en"));
        // The default locale and the resource configuration are switched before setContentView so
        // the layout inflates with strings in the saved language.
        Locale.setDefault(langLocal);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = langLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        setContentView(R.layout.home);

        tvBadge = (TextView) findViewById(R.id.badgeText);
        tvMsg = (TextView) findViewById(R.id.badgeTextMsg);
        alertMng = new Alert_Dialog_Manager(Home.this);
        conDec = new ConnectionDetector(this);
        recR = this.getResources();
        mainActivity = this;

        // With no connection none of the three requests start, so the badge loop never begins for
        // this instance and hMap stays null.
        if (conDec.isConnectingToInternet()) {
            getUserDetail = new ReqUserDetails();
            // From API 11 a plain execute() runs AsyncTasks one at a time on a shared serial
            // executor; the thread pool lets the profile and badge requests run at the same time.
            if (android.os.Build.VERSION.SDK_INT >= 11)
                getUserDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                getUserDetail.execute();

            // The field is assigned before the task starts because doInBackground and the Handler
            // check the field, not the running task object, for cancellation.
            reqBadgeValue = new getBadgeValues();

            if (android.os.Build.VERSION.SDK_INT >= 11) {
                reqBadgeValue.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                reqBadgeValue.execute();
            }

            // Started with plain execute(), so on API 11 and above it queues on the serial
            // executor behind any other serially started task.
            new getUserType().execute();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;
    }

    /**
     * Downloads the profile and copies each non-empty field into prefs under "u_" keys; its result
     * is ignored because onPostExecute is empty.
     */
    public class ReqUserDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                System.out.println(prefs.getString("_ID", ""));
                // The same stored id is sent as both userid and requestingUserID, each
                // Base64-encoded, followed by the language fragment, the request fragment and a
                // fixed function parameter.
                String url = Constants.URLGet + "&userid=" + Constants.encodeBase64(prefs.getString("_ID", ""))
                        + "&requestingUserID=" + Constants.encodeBase64(prefs.getString("_ID", ""))
                        + Constants.langCode + Constants.reqCode
                        + "&function=Z2V0VXNlckRldGFpbHM%3D";
                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);

                // The body is decoded as UTF-8, then turned back into bytes with getBytes() in the
                // platform default charset for the parser.
                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
                System.out.println(resData);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                // Every User element is processed; with several, later ones overwrite the same
                // keys, so the last one wins.
                NodeList nodeList = doc.getElementsByTagName("User");

                if (nodeList.getLength() != 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;
                        // One editor per User element; its changes are written only by the commit
                        // at the end of the loop body, so an exception part way through leaves
                        // prefs unchanged for that element.
                        SharedPreferences.Editor ed = prefs.edit();

                        // Most fields are read through item(0) with no check that the tag exists;
                        // a missing tag throws into the outer catch, which returns "0". An empty
                        // element is skipped, leaving any earlier value under that key in place.
                        if (fstElmnt.getElementsByTagName("avatar").item(0).hasChildNodes()) {
                            ed.putString("u_pic", fstElmnt.getElementsByTagName("avatar").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("thumb").item(0).hasChildNodes()) {
                            ed.putString("u_thumb", fstElmnt.getElementsByTagName("thumb").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("usrname").getLength() > 0 && fstElmnt.getElementsByTagName("usrname").item(0).hasChildNodes()) {
                            ed.putString("u_name", fstElmnt.getElementsByTagName("usrname").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("username").item(0).hasChildNodes()) {
                            ed.putString("u_username", fstElmnt.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        // Testing getChildNodes().getLength() > 0 is the same check as
                        // hasChildNodes() used for the other fields.
                        if (fstElmnt.getElementsByTagName("email").item(0).getChildNodes().getLength() > 0) {
                            ed.putString("u_email", fstElmnt.getElementsByTagName("email").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("sex").item(0).hasChildNodes()) {
                            ed.putString("u_sex", fstElmnt.getElementsByTagName("sex").item(0).getChildNodes().item(0).getNodeValue());
                        }

                        if (fstElmnt.getElementsByTagName("birth").item(0).getChildNodes().getLength() > 0) {
                            ed.putString("u_dob", fstElmnt.getElementsByTagName("birth").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("sexualorientation").item(0).getChildNodes().getLength() > 0) {
                            ed.putString("u_orn", fstElmnt.getElementsByTagName("sexualorientation").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        // This field has its own catch: an empty or missing element stores ""
                        // instead of aborting the whole profile update.
                        try {
                            ed.putString("u_relation", fstElmnt.getElementsByTagName("sentimentalsituation").item(0).getChildNodes().item(0).getNodeValue());
                        } catch (Exception e) {
                            ed.putString("u_relation", "");
                            e.printStackTrace();
                        }
                        if (fstElmnt.getElementsByTagName("city").item(0).hasChildNodes()) {
                            ed.putString("u_city", fstElmnt.getElementsByTagName("city").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("phone").item(0).hasChildNodes()) {
                            ed.putString("u_phone", fstElmnt.getElementsByTagName("phone").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("countryid").item(0).hasChildNodes()) {
                            ed.putString("u_country_id", fstElmnt.getElementsByTagName("countryid").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("countryname").item(0).hasChildNodes()) {
                            ed.putString("u_country", fstElmnt.getElementsByTagName("countryname").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("state").item(0).hasChildNodes()) {

                            ed.putString("u_state", fstElmnt.getElementsByTagName("state").item(0).getChildNodes().item(0).getNodeValue());
                        }
                        if (fstElmnt.getElementsByTagName("about").item(0).hasChildNodes()) {
                            ed.putString("u_about", fstElmnt.getElementsByTagName("about").item(0).getChildNodes().item(0).getNodeValue());
                        }

                        ed.commit();
                    }
                }
                // null marks success and "0" failure, but onPostExecute does not read the value.
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        protected void onPostExecute(final String result) {
        }
    }

    /**
     * One round of the badge poll: fetches the counts in the background, updates the two badge
     * views, broadcasts the counts and schedules the next round through the Handler.
     */
    public class getBadgeValues extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Checked before the network call and again for each element, so a task cancelled
                // by onDestroy stops early and clears any queued poll message.
                if (reqBadgeValue.isCancelled()) {
                    handler.removeMessages(0);
                    return "cancel";
                }
                HttpClient httpclient = new DefaultHttpClient();
                // The URL carries the Base64 user id, the request fragment and a fixed function
                // parameter; no language fragment is added.
                String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.reqCode + "&function=Z2V0TWVzc2FnZXNGcmllbmRzTm90aWZpY2F0aW9ucw%3D%3D";
                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);

                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("Notifications");
                if (nodeList.getLength() != 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (reqBadgeValue.isCancelled()) {
                            handler.removeMessages(0);
                            return "cancel";
                        }
                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;
                        // hMap is replaced for each Notifications element, so only the last
                        // element's counts survive.
                        hMap = new HashMap<String, String>();
                        String notiCount = fstElmnt.getElementsByTagName("QuantityNotifications").item(0).getChildNodes().item(0).getNodeValue();
                        String friendCount = fstElmnt.getElementsByTagName("QuantityFriendRequests").item(0).getChildNodes().item(0).getNodeValue();
                        String msgCount = fstElmnt.getElementsByTagName("QuantityUnreadMessages").item(0).getChildNodes().item(0).getNodeValue();
                        hMap.put("notiCount", notiCount);
                        hMap.put("friendCount", friendCount);
                        hMap.put("msgCount", msgCount);
                        // totalCount is the numeric sum, for example 4 notifications, 3 friend
                        // requests and 12 messages give "19"; a non-numeric count throws
                        // NumberFormatException, which the catch turns into "0".
                        hMap.put("totalCount", String.valueOf(Integer.parseInt(notiCount) + Integer.parseInt(friendCount) + Integer.parseInt(msgCount)));
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        /**
         * Runs on the UI thread whatever doInBackground returned; the catch swallows a null hMap
         * or a missing key, so an error still reaches the scheduling call at the end.
         */
        protected void onPostExecute(final String result) {
            try {

                // Counts above 9 are replaced by "9+" inside hMap itself, so later readers such as
                // notiClickLay and the broadcast get the capped text; with 12 unread messages the
                // view shows "9+".
                if (!hMap.get("msgCount").equals("0")) {
                    if (Integer.parseInt(hMap.get("msgCount")) > 9)
                        hMap.put("msgCount", "9+");
                    tvMsg.setText(hMap.get("msgCount"));
                    tvMsg.setVisibility(View.VISIBLE);
                } else
                    tvMsg.setVisibility(View.GONE);

                // friendCount is capped but drives no view here; it only travels on in hMap and
                // the broadcast.
                if (!hMap.get("friendCount").equals("0")) {
                    if (Integer.parseInt(hMap.get("friendCount")) > 9)
                        hMap.put("friendCount", "9+");
                }

                // With the 4 + 3 + 12 example the total 19 becomes "9+"; a total of 7 stays "7".
                if (Integer.parseInt(hMap.get("totalCount")) > 9)
                    hMap.put("totalCount", "9+");
                // The main badge shows the total of all three counts, so notiCount is overwritten
                // with it and the separate notification count is no longer kept.
                hMap.put("notiCount", hMap.get("totalCount"));

                if (!hMap.get("notiCount").equals("0")) {
                    tvBadge.setText(hMap.get("notiCount"));
                    tvBadge.setVisibility(View.VISIBLE);
                } else
                    tvBadge.setVisibility(View.GONE);


                // Sent through LocalBroadcastManager, so only receivers in this app process
                // registered for "my-event" get the four count strings.
                Intent intent = new Intent("my-event");
                intent.putExtra("notiCount", hMap.get("notiCount"));
                intent.putExtra("friendCount", hMap.get("friendCount"));
                intent.putExtra("msgCount", hMap.get("msgCount"));
                intent.putExtra("totalCount", hMap.get("totalCount"));
                LocalBroadcastManager.getInstance(Home.this).sendBroadcast(intent);


            } catch (Exception e) {
            }
            // Posting message 0 with a 15000 ms delay lets the Handler start the next round;
            // onDestroy removes this message to end the loop.
            handler.sendEmptyMessageDelayed(0, 15 * 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    /**
     * Can be called from any thread because the dialog is shown through runOnUiThread.
     */
    public void ToastNotify(final String notificationMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                alertMng.showMessageAlert(notificationMessage, false);

            }
        });

    }

    // Refreshes the badge counters each time a delayed message arrives
    Handler handler = new Handler() {

        // Message 0 is the only message posted; when offline this round is skipped and nothing
        // posts another, so polling stops.
        @Override
        public void handleMessage(Message msg) {

            if (conDec.isConnectingToInternet()) {
                // The check reads the previous task, which onDestroy cancels; a new task is
                // created only while that one is not cancelled.
                if (reqBadgeValue.isCancelled()) {
                    handler.removeMessages(0);
                } else {
                    reqBadgeValue = new getBadgeValues();

                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        reqBadgeValue.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        reqBadgeValue.execute();
                    }
                }
            }
        }

    };

    /**
     * Chat and logout need a connection and show the no-network alert otherwise; the other
     * navigation buttons open their screens without a check.
     */
    public void chatClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "ChatButtonClick");
        if (conDec.isConnectingToInternet())
            startActivity(new Intent(Home.this, Chat_Screen.class));
        else
            alertMng.showNetAlert();
    }

    /**
     * Passes every hMap entry as a string extra, so the Notifications screen receives capped
     * counts such as "9+"; before the first badge reply hMap is null and no extras are added.
     */
    public void notiClickLay(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "NotificationLay");
        Intent intent = new Intent(Home.this, Notifications.class);
        if (hMap != null)
            for (String count : hMap.keySet()) {
                intent.putExtra(count, hMap.get(count));
            }
        startActivity(intent);
    }

    public void logoutClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "LogoutButtonClick");
        if (conDec.isConnectingToInternet())
            showMessageAlert(recR.getString(R.string.confirm_logout), true);
        else
            alertMng.showNetAlert();
    }

    public void searchClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "SearchButtonClick");
        startActivity(new Intent(Home.this, Home_Search.class));
    }


    public void mapClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "MapButtonClick");
        startActivity(new Intent(Home.this, Mapa.class));
    }

    public void socialClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "SocialButtonClick");
        startActivity(new Intent(Home.this, Social_Net.class));
    }

    public void msgClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "MessageButtonClick");
        startActivity(new Intent(Home.this, Messages.class));
    }

    public void settingsClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "SettingsButtonClick");
        startActivity(new Intent(Home.this, My_Account.class));
    }

    public void newsClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "NewsButtonClick");
        startActivity(new Intent(Home.this, News.class));
    }

    public void articleClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "ArticleButtonClick");
        startActivity(new Intent(Home.this, Articles.class));
    }

    public void eventClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "EventButtonClick");
        startActivity(new Intent(Home.this, Events.class));
    }

    public void movieClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "MovieButtonClick");
        startActivity(new Intent(Home.this, Movies.class));
    }

    public void searchBtnClick(View v) {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "SearchButtonClick");
        startActivity(new Intent(Home.this, SearchBtnScreen.class));
    }

    /**
     * Whatever message is passed, the positive button is labelled logout and starts reqLogOut; the
     * negative button only closes the dialog.
     */
    public void showMessageAlert(String message, boolean cancelable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Home.this);
        alert.setCancelable(cancelable);
        alert.setTitle(recR.getString(R.string.app_name));
        alert.setMessage(message);
        alert.setPositiveButton(recR.getString(R.string.logout), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                new reqLogOut().execute();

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
     * Does nothing while prefs is unset; otherwise fetches the thresholds, and whether a dialog
     * appears is decided in that task's onPostExecute.
     */
    private void checkForAppRating() {
        if (prefs != null) {
            new getAppRatingConfiguration().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppEventsLogger.deactivateApp(this);
        // Cancelling the badge task and removing message 0 ends the polling loop: the Handler and
        // doInBackground both check the cancelled state, and no delayed message is left to start
        // another round.
        if (reqBadgeValue != null) {
            reqBadgeValue.cancel(true);
        }
        handler.removeMessages(0);



    }

    /**
     * Sends the logout request behind a progress dialog; on success it wipes the stored session
     * and returns to Login, on failure it shows an error alert.
     */
    public class reqLogOut extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog created on the UI thread; onPostExecute dismisses it
            // in both outcomes.
            pDialog = ProgressDialog.show(Home.this,
                    recR.getString(R.string.pdialog_title), recR
                            .getString(R.string.pdialog_msg), true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.reqCode + "&function=bG9nb3V0VXNlcg%3D%3D";
                HttpPost httppost = new HttpPost(url);

                HttpResponse response = httpclient.execute(httppost);
                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
                System.out.println(resData);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("LogoutRes");
                if (nodeList.getLength() != 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;
                        // Success only when some LogoutRes element's Result text is exactly "1";
                        // the first match returns at once.
                        if (fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue().equals("1")) {
                            return "1";
                        }
                    }
                }
                // Any other reply, including one without LogoutRes, and any exception count as
                // failure "0".
                return "0";
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        protected void onPostExecute(final String result) {
            pDialog.dismiss();
            if (result.equals("1")) {
                // The language and location-sharing values are read before clear() so they survive
                // logout; everything else in "GPS", including "_ID" and the rating counters, is
                // removed.
                String lang = prefs.getString("lang", "");
                Boolean shareLocation = prefs.getBoolean("shareLocation", false);
                // LoginManager logout runs only when "loginthroughfb" is set.
                if (prefs.getBoolean("loginthroughfb", false))
                    LoginManager.getInstance().logOut();

                // clear is committed before the two values are written back, so after this step
                // "lang" and "shareLocation" are the only keys kept.
                prefs.edit().clear().commit();
                prefs.edit().putString("lang", lang).commit();
                prefs.edit().putBoolean("shareLocation", shareLocation).commit();

                Intent intent = new Intent(Home.this, UnregistrationIntentService.class);
                startService(intent);

                GPSPreferences.setSessionToken(Home.this,"");
                startActivity(new Intent(Home.this, Login.class));
                ImageLoader imageLoader = new ImageLoader(Home.this);
                imageLoader.clearCache();

                Home.this.finish();
            } else if (result.equals("0")) {
                alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
            }
        }
    }

    /**
     * Shows the custom rating dialog; any star change or the never button stores
     * neverShowAppRating, while later only dismisses it so a later splash launch can offer it
     * again.
     */
    private void showRateDialog() {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "RateDialogClick");
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.rate_app_dialog);
        dialog.setTitle(R.string.rate);

        View nevershowBtn = dialog.findViewById(R.id.never_button);

        nevershowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                try {
                    prefs.edit().putBoolean("neverShowAppRating", true).commit();
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        RatingBar rateBar = (RatingBar) dialog.findViewById(R.id.reviewStars);

        rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar pRatingBar, final float ratingValue, final boolean fromUser) {
                // The bar's current rating is read rather than the callback value, and the dialog
                // closes on the first change.
                float rating = pRatingBar.getRating();
                dialog.dismiss();
                // Ratings strictly above 3 open the store page; Float.compare(3.0f, 3.00f) is 0,
                // so 3 stars or fewer go to the feedback dialog.
                if(Float.compare(rating,3.00f) > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvalin")));
                }
                else{
                    // Feedback dialog holding an EditText that fills it and a send button.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Home.this);
                    // Set the Alert Dialog Title
                    alertDialog.setTitle(R.string.send_feedback);
                    final EditText input = new EditText(Home.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    alertDialog.setView(input);
                    // Set the positive button text
                    alertDialog.setPositiveButton(R.string.send,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface pDialogInterface, int whichButton) {
                                    input.getText().toString();
                                }
                            });
                    alertDialog.show();
                }
                //save preferences
                prefs.edit().putBoolean("neverShowAppRating", true).commit();
            }
        });
        View laterBtn = dialog.findViewById(R.id.later_button);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Offers to share the app; invite opens a chooser for a plain-text ACTION_SEND and both invite
     * and never set neverShowShareApp, while later does nothing so the offer can come back.
     */
    private void showShareAppDialog() {
        GoogleAnalyticsUtils.uiActionEvent(Home.this, "ShareDialogClick");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("JALVALIN");
        dialog.setMessage(R.string.share_app);
        dialog.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int whichButton) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // With this flag the chosen share app's screen is removed from this task when the
                // task is reset from the launcher.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JALVALIN");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.app-home.example");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

                //if it is shared never show it again
                prefs.edit().putBoolean("neverShowShareApp", true).commit();
            }
        });
        dialog.setNegativeButton(R.string.never_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int whichButton) {
                //save preferences
                prefs.edit().putBoolean("neverShowShareApp", true).commit();
            }
        });
        dialog.setNeutralButton(R.string.later_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int whichButton) {

            }
        });
        dialog.show();
    }

    /**
     * Fetches launch and install-day thresholds for the rating and share dialogs; onPostExecute
     * then updates the launch counter and decides which dialogs to show.
     */
    public class getAppRatingConfiguration extends AsyncTask<String, Void, HashMap<String, Integer>> {

        @Override
        protected HashMap<String, Integer> doInBackground(String... pStrings) {
            try {

                HttpClient httpclient = new DefaultHttpClient();
                // Here the function name is Base64-encoded at run time, whereas the other requests
                // append a fixed, already encoded value.
                String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.reqCode + "&function=" + Constants.encodeBase64("pedidoDeRecomendar");

                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);
                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("parametros");
                if (nodeList.getLength() != 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;
                        HashMap<String, Integer> data = new HashMap<String, Integer>();
                        // vecesAbierto and diasInstalado are required: a missing or non-numeric
                        // value throws, the catch logs it and the task returns null. The two
                        // "Recomienda" values are optional and checked before parsing.
                        data.put("vecesAbierto", Integer.parseInt(fstElmnt.getElementsByTagName("vecesAbierto").item(0).getChildNodes().item(0).getNodeValue()));
                        data.put("diasInstalado", Integer.parseInt(fstElmnt.getElementsByTagName("diasInstalado").item(0).getChildNodes().item(0).getNodeValue()));
                        NodeList vecesRecomienda = fstElmnt.getElementsByTagName("vecesAbiertoRecomienda");
                        if (vecesRecomienda.getLength() > 0 && vecesRecomienda.item(0).hasChildNodes())
                            data.put("vecesAbiertoRecomienda", Integer.parseInt(vecesRecomienda.item(0).getChildNodes().item(0).getNodeValue()));
                        NodeList diasRecomienda = fstElmnt.getElementsByTagName("diasInstaladoRecomienda");
                        if (diasRecomienda.getLength() > 0 && diasRecomienda.item(0).hasChildNodes())
                            data.put("diasInstaladoRecomienda", Integer.parseInt(diasRecomienda.item(0).getChildNodes().item(0).getNodeValue()));
                        // Only the first parametros element is used; with none, null is returned.
                        return data;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Integer> result) {
            try {
                // A null result means the request failed: neither the counter nor firstLaunch is
                // touched on this launch.
                if (result != null && prefs != null) {
                    // The first successful check only stores firstLaunch and openCount = 1, so
                    // dialogs can appear from the next splash launch on.
                    if (prefs.contains("firstLaunch")) {
                        // Missing keys fall back to 5 launches and 3 days for the rating dialog.
                        int ConfigVecesAbierto = (result.containsKey("vecesAbierto")) ? result.get("vecesAbierto") : 5;
                        int ConfigDiasInstalado = (result.containsKey("diasInstalado")) ? result.get("diasInstalado") : 3;
                        // Get date of first launch
                        Date dateFirstLaunch = new Date(prefs.getLong("firstLaunch", new Date().getTime()));
                        // Whole days by integer division of the millisecond difference by
                        // 86,400,000; 4 days and 20 hours since firstLaunch gives 4.
                        int daysSinceInstalled = (int) ((new Date().getTime() - dateFirstLaunch.getTime()) / (1000 * 60 * 60 * 24));
                        // Increment launch counter
                        int launchCount = prefs.getInt("openCount", 1) + 1;
                        prefs.edit().putInt("openCount", launchCount).commit();

                        // A threshold of 0 or less disables the dialog. With thresholds of 5
                        // launches and 3 days, launchCount 5 after 4 days shows it, while
                        // launchCount 4 does not.
                        if (!prefs.getBoolean("neverShowAppRating", false) && (ConfigDiasInstalado > 0 && ConfigVecesAbierto > 0) && (daysSinceInstalled >= ConfigDiasInstalado) && (launchCount >= ConfigVecesAbierto)) {
                            showRateDialog();
                        }
                        // The share check reuses the same day and launch counts with its own
                        // thresholds, default 7 launches and 5 days, so both dialogs can open in
                        // one run.
                        ConfigVecesAbierto = (result.containsKey("vecesAbiertoRecomienda")) ? result.get("vecesAbiertoRecomienda") : 7;
                        ConfigDiasInstalado = (result.containsKey("diasInstaladoRecomienda")) ? result.get("diasInstaladoRecomienda") : 5;
                        if (!prefs.getBoolean("neverShowShareApp", false) && (ConfigDiasInstalado > 0 && ConfigVecesAbierto > 0) && (daysSinceInstalled >= ConfigDiasInstalado) && (launchCount >= ConfigVecesAbierto)) {
                            showShareAppDialog();
                        }
                    } else {
                        // putLong and putInt go through one editor and a single commit.
                        prefs.edit().putLong("firstLaunch", new Date().getTime()).putInt("openCount", 1).commit();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the server whether the user is an admin and stores the answer under "isAdmin".
     */
    public class getUserType extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... pStrings) {
            try {

                HttpClient httpclient = new DefaultHttpClient();
                String url = Constants.URLGet + "&userID=" + Constants.encodeBase64(prefs.getString("_ID", "")) + Constants.reqCode + "&function=" + Constants.encodeBase64("tipoUsuario");
                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);
                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                // Only the first Result element is read; a missing element or empty text throws
                // and the task yields false.
                Node res = doc.getElementsByTagName("Result").item(0);
                // true only when the text is exactly "1".
                return res.getChildNodes().item(0).getNodeValue().equals("1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // result is never null here, since doInBackground returns a Boolean on every path,
                // so unboxing for putBoolean succeeds.
                prefs.edit().putBoolean("isAdmin", result).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
