/*
 * Displays a list of string-keyed maps in one of several row styles, chosen by the integer type
 * given at construction. getView inflates a new row for the current entry, fills in its text,
 * thumbnail and star rating, and wires click listeners that read the row position back from the
 * view tag to open a detail screen. Two background tasks change the same list. One sends an
 * unblock request and removes its row when the server answers "1". The other reloads events using
 * the search fields kept in entry 0. Both tasks use the shared pDialog field, showing it before
 * they start and dismissing it when they finish.
 */
package com.jalvalin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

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

// Merge of articles (type=1), news (type=2), block users (type=3), albums (type=4), videos (type=5), events (type=7), movies (type=8), like (type=9)
public class ListAdapter_III extends BaseAdapter {
    /**
     * Backing list read by getView, the listeners and both tasks. The three-argument constructor
     * stores the caller's list reference, so every remove, clear or entry swap made here changes
     * the caller's list object too.
     */
    ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();;
    /**
     * Holds the row most recently built. Each handled type overwrites it and getView returns it.
     * For a type that matches no branch, getView returns the previous row, or null on the first
     * call.
     */
    View rowView=null;
    LayoutInflater inflater;
    /**
     * Entry for the position being drawn, reassigned at the start of every getView. The click
     * listeners read from aList by tag and do not use this field.
     */
    HashMap<String, String> hMap;
    /**
     * Only the one-argument constructor sets this field, and nothing else in the adapter reads it.
     */
    Context context;
    /**
     * Selects the branch in getView. Types 1, 2, 3, 4, 5, 7, 8 and 9 have branches.
     */
    int type;
    /**
     * Activity used to inflate views, start screens, show dialogs and finish itself in the like
     * rows.
     */
    Activity act;
    Resources recR;
    ImageLoader imgLoader;
    Alert_Dialog_Manager alertMng;
    /**
     * A single progress dialog shared by UnBlockUsers and getEvents. Each task assigns it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog pDialog;
    /**
     * Used by the events search button to hide the soft keyboard before the request.
     */
    InputMethodManager imm;
    /**
     * Stores only the context. inflater, act, recR, imgLoader, alertMng and imm stay null. Only
     * the three-argument constructor sets up everything getView and the tasks use.
     */
    public ListAdapter_III(Context context) {
        this.context = context;
    }

