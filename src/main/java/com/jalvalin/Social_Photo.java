/*
 * Lets the user compose a photo post, or edit the caption of an existing one, and send it to the
 * server. onCreate sets the locale from saved preferences and builds the screen. For a new post it
 * opens a camera or gallery chooser, and either source ends in the shared temp file.
 * LoadImagesFromSDCard downsamples that file, rotates it by EXIF and turns it into the Base64 JPEG
 * held in base64Image. publishClick then runs SocialPublish (a form POST with the image) for a new
 * post, or SocialEdit (a query-string POST with caption and IDs) when a post was passed in, and
 * either task closes the screen only on a result of 1.
 */
package com.jalvalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalin.storage.GPSPreferences;
import com.jalvalin.utils.GoogleAnalyticsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Social_Photo extends Activity{
	SharedPreferences prefs;
	Resources recR;
	private ImageView mImageView;
	private ImageView ivCross;
	EditText edSocial;
	InputMethodManager imm;
	Alert_Dialog_Manager alertMng;
	ConnectionDetector conDec;
	/**
	 * Access level sent with a new post. showOptionList sets it to "30", "40" or "0" for the
	 * first, second or third entry of array, so this default matches the third entry.
	 */
	String accessValue = "0";
	/**
	 * Single scratch file shared by the camera, the gallery copy and the decoder. onCreate places
	 * it on external storage when mounted, otherwise in the app's files directory.
	 */
	private File mFileTemp;
	/**
	 * Base64 of the last processed JPEG. Empty means no image, and publishClick then sends no new
	 * post.
	 */
	String base64Image = "";
	String lang = "";
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Largest side in pixels the decoder aims for; because of rounding the decoded side can still
	 * exceed it (see the sample-size calculation).
	 */
	final int IMAGE_MAX_SIZE = 1024;
	/**
	 * Set only when an existing post arrives as an extra. Its presence switches the screen to edit
	 * mode: no image chooser, and SocialEdit runs instead of SocialPublish.
	 */
	HashMap<String, String> post;
	/**
	 * Labels for the access chooser, in the order whose positions showOptionList maps to access
	 * values.
	 */
	CharSequence[] array;
	TextView tvAccess;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("GPS", MODE_PRIVATE);
		
		lang = Constants.encodeBase64(prefs.getString("lang", "en"));
		// Maps the saved language code to the region tag sent as lang: es gives es-ES, pt gives
		// pt-BR, and any other code gives en-GB.
		if(prefs.getString("lang", "en").equals("es")){
    		lang = Constants.encodeBase64("es-ES");
    	}else if(prefs.getString("lang", "en").equals("pt")){
    		lang = Constants.encodeBase64("pt-BR");
    	}else{
    		lang = Constants.encodeBase64("en-GB");
    	}
    	
        // The locale is switched before setContentView so strings inflated from the layout and
        // read through getResources use the saved language.
        Locale langLocal = new Locale(prefs.getString("lang", "en"));
        Locale.setDefault(langLocal);
		Configuration config = new Configuration();
		config.locale = langLocal;  
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics()); 
		
		setContentView(R.layout.social_publish_photo);
		 overridePendingTransition(0, 0);
		 recR = getResources();
		 if(getIntent().getStringExtra("heading")!= null){
    		 TextView tvHeading = (TextView) findViewById(R.id.tvHeading);
    		 tvHeading.setText(getIntent().getStringExtra("heading"));
    	 }
		 imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 alertMng = new Alert_Dialog_Manager(Social_Photo.this);
		 conDec = new ConnectionDetector(Social_Photo.this);
		 mImageView = (ImageView)findViewById(R.id.ivBig);
		 ivCross = (ImageView)findViewById(R.id.ivCross);
		 
		// The location is fixed here for the activity's life; takePicture, onActivityResult and
		// the decoder all use this same File.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
		edSocial = (EditText)findViewById(R.id.socialText);
		 // An incoming post puts the screen in edit mode: the caption is prefilled, statusLay is
		 // hidden and the existing image loads from its bigImg URL. Any failure, such as a wrongly
		 // typed extra, is only logged.
		 if(getIntent().hasExtra("post")){
			try {
				 post = (HashMap)getIntent().getSerializableExtra("post");
				if(post.containsKey("content")){ 
					edSocial.setText(post.get("content"));
				}else{
					edSocial.setText("");
				}
				findViewById(R.id.statusLay).setVisibility(View.GONE);
				new ImageLoader(this).DisplayImage(post.get("bigImg"), mImageView);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		 }
		 tvAccess = (TextView)findViewById(R.id.tvAccess);
		 array = new CharSequence[]{recR.getString(R.string.friends),recR.getString(R.string.privacy_private),recR.getString(R.string.privacy_public)};
			
		 // The user's thumbnail is fetched only when online and when a non-empty u_thumb URL has
		 // been saved.
		 if(conDec.isConnectingToInternet()){
			 if(!prefs.getString("u_thumb", "").equals("")){
					ImageView iv = (ImageView)findViewById(R.id.ivDp);
					new com.jalvalin.ImageLoader(Social_Photo.this).DisplayImage(prefs.getString("u_thumb", ""), iv);
				}
		 }
		 
		 hideKeyboard();
		 // The chooser opens straight away; sharePic itself skips it in edit mode.
		 sharePic();
	}
	private void hideKeyboard() {
        getWindow().setSoftInputMode(
                      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }
	public void backClick(View view){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "BackClick");
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Clears the chosen image. Emptying base64Image is what stops publishClick from sending a new
	 * post until another image is processed.
	 */
	public void crossClick(View view){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "CrossClick");
		base64Image = "";
		ivCross.setVisibility(View.INVISIBLE);
		mImageView.setImageBitmap(null);
		mImageView.setBackgroundResource(R.drawable.image_add_icon);
	}
	/**
	 * Tag "1" opens Social_Publish and any other tag opens Social_Video; heading and U_ID are
	 * passed on and this screen finishes.
	 */
	public void statusClick(View view){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "StatusClick");
		if(view.getTag().toString().equals("1")){
			startActivity(new Intent(Social_Photo.this,Social_Publish.class).putExtra("heading", getIntent().getStringExtra("heading")).putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			setResult(RESULT_OK);
			finish();
		}else{
			startActivity(new Intent(Social_Photo.this,Social_Video.class).putExtra("heading", getIntent().getStringExtra("heading")).putExtra("U_ID", getIntent().getStringExtra("U_ID")));
			setResult(RESULT_OK);
			finish();
		}
	}
	public void camClick(View view){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "CamClick");
		sharePic();
	}
	/**
	 * Shows the chooser only for a new post; position 0 starts takePicture and any other position
	 * opens the gallery.
	 */
	public void sharePic(){
		if(post == null){
			CharSequence[] array = new CharSequence[]{recR.getString(R.string.camera),recR.getString(R.string.gallery)};
			AlertDialog.Builder builder = new AlertDialog.Builder(Social_Photo.this);
			builder.setTitle(getResources().getString(R.string.select_photo));
			builder.setItems(array, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					if(pos == 0){
						takePicture();
					}else{
						openGallery();
					}
					dialog.cancel();
				}
			}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			}).create().show();
		}
		
	}
	/**
	 * With external storage mounted, asks a camera app to write the shot to mFileTemp, creating
	 * parent folders and an empty file first. With no camera app a failure toast is shown. The
	 * picture is later read back from the file, not from the returned intent.
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
				Uri mImageCaptureUri = null;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mImageCaptureUri = Uri.fromFile(mFileTemp);
					mFileTemp.getParentFile().mkdirs();
					  mFileTemp.createNewFile();
				} else {
					// Without external storage the camera writes through the internal content provider
					mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(Social_Photo.this, recR.getString(R.string.req_failed), Toast.LENGTH_SHORT).show();
		  } catch (IOException e) {
			  e.printStackTrace();
		}
	}
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent,REQUEST_CODE_GALLERY);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if(resultCode == RESULT_OK){
			switch (requestCode) {
	        case REQUEST_CODE_GALLERY:
	            try {
	            	InputStream inputStream = Social_Photo.this.getContentResolver().openInputStream(imageReturnedIntent.getData());
	            	try {
	            		FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
	            		try {
	            			copyStream(inputStream, fileOutputStream);
	            		} finally {
	            			fileOutputStream.close();
	            		}
	            	} finally {
	            		inputStream.close();
	            	}
	            	new LoadImagesFromSDCard().execute();
	           } catch (Exception e) {
	        	   Toast.makeText(Social_Photo.this, recR.getString(R.string.req_failed), Toast.LENGTH_SHORT).show();
	              }
	        break;
	        case REQUEST_CODE_TAKE_PICTURE:
	        {
	        	 new LoadImagesFromSDCard().execute();
	        	 break;
	        }
	        }
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so callers
	 * close them.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
	/**
	 * Decodes mFileTemp off the main thread into mBitmap, then on the main thread shows it and
	 * rebuilds base64Image. On any exception the task is cancelled, so onPostExecute does not run
	 * and the previous image and base64Image stay.
	 */
	public class LoadImagesFromSDCard extends AsyncTask<String, Void, Void>  {

	       Bitmap mBitmap;
	@Override
	protected void onPreExecute() {
	   super.onPreExecute();
	   
	}

	@Override
	protected Void doInBackground(String... f_urls) {
		try {
		    // decode image size (decode metadata only, not the whole image)
			BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only width and height, so no pixel memory is allocated for a
	        // large photo.
	        o.inJustDecodeBounds = true;
	        FileInputStream fis = new FileInputStream(mFileTemp);
			BitmapFactory.decodeStream(fis,null,o);
			fis.close();
			int scale=1;
	        // Sample size is the power of two nearest to max side / 1024. For a 4000 px side,
	        // 1024/4000 = 0.256; log base 0.5 of that is about 1.97, which rounds to 2, so scale
	        // is 4 and the side decodes at about 1000 px. The rounding can leave the result above
	        // the limit: a 1400 px side gives an exponent of 0 and scale 1.
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        fis = new FileInputStream(mFileTemp);
	        Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
	        // Orientation values 3, 6 and 8 are the standard EXIF codes for 180, 90 and 270
	        // degrees. Each is applied by copying the bitmap through a rotating Matrix; any other
	        // value keeps the decoded bitmap as it is.
	        ExifInterface exif = new ExifInterface(mFileTemp.getAbsolutePath());
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

	        Bitmap bm = b;
	        if(b != null){
	        	if(bm != null){
	        		mBitmap = bm;
	        		Matrix m = new Matrix();
			        if(orientation == 3){
			        	m.postRotate(180);
			        	mBitmap = Bitmap.createBitmap(mBitmap,0,0, mBitmap.getWidth(), mBitmap.getHeight(),m, true);
			        }else if (orientation == 6) {
			        	m.postRotate(90);
			        	mBitmap = Bitmap.createBitmap(mBitmap,0,0, mBitmap.getWidth(), mBitmap.getHeight(),m, true);
			        }else if (orientation == 8) {
			        	m.postRotate(270);
			        	mBitmap = Bitmap.createBitmap(mBitmap,0,0, mBitmap.getWidth(), mBitmap.getHeight(),m, true);
			        }
	        	}
	        }
			
			
			
		} catch (Exception e) {
			this.cancel(true);
		}
	return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The shown bitmap is re-encoded as JPEG at quality 100 and then Base64 encoded, so
		// base64Image carries the downsampled, rotated image rather than the original file bytes.
		if(mBitmap!=null){
			mImageView.setImageBitmap(mBitmap);
			ivCross.setVisibility(View.VISIBLE);
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			 byte[] b = baos.toByteArray();
			 base64Image = Base64.encodeToString(b, Base64.DEFAULT);
		}
		super.onPostExecute(result);
	}

	} 
	public void accessClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "AccessClick");
		showOptionList(array,tvAccess);
	}
	/**
	 * The picked label goes to tv, while the icon and accessValue always update tvAccess and the
	 * field. Positions 0, 1 and any other give "30", "40" and "0". Cancel keeps the previous
	 * choice.
	 */
	public void showOptionList(final CharSequence[] array,final TextView tv){
		AlertDialog.Builder builder = new AlertDialog.Builder(Social_Photo.this);
		builder.setItems(array, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				tv.setText(array[pos]);
				if(pos == 0){
					tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.frnds_icon_h), null, null, null);
					accessValue = "30";
				}else if(pos == 1){
					tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.lock_icon_h), null, null, null);
					accessValue = "40";
				}else{
					tvAccess.setCompoundDrawablesWithIntrinsicBounds(recR.getDrawable(R.drawable.web_icon_h), null, null, null);
					accessValue = "0";
				}
				dialog.cancel();
			}
		}).setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		}).create().show();
	}
	/**
	 * Hides the keyboard, then needs a connection; offline, the network alert is shown instead. A
	 * new post is sent only when an image has been processed, otherwise the click does nothing.
	 * Edit mode always sends the caption.
	 */
	public void publishClick(View v){
		GoogleAnalyticsUtils.uiActionEvent(Social_Photo.this, "PublishClick");
		imm.hideSoftInputFromWindow(edSocial.getWindowToken(), 0);
    	if(conDec.isConnectingToInternet()){
    		if(post == null){
    			if(!base64Image.equals("")){
        			new SocialPublish(edSocial.getText().toString()).execute();
        		}
    		}else{
    			new SocialEdit(edSocial.getText().toString()).execute();
    		}
    	}else{
    		alertMng.showNetAlert();
    	}
	}
	
	/**
	 * Sends a new image post as a URL-encoded form to Constants.URLPost behind a non-cancelable
	 * progress dialog. Most values pass through Constants.encodeBase64; picture is already Base64,
	 * lang was encoded in onCreate, and code and function are fixed literals.
	 */
	public class SocialPublish extends AsyncTask<String, Void, String>{
		ProgressDialog pDialog;
		String edSocial;
		public SocialPublish(String edSocial) {
			this.edSocial = edSocial;
		}
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Social_Photo.this,recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String nodeValue ="";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The user's _ID comes from preferences and the target U_ID from the starting
				// intent.
				nameValuePairs.add(new BasicNameValuePair("userID", Constants.encodeBase64(prefs.getString("_ID", ""))));
				nameValuePairs.add(new BasicNameValuePair("targetUserID", Constants.encodeBase64(getIntent().getStringExtra("U_ID"))));
				nameValuePairs.add(new BasicNameValuePair("captiontext", Constants.encodeBase64(edSocial.trim())));
				nameValuePairs.add(new BasicNameValuePair("access", Constants.encodeBase64(accessValue)));
				nameValuePairs.add(new BasicNameValuePair("albumID", ""));
				nameValuePairs.add(new BasicNameValuePair("extension", Constants.encodeBase64("jpg")));
				nameValuePairs.add(new BasicNameValuePair("code", "ZmxrZWohUjg0MzNANDQ="));
				nameValuePairs.add(new BasicNameValuePair("function", "cG9zdEltYWdlU04="));
				nameValuePairs.add(new BasicNameValuePair("lang", lang));
				nameValuePairs.add(new BasicNameValuePair("picture", base64Image));
				nameValuePairs.add(new BasicNameValuePair("miToken",Constants.encodeBase64(GPSPreferences.getSessionTokenString(Social_Photo.this))));
				
			
				HttpPost httppost = new HttpPost(Constants.URLPost);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
		        String resData = EntityUtils.toString(response.getEntity() , HTTP.UTF_8);
		        System.out.println("RES: "+resData);
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        InputStream stream = new ByteArrayInputStream(resData.getBytes());
		        Document	doc = db.parse(stream);
		        doc.getDocumentElement().normalize();
		        // Result codes: the text of the first Result inside the first PostedText element,
		        // "2" when no PostedText exists, and "0" for any exception, including a malformed
		        // response or a Result with no text.
		        NodeList nodeList = doc.getElementsByTagName("PostedText");
		        if(nodeList.getLength() != 0){
		        	Node node = nodeList.item(0);
		        	Element fstElmnt = (Element) node;
		        	nodeValue = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
		        }else{
		        	nodeValue = "2";
		        }
		    }catch(Exception e){
		    	e.printStackTrace();
		    	nodeValue = "0";
		    }
			return nodeValue;
		}
		@Override
		protected void onPostExecute(String result) {
			// Only "1" counts as success: it returns RESULT_OK, closes the screen and sets
			// Social_Net.postSuccess to 1. Every other code shows the failure alert and keeps the
			// screen open, so the user can retry.
			pDialog.dismiss();
			if(result.equals("1")){
				setResult(RESULT_OK);
				finish();
				Social_Net.postSuccess = 1;
			}else{
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Updates the caption of the passed-in post. User, caption, PostID and photoid go as Base64
	 * query parameters on Constants.URLGet, followed by Constants.reqCode, and no request body or
	 * image is sent.
	 */
	public class SocialEdit extends AsyncTask<String, Void, String>{
		ProgressDialog pDialog;
		String edSocial;
		public SocialEdit(String edSocial) {
			this.edSocial = edSocial;
		}
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(Social_Photo.this,recR.getString(R.string.pdialog_title), recR.getString(R.string.pdialog_msg),true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String nodeValue ="";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				
				String url = Constants.URLGet+"&userID="+Constants.encodeBase64(prefs.getString("_ID", ""))+"&texto="+Constants.encodeBase64(edSocial.trim())+"&postID="+Constants.encodeBase64(post.get("PostID"))+"&imageID="+Constants.encodeBase64(post.get("photoid"))+Constants.reqCode+"&function="+Constants.encodeBase64("editarPostPropioImagen");
				HttpPost httppost = new HttpPost(url);
				
				HttpResponse response = httpclient.execute(httppost);
		        String resData = EntityUtils.toString(response.getEntity() , HTTP.UTF_8);
		        
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        InputStream stream = new ByteArrayInputStream(resData.getBytes());
		        Document	doc = db.parse(stream);
		        doc.getDocumentElement().normalize();
		        // Same result codes as SocialPublish, but read from the editarPostPropioImagen
		        // element.
		        NodeList nodeList = doc.getElementsByTagName("editarPostPropioImagen");
		        if(nodeList.getLength() != 0){
		        	Node node = nodeList.item(0);
		        	Element fstElmnt = (Element) node;
		        	nodeValue = fstElmnt.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue();
		        }else{
		        	nodeValue = "2";
		        }
		    }catch(Exception e){
		    	e.printStackTrace();
		    	nodeValue = "0";
		    }
			return nodeValue;
		}
		@Override
		protected void onPostExecute(String result) {
			// Handled exactly like SocialPublish's result, so edit success also sets
			// Social_Net.postSuccess.
			pDialog.dismiss();
			if(result.equals("1")){
				setResult(RESULT_OK);
				finish();
				Social_Net.postSuccess = 1;
			}else{
				alertMng.showMessageAlert(recR.getString(R.string.req_failed), true);
			}
			super.onPostExecute(result);
		}
	}
}
