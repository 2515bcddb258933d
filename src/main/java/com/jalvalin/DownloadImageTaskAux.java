package com.jalvalin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jalvalin.helpers.RoundImage;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the picture at the given url and shows it round in the view (the user's thumb in the headers).
 */
public class DownloadImageTaskAux extends AsyncTask<String, Void, Bitmap> {

	ImageView bmImage;

	public DownloadImageTaskAux(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	protected Bitmap doInBackground(String... urls) {
		Bitmap mIcon11 = null;
		try (InputStream in = new URL(urls[0]).openStream()) {
			mIcon11 = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mIcon11;
	}

	/**
	 * Also called directly (Mapa) to show a bitmap it already has, cropped round. A null bitmap leaves the view as it is.
	 */
	protected void onPostExecute(Bitmap result) {
		if (result != null)
			bmImage.setImageDrawable(new RoundImage(result));
	}
}