    /**
     * Creates the image loader, alert manager and keyboard manager once per adapter, so every row
     * and task shares them.
     */
    public ListAdapter_III(Activity ctx, ArrayList<HashMap<String, String>> aList, int type) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.aList = aList;
        this.type = type;
        act = ctx;
        recR = act.getResources();
        imgLoader = new ImageLoader(ctx);
        alertMng = new Alert_Dialog_Manager(act);
        imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Opens Articles_More for the tapped article, passing that entry's "id" extra.
     */
    View.OnClickListener moreClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the row position. toString followed by parseInt accepts both the
            // Integer tags set in getView and String tags.
            int _pos = Integer.parseInt(v.getTag().toString());
            HashMap<String, String> hMap = aList.get(_pos);
            act.startActivity(new Intent(act, Articles_More.class).putExtra("id", hMap.get("id")));
        }
    };

    /**
     * Same as moreClick but opens News_More. The type 2 rows use it for the title, "more" button
     * and thumbnail.
     */
    View.OnClickListener moreNewsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int _pos = Integer.parseInt(v.getTag().toString());
            HashMap<String, String> hMap = aList.get(_pos);
            act.startActivity(new Intent(act, News_More.class).putExtra("id", hMap.get("id")));
        }
    };

    /**
     * Same position-from-tag lookup, but opens Movie_Detail for the type 8 rows.
     */
    View.OnClickListener moreMoviesClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int _pos = Integer.parseInt(v.getTag().toString());
            HashMap<String, String> hMap = aList.get(_pos);
            act.startActivity(new Intent(act, Movie_Detail.class).putExtra("id", hMap.get("id")));
        }
    };

    /**
     * Row click for an event entry at position 1 or later. It opens Events_Detail with that
     * entry's "id".
     */
    View.OnClickListener eventListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int _pos = Integer.parseInt(v.getTag().toString());
            HashMap<String, String> hMap = aList.get(_pos);

            act.startActivity(new Intent(act, Events_Detail.class).putExtra("id", hMap.get("id")));
        }
    };

    /**
     * Attached to the two date fields in the events header. Their tags are "1" for the "to" field
     * and "2" for the "from" field, not row positions.
     */
    View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int _pos = Integer.parseInt(v.getTag().toString());
            // The choice of date field goes through the static Events.date_ID before the dialog
            // opens. Setting it after showDialog would leave the previous value in place while the
            // dialog is created.
            Events.date_ID = _pos;
            // Uses the activity's managed-dialog mechanism with dialog id 12.
            act.showDialog(12);
        }
    };

    /**
     * Album rows store the position as a String tag. This listener turns it back into an index and
     * passes the album "id" as "A_ID" along with the entry's "check" value.
     */
    View.OnClickListener albumClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int _pos = Integer.parseInt(v.getTag().toString());
            act.startActivity(new Intent(act, Photos_Album.class)
                    .putExtra("A_ID", aList.get(_pos).get("id"))
                    .putExtra("check", aList.get(_pos).get("check")));
        }
    };

    /**
     * convertView is never reused. Every handled type inflates a new row on each call, so all
     * values and listeners are rebuilt from the entry every time the row is drawn.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The entry is fetched before the type check. Each branch reads its keys from it, and a
        // missing key used with equals, matches or parse throws.
        hMap = aList.get(position);
        // Article row: title, description, comment count, thumbnail and a five-star rating. The
        // title, "more" button and thumbnail all open Articles_More.
        if (type == 1) {
            rowView = inflater.inflate(R.layout.articles_lay_main, parent, false);

            TextView tvMore = (TextView) rowView.findViewById(R.id.btMore);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            TextView tvDesc = (TextView) rowView.findViewById(R.id.postText);

            tvTitle.setText(hMap.get("title"));
            tvDesc.setText(hMap.get("desc"));

            // The listener is shared, so the tag set next to it carries the position. An Integer
            // is stored here and read back through toString.
            tvMore.setOnClickListener(moreClick);
            tvMore.setTag(position);
            tvTitle.setOnClickListener(moreClick);
            tvTitle.setTag(position);

            TextView tvComments = (TextView) rowView.findViewById(R.id.tvComments);
            View grayLine = (View) rowView.findViewById(R.id.graySplit);

            // commentsNo is compared as text. "0" hides the count and the divider. "1" uses the
            // singular string. Any other value, such as "12", shows "12" followed by the plural
            // string.
            if (hMap.get("commentsNo").equals("0")) {
                tvComments.setVisibility(View.INVISIBLE);
                grayLine.setVisibility(View.INVISIBLE);
            } else if (hMap.get("commentsNo").equals("1")) {
                tvComments.setVisibility(View.VISIBLE);
                grayLine.setVisibility(View.VISIBLE);

                tvComments.setText(hMap.get("commentsNo") + " " + recR.getString(R.string.comment));
            } else {
                tvComments.setVisibility(View.VISIBLE);
                grayLine.setVisibility(View.VISIBLE);

                tvComments.setText(hMap.get("commentsNo") + " " + recR.getString(R.string.comments));
            }

            // Thumbnail source: matches tests the whole string against the pattern in
            // Constants.imagesURLStart. If it matches, the value is used as the full address.
            // Otherwise it is appended to Constants.imgURL.
            ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
            if (hMap.get("image").matches(Constants.imagesURLStart)) {
                imgLoader.DisplayImage(hMap.get("image"), ivThumb);
            } else {
                imgLoader.DisplayImage(Constants.imgURL + hMap.get("image"), ivThumb);
            }
            ivThumb.setOnClickListener(moreClick);
            ivThumb.setTag(position);

            // Takes the single character at index 2 as the fractional digit. This requires a
            // rating shaped like "3.5". For "3.5" it yields 5. A rating shorter than three
            // characters throws here.
            float rightRating = Float.parseFloat(hMap.get("rating").toString().substring(2, 3));
            ImageView star1 = (ImageView) rowView.findViewById(R.id.ivStar1);
            ImageView star2 = (ImageView) rowView.findViewById(R.id.ivStar2);
            ImageView star3 = (ImageView) rowView.findViewById(R.id.ivStar3);
            ImageView star4 = (ImageView) rowView.findViewById(R.id.ivStar4);
            ImageView star5 = (ImageView) rowView.findViewById(R.id.ivStar5);

            // The integer part sets the count of full stars, and the fractional digit decides the
            // next star: 0 to 4 leaves it alone, 5 makes it half, 6 to 9 makes it full. Example
            // "2.5": stars 1 and 2 full, star 3 half. "2.8" makes star 3 full. "0.x" sets nothing,
            // so the layout's default images remain.
            if ((int) Float.parseFloat(hMap.get("rating")) == 1) {
                star1.setBackgroundResource(R.drawable.star_full_s);
                // (int) rightRating > 4 together with < 6 selects exactly 5 for a half star. 6 and
                // above gives a full star.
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
                // An integer part of 5 or more fills all five stars, and the fractional digit is
                // ignored.
                star1.setBackgroundResource(R.drawable.star_full_s);
                star2.setBackgroundResource(R.drawable.star_full_s);
                star3.setBackgroundResource(R.drawable.star_full_s);
                star4.setBackgroundResource(R.drawable.star_full_s);
                star5.setBackgroundResource(R.drawable.star_full_s);
            }

        } else if (type == 2) {
            // News row: uses the article layout and the same rating rules, but opens News_More and
            // never shows a comment count.
            rowView = inflater.inflate(R.layout.articles_lay_main, parent, false);

            TextView tvMore = (TextView) rowView.findViewById(R.id.btMore);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            TextView tvDesc = (TextView) rowView.findViewById(R.id.postText);

            tvTitle.setText(hMap.get("title"));
            tvDesc.setText(hMap.get("desc"));

            tvMore.setOnClickListener(moreNewsClick);
            tvMore.setTag(position);
            tvTitle.setOnClickListener(moreNewsClick);
            tvTitle.setTag(position);

            TextView tvComments = (TextView) rowView.findViewById(R.id.tvComments);
            View grayLine = (View) rowView.findViewById(R.id.graySplit);

            // The count and divider are hidden without reading commentsNo, so news entries do not
            // need that key.
            tvComments.setVisibility(View.INVISIBLE);
            grayLine.setVisibility(View.INVISIBLE);

            ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
            if (hMap.get("image").matches(Constants.imagesURLStart)) {
                imgLoader.DisplayImage(hMap.get("image"), ivThumb);
            } else {
                imgLoader.DisplayImage(Constants.imgURL + hMap.get("image"), ivThumb);
            }
            ivThumb.setOnClickListener(moreNewsClick);
            ivThumb.setTag(position);

            // Same one-digit fractional read as the article branch. The rating must again have at
            // least three characters.
            float rightRating = Float.parseFloat(hMap.get("rating").toString().substring(2, 3));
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

        } else if (type == 3) {
            // Blocked-user row: shows the user name and an unblock button.
            rowView = inflater.inflate(R.layout.block_lay, parent, false);

            TextView blockUserNameTxt = (TextView) rowView.findViewById(R.id.blockUserName);
            TextView btBlock = (TextView) rowView.findViewById(R.id.btBlock);

            blockUserNameTxt.setText(hMap.get("usrname"));
            System.out.println("usrname value:   " + hMap.get("usrname"));

            // The button carries the blocked user's id as its tag, so the click sends the id read
            // from the view, not from hMap.
            btBlock.setTag(hMap.get("blockedId"));

            // The position is captured in a final local so the click can tell UnBlockUsers which
            // row to remove once the server confirms.
            final int index = position;
            btBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String blockId = v.getTag().toString();
                    // Both arguments travel as strings. doInBackground reads params[0] as the id
                    // and params[1] as the index.
                    new UnBlockUsers().execute(blockId, String.valueOf(index));
                }
            });
        } else if (type == 4) {
            // Album row: title and thumbnail. The whole row is the click target.
            rowView = inflater.inflate(R.layout.album_lay, parent, false);

            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            tvTitle.setText(hMap.get("title"));

            ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
            if (hMap.get("thumb").matches(Constants.imagesURLStart)) {
                imgLoader.DisplayImage(hMap.get("thumb"), ivThumb);
            } else {
                imgLoader.DisplayImage(Constants.imgURL + hMap.get("thumb"), ivThumb);
            }

            // albumClick reads the tag set just below it. The listener is only called on a later
            // tap, so the order of these two calls does not matter.
            rowView.setOnClickListener(albumClick);
            rowView.setTag(position + "");
        } else if (type == 5) {

            // VIDEOS_LAY
            rowView = inflater.inflate(R.layout.videos_lay, parent, false);

            // Video row: title, duration, view count and a thumbnail that opens the video address.
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            tvTitle.setText(hMap.get("title"));
            System.out.println("VEDIO PLAYER   " + hMap);
            TextView tvDur = (TextView) rowView.findViewById(R.id.tvDuration);
            // Duration is in seconds and shown as minutes:seconds with two-digit seconds. Example:
            // "125" gives 125/60 = 2 and 125%60 = 5, shown as "2:05". "0" shows the fixed "00:00"
            // text instead.
            if (!hMap.get("duration").equals("0")) {
                int dur = Integer.parseInt(hMap.get("duration"));
                tvDur.setText((dur / 60) + ":" + String.format("%02d", dur % 60));
            } else {
                tvDur.setText("00:00");
            }

            TextView tvDesc = (TextView) rowView.findViewById(R.id.tvDesc);
            tvDesc.setText(recR.getString(R.string.video_views) + ": " + hMap.get("views"));

            ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
            if (hMap.get("thumb").matches(Constants.imagesURLStart)) {
                imgLoader.DisplayImage(hMap.get("thumb"), ivThumb);
            } else {
                imgLoader.DisplayImage(Constants.imgURL + hMap.get("thumb"), ivThumb);
            }

            // The thumbnail tap uses the final position parameter, not a tag, to find the entry.
            ivThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    System.out.println("ON VIDEO CLICK");
                    // The entry's "pathvideo" value is parsed as a Uri and handed to ACTION_VIEW,
                    // so any installed app that handles that address can play it.
                    String idVedio = aList.get(position).get("pathvideo");
                    System.out.println("VEDIO PATH  " + idVedio);
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(idVedio)));
                }
            });
        } else if (type == 7) {
            // For events, entry 0 is a search header holding the optional keys "to", "from" and
            // "country", not an event. Every other position is an event row.
            if (position == 0) {
                rowView = inflater.inflate(R.layout.events_lay_top, parent, false);

                final EditText edCountry = (EditText) rowView.findViewById(R.id.edCountry);
                TextView btSearch = (TextView) rowView.findViewById(R.id.btSearch);
                TextView tvDateTo = (TextView) rowView.findViewById(R.id.tvDateTo);
                TextView tvDateFrom = (TextView) rowView.findViewById(R.id.tvDateFrom);

                // The header row is rebuilt on each redraw, so the saved search values are copied
                // back from entry 0 into the new views.
                if (hMap.containsKey("to")) {
                    tvDateTo.setText(hMap.get("to"));
                }
                if (hMap.containsKey("from")) {
                    tvDateFrom.setText(hMap.get("from"));
                }
                // The country text is restored before the TextWatcher is attached below, so this
                // setText does not fire afterTextChanged and start a loop of redraws.
                if (hMap.containsKey("country")) {
                    edCountry.setText(hMap.get("country"));
                    // Puts the cursor at the end and focus back on the field, because each
                    // keystroke redraws the list and replaces this EditText with a new one.
                    edCountry.setSelection(hMap.get("country").length());
                    edCountry.requestFocus();
                }

                // The tags "1" and "2" tell dateClickListener which date field was tapped.
                tvDateTo.setOnClickListener(dateClickListener);
                tvDateTo.setTag("1");
                tvDateFrom.setOnClickListener(dateClickListener);
                tvDateFrom.setTag("2");

                // Each edit stores the field's text into entry 0 so it survives the redraw and
                // reaches getEvents.
                edCountry.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        System.out.println("omn");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    // Runs after each edit. It builds a new header map, keeping "to" and "from"
                    // and replacing "country" with the current text.
                    @Override
                    public void afterTextChanged(Editable s) {
                        System.out.println("after");
                        HashMap<String, String> hMapNewHashMap = new HashMap<String, String>();
                        if (aList.get(0).containsKey("to")) {
                            hMapNewHashMap.put("to", aList.get(0).get("to"));
                        }
                        if (aList.get(0).containsKey("from")) {
                            hMapNewHashMap.put("from", aList.get(0).get("from"));
                        }
                        hMapNewHashMap.put("country", s + "");

                        // Entry 0 is replaced rather than changed in place. Any keys other than
                        // to, from and country are dropped.
                        aList.remove(0);
                        aList.add(0, hMapNewHashMap);

                        // Redraws the list, which builds a new header row and restores the text
                        // from the updated entry 0.
                        notifyDataSetChanged();
                    }
                });

                // Search button: closes the keyboard, then runs getEvents, which reads the
                // criteria from entry 0.
                btSearch.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Uses the window token of the captured edCountry, the field in this
                        // header row.
                        imm.hideSoftInputFromWindow(edCountry.getWindowToken(), 0);
                        new getEvents().execute();
                    }
                });
            } else {
                // Event row: title, date range, thumbnail and a description that can be split into
                // two text views.
                rowView = inflater.inflate(R.layout.events_lay, parent, false);

                TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
                TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);

                tvTitle.setText(hMap.get("title"));
                // Builds "from <dateFrom> to <dateTo>" using the localized "from" and "to" words.
                tvDate.setText(recR.getString(R.string.from_small) + " " + hMap.get("dateFrom") + " " + recR.getString(R.string.to_small) + " " + hMap.get("dateTo"));

                final TextView tvPost1 = (TextView) rowView.findViewById(R.id.postText1);
                final TextView tvPost2 = (TextView) rowView.findViewById(R.id.postText2);

                ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
                if (hMap.get("thumb").matches(Constants.imagesURLStart)) {
                    imgLoader.DisplayImage(hMap.get("thumb"), ivThumb);
                } else {
                    imgLoader.DisplayImage(Constants.imgURL + hMap.get("thumb"), ivThumb);
                }

                // The full description is set before the layout listener is added, so the line
                // count measured below is for the whole text.
                tvPost1.setText(hMap.get("desc"));
                // If no "desc2" key is present, the entry has not been split yet. The split
                // happens once, after the first layout, and the result is saved into the entry for
                // later redraws.
                if (!hMap.containsKey("desc2")) {
                    tvPost1.setText(hMap.get("desc"));
                    ViewTreeObserver vto = tvPost1.getViewTreeObserver();
                    // Line counts exist only after layout, so the check waits for the next global
                    // layout pass.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {

                            // The listener removes itself first so the split runs once for this
                            // row, even though notifyDataSetChanged causes another layout.
                            ViewTreeObserver obs = tvPost1.getViewTreeObserver();
                            // removeOnGlobalLayoutListener exists from API level 16. Older
                            // versions use the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT < 16) {
                                obs.removeGlobalOnLayoutListener(this);
                            } else {
                                obs.removeOnGlobalLayoutListener(this);
                            }

                            // More than seven lines triggers a split. getLineEnd(6) is the
                            // character offset where the seventh line ends. Example: ten lines,
                            // with line seven ending at offset 300. The first 300 characters
                            // become "desc" and the rest becomes "desc2".
                            if (tvPost1.getLineCount() > 7) {
                                int lineEndIndex = tvPost1.getLayout().getLineEnd(6);
                                String text = tvPost1.getText().toString().subSequence(0, lineEndIndex) + "";
                                // Reads the unsplit description from the entry before "desc" is
                                // overwritten on the next line.
                                String text2 = aList.get(position).get("desc");

                                // The entry is changed through aList.get(position), so the next
                                // getView for this position sees both keys and takes the else
                                // branch.
                                aList.get(position).put("desc", text);
                                if (text2 != null) {
                                    aList.get(position).put("desc2", text2.replace(text, ""));
                                } else {
                                    aList.get(position).put("desc2", "");
                                }

                                // Redraws so this row is rebuilt from the new "desc" and "desc2"
                                // values.
                                notifyDataSetChanged();
                            } else {
                                // A short description gets an empty "desc2", marking it as checked
                                // so the layout listener is not added again.
                                aList.get(position).put("desc2", "");

                                notifyDataSetChanged();
                            }
                        }
                    });
                } else {

                    // Already split: the first view shows the leading lines. The second view is
                    // made visible only when "desc2" has text.
                    tvPost1.setText(hMap.get("desc"));
                    tvPost2.setText(hMap.get("desc2"));
                    if (hMap.get("desc2").length() != 0) {
                        tvPost2.setVisibility(View.VISIBLE);
                    }

                }

                // Any tap on the row opens Events_Detail through the String position tag.
                rowView.setOnClickListener(eventListener);
                rowView.setTag(position + "");
            }
        } else if (type == 8) {
            // Movie row: same layout, comment count and rating rules as articles, but every link
            // opens Movie_Detail.
            rowView = inflater.inflate(R.layout.articles_lay_main, parent, false);

            TextView tvMore = (TextView) rowView.findViewById(R.id.btMore);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            TextView tvDesc = (TextView) rowView.findViewById(R.id.postText);

            tvTitle.setText(hMap.get("title"));
            tvDesc.setText(hMap.get("desc"));

            // The title and "more" button share moreMoviesClick and carry the Integer position as
            // their tag.
            tvTitle.setOnClickListener(moreMoviesClick);
            tvTitle.setTag(position);
            tvMore.setOnClickListener(moreMoviesClick);
            tvMore.setTag(position);

            TextView tvComments = (TextView) rowView.findViewById(R.id.tvComments);
            View grayLine = (View) rowView.findViewById(R.id.graySplit);

            if (hMap.get("commentsNo").equals("0")) {
                tvComments.setVisibility(View.INVISIBLE);
                grayLine.setVisibility(View.INVISIBLE);
            } else if (hMap.get("commentsNo").equals("1")) {
                tvComments.setVisibility(View.VISIBLE);
                grayLine.setVisibility(View.VISIBLE);

                tvComments.setText(hMap.get("commentsNo") + " " + recR.getString(R.string.comment));
            } else {
                tvComments.setVisibility(View.VISIBLE);
                grayLine.setVisibility(View.VISIBLE);

                tvComments.setText(hMap.get("commentsNo") + " " + recR.getString(R.string.comments));
            }

            ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
            if (hMap.get("image").matches(Constants.imagesURLStart)) {
                imgLoader.DisplayImage(hMap.get("image"), ivThumb);
            } else {
                imgLoader.DisplayImage(Constants.imgURL + hMap.get("image"), ivThumb);
            }
            ivThumb.setOnClickListener(moreMoviesClick);
            ivThumb.setTag(position);

            // Same fractional-digit read as the articles. A rating must look like "d.d" or longer.
            float rightRating = Float.parseFloat(hMap.get("rating").toString().substring(2, 3));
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

        } else if (type == 9) {
            // Like row: shows the name of a user who liked something. The whole row opens that
            // user's profile.
            rowView = inflater.inflate(R.layout.like_lay, parent, false);

            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            tvTitle.setText(hMap.get("usrname"));

            // The user id is stored as the row's tag and passed on as the "U_ID" extra.
            rowView.setTag(hMap.get("_ID"));

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The static Social_Net.likeCommentUpdate is set to -1 before the profile
                    // opens.
                    Social_Net.likeCommentUpdate = -1;
                    act.startActivity(new Intent(act, My_Profile.class).putExtra("U_ID", v.getTag().toString()));
                    // Finishes the hosting activity after starting the profile, so that activity
                    // is removed from the back stack.
                    act.finish();
                }
            });
        }

        // Returns the row built by the matching branch, or the last row built if no branch
        // matched.
        return rowView;
    }
    /**
     * The count includes the header entry, so for events the list is one longer than the number of
     * events.
     */
    @Override
    public int getCount() {
        return aList.size();
    }
    /**
     * Returns the backing map itself, so changes made by the caller show up in later redraws.
     */
    @Override
    public Object getItem(int arg0) {
        return aList.get(arg0);
    }
    /**
     * Uses the position as the id, so ids change when rows are removed or the list is reloaded.
     */
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }
    /**
     * Sends an unblock request for one user and, when the answer is "1", removes that row from the
     * list.
     */
    private class UnBlockUsers extends AsyncTask<String, String, String> {
        /**
         * Row index received as text in doInBackground and read in onPostExecute to pick the row
         * to remove.
         */
        String indexVal;

        /**
         * Runs on the UI thread before the request starts and shows an indeterminate dialog in the
         * shared pDialog field.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(act, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
        }

        /**
         * Returns the text of the Result element, "0" on any exception, or null when the response
         * has no usable result.
         */
        @Override
        protected String doInBackground(String... params) {
            String blockId = params[0];
            indexVal = params[1];
            String res;
            try {
                // res stays null if the response has no unBlockedUsersResult element or its Result
                // is empty. onPostExecute then only closes the dialog.
                res = null;
                HttpClient httpclient = new DefaultHttpClient();

                // The blocked id is Base64-encoded with Constants.encodeBase64 and sent in the
                // query string along with the request code and the fixed function value. The POST
                // has no body.
                String url = Constants.URLGet + "&blockID=" + Constants.encodeBase64(blockId) + Constants.reqCode + "&function=dW5ibG9ja1VzZXI%3D";
                System.out.println("block url: " + url);

                HttpPost httppost = new HttpPost(url);

                // Runs on the background thread. Each run creates a new DefaultHttpClient.
                HttpResponse response = httpclient.execute(httppost);

                // The response body is decoded as UTF-8 text before XML parsing.
                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

                System.out.println(resData);

                // The body is parsed as XML from an in-memory byte stream of the response text.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());

                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                // Only elements named unBlockedUsersResult are read. Anything else in the response
                // is ignored.
                NodeList nodeList = doc.getElementsByTagName("unBlockedUsersResult");
                System.out.println("nodlist lenght for unblock users:   " + nodeList.getLength());

                if (nodeList.getLength() != 0) {

                    // the last result element with a value wins
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;

                        NodeList resultNodes = fstElmnt.getElementsByTagName("Result");

                        // Reads the first Result child of each wrapper. A wrapper without a Result
                        // throws here, and the catch below sets the outcome to "0".
                        if (resultNodes.item(0).hasChildNodes()) {
                            res = resultNodes.item(0).getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
            } catch (Exception e) {
                // Any network, parse or lookup failure is logged and reported as "0", which shows
                // the no-result alert.
                e.printStackTrace();
                res = "0";
            }
            return res;
        }

        /**
         * Runs on the UI thread. It dismisses the dialog before acting on the result, so it does
         * not stay on screen after a failure.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // "0" shows the no-result message. Any value other than "0" or "1", including null,
            // changes nothing.
            if ("0".equals(result)) {
                alertMng.showMessageAlert(recR.getString(R.string.no_result_search), true);
            } else if ("1".equals(result)) {
                System.out.println("result value: " + result);
                // indexVal is the position captured when the button was tapped. The row at that
                // index is the one removed.
                int position = Integer.parseInt(indexVal);
                // Removing from aList changes the caller's list as well, and notifyDataSetChanged
                // redraws without that row.
                aList.remove(position);
                notifyDataSetChanged();
            }
        }
    }
    /**
     * Reloads the events list using the search criteria stored in entry 0, then replaces the whole
     * list with the header plus the new events.
     */
    public class getEvents extends AsyncTask<String, Void, String> {
        // read in the background, shown on the UI thread
        ArrayList<HashMap<String, String>> aListNew = new ArrayList<HashMap<String, String>>();

        /**
         * Shows the shared progress dialog on the UI thread before the request.
         */
        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(act, recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg), true);
            super.onPreExecute();
        }

        /**
         * Returns null on success, "empty" when the response has no Event elements, and "0" on any
         * exception.
         */
        @Override
        protected String doInBackground(String... urls) {
            String s;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String country = "";
                String from = "";
                String to = "";

                // Entry 0 is read on the background thread. Keys that are absent stay as "", so
                // the request sends empty from, to or country values.
                if (aList.get(0).containsKey("country")) {
                    country = Constants.encodeBase64(aList.get(0).get("country"));
                }
                if (aList.get(0).containsKey("from")) {
                    String dateFrom = aList.get(0).get("from");
                    from = Constants.encodeBase64(dateFrom);
                }
                if (aList.get(0).containsKey("to")) {
                    String dateTo = aList.get(0).get("to");
                    to = Constants.encodeBase64(dateTo);
                }

                // The request also carries the language code and request code from Constants, and
                // a fixed function value.
                String url = Constants.URLGet + "&from=" + from + "&to=" + to + "&country=" + country + Constants.langCode + Constants.reqCode + "&function=Z2V0RXZlbnRz";
                System.out.println(url);
                HttpPost httppost = new HttpPost(url);

                HttpResponse response = httpclient.execute(httppost);

                String resData = EntityUtils.toString(response.getEntity(), "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream = new ByteArrayInputStream(resData.getBytes());

                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();
                // Every element named Event becomes one row. The document's other elements are not
                // read.
                NodeList nodeList = doc.getElementsByTagName("Event");

                System.out.println("ELEMENTS: " + nodeList.getLength());
                // The new list starts with a copy of the header map, so entry 0 keeps the current
                // search values after the reload.
                if (nodeList.getLength() != 0) {
                    HashMap<String, String> hMapNewHashMap = new HashMap<String, String>();
                    if (aList.get(0).containsKey("to")) {
                        hMapNewHashMap.put("to", aList.get(0).get("to"));
                    }
                    if (aList.get(0).containsKey("from")) {
                        hMapNewHashMap.put("from", aList.get(0).get("from"));
                    }
                    if (aList.get(0).containsKey("country")) {
                        hMapNewHashMap.put("country", aList.get(0).get("country"));
                    }
                    // The header goes in first, so each event added below lands at position 1 or
                    // later, where getView draws event rows.
                    aListNew.add(hMapNewHashMap);

                    // we have the elements now
                    for (int i = 0; i < nodeList.getLength(); i++) {

                        Node node = nodeList.item(i);
                        Element fstElmnt = (Element) node;

                        HashMap<String, String> hMap = new HashMap<String, String>();

                        // Each value is taken from the first text child of the named element. A
                        // missing or empty element throws, and the outer catch turns the whole
                        // load into "0".
                        hMap.put("id", fstElmnt.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());

                        hMap.put("thumb", fstElmnt.getElementsByTagName("thumb").item(0).getChildNodes().item(0).getNodeValue());

                        // The description is converted with Constants.convertHTML and trimmed
                        // before any video marker is removed.
                        String descText = Constants.convertHTML(fstElmnt.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue()).trim();

                        // A failure inside this block only empties the description of this one
                        // event. The rest of the event still loads.
                        try {

                            String descripcion = descText;
                            String finalVideo = "";

                            // Strips the first {youtube}...{/youtube} span. Example: "Intro
                            // {youtube}abc{/youtube} end" becomes "Intro  end". The replace also
                            // drops any other copy of that exact span.
                            if (descripcion.contains("{youtube}") && descripcion.indexOf("{/youtube}", descripcion.indexOf("{youtube}")) != -1) {
                                String videoLink = descripcion.substring(descripcion.indexOf("{youtube}") + "{youtube}".length(), descripcion.indexOf("{/youtube}", descripcion.indexOf("{youtube}")));
                                finalVideo = descripcion.replace("{youtube}" + videoLink + "{/youtube}", "");

                                descripcion = finalVideo;
                            }
                            hMap.put("desc", descripcion);
                        } catch (Exception e) {
                            // A description that fails here is stored as "", so the row shows no
                            // text.
                            hMap.put("desc", "");
                        }
                        // The event's name element becomes its title, and dateFrom and dateTo feed
                        // the date line in getView.
                        hMap.put("title", fstElmnt.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
                        hMap.put("dateFrom", fstElmnt.getElementsByTagName("dateFrom").item(0).getChildNodes().item(0).getNodeValue());
                        hMap.put("dateTo", fstElmnt.getElementsByTagName("dateTo").item(0).getChildNodes().item(0).getNodeValue());
                        aListNew.add(hMap);
                    }
                    // null marks success for onPostExecute. The new rows have no "desc2" key, so
                    // getView splits long descriptions again.
                    s = null;
                } else {
                    // No events found: the current list and header stay as they are, and only a
                    // message is shown.
                    s = "empty";
                }
            } catch (Exception e) {
                // On failure, any rows already added to aListNew are discarded, because
                // onPostExecute copies them only when the result is null.
                e.printStackTrace();
                s = "0";
            }

            return s;
        }

        /**
         * Runs on the UI thread. It closes the dialog, then applies the result or shows an alert.
         */
        @Override
        protected void onPostExecute(String s) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // clear followed by addAll replaces the contents in place, so the caller still shares
            // the same list object.
            if (s == null) {
                aList.clear();
                aList.addAll(aListNew);
                notifyDataSetChanged();
            } else {
                // "0" means the request or parsing failed, and the request-failed message is
                // shown.
                if (s.equals("0")) {
                    alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
                }
                // "empty" means the server returned no Event elements, and the no-result message
                // is shown.
                if (s.equals("empty")) {
                    alertMng.showMessageAlert(recR.getString(R.string.no_result_search), true);
                }
            }
        }
    }
}
